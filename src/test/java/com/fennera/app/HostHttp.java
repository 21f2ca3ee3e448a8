package com.fennera.app;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.util.Arrays;

import sun.misc.Unsafe;

/**
 * The host's part of HTTP. Under Robolectric, URL.openConnection gives the JDK's HttpURLConnection, which
 * refuses the PATCH method ("Invalid HTTP method: PATCH") that Android's own HttpURLConnection sends; the
 * app's Volley requests (HurlStack) rely on it for the private-calendar edits. This adds PATCH to the
 * methods the JDK's connection accepts, so the request goes out as the same PATCH a device sends.
 */
final class HostHttp {

    private HostHttp() {
    }

    static synchronized void acceptPatchAsAndroidDoes() {
        try {
            // java.net.HttpURLConnection checks setRequestMethod against its static final "methods" list.
            Class.forName(HttpURLConnection.class.getName(), true, null);
            Field methods = HttpURLConnection.class.getDeclaredField("methods");
            Field theUnsafe = Unsafe.class.getDeclaredField("theUnsafe");
            theUnsafe.setAccessible(true);
            Unsafe unsafe = (Unsafe) theUnsafe.get(null);
            Object base = unsafe.staticFieldBase(methods);
            long offset = unsafe.staticFieldOffset(methods);
            String[] known = (String[]) unsafe.getObjectVolatile(base, offset);
            if (!Arrays.asList(known).contains("PATCH")) {
                String[] withPatch = Arrays.copyOf(known, known.length + 1);
                withPatch[known.length] = "PATCH";
                unsafe.putObjectVolatile(base, offset, withPatch);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot let the JDK's HttpURLConnection send PATCH", e);
        }
    }
}
