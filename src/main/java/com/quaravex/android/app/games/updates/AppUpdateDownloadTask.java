/*
 * Downloads the file at the URL passed as the first execute argument into the activity's external
 * cache directory, while a horizontal progress dialog shows percentage progress. The background
 * step first rejects HTTP statuses of 300 or more, an unmounted external storage or too little
 * free space, each mapped to an UpdateResult status, then copies the body in 1024-byte chunks. The
 * result reaches the ResultListener through deliverResult after the dialog is dismissed.
 * Cancelling the dialog cancels the task and reports CANCELLED from the cancel listener, because a
 * cancelled AsyncTask never calls onPostExecute. The dialog is built in onPreExecute, so it exists
 * before updateProgress first touches it.
 */
package com.quaravex.android.app.games.updates;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.quaravex.android.app.games.utils.AppUtils;
import com.quaravex.android.app.games.utils.storage.FileUtils;
import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class AppUpdateDownloadTask extends AsyncTask<String, Integer, UpdateResult> {

    /**
     * Starts at -2, which no percentage can equal, so the first updateProgress(0) always reaches
     * the dialog.
     */
    private int lastProgress = -2;
    private ProgressDialog progressDialog;
    /**
     * Runs when the user backs out of the dialog; cancel(true) makes isCancelled true so the copy
     * loop returns null, and the listener gets CANCELLED from here instead of from onPostExecute.
     */
    private DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {

        @Override
        public void onCancel(DialogInterface dialog) {
            Logger.debug("Canceled progress dialog of app update");
            cancel(true);
            dismissProgressDialog();
            resultListener.onUpdateResult(new UpdateResult(UpdateStatus.CANCELLED, null));
        }

    };
    private final Activity activity;
    private final ResultListener resultListener;

    public interface ResultListener {

        /**
         * Passes the file to the listener after it was download. The file can also be null
         * depending on the {@link UpdateStatus}.
         */
        void onUpdateResult(UpdateResult result);

    }

    public AppUpdateDownloadTask(Activity activity, ResultListener resultListener) {
        super();
        this.activity = activity;
        this.resultListener = resultListener;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        showProgressDialog();
        progressDialog.show();
    }

    @Override
    protected UpdateResult doInBackground(String... params) {
        Logger.verbose("Downloading app update from %1$s...", params[0]);
        URL url;
        HttpURLConnection urlConnection = null;
        BufferedInputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            url = new URL(params[0]);
            String filename = FileUtils.getFileName(params[0]);
            urlConnection = (HttpURLConnection) url.openConnection();
            urlConnection.addRequestProperty("User-Agent",
                    AppUtils.getSystemUserAgent());
            urlConnection.addRequestProperty("X-Mm-UserAgent",
                    AppUtils.getAppUserAgent());
            urlConnection.addRequestProperty("Host", url.getHost());
            urlConnection.setConnectTimeout(10000);
            urlConnection.setReadTimeout(10000);

            urlConnection.connect();
            int statusCode = urlConnection.getResponseCode();
            // Any 3xx, 4xx or 5xx response, including a redirect the connection did not follow,
            // ends as ERROR_OTHER before anything is written.
            if (statusCode >= HttpURLConnection.HTTP_MULT_CHOICE) {
                Logger.error("Downloading app update %1$s responded %2$d, expected %3$d.",
                        params[0], statusCode, HttpURLConnection.HTTP_MULT_CHOICE);
                return new UpdateResult(UpdateStatus.ERROR_OTHER, null);
            }

            // getContentLength returns -1 when the server sends no length, so the space check
            // below then passes and no intermediate progress is shown until the final 100.
            long totalSize = urlConnection.getContentLength();
            if (!FileUtils.isExternalStorageMounted()) {
                return new UpdateResult(UpdateStatus.ERROR_EXTERNAL_STORAGE_NOT_WRITABLE, null);
            }
            long availableSpace = getAvailableSpace(Environment.getExternalStorageDirectory());
            if (availableSpace < totalSize) {
                return new UpdateResult(UpdateStatus.ERROR_NO_SPACE_LEFT, null);
            }

            File outputFile = new File(activity.getExternalCacheDir(), filename);
            FileUtils.ensureDirectoryExists(outputFile);
            // An earlier download of the same name is deleted first; if deletion fails the task
            // gives up with ERROR_OTHER rather than append to it.
            if (outputFile.exists() && !outputFile.delete()) {
                return new UpdateResult(UpdateStatus.ERROR_OTHER, null);
            }

            Logger.info("Downloading app update from %1$s to %2$s",
                    params[0], outputFile.getAbsolutePath());
            outputStream = new FileOutputStream(outputFile);
            inputStream = new BufferedInputStream(urlConnection.getInputStream());
            byte[] data = new byte[1024];
            long overallRead = 0;
            int bytesRead;
            updateProgress(0);
            while ((bytesRead = inputStream.read(data)) != -1) {
                overallRead += bytesRead;
                if (isCancelled()) {
                    Logger.debug("App update download task cancel request processed");
                    // The chunk just read is not written, and this null never reaches
                    // onPostExecute because the task is cancelled.
                    return null;
                }
                if (totalSize > 0) {
                    // Multiplying before dividing keeps integer precision: 512000 of 1024000 bytes
                    // gives 51200000 / 1024000 = 50.
                    updateProgress((int) (overallRead * 100 / totalSize));
                }
                outputStream.write(data, 0, bytesRead);
            }
            updateProgress(100);
            return new UpdateResult(UpdateStatus.OK, outputFile);
        } catch (FileNotFoundException e) {
            Logger.error(e, "Failed to create output file");
            return new UpdateResult(UpdateStatus.ERROR_OTHER, null);
        } catch (IOException e) {
            Logger.error(e, "Failed to download due to IO problems");
            return new UpdateResult(UpdateStatus.ERROR_OTHER, null);
        } catch (Exception e) {
            Logger.error(e, "Failed to download due to unknown error");
            return new UpdateResult(UpdateStatus.ERROR_OTHER, null);
        } finally {
            /* Close the streams */
            closeStreams(inputStream, outputStream);
            // The finally block runs on every return, including the early status and storage
            // checks, so the connection is always released.
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }
    }

    @SuppressWarnings("deprecation")
    private long getAvailableSpace(File file) {
        StatFs statFs = new StatFs(file.getPath());
        long freeSpace;
        // Below API 18 the long-returning StatFs methods do not exist, so the int-based legacy
        // calls are used.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            freeSpace = getAvailableSpaceLegacy(statFs);
        } else {
            long blockSize = statFs.getBlockSizeLong();
            long availableBlocks = statFs.getAvailableBlocksLong();
            freeSpace = availableBlocks * blockSize;
        }
        return freeSpace;
    }

    @SuppressWarnings("deprecation")
    private long getAvailableSpaceLegacy(StatFs statFs) {
        // Casting before multiplying avoids int overflow: 4096-byte blocks times 1,000,000 free
        // blocks is 4,096,000,000, above the int maximum.
        return (long) statFs.getBlockSize() * statFs.getAvailableBlocks();
    }

    private void updateProgress(int progress) {
        // With 1024-byte chunks many reads map to the same percentage, so repeats are dropped
        // before logging and touching the dialog.
        if (progress == lastProgress) {
            return;
        }
        lastProgress = progress;
        Logger.verbose("Downloading app update progress is %1$d", progress);
        progressDialog.setProgress(progress);
    }

    /**
     * Each close failure is only logged, so a failing input stream still lets the output stream be
     * flushed and closed.
     */
    private void closeStreams(BufferedInputStream inputStream, OutputStream outputStream) {
        if (inputStream != null) {
            try {
                inputStream.close();
            } catch (IOException e) {
                Logger.error(e, "Closing input stream failed");
            }
        }
        if (outputStream != null) {
            try {
                outputStream.flush();
                outputStream.close();
            } catch (IOException e) {
                Logger.error(e, "Closing output stream failed");
            }
        }
    }

    @Override
    protected void onCancelled() {
        super.onCancelled();
        Logger.verbose("Canceled app update download task");
    }

    @Override
    protected void onPostExecute(UpdateResult result) {
        deliverResult(result);
    }

    /**
     * Dismisses the dialog before notifying the listener; the result here is never null because
     * the only null return happens after cancellation.
     */
    protected void deliverResult(UpdateResult result) {
        super.onPostExecute(result);
        dismissProgressDialog();
        resultListener.onUpdateResult(result);
    }

    private void showProgressDialog() {
        progressDialog = new ProgressDialog(activity);
        progressDialog.setTitle(R.string.downloadAppUpdateTask_progressDialog_title);
        progressDialog.setMessage(activity.getString(
                R.string.downloadAppUpdateTask_progressDialog_message));
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        progressDialog.setMax(100);
        // Cancelable lets the back key fire cancelListener, while touches outside the dialog are
        // ignored.
        progressDialog.setCancelable(true);
        progressDialog.setCanceledOnTouchOutside(false);
        progressDialog.setOnCancelListener(cancelListener);
    }

    /**
     * Both the cancel path and deliverResult call this, and the isShowing check makes a second
     * call harmless.
     */
    private void dismissProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

}
