/*
 * Copies one file to another through an 8 KB buffer, overwriting the destination, and reports any
 * read or write failure as an IOException that names both paths.
 */
package com.calravel.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@SuppressWarnings("unused")
public enum FileUtils {;
    private static final int BUFFER_SIZE = 8 * 1024;
    private static final String TAG = "FileUtils";

    /**
     * Copies file stored in srcPath to dstPath
     *
     * @param srcPath source file path
     * @param dstPath destination file path
     * @throws IOException if file cannot be copied
     */
    public static void copyFile(File srcPath, File dstPath) throws IOException {
        // A missing source fails before the destination is opened, so the destination is left as
        // it was.
        if (!srcPath.exists()) {
            throw new IOException("File does not exist: " + srcPath.getPath());
        }
        final InputStream input = new FileInputStream(srcPath);
        final OutputStream result;
        try {
            // If the destination cannot be opened, the already-open input is closed before
            // rethrowing, because the finally block below is not reached from here.
            result = new FileOutputStream(dstPath, false);
        } catch (IOException e) {
            input.close();
            throw e;
        }
        try {
            final byte[] data = new byte[BUFFER_SIZE];
            while (true) {
                // read returns -1 only at end of file; each pass writes just the count actually
                // read.
                final int count = input.read(data, 0, BUFFER_SIZE);
                if (count == -1) {
                    break;
                }
                result.write(data, 0, count);
            }
            result.flush();
        } catch (IOException e) {
            throw new IOException("Cannot copy file " + srcPath.getPath() + " to " + dstPath.getPath());
        } finally {
            try {
                input.close();
                result.close();
            } catch(IOException e) {
                // Close failures are only logged, so they do not turn a finished copy into an
                // exception.
                LogUtils.e(TAG, "Cannot close files");
            }
        }
    }

}
