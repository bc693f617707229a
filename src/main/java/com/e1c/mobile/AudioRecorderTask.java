package com.e1c.mobile;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Выполнение задачи записи звука с микрофона.
 */
public final class AudioRecorderTask implements Runnable {
	
	/**
	 * Patches the RIFF and data size fields once recording ends. Only NativeFileOutputStream is
	 * patched; other streams keep zero sizes. A file of 44 + 1000 bytes gives 1036 and 1000.
	 */
	public static void finalizeWavHeader(OutputStream os) {
		if (os instanceof NativeFileOutputStream) {
			final NativeFileOutputStream nfos = (NativeFileOutputStream)os;
			// Обновление поля размер RIFF чанка и размера поля data
			long fileSize = NativeFileOutputStream.NativeGetFileSize(nfos.nativeHandle);
			long riffSize = fileSize - 8;
			long dataSize = fileSize - 44;
			// Sizes up to 4294967295 are cast to int; their little-endian bytes still form the
			// unsigned 32-bit field. data holds riffSize in its first four bytes and dataSize in
			// the last four.
			byte[] data = ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt((int)riffSize).putInt((int)dataSize).array();
			NativeFileOutputStream.NativeJump(nfos.nativeHandle, 4);
			nfos.write(data, 0, 4);
			NativeFileOutputStream.NativeJump(nfos.nativeHandle, 40);
			NativeFileOutputStream.NativeWrite(nfos.nativeHandle, data, data.length, 4, 4);
			nfos.flush();
		}
	}
	
