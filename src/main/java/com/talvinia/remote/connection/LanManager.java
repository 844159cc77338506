/*
 * Reaches the box on the local network in two phases. connect broadcasts a UDP login, and the
 * first VerifiedPort:<n> reply supplies the address and port that every later LanCmdTask connects
 * to over TCP; that reply also starts TimerThread's countdown. Each command or transfer uses its
 * own short-lived socket. String commands that complete push the countdown's deadline back, and if
 * the deadline passes, the constructor's callback gets onFail on the timer thread.
 */
package com.talvinia.remote.connection;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.SystemClock;
import android.util.Log;

import com.talvinia.remote.ResultCallback;
import com.talvinia.remote.ResultMsg;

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

/**
 * One instance tracks a single box address; a later verified login overwrites the address and
 * restarts the countdown.
 */
class LanManager {
    private final static String TAG = "TalviniaLanManager";
    private final static boolean DBG = false;
    private final static boolean DBGTOAST = false;

    // Where the login broadcast goes; runs on one machine point it at 127.0.0.1.
    private final static String HOST = System.getProperty("talvinia.broadcast", "255.255.255.255");
    /**
     * The box listens for the login datagram on this UDP port; the TCP port comes from its reply
     * instead.
     */
    private final static int PORT = 49528;
    private final static String LOGIN = "LOGIN:";
    /**
     * Appended to LOGIN to form the broadcast payload.
     */
    private final static String PASSWORD = "LAN_PASSWORD_PLACEHOLDER";

    /**
     * These are package-visible, unlike the other protocol words, so the rest of the connection
     * package can read them.
     */
    final static String DOWNLOADACCESS = "FDOWN";
    final static String UPLOADACCESS = "FUP";
    private final static String READYFORRECEIVE = "READY";
    public static final int STRING_CMD =1;
    public static final int DOWNLOAD_FILE =2;
    public static final int UPLOAD_FILE = 3;

    /**
     * mConnectCB is replaced by each connect; mTimeoutCB is set once and hears only the
     * countdown's expiry.
     */
    private ResultCallback mConnectCB;
    private ResultCallback mTimeoutCB;

    /**
     * Stays null, with the port at 0, until a verified reply arrives; the command methods use this
     * to fail early.
     */
    private String mHostIP;
    private int mHostPort;
    private Context mContext;
    private TimerThread mTimerThread;

    /**
     * Runs one broadcast login: send one datagram, wait for one reply, then report the outcome on
     * the main thread.
     */
    public class LanBroadcastTask extends AsyncTask<Void, Void, ResultMsg> {
        private static final int DATAGRAM_TIMEOUT = 7000;
        private byte[] mRecvBuf;
        private DatagramPacket mReceivePacket;
        private String mKey;
        private String mPwd;
        private String mCmd;
        private String mResult;

        public LanBroadcastTask(String key, String pwd) {
            mKey = key;
            mPwd = pwd;
            StringBuilder sb = new StringBuilder(mKey);
            sb.append(mPwd);
            mCmd = sb.toString();
            // 23 bytes fit the 13-character VerifiedPort: prefix plus up to 10 port characters;
            // anything longer in the datagram is dropped.
            mRecvBuf = new byte[23];
            mReceivePacket = new DatagramPacket(mRecvBuf, mRecvBuf.length);
        }

        /**
         * Takes the sender's address from the received packet, so the host is wherever the reply
         * came from, not the broadcast target.
         */
        private boolean verifyResult(String result) {
            if (result.startsWith("VerifiedPort:")) {
                mHostIP = mReceivePacket.getAddress().getHostAddress();
                String portNum = result.replace("VerifiedPort:", "");
                // VerifiedPort:6000 leaves 6000 after the replace, and that number becomes the TCP
                // port.
                mHostPort = Integer.parseInt(portNum);
                mTimerThread.startCountDown();
                return true;
            } else {
                return false;
            }
        }

        @Override
        protected void onPreExecute() {
            if (mConnectCB != null) {
                mConnectCB.onPreExecute();
            }
        }

