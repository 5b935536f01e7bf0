/*
 * Stream and file helpers that log and swallow close and write failures instead of passing them to
 * the caller; readFully and writeFile both close the stream they handle.
 */
package com.calrilix.util;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtil {

    private static Logger log = LogManager.getLogger(IoUtil.class);

    /**
     * Null is ignored, and an IOException from close is logged at debug and dropped.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException e) {
                log.debug("[关闭流异常]:" + e);
            }
        }
    }

    public static boolean writeFile(byte[] data, String path) {
        FileOutputStream fos = null;
        try {
            try {
                File file = new File(path);
                // Creates missing parent directories; a path with no parent makes getParentFile
                // return null, and the exception that follows makes the method return false.
                file.getParentFile().mkdirs();
                fos = new FileOutputStream(file);
                fos.write(data);
                fos.flush();
                log.debug("writeFile Success");
            } catch (Exception e) {
                log.debug("writeFile Error:" + e);
                return false;
            }
            return true;
        } finally {
            // Runs on both return paths, so the stream is closed whether or not the write
            // succeeded.
            closeQuietly(fos);
        }
    }

    public static byte[] readFully(InputStream inputStream) throws IOException {
        // Null input gives null rather than an empty array.
        if (inputStream == null) {
            return null;
        }
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();

            byte[] buffer = new byte[10240];
            int length = 0;
            while ((length = inputStream.read(buffer)) != -1) {
                output.write(buffer, 0, length);
            }
            return output.toByteArray();
        } finally {
            // The caller's stream is closed here even when a read throws, so it cannot be reused
            // after this call.
            inputStream.close();
        }
    }

}
