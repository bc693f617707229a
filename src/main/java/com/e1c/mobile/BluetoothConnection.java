/*
 * Holds the device's default Bluetooth adapter and the shared state of a device search; an
 * instance opens an RFCOMM serial-port socket to one device by its address. connect must succeed
 * before openInput or openOutput, which return the streams of the socket it created. Every failure
 * becomes an ErrorCodeException with code 1.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothSocket;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.UUID;

/**
 * The device's Bluetooth: its adapter and the state of a device search. An instance is a
 * serial-port (RFCOMM) connection to one device, such as a printer the search found.
 */
public final class BluetoothConnection implements ConnectionTransport {
    /**
     * Null on devices without Bluetooth, which connect checks for.
     */
    public static final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
    /** True while a search runs. */
    public static boolean searching;
    public static final DiscoveryReceiver discoveryReceiver = new DiscoveryReceiver(1);
    /** Ends a search at its timeout. */
    public static final Handler searchTimer = new Handler(Looper.getMainLooper());
    /** The serial port profile's service. */
    public static final UUID SERIAL_PORT = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    public final String address;
    public BluetoothSocket socket;

    public BluetoothConnection(String address) {
        this.address = address;
    }

    @Override
    public void connect() throws ErrorCodeException {
        if (adapter == null)
            throw new ErrorCodeException("BluetoothAdapter is null", 1);
        try {
            // The socket is stored before connect is tried, so isConnected answers false after a
            // failed attempt.
            socket = adapter.getRemoteDevice(address).createRfcommSocketToServiceRecord(SERIAL_PORT);
            socket.connect();
        } catch (IOException | RuntimeException e) {
            // Runtime exceptions, such as getRemoteDevice rejecting a malformed address, are
            // converted too; String.valueOf turns a null message into the text "null".
            throw new ErrorCodeException(String.valueOf(e.getMessage()), 1);
        }
    }

    @Override
    public InputStream openInput() throws ErrorCodeException {
        try {
            return socket.getInputStream();
        } catch (IOException e) {
            throw new ErrorCodeException(e.getMessage(), 1);
        }
    }

    @Override
    public OutputStream openOutput() throws ErrorCodeException {
        try {
            return socket.getOutputStream();
        } catch (IOException e) {
            throw new ErrorCodeException(e.getMessage(), 1);
        }
    }

    @Override
    public boolean isConnected() {
        // False before connect and after any attempt whose socket did not connect.
        return socket != null && socket.isConnected();
    }
}
