/*
 * Finds the box on the local network, then talks to it over TCP. connect broadcasts a UDP login,
 * and the first reply of the form VerifiedPort:<n> fixes mHostIP and mHostPort and starts
 * TimerThread's idle countdown. After that, each command or file transfer opens a fresh socket to
 * that address inside a LanCmdTask. Every string command that completes without an exception
 * pushes the countdown back. Calls made before a verified login fail at once with
 * EC_CONNECT_EXCEPTION. When the countdown runs out, the constructor's callback gets onFail on the
 * timer thread.
 */
package com.talvinia.remote;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.concurrent.ExecutionException;

import com.talvinia.remote.connection.RemoteUtils;

/**
 * One instance holds one box address at a time; a later verified login overwrites it and restarts
 * the countdown.
 */
class LanManager {
    private static final String TAG = "TalviniaLanManager";
    private static final boolean DBG = false;
    private static final boolean DBGTOAST = false;
    /**
     * The talvinia.broadcast system property aims the login datagram somewhere other than the
     * limited-broadcast address; it is read once, when the class loads.
     */
    private static final String HOST = System.getProperty("talvinia.broadcast", "255.255.255.255");
    private static final int PORT = 49528;
    private static final String LOGIN = "LOGIN:";
    private static final String PASSWORD = "5566";
    private static final String DOWNLOADACCESS = "FDOWN";
    private static final String UPLOADACCESS = "FUP";
    private static final String READYFORRECEIVE = "READY";
    /**
     * These select the branch in LanCmdTask.doInBackground; any other value makes the task skip
     * the network and report NOERROR.
     */
    public static final int STRING_CMD = 1;
    public static final int DOWNLOAD_FILE = 2;
    public static final int UPLOAD_FILE = 3;


    private Context mContext;
    /**
     * mConnectCB receives the outcome of the latest connect. mTimeoutCB is fixed at construction
     * and receives only the countdown's expiry.
     */
    private ResultCallback mConnectCB;
    private ResultCallback mTimeoutCB;
    private TimerThread mTimerThread;
    /**
     * Set only by a verified login reply; a null host or a port of 0 means no login has succeeded
     * yet.
     */
    private String mHostIP;
    private int mHostPort;

    /**
     * Runs one broadcast login: send one datagram, wait for one reply, then report through
     * mConnectCB on the main thread.
     */
    public class LanBroadcastTask extends AsyncTask<Void, Void, ResultMsg> {
        private static final int DATAGRAM_TIMEOUT = 7000;
        private DatagramPacket mReceivePacket;
        private byte[] mRecvBuf;
        private String mCmd;
        private String mKey;
        private String mPwd;
        private String mResult;

        public LanBroadcastTask(String key, String pwd) {
            mKey = key;
            mPwd = pwd;
            StringBuilder sb = new StringBuilder(mKey);
            sb.append(mPwd);
            mCmd = sb.toString();
            // The 23 bytes hold the 13-character VerifiedPort: prefix plus up to 10 port
            // characters. A longer datagram is cut to this length, and a shorter one leaves zero
            // bytes that the trim in doInBackground removes.
            mRecvBuf = new byte[23];
            mReceivePacket = new DatagramPacket(mRecvBuf, mRecvBuf.length);
        }

        // The box answers with "VerifiedPort:<port>"; its address becomes the command host.
        private boolean verifyResult(String result) {
            if (result.startsWith("VerifiedPort:")) {
                mHostIP = mReceivePacket.getAddress().getHostAddress();
                String portNum = result.replace("VerifiedPort:", "");
                // For the reply VerifiedPort:5000, the replace leaves 5000, which becomes
                // mHostPort.
                mHostPort = Integer.parseInt(portNum);
                // Each verified login restarts the countdown from its full length.
                mTimerThread.startCountDown();
                return true;
            } else
                return false;
        }

        @Override
        protected void onPreExecute() {
            if (mConnectCB != null)
                mConnectCB.onPreExecute();
        }

