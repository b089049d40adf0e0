/*
 * Sends one recognition request to a list of configured servers over a plain socket, one server
 * per attempt. The caller first calls startSocketRequest, then calls nextSocketRequest after a
 * reply with code 0 to move on to the next server. Each attempt runs on its own thread and hands
 * its result to the main looper through deliver, which then broadcasts it. The id, the attempt
 * timing and the abort flag are shared between the calling thread and the worker threads.
 */
package com.fenvidex.businesscardreader;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.fenvidex.businesscardreader.billing.Billing;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * One request to the vendor's servers (prefs loc_ip0, loc_ip1, ... as "host:port"), tried in
 * turn. The reply arrives as the in-app broadcast socket_req_result: req_id, req_code, req_resp
 * and req_code_result (-1 done, 0 no answer so the next server may be tried, else the server's
 * error). On the wire: the request is code, language, param (writeUTF) and the image's length
 * and bytes; the reply is the result code (writeInt) and the response text (writeUTF).
 */
public class OCRServerManager {
    private static final String LOG_TAG = "OCRServerManager";
    public static final String ACTION_RESULT = "com.fenvidex.businesscardreader.socket_req_result";
    private static final int READ_TIMEOUT_MS = 60 * 1000;
    /**
     * Static, so the ids keep increasing across all managers in the process. Each attempt gets a
     * new id, even a retry of the same request.
     */
    private static int lastRecognId = 0;

    /** Delays of the request's attempts. */
    public static class RecognIdTime {
        /**
         * Set when an attempt starts and compared with the time of delivery. maxDif keeps the
         * longest wait seen over all attempts of this manager.
         */
        private long start;
        private long maxDif = 0;

        public long getMaxDif() {
            return maxDif;
        }
    }

    private final Context context;
    private final HashMap<String, String> params;
    private final Uri image;
    private final List<String> servers = new ArrayList<String>();
    private final RecognIdTime recognIdTime = new RecognIdTime();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * -1 means no attempt has started yet. nextSocketRequest pre-increments it, so the first
     * server used is index 0.
     */
    private int serverIndex = -1;
    private int activeRecognId = 0;
    /**
     * Volatile because the main thread sets these fields while a worker thread reads them.
     */
    private volatile boolean aborted = false;
    private volatile Socket activeSocket;

    public OCRServerManager(Context context, HashMap<String, String> params, Uri image, JSONObject extra) {
        this.context = context.getApplicationContext();
        this.params = params;
        this.image = image;
        // Reads loc_ip0, loc_ip1 and so on until the first empty value. For example, loc_ip0 =
        // "a:1" with an empty loc_ip1 gives one server, and any entry after a gap is ignored.
        for (int i = 0; ; i++) {
            String server = Crm.getPrefsByKey(context, "loc_ip" + i);
            if (TextUtils.isEmpty(server))
                break;
            servers.add(server);
        }
    }

    public boolean startSocketRequest() {
        serverIndex = -1;
        return nextSocketRequest();
    }

