/*
 * Plain exchange slot with no synchronization of its own; caller and worker share it under the
 * object's monitor.
 */
package common;

/**
 * One read or write of SimpleSSLSocket: the buffer and the count to move, and then the count moved
 * (-1 on failure). The caller waits on it until the worker notifies.
 */
public final class IoRequest {
    public byte[] data;
    public int count;
}
