/*
 * Keeps one shared RFCOMM connection to a Bluetooth printer and writes raw byte buffers to it.
 * connect always tears down any earlier connection first, so at most one socket and stream are
 * held; print needs isConnected to be true; disconnect closes the stream, then the socket, and
 * clears both fields.
 */
package com.gardalio.hostapp;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.util.Log;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

public class BluetoothPrinterHelper {

    private static final String TAG = "BTprinter";
    private static final UUID SPP_UUID =
            UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

    private static BluetoothPrinterHelper instance;
    private BluetoothSocket socket;
    private OutputStream outputStream;

    /**
     * The lazy creation is synchronized, so concurrent first calls get the same instance.
     */
    public static synchronized BluetoothPrinterHelper getInstance() {
        if (instance == null) instance = new BluetoothPrinterHelper();
        return instance;
    }

    public void connect(BluetoothDevice device) throws IOException {
        // Closes any previous socket before the field is overwritten.
        disconnect();
        try {
            socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
            socket.connect();
            outputStream = socket.getOutputStream();
            Log.i(TAG, "Connected to " + device.getName());
        } catch (IOException e) {
            Log.e(TAG, "Connection failed: " + e.getMessage());
            // Clears the half-open socket so isConnected reports false, then rethrows the original
            // exception to the caller.
            disconnect();
            throw e;
        }
    }

    public void print(byte[] data) throws IOException {
        if (!isConnected()) throw new IOException("Printer not connected");
        outputStream.write(data);
        outputStream.flush();
        Log.i(TAG, "Printed " + data.length + " bytes");
    }

    public boolean isConnected() {
        return socket != null && socket.isConnected() && outputStream != null;
    }

    public void disconnect() {
        // Close errors are swallowed, so disconnect never throws and connect can call it
        // unconditionally; a stream that fails to close still lets the socket close.
        try {
            if (outputStream != null) outputStream.close();
        } catch (IOException ignored) {}
        try {
            if (socket != null) socket.close();
        } catch (IOException ignored) {}
        outputStream = null;
        socket = null;
    }
}
