/*
 * Runs one download per task instance. onPreExecute tells the listener it started; doInBackground
 * checks the target directory, opens an HTTP connection with the two user-agent headers and copies
 * the body in 8 KB blocks, publishing a percentage only when it changes. The background step
 * returns a DownloadResult with a status, carrying the file only on success. On cancellation it
 * returns null instead, and AsyncTask calls onCancelled rather than onPostExecute.
 */
package com.quaravex.android.app.games.wallet;

import android.os.AsyncTask;

import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.logging.Logger;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;

/**
 * Downloads the file of a wallet item from its remote URL (getUrl) to its local file
 * (getLocalFileUri) and reports start, progress in percent, cancellation and the result to its
 * listener on the main thread.
 */
public class DownloadTask extends AsyncTask<Void, Integer, DownloadResult> {

    public interface DownloadTaskListener {
        void onTaskStarted();

        void onTaskProgress(int percent);

        void onTaskCancelled();

        void onTaskFinished(DownloadResult result);
    }

    private final WalletItem request;
    private final DownloadTaskListener listener;
    /**
     * Starts at -1 so the first computed percentage, even 0, is published.
     */
    private int lastProgress = -1;

    public DownloadTask(WalletItem request, DownloadTaskListener listener) {
        this.request = request;
        this.listener = listener;
    }

    public WalletItem getRequest() {
        return request;
    }

    @Override
    protected void onPreExecute() {
        listener.onTaskStarted();
    }

    @Override
    protected DownloadResult doInBackground(Void... params) {
        File outputFile = new File(request.getLocalFileUri());

        if (!ensureParentDirectory(outputFile)) {
            return new DownloadResult(DownloadStatus.ERROR_EXTERNAL_STORAGE_NOT_WRITABLE, null);
        }

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            URL url = new URL(request.getUrl());
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.addRequestProperty("User-Agent", AppUtils.getSystemUserAgent());
            urlConnection.addRequestProperty("X-Mm-UserAgent", AppUtils.getAppUserAgent());
            urlConnection.setConnectTimeout(30000);
            urlConnection.setReadTimeout(30000);

            int statusCode = urlConnection.getResponseCode();
            // Any 3xx, 4xx or 5xx code that reaches here ends the task as ERROR_IO before the
            // output file is opened.
            if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                Logger.error("Downloading %1$s responded %2$d.", request.getUrl(), statusCode);
                return new DownloadResult(DownloadStatus.ERROR_IO, null);
            }

            // getContentLength gives -1 when the length is unknown; the totalSize check below then
            // skips progress rather than dividing by it.
            long totalSize = urlConnection.getContentLength();
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            outputStream = new FileOutputStream(outputFile);

            byte[] data = new byte[8192];
            long overallRead = 0;
            int bytesRead;
            while ((bytesRead = inputStream.read(data)) != -1) {
                if (isCancelled()) {
                    // Returning null here still runs the finally block, so the streams and
                    // connection are closed.
                    return null;
                }
                outputStream.write(data, 0, bytesRead);
                overallRead += bytesRead;
                if (totalSize > 0) {
                    // Example: 4,096 of 16,384 bytes gives 4096 * 100 / 16384 = 25. The long
                    // product keeps large files from overflowing an int.
                    updateProgress((int) (overallRead * 100 / totalSize));
                }
            }
            return new DownloadResult(DownloadStatus.OK, outputFile);
        } catch (SocketTimeoutException ex) {
            Logger.warn(ex, "Downloading %1$s timed out.", request.getUrl());
            return new DownloadResult(DownloadStatus.ERROR_SOCKET_TIMEOUT, null);
        } catch (IOException ex) {
            Logger.warn(ex, "Downloading %1$s failed.", request.getUrl());
            return new DownloadResult(DownloadStatus.ERROR_IO, null);
        } catch (Exception ex) {
            Logger.warn(ex, "Downloading %1$s failed.", request.getUrl());
            return new DownloadResult(DownloadStatus.ERROR_OTHER, null);
        } finally {
            close(inputStream);
            close(outputStream);
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    private static boolean ensureParentDirectory(File file) {
        File parent = file.getParentFile();
        // False when the file has no parent, when the parent is missing and cannot be created, or
        // when it is not writable.
        return parent != null && (parent.isDirectory() || parent.mkdirs()) && parent.canWrite();
    }

    private void updateProgress(int progress) {
        // Publishing only on a changed percentage limits main-thread callbacks to one per whole
        // percent rather than one per block.
        if (progress != lastProgress) {
            lastProgress = progress;
            publishProgress(progress);
        }
    }

    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ex) {
                Logger.warn(ex, "Closing a download stream failed.");
            }
        }
    }

    @Override
    protected void onProgressUpdate(Integer... values) {
        listener.onTaskProgress(values[0]);
    }

    @Override
    protected void onCancelled(DownloadResult result) {
        listener.onTaskCancelled();
    }

    @Override
    protected void onPostExecute(DownloadResult result) {
        listener.onTaskFinished(result);
    }
}
