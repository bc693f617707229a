/*
 * Converts a WebRTC I420 frame to an ARGB bitmap, splits it into tiles and hands each subscribed
 * sender a tile list. The sink keeps the previous bitmap to compare against. It also keeps a
 * command counter and a frame counter, each bumped once per frame and shared by all senders. Each
 * sender gets its own list of tile objects, but they share the pixel bytes. The frame is always
 * released and the sink marked not busy, even when conversion throws.
 */
package com.e1c.mobile;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.nio.ByteBuffer;
import java.util.ArrayList;

import org.webrtc.VideoFrame;

/**
 * Kind 9: one shared-screen frame goes to the data-channel senders as 128×128 tiles of raw ARGB
 * pixels: the tiles that changed since the last frame, or all of them for a sender whose frame
 * size changed or whose stream starts anew (no header sent yet).
 */
public final class FrameTilesTask implements Runnable {
    private static final int TILE = 128;
    public final TiledFrameSink sink;
    public final int kind;
    public final VideoFrame frame;

    public FrameTilesTask(TiledFrameSink sink, int kind, VideoFrame frame) {
        this.sink = sink;
        this.kind = kind;
        this.frame = frame;
    }

    @Override
    public void run() {
        try {
            Bitmap bitmap = toBitmap(frame);
            Bitmap last = sink.lastBitmap;
            // Without a previous bitmap of the same size, every tile counts as changed, since
            // there is nothing to compare against.
            boolean sameSize = last != null && last.getWidth() == bitmap.getWidth() && last.getHeight() == bitmap.getHeight();
            ArrayList<Tile> all = new ArrayList<>();
            ArrayList<Tile> changed = new ArrayList<>();
            for (int y = 0; y < bitmap.getHeight(); y += TILE) {
                for (int x = 0; x < bitmap.getWidth(); x += TILE) {
                    // Edge tiles are cut to what remains. A 300×200 frame gives tiles 128, 128 and
                    // 44 wide and 128 and 72 high, six in all.
                    int w = Math.min(TILE, bitmap.getWidth() - x), h = Math.min(TILE, bitmap.getHeight() - y);
                    int[] pixels = new int[w * h];
                    bitmap.getPixels(pixels, 0, w, x, y, w, h);
                    Tile tile = new Tile();
                    tile.x = x;
                    tile.y = y;
                    // ByteBuffer is big-endian by default, so each pixel becomes four bytes in the
                    // order alpha, red, green, blue.
                    ByteBuffer bytes = ByteBuffer.allocate(pixels.length * 4);
                    bytes.asIntBuffer().put(pixels);
                    tile.data = bytes.array();
                    all.add(tile);
                    if (!sameSize || !sameTile(last, pixels, x, y, w, h))
                        changed.add(tile);
                }
            }
            // Stored before sending, so the next frame is compared with this one.
            sink.lastBitmap = bitmap;
            // lastCommand is a short, so after 32767 it wraps to -32768.
            short update = ++sink.lastCommand;
            int time = ++sink.frameCount;
            // The loop walks a copy, so changes to sink.sessions while senders are updated do not
            // affect it.
            for (Object session : new ArrayList<>(sink.sessions)) {
                TiledFrameSender sender = (TiledFrameSender) session;
                // A sender gets every tile when its frame size differs or its header's frameId is
                // still 0, and it gets the new size first.
                boolean whole = sender.frameWidth != bitmap.getWidth() || sender.frameHeight != bitmap.getHeight()
                        || sender.currentHeader.frameId == 0;
                if (whole)
                    sender.setFrameSize((short) bitmap.getWidth(), (short) bitmap.getHeight());
                sender.updateTiles(whole ? copy(all) : copy(changed), update, time);
            }
        } finally {
            frame.release();
            sink.busy = false;
        }
    }

    private static ArrayList<Tile> copy(ArrayList<Tile> tiles) {
        // Each tile object is new, with the same coordinates and the same data array, so the bytes
        // are shared between senders.
        ArrayList<Tile> result = new ArrayList<>();
        for (Tile tile : tiles) {
            Tile t = new Tile();
            t.x = tile.x;
            t.y = tile.y;
            t.data = tile.data;
            result.add(t);
        }
        return result;
    }

    private static boolean sameTile(Bitmap last, int[] pixels, int x, int y, int w, int h) {
        // Reads the same rectangle from the previous bitmap and compares pixel by pixel. It is
        // only reached when the sizes match, so the rectangle lies inside last.
        int[] before = new int[w * h];
        last.getPixels(before, 0, w, x, y, w, h);
        return java.util.Arrays.equals(before, pixels);
    }

    /** YUV 4:2:0 to ARGB (BT.601). */
    private static Bitmap toBitmap(VideoFrame frame) {
        VideoFrame.I420Buffer i420 = frame.getBuffer().toI420();
        try {
            int width = i420.getWidth(), height = i420.getHeight();
            ByteBuffer yPlane = i420.getDataY(), uPlane = i420.getDataU(), vPlane = i420.getDataV();
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int col = 0; col < width; col++) {
                    int y = (yPlane.get(row * i420.getStrideY() + col) & 0xFF) - 16;
                    // Chroma planes are half size each way, so row/2 and col/2 pick the sample
                    // shared by a 2×2 block. Strides are used because rows may be padded.
                    int u = (uPlane.get(row / 2 * i420.getStrideU() + col / 2) & 0xFF) - 128;
                    int v = (vPlane.get(row / 2 * i420.getStrideV() + col / 2) & 0xFF) - 128;
                    // Fixed-point BT.601 with 8 fractional bits, rounded by adding 128. Y 235 with
                    // U and V at 128 gives y 219, then 298×219+128 = 65390, and >>8 gives 255,
                    // white.
                    int r = clamp((298 * y + 409 * v + 128) >> 8);
                    int g = clamp((298 * y - 100 * u - 208 * v + 128) >> 8);
                    int b = clamp((298 * y + 516 * u + 128) >> 8);
                    argb[row * width + col] = Color.argb(255, r, g, b);
                }
            }
            return Bitmap.createBitmap(argb, width, height, Bitmap.Config.ARGB_8888);
        } finally {
            // Only the converted buffer is released here; run releases the frame.
            i420.release();
        }
    }

    private static int clamp(int value) {
        return Math.max(0, Math.min(255, value));
    }
}