    /** Sends the request to the next server; false when none is left or the user cancelled. */
    public boolean nextSocketRequest() {
        // With three servers, attempts use indexes 0, 1 and 2. The fourth call returns false
        // without starting a thread.
        if (aborted || serverIndex + 1 >= servers.size())
            return false;
        final String server = servers.get(++serverIndex);
        // activeRecognId is the id of the latest attempt. A receiver can compare req_id with
        // getActiveRecognId to tell replies from earlier attempts apart.
        final int id = activeRecognId = ++lastRecognId;
        recognIdTime.start = System.currentTimeMillis();
        new Thread(() -> {
            int code = 0;
            String response = "";
            try {
                String[] hostPort = server.split(":");
                // The socket is published before connecting so that an abort can close it. The
                // check right after it covers an abort that came before activeSocket was set.
                try (Socket socket = activeSocket = new Socket()) {
                    if (aborted)
                        throw new IOException("aborted");
                    // The connect timeout is the "timeout" parameter in seconds. "10" gives 10000
                    // ms, and a missing or non-numeric value falls back to 5, giving 5000 ms. A
                    // server entry without ":port" throws here and ends as code 0.
                    socket.connect(new InetSocketAddress(hostPort[0], Integer.parseInt(hostPort[1])),
                            Utils.strToInt(params.get("timeout"), 5) * 1000);
                    // Each blocking read then fails after 60 s without data. The reply becomes
                    // code 0 like any other failure.
                    socket.setSoTimeout(READ_TIMEOUT_MS);
                    DataOutputStream out = new DataOutputStream(socket.getOutputStream());
                    out.writeUTF(value("code"));
                    out.writeUTF(value("language"));
                    out.writeUTF(value("param"));
                    byte[] bytes = readImage();
                    out.writeInt(bytes.length);
                    out.write(bytes);
                    out.flush();
                    DataInputStream in = new DataInputStream(socket.getInputStream());
                    code = in.readInt();
                    response = in.readUTF();
                }
            } catch (Exception e) {
                // Every failure, including a closed socket after an abort, a timeout or a writeUTF
                // string too long for its length field, is reported as code 0. That code lets the
                // caller try the next server.
                Log.e(LOG_TAG, String.format("request %s to %s E: %s", value("code"), server, e.getMessage()));
                code = 0;
            }
            final int resultCode = code;
            final String result = response;
            // The result is posted to the main looper so that Billing and the broadcast are
            // touched only from the main thread.
            mainHandler.post(() -> deliver(id, resultCode, result));
        }).start();
        return true;
    }

    private String value(String key) {
        String value = params.get(key);
        // A missing parameter is sent as an empty string. writeUTF cannot take null.
        return value == null ? "" : value;
    }

    private byte[] readImage() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Without an image the request carries a length of 0 and no bytes.
        if (image != null) {
            try (InputStream in = context.getContentResolver().openInputStream(image)) {
                Utils.copyStream(in, bytes);
            }
        }
        return bytes.toByteArray();
    }

    private void deliver(int id, int code, String response) {
        recognIdTime.maxDif = Math.max(recognIdTime.maxDif, System.currentTimeMillis() - recognIdTime.start);
        // A done "122" for the personal account carries the credits: they reach Billing before anyone reads them.
        if (code == -1 && "122".equals(value("code")) && value("param").contains("key=universal_key\n")) {
            // The response is read as key=value lines. For example, "used=3\ntotal=10" gives used
            // 3 and total 10. The limit of 2 keeps any further "=" in the value. Both numbers must
            // parse to 0 or more before anything is stored.
            int used = -1, total = -1;
            for (String line : response.split("\n")) {
                String[] keyVal = line.split("=", 2);
                if (keyVal.length == 2 && "used".equals(keyVal[0]))
                    used = Utils.strToInt(keyVal[1], -1);
                else if (keyVal.length == 2 && "total".equals(keyVal[0]))
                    total = Utils.strToInt(keyVal[1], -1);
            }
            if (used >= 0 && total >= 0) {
                Billing.getBillingPtr().setUsedCount(used);
                Billing.getBillingPtr().setTotalCount(total);
                GlobalVariables.lastTimeSyncSucc = System.currentTimeMillis();
            }
        }
        context.sendBroadcast(new Intent(ACTION_RESULT).setPackage(context.getPackageName())
                .putExtra("req_id", id).putExtra("req_code", value("code"))
                .putExtra("req_resp", response).putExtra("req_code_result", code));
    }

    public int getActiveRecognId() {
        return activeRecognId;
    }

    public RecognIdTime getRecognIdTime() {
        return recognIdTime;
    }

    /** Aborting also closes the request in progress: its reply is "no answer" (code 0). */
    public void setAbortedProvccess(boolean aborted) {
        // Setting the flag to false only clears it. Setting it to true also closes the open
        // socket, which makes the blocked worker fail and deliver code 0.
        this.aborted = aborted;
        Socket socket = activeSocket;
        if (aborted && socket != null) {
            try {
                socket.close();
            } catch (Exception e) {
                Log.e(LOG_TAG, "abort E: " + e.getMessage());
            }
        }
    }
}