        @Override
        protected ResultMsg doInBackground(Void... params) {
            // Starts as a failure, so every path that does not verify a reply ends as
            // EC_CONNECT_EXCEPTION.
            ResultMsg msgFromServer = ResultMsg.EC_CONNECT_EXCEPTION;
            String resultFromServer = msgFromServer.getResult();
            DatagramSocket dgs;

            try {
                dgs = new DatagramSocket();
                dgs.setBroadcast(true);
                // The receive below blocks for at most 7000 ms before throwing
                // SocketTimeoutException.
                dgs.setSoTimeout(DATAGRAM_TIMEOUT);
                byte[] sendData = mCmd.getBytes();
                try {
                    DatagramPacket sendPacket = new DatagramPacket(sendData,
                            sendData.length, InetAddress.getByName(HOST), PORT);
                    dgs.send(sendPacket);
                } catch (Exception e) {
                    Log.e(TAG, "Send broadcast exception!");
                    msgFromServer = ResultMsg.EC_CONNECT_EXCEPTION;
                    e.printStackTrace();
                }

                try {
                    dgs.receive(mReceivePacket);
                    // getData returns the whole 23-byte buffer, so trim is what strips the zero
                    // padding after a shorter reply.
                    resultFromServer = new String(mReceivePacket.getData()).trim();
                    // Only a LOGIN task that gets a VerifiedPort reply counts as success; any
                    // other reply keeps the failure code.
                    if (mKey.equals(LOGIN) && verifyResult(resultFromServer)) {
                        // The reply is also stored on the shared NOERROR constant, so
                        // NOERROR.getResult shows it until something overwrites it.
                        msgFromServer = ResultMsg.NOERROR.setResult(resultFromServer);
                        mResult = resultFromServer;
                    }
                } catch (SocketTimeoutException e) {
                    Log.e(TAG, "Datagram timeout!");
                    msgFromServer = ResultMsg.EC_CONNECT_EXCEPTION;
                } catch (IOException e) {
                    Log.e(TAG, "IO Exception!");
                    msgFromServer = ResultMsg.EC_CONNECT_EXCEPTION;
                }

                if (dgs != null)
                    dgs.close();
            } catch (SocketException ex) {
                Log.e(TAG, "SocketException !");
                msgFromServer = ResultMsg.EC_CONNECT_EXCEPTION;
            }
            return msgFromServer;
        }

        @Override
        protected void onPostExecute(ResultMsg result) {
            // Runs on the main thread after doInBackground; on success the callback receives the
            // whole reply text, for example VerifiedPort:5000.
            if (mKey.equals(LOGIN) && mConnectCB != null) {
                if (result == ResultMsg.NOERROR)
                    mConnectCB.onSuccess(mResult);
                else
                    mConnectCB.onFail(result);
            }
        }
    }

    /**
     * Performs one TCP exchange with the box per task; mAccessCmd chooses between a string
     * command, a download and an upload.
     */
    public class LanCmdTask extends AsyncTask<Void, Void, ResultMsg> {
        private static final int SOCKET_TIMEOUT = 2000;
        private static final int BUFFER_SIZE = 8192;
        /**
         * Local paths are resolved under external storage, which is read each time a task is
         * built.
         */
        private final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
        private String mCmd;
        private String mLocalfilePath;
        private String mServerHost;
        private int mServerPort;
        private String mResult;
        private int mAccessCmd;
        private ResultCallback mResultCB;

