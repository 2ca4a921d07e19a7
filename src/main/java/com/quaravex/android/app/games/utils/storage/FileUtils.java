package com.quaravex.android.app.games.utils.storage;

import android.os.Environment;

import com.quaravex.android.logging.Logger;

import dz.ooredoo.android.app.store.R;

import java.io.File;

/**
 * This class provides utility methods that perform common tasks
 * related to {@link File}s, such as checking their existence,
 * and creating them if they do not exist.
 */
public final class FileUtils {

    /**
     * Checks whether external storage is mounted.
     *
     * @return true if the state of the SDcard is mounted, false otherwise.
     */
    public static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks whether the received directory exists, and creates it if it does not.
     *
     * @param dir The directory to check for existence and create if needed.
     * @return true if the directory exists afterwards, false otherwise.
     */
    public static boolean ensureDirectoryExists(final File dir) {
        // mkdirs() returns false when the directory already exists, so success is judged by
        // isDirectory() afterwards instead.
        dir.mkdirs();
        final boolean exists = dir.isDirectory();
        if (!exists) {
            // A failure is only logged. Callers must check the returned flag.
            Logger.warnRes(R.string.fileUtil_ensureDirectoryExists_failed, dir);
        }
        return exists;
    }

    /**
     * Returns name of the file path.
     * <p>
     * Example, for "https://url_domain/asset.mp4?restype=text", method returns "asset.mp4"
     *
     * @param path file path
     * @return name of the file
     */
    public static String getFileName(String path) {
        if (path == null){
            return null;
        }
        // With no slash, the name runs from the start of the string up to any '?'. For example,
        // "asset.mp4?x=1" gives "asset.mp4".
        int endIndex = path.contains("?") ? path.indexOf("?") : path.length();
        int startIndex = path.lastIndexOf("/", endIndex);
        startIndex = (startIndex == -1) ? 0 : startIndex + 1;
        String fileName = path.substring(startIndex, endIndex);
        return fileName;
    }
}