	/**
	 * Writes a 44-byte 16-bit PCM WAV header with both size fields zero. Only mono and stereo
	 * masks are accepted; anything else throws.
	 */
	public static void writeWavHeader(OutputStream os, int sampleRate, int channelMask) throws IOException
	{
		final short totalAudioLen = 0;
		final byte[] header = new byte[44];
		
		final int bitsPerSample = 16;
		int channels = 1; 
		switch (channelMask) {
		case AudioFormat.CHANNEL_IN_MONO:
			channels = 1;
			break;
		case AudioFormat.CHANNEL_IN_STEREO:
			channels = 2;
			break;
		default:
			throw new IllegalArgumentException("Unacceptable channel mask");
		}
		
		// Byte rate is sampleRate times channels times 2: 44100 Hz stereo gives 176400, block
		// align 4.
		final byte[] tmp = ByteBuffer.allocate(14).order(ByteOrder.LITTLE_ENDIAN)
				.putShort((short)channels) // Number of channels
				.putInt(sampleRate) // Sample rate
				.putInt(sampleRate * channels * (bitsPerSample / 8)) // byte rate 
				.putShort((short)(2 * channels)) // block align
				.putShort((short)bitsPerSample) // bits per sample
				.array();
		
		header[0] = 'R';
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalAudioLen & 0xff); // updated later on finalize
		header[5] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[6] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[7] = (byte) ((totalAudioLen >> 24) & 0xff);
		header[8] = 'W'; // WAVE chunk
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		header[12] = 'f'; // 'fmt ' chunk
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' '; // Sub-chunk of 16 bytes.
		header[16] = 16;
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		header[20] = 1; // format = 1
		header[21] = 0;
		header[22] = tmp[0]; // Number of channels
		header[23] = tmp[1];
		header[24] = tmp[2]; // sample rate
		header[25] = tmp[3];
		header[26] = tmp[4];
		header[27] = tmp[5];
		header[28] = tmp[6]; // byte rate
		header[29] = tmp[7];
		header[30] = tmp[8]; 
		header[31] = tmp[9]; 
		header[32] = tmp[10]; // block align
		header[33] = tmp[11]; 
		header[34] = tmp[12]; // bits per sample
		header[35] = tmp[13];
		header[36] = 'd'; // data chunk
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff); // updated later on finalize
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		
		os.write(header);
	}
	
	public volatile boolean recording;
	public volatile boolean paused;
	public boolean started;
	public volatile boolean notifyOnEnd = true;
	public final Object lock = new Object();
	public final OutputStream output;
	public final AudioRecord recorder;
	public final MultimediaToolsImpl tools;
	public final int sampleRate;
	public final int channelMask;
	public final int bufferSize;
	
	/**
	 * @throws IllegalStateException Если микрофон уже используется
	 */
	public AudioRecorderTask(MultimediaToolsImpl tools, OutputStream os, int sampleRate, int channelMask, int bufferSize) {
		this.tools = tools;
		this.output = os;
		this.sampleRate = sampleRate;
		this.channelMask = channelMask;
		this.bufferSize = bufferSize;
		// The recorder's internal buffer is four times the chunk read per loop.
		recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, sampleRate, channelMask, AudioFormat.ENCODING_PCM_16BIT, bufferSize * 4);
		// The constructor blocks until the new thread reports whether startRecording succeeded;
		// failure becomes IllegalStateException.
		synchronized (lock) {
			new Thread(this).start();
			try {
				while (!started)
					lock.wait();
			} catch (InterruptedException e) {
			}
		}
		if (!this.recording) {
			throw new IllegalStateException("microphone is busy."); // NON-NLS
		}
	}

	@Override
	public void run() {
		try {
			try {
				recorder.startRecording();
				// recording is set before the notify because the waiting constructor reads it
				// right after.
				recording = recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING;
			} finally {
				synchronized (lock) {
					started = true;
					lock.notifyAll();
				}
			}
			if (!recording) {
				return;
			}
			final int bufferSize = this.bufferSize;
			final ByteBuffer buf = ByteBuffer.allocateDirect(bufferSize).order(ByteOrder.LITTLE_ENDIAN);
			// A direct buffer need not have an array, so each read is copied out of it.
			final byte[] bytes = new byte[bufferSize];
			long lengthWithoutHeader = 0;
			final OutputStream os = this.output;
			// Without a stream the buffers go to native code and no WAV header is written or
			// patched.
			if (os != null) {
				writeWavHeader(os, this.sampleRate, this.channelMask);			
			}
			// Runs until recording is cleared, a read returns an error or the size limit is
			// reached; while paused it polls every 100 ms and reads nothing.
			while(recording) {
				if (paused) {
					Thread.sleep(100);
					continue;
				}
				final int res = recorder.read(buf, bufferSize);
				if (res < 0) {
					break;
				}
				buf.duplicate().get(bytes, 0, res);
				final long newLength = lengthWithoutHeader + res;
				// WAV sizes are unsigned 32-bit, so audio data stops at 4294967295 bytes: at
				// 4294967000 written, a 1000-byte read writes only 295.
				if (newLength > 4294967295L) // Запись последнего блока, фактически изменение размера для корректности размера RIFF
				{
					final int lastSize = (int)(4294967295L - lengthWithoutHeader);
					if (os != null) {
						os.write(bytes, 0, lastSize);				
					} else {
						MultimediaToolsImpl.NativeWriteAudioBuffer(tools.nativeHandle, bytes, lastSize);
					}
					break;
				}
				lengthWithoutHeader = newLength;
				if (os != null) {
					os.write(bytes, 0, res);
				} else {
					MultimediaToolsImpl.NativeWriteAudioBuffer(tools.nativeHandle, bytes, res);
				}
			}
			// stop is called only while recording and release only when initialized.
			try {
				if(recorder.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING) {
					recorder.stop();
				}
			} catch(IllegalStateException ex) {
				ex.printStackTrace();
			}
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.release();
			}
			if (os != null) {
				os.flush();				
				finalizeWavHeader(this.output);
			}
		} catch (Exception ex) {
			// a failed start or write still lets go of the microphone
			if (recorder.getState() == AudioRecord.STATE_INITIALIZED) {
				recorder.release();
			}
		}
		// Any Exception above is swallowed, so the native stop notice is sent, on the UI thread, on
		// every such exit path unless the stop was asked to be silent.
		if (notifyOnEnd)
			App.sActivity.runOnUiThread(new ActionRunnable(1, tools));
	} 

}