        /**
         * This is the synchronous form: with no callback, onPostExecute reports nothing, and the
         * caller reads the code through get().
         */
        public LanCmdTask(int accesscmd, String cmd, String host, int port) {
            mAccessCmd = accesscmd;
            mServerHost = host;
            mServerPort = port;
            try {
                // URL encoding turns spaces into + and reserved characters such as / into percent
                // escapes before the line is sent. UTF-8 is a charset every Java platform must
                // support, so the catch does not run in practice.
                mCmd = URLEncoder.encode(cmd, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                mCmd = cmd;
            }
        }

        public LanCmdTask(int accesscmd, String cmd, String host, int port, ResultCallback resultCB) {
            mAccessCmd = accesscmd;
            mServerHost = host;
            mServerPort = port;
            mResultCB = resultCB;
            try {
                mCmd = URLEncoder.encode(cmd, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                mCmd = cmd;
            }
        }

        /**
         * For transfers, boxfilePath carries the request built by downloadFromBox or uploadToBox.
         * localfilePath is joined to the storage root with no separator added, so /note.txt
         * becomes <storage>/note.txt.
         */
        public LanCmdTask(int accesscmd, String localfilePath, String boxfilePath, String host,
                          int port, ResultCallback resultCB) {
            mAccessCmd = accesscmd;
            mServerHost = host;
            mServerPort = port;
            mResultCB = resultCB;
            try {
                mCmd = URLEncoder.encode(boxfilePath, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                mCmd = boxfilePath;
            }
            mLocalfilePath = DOWNLOAD_DIR + localfilePath;
        }

        /**
         * Sends one line and returns the first line the box sends back; the socket is opened and
         * closed within this call.
         */
        private ResultMsg sendStringCmd(String clientcmd) {
            Socket clientSocket = null;
            DataOutputStream outToServer = null;
            BufferedReader inFromServer = null;
            ResultMsg msgFromServer = ResultMsg.EC_SEND_CMD_EXCEPTION;
            String resultFromServer = null;

            try {
                clientSocket = new Socket();
                // The connect and every later read each give up after 2000 ms.
                clientSocket.connect(new InetSocketAddress(mServerHost, mServerPort),
                        SOCKET_TIMEOUT);
                clientSocket.setSoTimeout(SOCKET_TIMEOUT);
                outToServer = new DataOutputStream(clientSocket.getOutputStream());
                outToServer.writeBytes(clientcmd + '\n');
                inFromServer = new BufferedReader(new InputStreamReader(
                        clientSocket.getInputStream()));
                // Tries up to three reads, with a 1 s pause after each null. A null means the
                // stream has ended, so a closed socket costs about 3 s and leaves resultFromServer
                // null. An open but silent socket instead ends the first read with a timeout,
                // which the IOException handler catches.
                for (int i=0; i<3; i++) {
                    String line = null;
                    if ((line=inFromServer.readLine()) != null) {
                        resultFromServer = line;
                        break;
                    }
                    Thread.sleep(1000);
                }
                // Any command that reaches this line without an exception moves the idle deadline
                // 1140000 ms ahead.
                mTimerThread.resetTimer();
                // RemoteUtils derives both the status and the payload from the reply line; mResult
                // is what onSuccess receives later.
                msgFromServer = RemoteUtils.stringToResultMsg(resultFromServer);
                mResult = RemoteUtils.resultRidSPLITER(resultFromServer);
            } catch (UnknownHostException ex) {
                Log.e(TAG, "UnknownHostException!");
                msgFromServer = ResultMsg.EC_SEND_CMD_EXCEPTION;
                ex.printStackTrace();
            } catch (IOException ex) {
                Log.e(TAG, "IOException!");
                msgFromServer = ResultMsg.EC_SEND_CMD_EXCEPTION;
                ex.printStackTrace();
            } catch (InterruptedException ex) {
                Log.e(TAG, "InterruptedException!");
                msgFromServer = ResultMsg.EC_SEND_CMD_EXCEPTION;
                ex.printStackTrace();
            } finally {
                try {
                    if (outToServer != null)
                        outToServer.close();
                    if (inFromServer != null)
                        inFromServer.close();
                    if (clientSocket != null)
                        clientSocket.close();
                } catch (IOException e) {
                    Log.e(TAG, "IOException!!");
                    e.printStackTrace();
                }
            }
            return msgFromServer;
        }

        /**
         * Writes the box's byte stream to localfilePath until the box closes the connection.
         */
        private ResultMsg receiveFile(String localfilePath, String boxfilePath) throws Exception {
            ResultMsg msg = ResultMsg.UNKNOW;
            Socket clientSocket = null;
            DataOutputStream outToServer = null;
            BufferedInputStream bis = null;
            DataInputStream dis = null;
            FileOutputStream fos = null;
            try {
                clientSocket = new Socket();
                clientSocket.connect(new InetSocketAddress(mServerHost, mServerPort),
                        SOCKET_TIMEOUT);
                clientSocket.setSoTimeout(SOCKET_TIMEOUT);
                outToServer = new DataOutputStream(clientSocket.getOutputStream());
                outToServer.writeBytes(boxfilePath + '\n');

                bis = new BufferedInputStream(clientSocket.getInputStream());
                dis = new DataInputStream(bis);

                File file = new File(localfilePath);
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesReaded = 0;
                // The local file is created or truncated before any data arrives, so a failure
                // mid-stream leaves a partial file behind.
                fos = new FileOutputStream(file);
                // read returns -1 only at the end of the stream; a pause longer than the 2000 ms
                // read timeout throws, which turns the result into EC_SEND_CMD_EXCEPTION.
                while ((bytesReaded = dis.read(buffer)) > -1) {
                    fos.write(buffer, 0, bytesReaded);
                    fos.flush();
                }
                msg = ResultMsg.NOERROR;
            } catch (Exception ex) {
                msg = ResultMsg.EC_SEND_CMD_EXCEPTION;
            } finally {
                if (fos != null)
                    fos.close();
                if (dis != null)
                    dis.close();
                if (bis != null)
                    bis.close();
                if (clientSocket != null)
                    clientSocket.close();
            }
            return msg;
        }

        /**
         * Sends the request line and waits for the box's READY line. It then streams the file and
         * closes the socket to mark the end of the data.
         */
        private ResultMsg sendFile(String localfilePath, String boxfilePath) throws Exception {
            ResultMsg msg = ResultMsg.UNKNOW;
            Socket clientSocket = null;
            DataOutputStream outToServer = null;

            // This is opened before the try, so a missing local file throws FileNotFoundException
            // out of this method, and doInBackground turns that into EC_SEND_CMD_EXCEPTION.
            FileInputStream fis = new FileInputStream(localfilePath);
            try {
                clientSocket = new Socket();
                clientSocket.connect(new InetSocketAddress(mServerHost, mServerPort),
                        SOCKET_TIMEOUT);
                clientSocket.setSoTimeout(SOCKET_TIMEOUT);
                outToServer = new DataOutputStream(clientSocket.getOutputStream());
                outToServer.writeBytes(boxfilePath + '\n');
                outToServer.flush();

                BufferedReader inFromServer = new BufferedReader(new InputStreamReader(
                        clientSocket.getInputStream()));
                String response = inFromServer.readLine();
                // Any other line gives ES_NORESPONSE. If the box closes without sending a line,
                // the resulting exception is caught and reported as EC_SEND_CMD_EXCEPTION.
                if (response.equals(READYFORRECEIVE)) {
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesReaded = 0;
                    while ((bytesReaded = fis.read(buffer)) > -1) {
                        outToServer.write(buffer, 0, bytesReaded);
                        outToServer.flush();
                    }
                    msg = ResultMsg.NOERROR;
                } else {
                    msg = ResultMsg.ES_NORESPONSE;
                }
            } catch (Exception ex) {
                msg = ResultMsg.EC_SEND_CMD_EXCEPTION;
            } finally {
                if (fis != null)
                    fis.close();
                if (outToServer != null)
                    outToServer.close();
                if (clientSocket != null)
                    clientSocket.close();
            }
            return msg;
        }

        @Override
        protected ResultMsg doInBackground(Void... params) {
            try {
                // An unknown mAccessCmd falls through to NOERROR without touching the network.
                switch(mAccessCmd) {
                    case STRING_CMD:
                        return sendStringCmd(mCmd);
                    case DOWNLOAD_FILE:
                        return receiveFile(mLocalfilePath, mCmd);
                    case UPLOAD_FILE:
                        return sendFile(mLocalfilePath, mCmd);
                }
            } catch (Exception ex) {
                return ResultMsg.EC_SEND_CMD_EXCEPTION;
            }
            return ResultMsg.NOERROR;
        }

        @Override
        protected void onPostExecute(ResultMsg result) {
            if (mResultCB != null) {
                if (result == ResultMsg.NOERROR)
                    mResultCB.onSuccess(mResult);
                else
                    mResultCB.onFail(result);
            }
        }
    }

    /**
     * Keeps an idle countdown on its own looper. It wakes at most every 300000 ms and calls
     * onFinish once mStopTimeInFuture has passed.
     */
    private class TimerThread extends HandlerThread {
        private static final int MSG = 1;
        /**
         * 1140000 ms is 19 minutes; the 300000 ms interval is 5 minutes.
         */
        private final long mMillisInFuture = 1140000;
        private final long mCountdownInterval = 300000;
        private long mStopTimeInFuture;
        private Handler mHandler;

        TimerThread(String name) {
            super(name);
        }

        /**
         * Called on the timer thread, not the main thread.
         */
        public void onFinish() {
            mTimeoutCB.onFail(ResultMsg.EC_CONNECT_EXCEPTION);
        }

        /**
         * Removing the earlier handler's pending tick before replacing the handler keeps a restart
         * from leaving two tick chains running. getLooper waits until the thread started in the
         * constructor has its looper ready.
         */
        public synchronized void startCountDown() {
            if (mHandler != null)
                mHandler.removeMessages(MSG);
            mHandler = new Handler(getLooper()) {

                public void handleMessage(Message msg) {
                    // Trace for a start at t=0, where the deadline is 1140000. Ticks at 0, 300000,
                    // 600000 and 900000 see 1140000, 840000, 540000 and 240000 ms left. The last
                    // of these waits exactly 240000, and the tick at 1140000 finds 0 left and
                    // calls onFinish.
                    long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();
                    if (millisLeft <= 0) {
                        onFinish();
                    } else if (millisLeft < mCountdownInterval) {
                        sendMessageDelayed(obtainMessage(MSG), millisLeft);
                    } else {
                        // lastTickStart is read just before the second clock read, so delay is the
                        // interval minus a few ms. The loop adds whole intervals only if that
                        // value is ever negative.
                        long lastTickStart = SystemClock.elapsedRealtime();
                        long delay = lastTickStart + mCountdownInterval
                                - SystemClock.elapsedRealtime();
                        while (delay < 0 ) {
                            delay += mCountdownInterval;
                        }
                        sendMessageDelayed(obtainMessage(MSG), delay);
                    }
                }
            };

            // The deadline is set before the first message, so the first tick sees the full
            // 1140000 ms.
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;

            mHandler.sendMessage(mHandler.obtainMessage(MSG));
        }

        /**
         * Moves only the deadline; the tick chain keeps running and simply finds more time left.
         */
        public synchronized void resetTimer() {
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        }
    }

    /**
     * The thread starts at once because startCountDown needs its looper.
     */
    public LanManager(Context ctx, ResultCallback resultCB) {
        mContext = ctx;
        mTimeoutCB = resultCB;
        mTimerThread = new TimerThread("Lan_Timer");
        mTimerThread.start();
    }

    /**
     * Replaces any earlier connect callback, so overlapping connects all report to the latest
     * callback.
     */
    public void connect(ResultCallback resultCB) {
        mConnectCB = resultCB;
        LanBroadcastTask sct = new LanBroadcastTask(LOGIN, PASSWORD);
        sct.execute();
    }

    public ResultMsg sendCmdForResult(String facName, String cmd) {
        ResultMsg result = ResultMsg.UNKNOW;
        // A port of 0 also counts as not connected, since only a verified reply sets it.
        if (mHostIP == null || mHostPort == 0) {
            return ResultMsg.EC_CONNECT_EXCEPTION;
        }

        try {
            String facCmd = RemoteUtils.catSPLITER(facName, cmd);
            LanCmdTask sct = new LanCmdTask(STRING_CMD, facCmd, mHostIP, mHostPort);
            // get blocks the caller until doInBackground returns, which can take up to the connect
            // and read timeouts plus the retry pauses.
            result = sct.execute().get();
        } catch (InterruptedException ex) {
            return ResultMsg.EC_SEND_CMD_EXCEPTION;
        } catch (ExecutionException ex) {
            return ResultMsg.EC_SEND_CMD_EXCEPTION;
        }
        return result;
    }

    public void sendCmdForResult(String facName, String cmd, ResultCallback resultCB) {
        if (mHostIP == null || mHostPort == 0) {
            if (resultCB != null)
                resultCB.onFail(ResultMsg.EC_CONNECT_EXCEPTION);
            return;
        }

        String facCmd = RemoteUtils.catSPLITER(facName, cmd);
        LanCmdTask sct = new LanCmdTask(STRING_CMD, facCmd, mHostIP, mHostPort, resultCB);
        sct.execute();
    }

    public void downloadFromBox(String localfilePath, String boxfilePath, ResultCallback resultCB) {
        if (localfilePath == null || boxfilePath == null) {
            if (resultCB != null)
                resultCB.onFail(ResultMsg.EC_SEND_CMD_EXCEPTION);
            return;
        }

        if (mHostIP == null || mHostPort == 0) {
            if (resultCB != null)
                resultCB.onFail(ResultMsg.EC_CONNECT_EXCEPTION);
            return;
        }

        // The box path gets a fixed prefix and is joined with FDOWN through catSPLITER; LanCmdTask
        // then URL-encodes the result into the request line.
        String facCmd = RemoteUtils.catSPLITER(DOWNLOADACCESS, "/mnt/sata/8_1" + boxfilePath);
        LanCmdTask sct = new LanCmdTask(DOWNLOAD_FILE, localfilePath, facCmd, mHostIP, mHostPort,
                resultCB);
        sct.execute();
    }

    public void uploadToBox(String localfilePath, String boxfilePath, ResultCallback resultCB) {
        if (localfilePath == null || boxfilePath == null) {
            if (resultCB != null)
                resultCB.onFail(ResultMsg.EC_SEND_CMD_EXCEPTION);
            return;
        }

        if (mHostIP == null || mHostPort == 0) {
            if (resultCB != null)
                resultCB.onFail(ResultMsg.EC_CONNECT_EXCEPTION);
            return;
        }

        // Same request shape as in downloadFromBox, with FUP as the first part.
        String facCmd = RemoteUtils.catSPLITER(UPLOADACCESS, "/mnt/sata/8_1" + boxfilePath);
        LanCmdTask sct = new LanCmdTask(UPLOAD_FILE, localfilePath, facCmd, mHostIP, mHostPort,
                resultCB);
        sct.execute();
    }
}
