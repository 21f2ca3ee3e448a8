package com.pelsavik.android;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small file helpers: copying one file to another, writing or reading a whole byte array, and
 * taking an extension from a MIME type. The copy and write helpers close their streams in finally
 * blocks and pass IOExceptions to the caller.
 */
public class FileUtils {

    public static void copyFile(File src, File dest) throws IOException {
        InputStream in = null;
        OutputStream out = null;
        try {

            in = new FileInputStream(src);
            out = new FileOutputStream(dest);

            // Transfer bytes from in to out
            byte[] buf = new byte[1024];
            int len;
            int tot = 0;
            // read returns -1 at end of file and never 0 for a non-empty buffer, so the loop ends
            // only at end of file.
            while ((len = in.read(buf)) > 0) {
                tot += len;
                out.write(buf, 0, len);
            }

        } finally {
            if (in != null) in.close();
            if (out != null) out.close();
        }
    }

    public static void write(File file, byte[] bytes) throws IOException {

        OutputStream out = null;
        try {
            // Missing parent directories and the file are created first; an existing file is
            // truncated by FileOutputStream and overwritten.
            if (!file.exists()) {
                File dir = file.getParentFile();
                if (dir != null && !dir.isDirectory()) dir.mkdirs();
                file.createNewFile();
            }
            out = new FileOutputStream(file);

            out.write(bytes, 0, bytes.length);

        } finally {
            if (out != null) out.close();
        }
    }

    public static byte[] read(File file) throws IOException {
        byte[] bytes = null;
        // A null or missing file yields null rather than an exception.
        if (file != null && file.exists()) {
            int size = (int) file.length();
            bytes = new byte[size];
            BufferedInputStream buf = new BufferedInputStream(new FileInputStream(file));
            buf.read(bytes, 0, bytes.length);
            buf.close();
        }
        return bytes;
    }

    public static String extensionByMime(String outMimeType) {

        String ext = "";
        if (outMimeType != null && !outMimeType.equals("")) {
            // The limit of 2 keeps everything after the first slash, so "image/png" gives "png"
            // and "a/b/c" gives "b/c"; null, empty or slash-free input gives "".
            String[] parts = outMimeType.split("/", 2);
            ext = parts.length < 2 ? "" : parts[1];
        }

        return ext;

    }

}