        @Override
        protected ResultMsg doInBackground(Void... params) {
            // Starts as a failure, so only a verified reply changes the outcome.
            ResultMsg msgFromServer = ResultMsg.EC_CONNECT_EXCEPTION;
            String resultFromServer = msgFromServer.getResult();
            try {
                DatagramSocket dgs = new DatagramSocket();
                dgs.setBroadcast(true);
                // The receive below waits for at most 7000 ms.
                dgs.setSoTimeout(DATAGRAM_TIMEOUT);
                byte[] sendData = mCmd.getBytes();
                try {
                    DatagramPacket sendPacket = new DatagramPacket(sendData, sendData.length, InetAddress.getByName(HOST), PORT);
                    dgs.send(sendPacket);
                } catch (Exception e) {
                    Log.e(TAG, "Send broadcast exception!");
                    msgFromServer = ResultMsg.EC_CONNECT_EXCEPTION;
                    e.printStackTrace();
                }
                try {
                    dgs.receive(mReceivePacket);
                    // The buffer is reused whole, so a short reply is followed by zero bytes that
                    // trim removes.
                    resultFromServer = new String(mReceivePacket.getData()).trim();
                    // Other keys never count as success, whatever the reply.
                    if (mKey.equals(LOGIN)) {
                        if (verifyResult(resultFromServer)) {
                            // The reply text is stored on the NOERROR constant as well as in
                            // mResult.
                            msgFromServer = ResultMsg.NOERROR.setResult(resultFromServer);
                            mResult = resultFromServer;
                        }
                    }
                } catch (SocketTimeoutException e) {
                    Log.e(TAG, "Datagram timeout!");
                    msgFromServer = ResultMsg.EC_CONNECT_EXCEPTION;
                } catch (IOException e) {
                    Log.e(TAG, "IO Exception!");
                    msgFromServer = ResultMsg.EC_CONNECT_EXCEPTION;
                }
                if (dgs != null) {
                    dgs.close();
                }
            } catch (SocketException ex) {
                Log.e(TAG, "SocketException !");
                msgFromServer = ResultMsg.EC_CONNECT_EXCEPTION;
            }

            return msgFromServer;
        }

        @Override
        protected void onPostExecute(ResultMsg result) {
            // Runs on the main thread; onSuccess receives the full reply line.
            if (mKey.equals(LOGIN)) {
                if (result == ResultMsg.NOERROR) {
                    mConnectCB.onSuccess(mResult);
                } else {
                    mConnectCB.onFail(result);
                }
            }
        }
    }


    /**
     * Performs a single TCP exchange with the box; mAccessCmd selects a string command, a download
     * or an upload.
     */
    public class LanCmdTask extends AsyncTask<Void, Void, ResultMsg> {
        private static final int SOCKET_TIMEOUT = 2000;
        private static final int BUFFER_SIZE = 8192;
        /**
         * Read when each task is built; both transfer directions resolve local paths under this
         * directory.
         */
        private final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();

        private int mAccessCmd;        
        private String mServerHost;   
        private int mServerPort;       
        private String mCmd;               
        private String mResult;  

        private ResultCallback mResultCB;
        private String mLocalfilePath;
        
        /**
         * This form carries no callback, so only a caller using get() sees the result.
         */
        public LanCmdTask(int accesscmd, String cmd, String host, int port) {
            mAccessCmd = accesscmd;
            mServerHost = host;
            mServerPort = port;
            try {
                // URL encoding turns spaces into + and characters such as / into percent escapes;
                // UTF-8 is a charset every Java platform must support, so the fallback does not
                // run in practice.
                mCmd = URLEncoder.encode(cmd,"UTF-8");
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
                mCmd = URLEncoder.encode(cmd,"UTF-8");
            } catch (UnsupportedEncodingException ex) {
                mCmd = cmd;
            }
        }

        /**
         * localfilePath is appended to the storage root without a separator, so it needs its own
         * leading slash: /note.txt becomes <storage>/note.txt.
         */
        public LanCmdTask(int accesscmd, String localfilePath, String boxfilePath, String host, int port, ResultCallback resultCB) {
            mAccessCmd = accesscmd;
            mServerHost = host;
            mServerPort = port;
            mResultCB = resultCB;
            try {
                mCmd = URLEncoder.encode(boxfilePath,"UTF-8");
            } catch (UnsupportedEncodingException ex) {
                mCmd = boxfilePath;
            }
            // The result is the absolute local path that receiveFile writes and sendFile reads.
            mLocalfilePath = new StringBuilder(DOWNLOAD_DIR).append(localfilePath).toString();
        }

