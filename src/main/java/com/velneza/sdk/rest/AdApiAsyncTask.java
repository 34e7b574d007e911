/*
 * Performs one HTTP GET on a background thread and hands the outcome to a single Listener on the
 * main thread. doInBackground opens the connection, sends the SDK version header, maps the HTTP
 * status to an ErrorCode and reads the body into an AdApiResponse. Request failures come back as
 * an AdApiResponse with an error code rather than as exceptions; a missing listener is the
 * exception and throws. onPostExecute unpacks the response into the listener callback, so
 * setListener must be called before execute, while destroy may be called at any time to drop the
 * callback.
 */
package com.velneza.sdk.rest;

import android.os.AsyncTask;
import android.support.annotation.Nullable;

import com.velneza.sdk.common.AgLog;
import com.velneza.sdk.common.ErrorCode;
import com.velneza.sdk.view.VelneZa;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.List;
import java.util.Map;

/**
 * Represents the request to the ad server.
 */
public class AdApiAsyncTask extends AsyncTask<String, Void, AdApiResponse> {
    private static final String HTTP_HEADER_SOFTWARE_VERSION = "sdk-version";
    /**
     * Set by doInBackground and disconnected in its finally block; null until a run has opened it.
     */
    HttpURLConnection mConn;
    /**
     * Set by setListener before execute; doInBackground refuses to start without it, and
     * onPostExecute clears it after delivering.
     */
    private Listener mListener;

    @Nullable
    @Override
    protected AdApiResponse doInBackground(String... urls) {
        // Only urls[0] is used; further arguments to execute are ignored, and calling execute with
        // none throws ArrayIndexOutOfBoundsException here.
        AgLog.i("URL request: " + urls[0]);
        long startTime = System.currentTimeMillis();

        if (mListener == null) throw new NullPointerException("Cannot start with null listener. AdApiAsyncTask " +
                "instances are one use. Are you trying to re-use an instance?");
        AdApiResponse resp;

        // Opening failures return before the second try, so mConn is non-null below, including in
        // the catch that reads mConn.getURL().
        try {
            mConn = (HttpURLConnection) (new URL(urls[0])).openConnection();
        } catch (MalformedURLException e) {
            AgLog.e("URL request: invalid URL " + urls[0]);
            return new AdApiResponse(ErrorCode.INVALID_REQUEST);
        } catch (Exception e) {
            AgLog.e("URL request: could not open connection to " + urls[0] + ". " + e.getMessage(), e);
            return new AdApiResponse(ErrorCode.INVALID_REQUEST);
        }

        try {
            mConn.setRequestMethod("GET");
            mConn.setRequestProperty(HTTP_HEADER_SOFTWARE_VERSION, VelneZa.getInstance().getSdkVersion()); //info about the sdk version
            mConn.setDoOutput(false);

            mConn.connect();
            // Status and headers are captured before the status is checked, so error responses
            // still carry them to the listener.
            resp = new AdApiResponse(mConn.getResponseCode(), mConn.getHeaderFields());

            // Only 200 and 202 count as success and have their body read; every other status
            // leaves the data unset and gets an error code.
            if (mConn.getResponseCode() != HttpURLConnection.HTTP_OK
                    && mConn.getResponseCode() != HttpURLConnection.HTTP_ACCEPTED) {
                AgLog.w("Got error code " + Integer.toString(mConn.getResponseCode()) +
                        " | " + getErrorMsg(mConn));

                // A 404 maps to RESPONSE_READ_ERROR, and any other failing status, such as 500,
                // maps to RESPONSE_NO_MATCH_ERROR.
                if (mConn.getResponseCode() != HttpURLConnection.HTTP_NOT_FOUND) {
                    resp.setErrorCode(ErrorCode.RESPONSE_NO_MATCH_ERROR);
                } else {
                    resp.setErrorCode(ErrorCode.RESPONSE_READ_ERROR);
                }
            } else {
                AgLog.d("URL request: completed with status " + Integer.toString(mConn.getResponseCode()) +
                        ", " + mConn.getURL().toString());

                // readStream returns null when reading fails; that null becomes
                // RESPONSE_READ_ERROR, while the status and headers are kept.
                resp.setData(readStream(mConn.getInputStream()));
                if (resp.getData() == null) resp.setErrorCode(ErrorCode.RESPONSE_READ_ERROR);
            }

            AgLog.d("URL request: request time: " + (System.currentTimeMillis() - startTime) + "ms");
        } catch (UnknownHostException e) {
            AgLog.w("URL request: Failed to resolve ad server URL");
            resp = new AdApiResponse(ErrorCode.RESPONSE_READ_ERROR);
        } catch (Exception e) {
            String message = "URL request: could not read data " + e.getMessage() + ", " + mConn.getURL().toString();
            AgLog.w(message, e);
            resp = new AdApiResponse(ErrorCode.RESPONSE_READ_ERROR);
        } finally {
            // disconnect runs on success and failure alike, and any exception from it is
            // swallowed, so the response already built is still returned.
            try {
                mConn.disconnect();
            } catch (Exception ignored) {
            }
        }
        return resp;
    }

    /**
     * Reads the whole error body as text for the warning log, 1024 bytes at a time, decoding with
     * the platform default charset. Returns an empty string when the server sent no error body and
     * null when reading throws.
     */
    private String getErrorMsg(HttpURLConnection conn) {
        String errParam;
        try {
            if (conn.getErrorStream() == null) {
                return "";
            }
            BufferedInputStream bis = new BufferedInputStream(conn.getErrorStream());

            byte[] contents = new byte[1024];
            int bytesRead = 0;
            errParam = "";
            while ((bytesRead = bis.read(contents)) != -1) {
                errParam += new String(contents, 0, bytesRead);
            }
        } catch (Exception e) {
            errParam = null;
        }
        return errParam;
    }

    /**
     * Returns null when reading fails, which doInBackground reports as RESPONSE_READ_ERROR. Both
     * streams are closed on every path.
     */
    private byte[] readStream(InputStream is) {
        byte[] data = null;

        // 1024-byte chunks are copied into the growing in-memory buffer until read reports end of
        // stream, so body size is bounded only by memory.
        byte[] buf = new byte[1024];
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        BufferedInputStream bs = new BufferedInputStream(is);

        try {
            int readBytes = -1;
            while ((readBytes = bs.read(buf)) > 0) {
                os.write(buf, 0, readBytes);
            }
            data = os.toByteArray();
        } catch (Exception e) {
            AgLog.w("URL request: failed to read HTTP data: " + e.getMessage(), e);
        } finally {
            try {
                bs.close();
                is.close();
            } catch (Exception e) {
                AgLog.w("URL request. Failed to close stream", e);
            }
        }

        return data;
    }

    @Override
    protected void onPostExecute(AdApiResponse resp) {
        super.onPostExecute(resp);
        // Clearing the listener afterwards means each task delivers at most one callback, and none
        // once destroy() has cleared it.
        if (mListener != null) {
            mListener.onResponseReceived(resp.getHttpStatusCode(), resp.getData(), resp.getErrorCode(), resp.getHeaders());
        }
        mListener = null;
    }

    /**
     * Detaches the listener so a later response is dropped; the request itself keeps running.
     */
    public void destroy() {
        mListener = null;
    }

    /**
     * Must be called before execute, because doInBackground throws NullPointerException when no
     * listener is set.
     */
    public void setListener(Listener listener) {
        this.mListener = listener;
    }

    /**
     * Called on the main thread with the status, body, error code and headers of one request.
     */
    public interface Listener {
        void onResponseReceived(int status, byte[] data, ErrorCode error, Map<String, List<String>> headers);
    }
}
