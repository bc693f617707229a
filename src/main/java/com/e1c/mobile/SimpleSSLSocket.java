/*
 * Wraps an SSL socket whose connect, read and write run on other threads while the caller blocks.
 * Connect waits for a BackgroundTask; ReadBytes and SendBytes hand the buffer and count to a
 * SocketThread through ioLock, wait for it, and return the count it leaves there.
 */
package com.e1c.mobile;

import android.os.AsyncTask;

import java.io.InputStream;
import java.io.OutputStream;

import javax.net.ssl.SSLSocket;

import common.IoRequest;

class SimpleSSLSocket {
	public SSLSocket socket;
	public String host;
	public int port;
	public InputStream input;
	public OutputStream output;
	public final IoRequest ioLock = new IoRequest();
	
	public SimpleSSLSocket() {
	}
	
	public boolean Connect(String host, int port) {
		this.host = host;
		this.port = port;
		
		boolean result = false;
		try {
			AsyncTask task = new BackgroundTask(0, this);
			task.execute(new Void[0]);
			task.get();
			// Connected only when the task has set both streams; any exception or interruption
			// yields false.
			result = output != null && input != null;
		} catch (Exception e) {
		}
		return result;
	}
	
	public void Disconnect() {
		SocketThread th = new SocketThread(this, 0);
		th.start();
	}
	
	public int ReadBytes(byte[] buffer, int count) {
		int res = -1;
		if (isReadable()) {
			synchronized (ioLock) {
				ioLock.count = count;
				ioLock.data = buffer;
				SocketThread th = new SocketThread(this, 1);
				th.start();
				try {
					// wait releases ioLock so the worker can take it, fill the buffer and notify;
					// the count it leaves is returned.
					ioLock.wait();
				}
				catch (InterruptedException ex) {
				}
				res = ioLock.count;
			}
		}
		return res;
	}
	
	public int SendBytes(byte[] buffer, int count) {
		int res = -1;
		if (isWritable()) {
			synchronized (ioLock) {
				ioLock.count = count;
				// The data is copied, so the caller may reuse its buffer.
				ioLock.data = buffer.clone();
				SocketThread th = new SocketThread(this, 2);
				th.start();
				try {
					ioLock.wait();
				}
				catch (InterruptedException ex) {
				}
				res = ioLock.count;
			}
		}
		return res;
	}
	
	public boolean isWritable() {
		return output != null;
	}
	
	public boolean isReadable() {
		return input != null;
	}
}
