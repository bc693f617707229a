/*
 * Streams a screen as 128-pixel square tiles over a WebRTC data channel and can also act as the
 * receiving side. The sharing side sets up a grid with setFrameSize and stores changed tiles with
 * updateTiles. flushTiles sends them only when the viewer has asked for an update and changed data
 * is waiting, announcing a new frame size first. The viewing side, in receive, turns a header into
 * a bitmap attached to the connection and draws incoming tiles into it. When an update's last tile
 * arrives it shows a copy and requests the next one. Packets begin with a 16-bit marker and a
 * 16-bit command, written big-endian.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.util.DisplayMetrics;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Iterator;

import org.webrtc.DataChannel;

import com.e1c.mobile.videocalls.PeerConnectionSession;

public final class TiledFrameSender implements MarkerInterface {
	public short sizeZ;
	public short sizeY;
	public short sizeX;
	/**
	 * sendHeader does nothing until this is set.
	 */
	public boolean ready = false;
	public DataChannel dataChannel;
	public final PeerConnectionSession connection;
	public ChannelBuffer pendingHeader = new ChannelBuffer();
	public boolean dirty = true;
	public final CertChainValidator bufferPool = new CertChainValidator(1);
	public final FrameHolder tileCache = new FrameHolder();
	public boolean started = false;
	public boolean closed = false;
	public final TiledFrameSink listener;
	public ChannelBuffer currentHeader = new ChannelBuffer();
	/**
	 * Shared by all instances; each new stream header takes the next value as its frameId,
	 * wrapping as a short.
	 */
	public static short frameCounter = 0;
	/**
	 * Tile edge in pixels, used both for the sending grid and for drawing received tiles.
	 */
	private static final int Tile_Size = 128;
	
	public short frameWidth = 0;
	public short frameHeight = 0;
	/**
	 * Set when the viewer has asked for an update; flushTiles sends nothing until both this and
	 * readyToSend are true.
	 */
	public boolean pendingUpdate = false;
	public boolean readyToSend = false;
	public boolean sizeChanged = false;
	public short updateId = 0;
	public int frameTime = 0;
	public ArrayList<Tile> tiles = new ArrayList<Tile>();
	
	
	/** Tiles of the update being received that have not come yet. */
	public int tilesPending = 0;

	private final static int ChannelCommandType_Frame_FrameHeader = 0;
	private final static int ChannelCommandType_Frame_StreamStop = 1;
	private final static int ChannelCommandType_Frame_UpdateCount = 2;
	private final static int ChannelCommandType_Frame_TileUpdate = 3;
	private final static int ChannelCommandType_Frame_ScreenResolution = 4;

	public TiledFrameSender(PeerConnectionSession connection, TiledFrameSink listener) {
		this.connection = connection;
		this.listener = listener;
	}

	public final void setDataChannel(DataChannel channel) {
		// The old observer is removed even when the new channel is null, in which case the field
		// keeps the old channel.
		if (dataChannel != null) {
			dataChannel.unregisterObserver();
		}
		if (channel == null) return;

		dataChannel = channel;
		
		// A channel that is already open gets the 8-byte packet marked 0x1C00 at once, rather than
		// from the observer.
		if (channel.state() == DataChannel.State.OPEN) {
			ByteBuffer buffer = ByteBuffer.allocateDirect(2 + 2 + 4);
			buffer.putShort((short) 0x1C00);
			buffer.putShort((short) ChannelCommandType_Frame_FrameHeader);
			buffer.putInt(1);
			sendBuffer(buffer);
		}

		dataChannel.registerObserver(new DataChannel.Observer() {
			@Override
			public final void onBufferedAmountChange(long previousAmount) {
			}

			@Override
			public final void onMessage(DataChannel.Buffer buffer) {
				receive(buffer.data);
			}

			@Override
			public final void onStateChange()
			{
				switch(channel.state()) {
				// OPEN has no break, so after sending the packet it falls into CLOSED and notifies
				// the connection as well.
				case OPEN: {
					ByteBuffer buffer = ByteBuffer.allocateDirect(2 + 2 + 4);
					buffer.putShort((short) 0x1C00);
					buffer.putShort((short) ChannelCommandType_Frame_FrameHeader);
					buffer.putInt(1);
					sendBuffer(buffer);
				}
				case CLOSED:
					connection.onCallingChanged();
					break;
				default:
					break;
				}
			}
		});

		// The connection is told of the new channel on the callback executor, not on the caller's
		// thread.
		if (listener != null) {
			ExecutorHolder.callbackExecutor.execute(new Runnable() {
				@Override
				public void run() {
					connection.onCallingChanged();
				}
			});
		}
	}

	/**
	 * A packet from the other side. The viewer keeps the stream's header, draws the tiles into
	 * tileCache and, once an update is whole, shows it and asks for the next one; the sharer sends
	 * an update for each request of its stream, until the viewer closes it.
	 */
	public final void receive(ByteBuffer packet) {
		// Packets whose first short is not 0x1c01 are dropped.
		if (packet.getShort() != (short) 0x1c01)
			return;
		short command = packet.getShort();
		switch (command) {
		case ChannelCommandType_Frame_FrameHeader:
		case ChannelCommandType_Frame_ScreenResolution: {
			// Reads frameId, width, height and dpi, then a compression byte that only a
			// FrameHeader packet carries, matching the 13-byte header and 12-byte resolution
			// packets this class sends.
			ChannelBuffer header = new ChannelBuffer(packet.getShort(), packet.getShort(), packet.getShort(), packet.getShort(),
					command == ChannelCommandType_Frame_FrameHeader ? packet.get() : 0);
			pendingHeader = header;
			tileCache.meta = header;
			// Each header or resolution packet replaces the bitmap, discarding the tiles drawn so
			// far.
			tileCache.bitmap = Bitmap.createBitmap(header.width, header.height, Bitmap.Config.ARGB_8888);
			connection.attachSource(tileCache);
			break;
		}
		case ChannelCommandType_Frame_StreamStop:
			// Only a stop for the stream being shown detaches it.
			if (packet.getShort() == tileCache.meta.frameId) {
				tileCache.meta = new ChannelBuffer();
				connection.detach();
			}
			break;
		case ChannelCommandType_Frame_UpdateCount:
			// Skips frameId, updateId and the 4-byte frame time to reach the tile count.
			packet.position(packet.position() + 8);
			tilesPending = packet.getShort();
			if (tilesPending == 0)
				showUpdate();
			break;
		case ChannelCommandType_Frame_TileUpdate: {
			// Skips frameId and updateId; then come y, x, the byte length and the ARGB ints.
			packet.position(packet.position() + 4);
			int y = packet.getShort();
			int x = packet.getShort();
			int[] pixels = new int[packet.getInt() / 4];
			packet.asIntBuffer().get(pixels);
			Bitmap bitmap = tileCache.bitmap;
			// Edge tiles are narrower: with a 300-pixel-wide bitmap, a tile at x 256 is 44 pixels
			// wide, so 22528 bytes give 5632 pixels and 128 rows.
			int width = Math.min(Tile_Size, bitmap.getWidth() - x);
			bitmap.setPixels(pixels, 0, width, x, y, width, pixels.length / width);
			if (--tilesPending == 0)
				showUpdate();
			break;
		}
		case 0x1000: {
			// The viewer asks for the next update of this stream.
			final short stream = packet.getShort();
			// The request is handled on the callback executor and only for the stream currently
			// being sent.
			ExecutorHolder.callbackExecutor.execute(new Runnable() {
				@Override
				public void run() {
					if (stream == currentHeader.frameId) {
						pendingUpdate = true;
						flushTiles();
					}
				}
			});
			break;
		}
		// Withdraws an outstanding request, so no update is sent for it.
		case 0x1001:
			pendingUpdate = false;
			break;
		default:
			break;
		}
	}

	/** The viewer shows the update it has received whole, and asks for the next one. */
	private void showUpdate() {
		if (tileCache.renderer != null)
			App.sActivity.runOnUiThread(new SetBitmapTask(tileCache.renderer, 10, tileCache.bitmap.copy(Bitmap.Config.ARGB_8888, false)));
		// The next request goes out only when sizeX is non-zero.
		if (sizeX != 0)
			new SendBufferTask(this, pendingHeader, sizeX).run();
	}

	public final void setFrameSize(short width, short height) {
		frameWidth = width;
		frameHeight = height;
		sizeChanged = true;
		
		tiles.clear();
		
		// The frame is split into a grid of square tiles
		int xRes = (int)Math.ceil(frameWidth / (double)Tile_Size);
		// Grid size rounds up: 1080 by 1920 pixels gives 9 columns and 15 rows, so 135 empty
		// slots, dropping any stored tile data.
		int yRes = (int)Math.ceil(frameHeight / (double)Tile_Size);
		tiles = new ArrayList<Tile>();
		for (int i = 0; i < xRes * yRes; i++) {
			tiles.add(new Tile());
		}
	}
	
	public final void sendHeader(ChannelBuffer header) {
		if (!ready) {
			return;
		}

		// Marker, command, four shorts and a compression byte: 13 bytes.
		int packetLength = 2 + 2 + 4 * 2 + 1;
		
		ByteBuffer buffer = ByteBuffer.allocateDirect(packetLength);
		buffer.putShort((short) 0x1c01);
		buffer.putShort((short) ChannelCommandType_Frame_FrameHeader);
		buffer.putShort((short) header.frameId);
		buffer.putShort((short) header.width);
		buffer.putShort((short) header.height);
		buffer.putShort((short) header.dpi);
		buffer.put((byte) header.compression);
		
		sendBuffer(buffer);
	}
	
	/**
	 * Rewinds first so the whole buffer is sent from position zero, since the puts left it at the
	 * end; the true flag sends it as binary.
	 */
	public final void sendBuffer(ByteBuffer buffer) {
		((Buffer) buffer).rewind();
		dataChannel.send(new DataChannel.Buffer(buffer, true));
	}
	
	public final void updateTiles(ArrayList updateTiles, short fFrameID, int fTime) {
		// Updates are ignored until started is set.
		if (!started) return;
		
		updateId = fFrameID;
		frameTime = fTime;
		
		// frameId 0 means no header has been sent yet, so the first update opens a stream with a
		// new id and sends its header.
		if (currentHeader.frameId == 0)
		{
			frameCounter++;
			DisplayMetrics displayMetrics = App.sActivity.getResources().getDisplayMetrics();
			// On Allwinner devices dpi is the mean of xdpi and ydpi; elsewhere the density bucket
			// is used.
			int dpi = Utils.isAllwinnerDevice ? (int) (displayMetrics.xdpi + displayMetrics.ydpi) / 2 : displayMetrics.densityDpi;
			currentHeader = new ChannelBuffer(frameCounter, frameWidth, frameHeight, (short)dpi, (byte)0);
			sizeChanged = false;
			sendHeader(currentHeader);
		}
		
		for(Iterator it = updateTiles.iterator(); it.hasNext();) {
			Tile tUpdate = (Tile) it.next();
			int startX = tUpdate.x / Tile_Size;
			int startY = tUpdate.y / Tile_Size;
			int stride = (int)Math.ceil(frameWidth / (double)Tile_Size);
			// The slot index is row times columns plus column: x 260, y 130 in a 1080-wide frame
			// gives column 2, row 1, 9 columns, index 11. A newer tile overwrites unsent data in
			// the same slot.
			Tile tileCache = tiles.get(startY * stride + startX);
			tileCache.y = tUpdate.y;
			tileCache.x = tUpdate.x;
			tileCache.data = tUpdate.data;
		}
		
		readyToSend = true;
		
		// Sends at once only if the viewer is already waiting; otherwise the tiles wait for its
		// request.
		flushTiles();
	}
	
	public final void flushTiles()
	{
		if (!pendingUpdate || !readyToSend)
			return;
		
		// A resized frame is announced before the tiles, under the same stream id.
		if (sizeChanged)
		{
			currentHeader.width = frameWidth;
			currentHeader.height = frameHeight;
			sizeChanged = false;
			
			// Marker, command, frameId, width, height and dpi: 12 bytes.
			int packetLength = 2 + 2 + 3 * 2 + 2;
			ByteBuffer buffer = ByteBuffer.allocateDirect(packetLength);
			//Header
			buffer.putShort((short) 0x1c01);
			buffer.putShort((short) ChannelCommandType_Frame_ScreenResolution);
			buffer.putShort((short) currentHeader.frameId);
			buffer.putShort((short) currentHeader.width);
			buffer.putShort((short) currentHeader.height);
			buffer.putShort((short) currentHeader.dpi);
			sendBuffer(buffer);
		}
		
		short tilesCount = 0;
		for (Iterator iterator = tiles.iterator(); iterator.hasNext();) {
			Tile tileCache = (Tile) iterator.next();
			if (tileCache.data != null)
				tilesCount++;
		}
		
		// The request is used up here, so each update needs a new request.
		pendingUpdate = false;
		
		short fFrameId = currentHeader.frameId;
		// Marker, command, frameId, updateId, 4-byte time and tile count: 14 bytes.
		int packetLength = 2 + 2 + 2 * 2 + 4 + 2;
		ByteBuffer buffer = ByteBuffer.allocateDirect(packetLength);
		//Header
		buffer.putShort((short) 0x1c01);
		buffer.putShort((short) ChannelCommandType_Frame_UpdateCount);
		buffer.putShort((short) fFrameId);
		buffer.putShort((short) updateId);
		buffer.putInt((int) frameTime);
		buffer.putShort((short) tilesCount);
		sendBuffer(buffer);
		
		for (Iterator iterator = tiles.iterator(); iterator.hasNext();) {
			Tile tileCache = (Tile) iterator.next();
			if (tileCache.data == null)
				continue;
				
			ByteBuffer tBuffer = ByteBuffer.wrap(tileCache.data);
			
			
			// 16 bytes of fields followed by the tile data.
			packetLength = 2 + 2 + 2 * 4 + 4 + tBuffer.capacity();
			buffer = ByteBuffer.allocateDirect(packetLength);
			//Header
			buffer.putShort((short) 0x1c01);
			buffer.putShort((short) ChannelCommandType_Frame_TileUpdate);
			buffer.putShort((short) currentHeader.frameId);
			buffer.putShort((short) updateId);
			buffer.putShort((short) tileCache.y);
			buffer.putShort((short) tileCache.x);
			buffer.putInt((int) tBuffer.capacity());
			((Buffer) tBuffer).rewind();
			buffer.put(tBuffer);
			
			sendBuffer(buffer);
			
			// Sent tiles are cleared, so the next update carries only tiles changed since then.
			tileCache.data = null;
		}
		
		readyToSend = false;
	}
}
