/*
 * Waits for a UDP broadcast on port 8000 whose text equals UDP_HANDSHAKE and reports the sender's
 * IP address. Start creates a DiscoverTask that binds the socket and receives packets in the
 * background. This continues until a packet matches, the 10-second wait for a packet expires, or
 * Stop closes the socket. The outcome reaches the DiscoveryListener as onDiscovered, onError or
 * onCancelled.
 */
package com.fennolor.xvisor.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

public class NetworkDiscover {
    private static final String TAG = "NetworkDiscover";

	private static final String UDP_HANDSHAKE = "I am xVisor service";
	private static final int UDP_PORT = 8000;
	private static final int UDP_LISTEN_TIMEOUT = 10 * 1000;

    public static final int ERROR_NO_SERVICE_FOUND = 1;

    private DiscoveryListener mDiscoveryListener = null;

    private DiscoverTask mDiscoverTask = null;

    public void Start(DiscoveryListener discoveryListener){
        mDiscoveryListener = discoveryListener;

        mDiscoverTask = new DiscoverTask();
        mDiscoverTask.execute();
    }

    public void Stop(){
        mDiscoverTask.Stop();
    }

    private class DiscoverTask extends AsyncTask<Void, Void, String> {
        private DatagramSocket mDatagramSocket = null;

        /**
         * Binding happens on the thread that calls Start; if it fails, mDatagramSocket stays null,
         * doInBackground returns an empty string and the listener gets ERROR_NO_SERVICE_FOUND.
         */
        DiscoverTask(){
            try {
                mDatagramSocket = new DatagramSocket(UDP_PORT);
                mDatagramSocket.setBroadcast(true);
                // The timeout applies to each receive, so every non-matching packet starts a fresh
                // 10-second wait.
                mDatagramSocket.setSoTimeout(UDP_LISTEN_TIMEOUT);
            } catch (SocketException e) {
                e.printStackTrace();
            }
        }

        /**
         * Closing the socket makes a blocked receive throw; because the task is cancelled, the
         * listener gets onCancelled instead of onPostExecute's result.
         */
        void Stop(){
            cancel(true);

            if(mDatagramSocket != null) mDatagramSocket.close();
        }

        @Override
        protected String doInBackground(Void... voids) {
            String retVal = "";
            String message;

            if(mDatagramSocket != null) {
                try {
                    // Listen for UDP broadcasts on this port until the handshake arrives
                    do {
                        byte[] recvBuf = new byte[256];
                        DatagramPacket packet = new DatagramPacket(recvBuf, recvBuf.length);
                        Log.d(TAG, "Waiting for UDP broadcast");
                        mDatagramSocket.receive(packet);

                        // The whole 256-byte buffer is decoded; trim strips the unused zero bytes
                        // and surrounding whitespace before the exact comparison.
                        message = new String(packet.getData()).trim();
                        Log.d(TAG, "UDP Packet received, IP: " + retVal + " message: " + message);
                        if (UDP_HANDSHAKE.equals(message)) {
                            retVal = packet.getAddress().getHostAddress();
                            break;
                        }
                    }while (true);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    Log.d(TAG, "CloseSocket");
                    // Closed on every path, so a DiscoverTask is single use and each Start builds
                    // a new one.
                    mDatagramSocket.close();
                }
            }

            return retVal;
        }

        @Override
        protected void onPostExecute(String data) {
            if(mDiscoveryListener != null) {
                if (data.isEmpty()) {
                    mDiscoveryListener.onError(ERROR_NO_SERVICE_FOUND);
                } else {
                    mDiscoveryListener.onDiscovered(data);
                }
            }
        }

        @Override
        protected void onCancelled() {
            if(mDiscoveryListener != null) {
                mDiscoveryListener.onCancelled();
            }
        }
    }

    public interface DiscoveryListener{
        void onDiscovered(String data);

        void onError(int errorCode);

        void onCancelled();
    }
}