        /**
         * Send string command to KBox
         * @param clientcmd Commands string
         */
        private ResultMsg sendStringCmd(String clientcmd) {
            Socket clientSocket = null;
            DataOutputStream outToServer = null;
            BufferedReader inFromServer = null;
            ResultMsg msgFromServer = ResultMsg.EC_SEND_CMD_EXCEPTION;
            String resultFromServer = null;

            try {
                clientSocket = new Socket();
                // The 2000 ms limit applies to the connect here and to every read after
                // setSoTimeout.
                clientSocket.connect(new InetSocketAddress(mServerHost, mServerPort), SOCKET_TIMEOUT);
                clientSocket.setSoTimeout(SOCKET_TIMEOUT);
                outToServer = new DataOutputStream(clientSocket.getOutputStream());    
                outToServer.writeBytes(new StringBuilder(clientcmd).append('\n').toString());
                inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                String line;
                // Tries up to three reads. A null means the stream has closed, so three nulls take
                // about 3 s and leave resultFromServer null. A silent open socket instead throws a
                // timeout on the first read, which the IOException handler catches.
                for (int i = 0; i < 3; i++) {
                    line = inFromServer.readLine();  
                    if ( line != null) {
                        resultFromServer = line;
                        break;
                    }
                    Thread.sleep(1000);
                }
                // Reached only without an exception, so an exchange that completes moves the idle
                // deadline 1140000 ms ahead.
                mTimerThread.resetTimer();

                // RemoteUtils turns the reply line into both the status and the payload passed to
                // onSuccess.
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
            } 
            // These closes run after the catches, on every path that the three handlers cover.
            try {
                if (outToServer != null) {
                    outToServer.close();
                }
                if (inFromServer != null) {
                    inFromServer.close();
                }
                if (clientSocket != null) {
                    clientSocket.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "IOException!!");
                e.printStackTrace();
            }
            return msgFromServer;
        }

