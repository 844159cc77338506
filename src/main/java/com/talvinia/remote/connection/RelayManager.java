/*
 * Runs every relay exchange as an AsyncTask that opens one HTTP request, attaches the session
 * token from the last successful login, and turns the first reply line into a ResultMsg plus a
 * payload. Login stores the payload of a successful reply as that session token. Commands and file
 * transfers then reuse the token. Callers pick a synchronous command that blocks on the task, or
 * callback variants where onPostExecute reports onSuccess with the payload or onFail with the
 * code.
 */
package com.talvinia.remote.connection;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Environment;
import android.util.Log;

import com.talvinia.remote.ResultCallback;
import com.talvinia.remote.ResultMsg;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.concurrent.ExecutionException;

/**
 * The internet path: talks HTTP to the relay server, which passes each command and file on to the
 * box. Commands are the "<factory>94:GM<command>" lines that LanManager sends, and the relay answers
 * with the box's "<code>94:GM<payload>" line. The account of the last login is kept in the app's
 * SharedPreferences.
 */
public class RelayManager {
    private static final String TAG = "TalviniaRelayManager";
    /**
     * The relay base URL is read from this system property each time a request is opened, falling
     * back to the local default.
     */
    private static final String RELAY_PROPERTY = "talvinia.relay";
    private static final String DEFAULT_RELAY = "http://127.0.0.1:8080";
    private static final String PREFS_NAME = "TalviniaRelay";
    private static final String KEY_USERNAME = "username";
    private static final String KEY_PASSWORD = "password";
    private static final String SESSION = "Session";
    /**
     * Prepended to every box path, so "/movie.txt" becomes BOX_DIR + "/movie.txt".
     */
    private static final String BOX_DIR = "/mnt/sata/8_1";
    /**
     * Shares the doInBackground switch with LanManager's operation codes, so the values must stay
     * distinct.
     */
    private static final int LOGIN = 0;
    /**
     * Milliseconds, applied separately to connecting and to reading.
     */
    private static final int TIMEOUT = 7000;
    private static final int BUFFER_SIZE = 8192;

    /**
     * Assigned by RelayConnection just before startLoginTask.
     */
    public ResultCallback mConnectCB;
    private SharedPreferences mPrefs;
    /**
     * Written by login on a background thread and read by later tasks on other threads.
     */
    private volatile String mSession;

    public RelayManager(Context ctx) {
        mPrefs = ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    private class RelayTask extends AsyncTask<Void, Void, ResultMsg> {
        /**
         * The local path is appended as is, so "/got.txt" resolves to the external storage root
         * plus "/got.txt".
         */
        private final String DOWNLOAD_DIR = Environment.getExternalStorageDirectory().getAbsolutePath();
        private int mAccessCmd;
        private String mLine;
        private String mLocalfilePath;
        private String mResult;
        private ResultCallback mResultCB;

        RelayTask(int accesscmd, String line, String localfilePath, ResultCallback resultCB) {
            mAccessCmd = accesscmd;
            mResultCB = resultCB;
            if (line != null) {
                // Encoded once here so it can be pasted straight into the query string.
                mLine = encode(line);
            }
            if (localfilePath != null) {
                mLocalfilePath = DOWNLOAD_DIR + localfilePath;
            }
        }

        private HttpURLConnection open(String method, String path) throws IOException {
            URL url = new URL(System.getProperty(RELAY_PROPERTY, DEFAULT_RELAY) + path);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod(method);
            conn.setConnectTimeout(TIMEOUT);
            conn.setReadTimeout(TIMEOUT);
            if (mSession != null) {
                conn.setRequestProperty(SESSION, mSession);
            }
            return conn;
        }

        /**
         * Returns EC_ACCOUNTINFO_FAIL without any network access when either credential is
         * missing. Errors while sending the form map to EC_CONNECT_EXCEPTION. Errors while reading
         * the reply propagate to doInBackground, which maps them to EC_SEND_CMD_EXCEPTION.
         */
        private ResultMsg login() throws IOException {
            String username = mPrefs.getString(KEY_USERNAME, null);
            String password = mPrefs.getString(KEY_PASSWORD, null);
            if (username == null || password == null) {
                return ResultMsg.EC_ACCOUNTINFO_FAIL;
            }
            HttpURLConnection conn;
            try {
                conn = open("POST", "/login");
                conn.setDoOutput(true);
                String form = "username=" + encode(username) + "&password=" + encode(password);
                OutputStream out = conn.getOutputStream();
                out.write(form.getBytes("UTF-8"));
                out.close();
                // Forces the exchange inside the try, so an unreachable relay is classified as a
                // connect failure.
                conn.getResponseCode();
            } catch (IOException ex) {
                Log.e(TAG, "Relay unreachable!");
                return ResultMsg.EC_CONNECT_EXCEPTION;
            }
            ResultMsg msg = readResult(conn);
            if (msg == ResultMsg.NOERROR) {
                mSession = mResult;
            }
            return msg;
        }

        /**
         * A non-200 status fails without reading the body. Otherwise only the first line counts.
         * mResult takes its payload even when the code is an error.
         */
        private ResultMsg readResult(HttpURLConnection conn) throws IOException {
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return ResultMsg.ER_HTTPSTATUS_FAIL;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(conn.getInputStream(), "UTF-8"));
            String line = in.readLine();
            in.close();
            mResult = RemoteUtils.resultRidSPLITER(line);
            return RemoteUtils.stringToResultMsg(line);
        }

        @Override
        protected void onPreExecute() {
            // Only login announces its start; the other operations report only their outcome.
            if (mAccessCmd == LOGIN && mResultCB != null) {
                mResultCB.onPreExecute();
            }
        }

        @Override
        protected ResultMsg doInBackground(Void... params) {
            try {
                HttpURLConnection conn;
                switch (mAccessCmd) {
                    case LOGIN:
                        return login();
                    case LanManager.STRING_CMD:
                        return readResult(open("GET", "/cmd?line=" + mLine));
                    case LanManager.DOWNLOAD_FILE:
                        conn = open("GET", "/file?line=" + mLine);
                        if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            return ResultMsg.ER_HTTPSTATUS_FAIL;
                        }
                        // The status is checked before the local file is opened, so a refused
                        // download never creates or truncates it.
                        copy(conn.getInputStream(), new FileOutputStream(mLocalfilePath));
                        // No result line is read here, so mResult stays null and onSuccess
                        // receives null.
                        return ResultMsg.NOERROR;
                    case LanManager.UPLOAD_FILE:
                        conn = open("POST", "/file?line=" + mLine);
                        conn.setDoOutput(true);
                        copy(new FileInputStream(mLocalfilePath), conn.getOutputStream());
                        return readResult(conn);
                    default:
                        return ResultMsg.UNKNOW;
                }
            } catch (Exception ex) {
                Log.e(TAG, "Relay exchange failed: " + ex);
                return ResultMsg.EC_SEND_CMD_EXCEPTION;
            }
        }

