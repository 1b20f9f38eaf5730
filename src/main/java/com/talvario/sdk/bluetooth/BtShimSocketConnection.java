/*
 * Exchanges line-delimited JSON with a shim over a plain TCP socket to host and port. connect
 * opens the socket, wraps it in a reader and a writer, and starts a listener thread. That thread
 * parses each incoming line with Gson and hands the resulting object to the callback. sendMessage
 * writes through the shared writer, and disconnect closes the socket and waits for the listener to
 * stop. Socket, reader and writer are shared under lock, and the aborting flag tells the listener
 * whether a read failure is expected; connect must run before sending or disconnecting.
 */
package com.talvario.sdk.bluetooth;

import android.os.StrictMode;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.Socket;
import java.util.concurrent.atomic.AtomicBoolean;

public class BtShimSocketConnection {
    /**
     * Set once disconnect begins and never cleared in this class. The listener treats a read
     * failure as an expected close while it is set, and connect throws once it is set.
     */
    public AtomicBoolean aborting = new AtomicBoolean(false);
    public final BtSocketCallback callback;
    public final String host;
    /**
     * Guards socket, reader and writer so that connect, sendMessage and disconnect do not
     * interleave their use of the socket.
     */
    public final Object lock = new Object();
    public final int port;
    public BufferedReader reader;
    public SocketListenerThread socketListenerThread;
    public Socket socket;
    public PrintWriter writer;

    /**
     * Runs on the listener thread once per line that parses to a JSON object; the next line is not
     * read until it returns.
     */
    interface BtSocketCallback {
        void onJSONReceived(JsonObject jsonObject);
    }

    private class SocketListenerThread extends Thread {
        public SocketListenerThread() {
        }

        @Override
        public void run() {
            // Each pass reads one line. readLine blocks until a line arrives, the peer ends the
            // stream (null), or the socket is closed.
            while (true) {
                try {
                    String line = BtShimSocketConnection.this.reader.readLine();
                    if (line == null) {
                        Log.i("BtShimSocketConnection", " SocketListenerThread: exiting because the stream ended");
                        return;
                    }
                    // Gson returns null for an empty line, which is skipped; text that is not JSON
                    // throws JsonParseException, which is handled below.
                    JsonObject jsonObject = new Gson().fromJson(line, JsonObject.class);
                    if (jsonObject != null) {
                        String message = "message received, type: " + BtJSONUtil.getTypeFromJson(jsonObject);
                        BtShimSocketConnection.this.callback.onJSONReceived(jsonObject);
                    }
                } catch (IOException e) {
                    // disconnect sets aborting before it closes the socket, so the IOException
                    // that the close raises in the blocked readLine ends the thread quietly here.
                    if (BtShimSocketConnection.this.aborting.get()) {
                        Log.i("BtShimSocketConnection", " SocketListenerThread: exiting because of socket closure");
                        return;
                    }
                    Log.e("BtShimSocketConnection", e.getMessage());
                    // Any other read failure ends the listener by throwing on this thread, and the
                    // callback receives nothing more.
                    throw new CmtBluetoothException("BtShimSocketConnection SocketListenerThread: socket connection closed by error");
                } catch (JsonParseException e) {
                    // A malformed line is only logged, and the loop continues with the next line.
                    Log.e("BtShimSocketConnection", "SocketListenerThread: malformed input, not a JSON string");
                }
            }
        }
    }

    public BtShimSocketConnection(String host, int port, BtSocketCallback callback) {
        this.host = host;
        this.port = port;
        this.callback = callback;
    }

    /**
     * Opens a blocking TCP socket to host and port, then starts the listener. StrictMode is
     * relaxed around socket creation so this can run on a thread whose policy forbids network
     * access, and the old policy is put back afterwards. A failed connection is turned into a
     * CmtBluetoothException.
     */
    public boolean connect() {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        try {
            synchronized (this.lock) {
                if (!this.aborting.get()) {
                    Socket newSocket = new Socket(this.host, this.port);
                    this.socket = newSocket;
                    this.reader = new BufferedReader(new InputStreamReader(newSocket.getInputStream()));
                    this.writer = new PrintWriter(this.socket.getOutputStream());
                } else {
                    throw new CmtBluetoothException("BtShimSocketConnection connect: the connection is already aborting");
                }
            }
            StrictMode.setThreadPolicy(threadPolicy);
            this.socketListenerThread = new SocketListenerThread();
            this.socketListenerThread.start();
            Log.i("BtShimSocketConnection", "socket opened");
            return true;
        } catch (IOException e) {
            Log.e("BtShimSocketConnection", e.getMessage());
            throw new CmtBluetoothException("BtShimSocketConnection connect: IOException from Socket creation");
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }
    }

    /**
     * The order of steps matters. aborting is set before close so the listener treats the
     * resulting read error as a normal exit. The thread then gets up to 1000 ms to finish, and if
     * it is still running the call throws instead of clearing socketListenerThread.
     */
    public void disconnect() {
        try {
            synchronized (this.lock) {
                this.aborting.set(true);
                this.socket.close();
                this.socket = null;
            }
            Log.i("BtShimSocketConnection", "socket close called, socket instance set to null");
        } catch (IOException e) {
            e.printStackTrace();
            throw new CmtBluetoothException("BtShimSocketConnection disconnect: IOException from Socket.close");
        }
        try {
            this.socketListenerThread.join(1000);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (this.socketListenerThread.isAlive()) {
            throw new CmtBluetoothException("BtShimSocketConnection disconnect: listener thread is still alive");
        }
        this.socketListenerThread = null;
    }

    /**
     * Writes the message exactly as given, adding no line break, and returns false without sending
     * when no socket is open, as before connect or after disconnect.
     */
    public boolean sendMessage(String message) {
        StrictMode.ThreadPolicy threadPolicy = StrictMode.getThreadPolicy();
        StrictMode.setThreadPolicy(new StrictMode.ThreadPolicy.Builder().permitAll().build());
        synchronized (this.lock) {
            if (this.socket != null) {
                this.writer.write(message);
                this.writer.flush();
                Log.i("BtShimSocketConnection", "message sent: " + message);
                StrictMode.setThreadPolicy(threadPolicy);
                return true;
            }
            StrictMode.setThreadPolicy(threadPolicy);
            return false;
        }
    }
}