        /**
         * Download file from KBox
         * @param localfilePath Local file to write
         * @param boxfilePath Encoded download command for the file in KBox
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
                clientSocket.connect(new InetSocketAddress(mServerHost, mServerPort), SOCKET_TIMEOUT);
                clientSocket.setSoTimeout(SOCKET_TIMEOUT);
                outToServer = new DataOutputStream(clientSocket.getOutputStream());     
                outToServer.writeBytes(new StringBuilder(boxfilePath).append('\n').toString());
                bis = new BufferedInputStream(clientSocket.getInputStream());
                dis = new DataInputStream(bis);
                File file = new File(localfilePath);
                byte[] buffer = new byte[BUFFER_SIZE];
                int bytesReaded = 0;

                // The file is created or truncated here, before any data arrives, so an early
                // failure leaves an empty or partial file.
                fos = new FileOutputStream(file);
                // End of stream comes only when the box closes the connection; a gap longer than
                // 2000 ms throws instead, giving EC_SEND_CMD_EXCEPTION.
                while ((bytesReaded = dis.read(buffer)) > (-1)) {
                    fos.write(buffer, 0, bytesReaded);
                    fos.flush();
                }
                msg = ResultMsg.NOERROR;
            } catch (Exception ex) {
                msg = ResultMsg.EC_SEND_CMD_EXCEPTION;
            } finally {
                if (fos != null) {
                    fos.close();
                }

                if (dis != null) {
                    dis.close();
                }
                if (bis != null) {
                    bis.close();
                }
                if (clientSocket != null) {
                    clientSocket.close();
                }
            }
            return msg;
        }

        /**
         * Upload file to KBox
         * @param localfilePath Local file to send
         * @param boxfilePath Encoded upload command for the file in KBox
         */
        private ResultMsg sendFile(String localfilePath, String boxfilePath) throws Exception {
            ResultMsg msg = ResultMsg.UNKNOW;
            Socket clientSocket = null;
            DataOutputStream outToServer = null;
            // Opened outside the try, so a missing local file escapes this method and
            // doInBackground reports it as EC_SEND_CMD_EXCEPTION.
            FileInputStream fis = new FileInputStream(localfilePath);
            try {
                clientSocket = new Socket();
                clientSocket.connect(new InetSocketAddress(mServerHost, mServerPort), SOCKET_TIMEOUT);
                clientSocket.setSoTimeout(SOCKET_TIMEOUT);
                outToServer = new DataOutputStream(clientSocket.getOutputStream());   
                outToServer.writeBytes(new StringBuilder(boxfilePath).append('\n').toString());
                outToServer.flush(); 
                BufferedReader inFromServer = new BufferedReader(new InputStreamReader(clientSocket.getInputStream()));
                String response = inFromServer.readLine();
                // The box must answer READY before any data is sent; any other line gives
                // ES_NORESPONSE. If the connection closes with no line, the resulting exception is
                // caught as EC_SEND_CMD_EXCEPTION. Closing the socket after the loop is what ends
                // the upload.
                if (response.equals(READYFORRECEIVE)){
                    byte[] buffer = new byte[BUFFER_SIZE];
                    int bytesReaded = 0;
                    while ((bytesReaded = fis.read(buffer)) > (-1)) {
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
                if (fis != null) {
                    fis.close();
                }
                if (outToServer != null) {
                    outToServer.close();
                }
                if (clientSocket != null) {
                    clientSocket.close();
                }
            }
            return msg;
        }

        @Override
        protected ResultMsg doInBackground(Void... params) {
            try {
                // An unknown selector reaches the default and is reported as NOERROR without any
                // network use.
                switch (mAccessCmd) {
                    case STRING_CMD:
                        return sendStringCmd(mCmd);
                    case DOWNLOAD_FILE:
                        return receiveFile(mLocalfilePath, mCmd);
                    case UPLOAD_FILE:
                        return sendFile(mLocalfilePath, mCmd);
                    default:
                        break;
                }
            } catch (Exception ex) {
                return ResultMsg.EC_SEND_CMD_EXCEPTION;
            }
            return ResultMsg.NOERROR;
        }

        @Override
        protected void onPostExecute(ResultMsg result) {
            // Runs on the main thread after the background work; a task without a callback reports
            // nothing.
            if (mResultCB != null) { 
                if (result == ResultMsg.NOERROR) {
                    mResultCB.onSuccess(mResult);
                } else {
                    mResultCB.onFail(result);
                }
            }
        }
    }

    /**
     * Runs the idle countdown on its own looper: it ticks at most every mCountdownInterval and
     * calls onFinish once the deadline has passed.
     */
    private class TimerThread extends HandlerThread {
        private static final int MSG = 1;
        /**
         * 1140000 ms is 19 minutes of idle time before the session is reported as lost.
         */
        private final long mMillisInFuture = 1140000L;
        private final long mCountdownInterval = 300000L;	//5分钟
        private long mStopTimeInFuture;
        private Handler mHandler;           

        TimerThread(String name) {
            super(name);
        }

        /**
         * Called when the timer expires
         */
        public void onFinish() {
            // Runs on the timer thread and reports through the constructor's callback, so that
            // callback has to be non-null once a login succeeds.
            mTimeoutCB.onFail(ResultMsg.EC_CONNECT_EXCEPTION);
        }

        /**
         * Start counting
         */
        public synchronized void startCountDown() {
            // Dropping the old handler's pending tick before creating a new one keeps a second
            // login from running two tick chains. getLooper waits until the started thread has its
            // looper ready.
            if (mHandler != null) {
                mHandler.removeMessages(MSG);
            }
            mHandler = new Handler(getLooper()){

                @Override
                public void handleMessage(Message msg) {

                    // Trace from a start at t=0: ticks at 0, 300000, 600000 and 900000 see
                    // 1140000, 840000, 540000 and 240000 ms left. The fourth schedules exactly
                    // 240000 ms more, and the tick at 1140000 finds nothing left and calls
                    // onFinish.
                    final long millisLeft = mStopTimeInFuture - SystemClock.elapsedRealtime();

                    if (millisLeft <= 0) {
                        onFinish();
                    } else if (millisLeft < mCountdownInterval) {
                        sendMessageDelayed(obtainMessage(MSG), millisLeft);
                    } else {
                        // The two clock reads are moments apart, so delay comes out at about one
                        // full interval; the loop adds intervals only if it is ever negative.
                        long lastTickStart = SystemClock.elapsedRealtime();

                        long delay = lastTickStart + mCountdownInterval - SystemClock.elapsedRealtime();
                        while (delay < 0) delay += mCountdownInterval;

                        sendMessageDelayed(obtainMessage(MSG), delay); 
                    }
                }
            };

            // Set before the first message, so the first tick sees the full 1140000 ms.
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;

            mHandler.sendMessage(mHandler.obtainMessage(MSG));                
        }

        /**
         * Resets the timer.
         */
        public synchronized void resetTimer() {
            // Only the deadline moves; the next tick finds the extra time and reschedules on its
            // own.
            mStopTimeInFuture = SystemClock.elapsedRealtime() + mMillisInFuture;
        }
    }

    // constructor
    public LanManager(Context context, ResultCallback resultCB) {
        mContext = context;
        mTimeoutCB = resultCB;
        // Started here so that its looper exists by the time a login calls startCountDown.
        mTimerThread = new TimerThread("Lan_Timer");
        mTimerThread.start();
    }


    /**
     * Connect to kbox, to get the details of KBox connection
     */
    public void connect(ResultCallback resultCB) {
        // Overwrites any earlier connect callback; overlapping connects all report to the latest
        // one.
        mConnectCB = resultCB;
        LanBroadcastTask sct = new LanBroadcastTask(LOGIN, PASSWORD);
        sct.execute();
    }

    /**
     * Send Commands to KBox by string, return the result from Kbox directly
     * @param facName String of facilityName
     * @param cmd String of command to be sent
     * @return Result of sending string, see {@link com.talvinia.remote.ResultMsg}
     */
    public ResultMsg sendCmdForResult(String facName, String cmd) {
        ResultMsg result = ResultMsg.UNKNOW;

        // No verified login yet, so the call returns without creating a task.
        if (mHostIP == null || mHostPort == 0) {
            return ResultMsg.EC_CONNECT_EXCEPTION;
        }
        try {
            String facCmd = RemoteUtils.catSPLITER(facName, cmd);                        
            LanCmdTask sct = new LanCmdTask(STRING_CMD,  facCmd, mHostIP, mHostPort);
            // get blocks the caller until the exchange ends, which can take up to the socket
            // timeouts plus the retry pauses.
            return sct.execute().get();
        } catch (InterruptedException ex) {
            result = ResultMsg.EC_SEND_CMD_EXCEPTION;  
        } catch (ExecutionException ex) {
            result = ResultMsg.EC_SEND_CMD_EXCEPTION;  
        }
        return result;
    }

    /**
     * Send Commands to KBox by string, asychronize get result from KBox 
     * @param facName String of facilityName
     * @param cmd String of command to be sent
     * @param resultCB Callback of the result, see {@link com.talvinia.remote.ResultCallback}
     */
    public void sendCmdForResult(String facName, String cmd, ResultCallback resultCB) {
        if ((mHostIP == null || mHostPort == 0) && (resultCB != null)) {
            resultCB.onFail(ResultMsg.EC_CONNECT_EXCEPTION);
            return;
        }
        // catSPLITER joins the facility name and the command into one line, which LanCmdTask
        // URL-encodes before sending.
        String facCmd = RemoteUtils.catSPLITER(facName, cmd);
        LanCmdTask sct = new LanCmdTask(STRING_CMD,  facCmd, mHostIP, mHostPort, resultCB);
        sct.execute();
    }

    /**
     * Download file form KBox to client in asychronous mode
     * @param localfilePath Specified file path in client
     * @param boxfilePath File path in KBox
     * @param resultCB Callback of the result, see {@link com.talvinia.remote.ResultCallback}
     */
    public void downloadFromBox(String localfilePath, String boxfilePath, ResultCallback resultCB) {
        if ((localfilePath == null || boxfilePath == null) && (resultCB != null)) {
            resultCB.onFail(ResultMsg.EC_SEND_CMD_EXCEPTION);
            return;
        }
        if ((mHostIP == null || mHostPort == 0) && (resultCB != null)) {
            resultCB.onFail(ResultMsg.EC_CONNECT_EXCEPTION);
            return;
        }
        // The box path gets a fixed prefix and is joined with FDOWN; the task encodes this whole
        // string as the request line.
        String facCmd = RemoteUtils.catSPLITER(DOWNLOADACCESS, "/mnt/sata/8_1" + boxfilePath);
        LanCmdTask sct = new LanCmdTask(DOWNLOAD_FILE,  localfilePath, facCmd, mHostIP, mHostPort, resultCB);
        sct.execute();
    }

    /**
     * Upload file form client to KBox in asychronous mode
     * @param localfilePath Specified file path in client
     * @param boxfilePath File path in KBox
     * @param resultCB Callback of the result, see {@link com.talvinia.remote.ResultCallback}
     */
    public void uploadToBox(String localfilePath, String boxfilePath, ResultCallback resultCB) {
        if ((localfilePath == null || boxfilePath == null) && (resultCB != null)) {
            resultCB.onFail(ResultMsg.EC_SEND_CMD_EXCEPTION);
            return;
        }
        if ((mHostIP == null || mHostPort == 0) && (resultCB != null)) {
            resultCB.onFail(ResultMsg.EC_CONNECT_EXCEPTION);
            return;
        }
        // Same request shape as in downloadFromBox, with FUP as the first part.
        String facCmd = RemoteUtils.catSPLITER(UPLOADACCESS, "/mnt/sata/8_1" + boxfilePath);
        LanCmdTask sct = new LanCmdTask(UPLOAD_FILE,  localfilePath, facCmd, mHostIP, mHostPort, resultCB);
        sct.execute();
    }

}