        @Override
        protected void onPostExecute(ResultMsg result) {
            // Runs on the UI thread. A null callback, as in the synchronous command, drops the
            // outcome.
            if (mResultCB != null) {
                if (result == ResultMsg.NOERROR) {
                    mResultCB.onSuccess(mResult);
                } else {
                    mResultCB.onFail(result);
                }
            }
        }
    }

    private static String encode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8");
        } catch (IOException ex) {
            return text;
        }
    }

    /**
     * Closes both streams even when a read or write throws.
     */
    private static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            byte[] buffer = new byte[BUFFER_SIZE];
            int bytesReaded;
            while ((bytesReaded = in.read(buffer)) > -1) {
                out.write(buffer, 0, bytesReaded);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    /**
     * Keeps the account for this and every later login.
     */
    public void setAccountInfo(String username, String password) {
        // commit writes synchronously, so a login started right afterwards reads the new account.
        mPrefs.edit().putString(KEY_USERNAME, username).putString(KEY_PASSWORD, password).commit();
    }

    /**
     * Logs in with the kept account and reports to mConnectCB.
     */
    public void startLoginTask() {
        new RelayTask(LOGIN, null, null, mConnectCB).execute();
    }

    public ResultMsg sendCmdTask(String facCmd) {
        try {
            // get() blocks until doInBackground finishes. Interruption or an execution error
            // yields EC_SEND_CMD_EXCEPTION.
            return new RelayTask(LanManager.STRING_CMD, facCmd, null, null).execute().get();
        } catch (InterruptedException ex) {
            return ResultMsg.EC_SEND_CMD_EXCEPTION;
        } catch (ExecutionException ex) {
            return ResultMsg.EC_SEND_CMD_EXCEPTION;
        }
    }

    public void sendCmdTask(String facCmd, ResultCallback resultCB) {
        new RelayTask(LanManager.STRING_CMD, facCmd, null, resultCB).execute();
    }

    public void getFileTask(String localfilePath, String boxfilePath, ResultCallback resultCB) {
        // The box side is named by a DOWNLOADACCESS line, while the local path is passed
        // separately to the task.
        String facCmd = RemoteUtils.catSPLITER(LanManager.DOWNLOADACCESS, BOX_DIR + boxfilePath);
        new RelayTask(LanManager.DOWNLOAD_FILE, facCmd, localfilePath, resultCB).execute();
    }

    public void sendFileTask(String localfilePath, String boxfilePath, ResultCallback resultCB) {
        String facCmd = RemoteUtils.catSPLITER(LanManager.UPLOADACCESS, BOX_DIR + boxfilePath);
        new RelayTask(LanManager.UPLOAD_FILE, facCmd, localfilePath, resultCB).execute();
    }
}
