/*
 * Keeps one TCP link to a given address on port 8888 and reports its state and incoming text to a
 * NetworkListener. Start launches a NetworkScanningTask that connects, announces Connected and
 * then loops on blocking reads. Each result goes through publishProgress to the UI thread, where
 * onProgressUpdate maps the three status strings to callbacks and anything else to onDataReceived.
 * Send writes through the running task's PrintWriter from a separate task; Stop reports the
 * disconnect and closes the socket.
 */
package com.fennolor.xvisor.utils;

import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

public class NetworkCommunicator {
    private static final String TAG = "NetworkCommunicator";

    private static final int TCPIP_PORT = 8888;

    private static final String STATUS_CONNECTED = "Connected";
    private static final String ERROR_CONNECT = "Error_Connect";
    private static final String ERROR_DISCONNECT = "Error_Disconnect";

    private NetworkListener mNetworkListener = null;
    private String mIPAddress = "";

    private NetworkScanningTask mNetworkScanningTask = null;

    public void Start(String IPAddress, NetworkListener networkListener){
        mIPAddress = IPAddress;
        mNetworkListener = networkListener;

        mNetworkScanningTask = new NetworkScanningTask();

        mNetworkScanningTask.execute();
    }

    /**
     * The listener hears onDisconnected from here; the socket error this then causes in the
     * reading loop is dropped because the task is cancelled.
     */
    public void Stop(){
        if(mNetworkListener != null) mNetworkListener.onDisconnected();

        if(mNetworkScanningTask != null){
            mNetworkScanningTask.Stop();
            mNetworkScanningTask = null;
        }
    }

    public void Send(String msg){
        // Runs on the thread pool because execute() would queue the write behind the reading task,
        // which holds AsyncTask's serial executor for the whole life of the connection.
        new NetworkWriteTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR , msg);
    }

    /**
     * Blocks for one read of up to 1024 chars; TCP keeps no message boundaries, so a chunk may
     * hold part of a message or several messages.
     */
    private String StreamToString(InputStream is) throws IOException {
        int BUF_SIZE = 1024;
        char[] buf = new char[BUF_SIZE];
        StringBuilder out = new StringBuilder();

        BufferedReader in = new BufferedReader(new InputStreamReader(is));

        String ret;

        int size = in.read(buf);
        // The PC closed the connection: reported as a disconnect, not as endless empty data.
        if(size < 0) throw new SocketException("Connection closed by the PC");

        if(size >= BUF_SIZE) {
            ret = "";
        }else {
            out.append(buf, 0, size);
            ret = out.toString();
        }

        return ret;
    }

    private class NetworkScanningTask extends AsyncTask<Void, String, Void> {
        private Socket mSocket = null;
        private PrintWriter mPrintWriter = null;
        private InputStream mInputStream = null;
        /**
         * Set only once both streams exist, so the catch-all below can tell a failed connect from
         * a lost connection.
         */
        private boolean mIsListening = false;

        NetworkScanningTask(){
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                mSocket = new Socket(InetAddress.getByName(mIPAddress), TCPIP_PORT);

                mPrintWriter = new PrintWriter(mSocket.getOutputStream());

                mInputStream = mSocket.getInputStream();

                mIsListening = true;

                if(mNetworkListener != null) publishProgress(STATUS_CONNECTED);

                // Listen for incoming messages
                while(mIsListening){
                    publishProgress(StreamToString(mInputStream));
                }

                Log.d(TAG, this + "Out of Listening loop");
            } catch (ConnectException e){
                e.printStackTrace();
                publishProgress(ERROR_CONNECT);
            } catch (SocketException e){
                e.printStackTrace();
                publishProgress(ERROR_DISCONNECT);
            } catch (Exception e) {
                e.printStackTrace();
                // Any other failure, such as an unknown host, is reported like the ones above.
                publishProgress(mIsListening ? ERROR_DISCONNECT : ERROR_CONNECT);
            } finally {
                Log.d(TAG, this + "finally");
            }

            return null;
        }

        @Override
        protected void onProgressUpdate(String... values) {
            // A stopped task's late reports are dropped: Stop has already reported the disconnect,
            // and the listener may by now belong to the next connection.
            if (values != null && mNetworkListener != null && !isCancelled()){
                String message = values[0];
                // Incoming text equal to one of the status strings is taken as that status, not as
                // data.
                if (STATUS_CONNECTED.equals(message)){
                    mNetworkListener.onConnected();
                } else if (ERROR_CONNECT.equals(message)) {
                    mNetworkListener.onConnectionFailed();
                } else if (ERROR_DISCONNECT.equals(message)){
                    mNetworkListener.onDisconnected();
                } else {
                    mNetworkListener.onDataReceived(message);
                }
            }
        }

        /**
         * Called on a pool thread; before the connection is made or after it fails, the writer is
         * null and the message is dropped.
         */
        void Send(String msg){
            if(mPrintWriter != null) {
                mPrintWriter.print(msg);
                mPrintWriter.flush();
            }
        }

        /**
         * Closing the socket first makes the blocked read throw, which ends the loop; clearing
         * mIsListening alone would leave the loop waiting on its current read.
         */
        void Stop(){
            Log.d(TAG, this + "NetworkScanningTask.Stop()");
            closeConnections();

            cancel(true);

            mIsListening = false;
        }

        private void closeConnections(){
            Log.d(TAG, this + "closeConnections");
            try{
                if(mSocket != null) mSocket.close();
                Log.d(TAG, this + "close Socket");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private class NetworkWriteTask extends AsyncTask<String, Void, Void> {
        @Override
        protected Void doInBackground(String... strings) {
            // Nothing is sent once Stop has cleared mNetworkScanningTask.
            if(mNetworkScanningTask != null) mNetworkScanningTask.Send(strings[0]);
            return null;
        }
    }

    public interface NetworkListener{
        void onConnectionFailed();

        void onConnected();

        void onDisconnected();

        void onDataReceived(String data);
    }
}
