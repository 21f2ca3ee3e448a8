/*
 * Static helpers for Android apps: classifying screen size and orientation as short strings,
 * reading streams and files into bytes or text, parsing file names, building Date values from
 * calendar fields, watching a fragment back-stack entry until it is removed, and converting
 * between pixels and density-independent units. The methods share no state and can be called in
 * any order.
 */
package com.pelsavik.android;

import android.app.Activity;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.Display;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.UUID;

public class Utils {
    public static String getScreenLayout(Context context){
        Configuration cfg = context.getResources().getConfiguration();

        // The size bucket shares screenLayout with other flags, so masking isolates it; an
        // unrecognised bucket gives "undefined".
        int layout = cfg.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return (
                layout == Configuration.SCREENLAYOUT_SIZE_SMALL ? "small" :
                        layout == Configuration.SCREENLAYOUT_SIZE_NORMAL ? "normal" :
                                layout == Configuration.SCREENLAYOUT_SIZE_LARGE ? "large" :
                                        layout == Configuration.SCREENLAYOUT_SIZE_XLARGE ? "xlarge" :
                                                "undefined"
        );
    }

    public static String getScreenOrientation(Context context){
        Configuration cfg = context.getResources().getConfiguration();

        int orientation = cfg.orientation;

        // Maps the orientation constant to a short tag; ORIENTATION_SQUARE is flagged as
        // deprecated in the string itself, and any other value gives "undefined".
        return(
                orientation == Configuration.ORIENTATION_PORTRAIT ? "port" :
                        orientation == Configuration.ORIENTATION_LANDSCAPE ? "land" :
                                orientation == Configuration.ORIENTATION_SQUARE ? "square [deprecated]" :
                                        "undefined"
        );
    }

    public static byte[] inputStreamToByteArray(InputStream is) throws IOException{
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] b = new byte[1024];
        int bytesRead;
        // Copies in 1024-byte chunks until read returns -1; the stream is left open, so the caller
        // closes it.
        while ((bytesRead = is.read(b)) != -1) {
            bos.write(b, 0, bytesRead);
        }
        byte[] bytes = bos.toByteArray();
        return bytes;
    }

    public static String getFileExtension(String filename){
        // Reversing lets split work from the end: "archive.tar.gz" reversed splits into pieces
        // starting with "zg", which reversed gives "gz". With no dot the result is empty.
        String[] fileParts = new StringBuffer(filename).reverse().toString().split("\\.");
        return (fileParts.length < 2 ? "" : new StringBuffer(fileParts[0]).reverse().toString());
    }

    public static String getFileBasename(String filename){
        // Keeps the last path segment, then the text before its first dot: "/data/archive.tar.gz"
        // gives "archive", and a segment without a dot is returned whole.
        String[] fileParts = new StringBuffer(filename).reverse().toString().split("/");
        String basename = new StringBuffer(fileParts[0]).reverse().toString();
        fileParts = basename.split("\\.");
        return fileParts[0];
    }

    public static byte[] fileToByteArray(File file) throws IOException{
        FileInputStream inputStream = new FileInputStream(file);
        try {
            // The finally block closes the file stream even when reading throws.
            return inputStreamToByteArray(inputStream);
        } finally {
            inputStream.close();
        }
    }

    public static String fileToString(File file) throws IOException{
        return new String(fileToByteArray(file));
    }

    /**
     * Starts from the current time in the default time zone, replaces year, month, day, hour and
     * minute, and zeroes seconds and milliseconds. month is zero-based as in Calendar, and the
     * lenient calendar rolls month 12 into the next year.
     */
    public static Date buildDate(int year, int month, int day, int hours, int minutes){
        // create a calendar
        GregorianCalendar gregorian = new GregorianCalendar();
        // clear the date and time fields
        gregorian.clear(Calendar.YEAR);
        gregorian.clear(Calendar.MONTH);
        gregorian.clear(Calendar.DAY_OF_MONTH);
        gregorian.clear(Calendar.HOUR_OF_DAY);
        gregorian.clear(Calendar.MINUTE);

        gregorian.set(Calendar.YEAR, year);
        gregorian.set(Calendar.MONTH, month);
        gregorian.set(Calendar.DAY_OF_MONTH, day);
        gregorian.set(Calendar.HOUR_OF_DAY, hours);
        gregorian.set(Calendar.MINUTE, minutes);
        gregorian.set(Calendar.SECOND, 0);
        gregorian.set(Calendar.MILLISECOND, 0);

        return gregorian.getTime();
    }

    public static Date buildDate(int year, int month, int day){
        return buildDate(year, month, day, 0, 0);
    }

    /**
     * Tags the transaction with a random back-stack name and runs onPopStackEntry once that entry
     * later leaves the stack. The caller must commit the transaction; the returned name can pop
     * the entry.
     */
    public static String addToBackStackFragment(
            final FragmentManager fragmentManager,
            final FragmentTransaction fragmentTransaction,
            final Runnable onPopStackEntry
    ) {
        final String backStackEntryName = UUID.randomUUID().toString();
        final FragmentManager.OnBackStackChangedListener onBackStackChangedListener = new FragmentManager.OnBackStackChangedListener() {
            private String myBackStackEntryName;
            @Override
            public void onBackStackChanged() {
                // Phase one: until the entry has been seen on the stack, its absence only means
                // the commit has not happened yet, so nothing fires; without this, any earlier
                // back-stack change would trigger the callback.
                if(myBackStackEntryName == null){
                    for(int i=0; i < fragmentManager.getBackStackEntryCount(); ++i){
                        FragmentManager.BackStackEntry currBackStackEntry = fragmentManager.getBackStackEntryAt(i);
                        if(currBackStackEntry != null && currBackStackEntry.getName() != null) {
                            if (currBackStackEntry.getName().equals(backStackEntryName)) {
                                myBackStackEntryName = backStackEntryName;
                                break;
                            }
                        }
                    }
                }else {
                    boolean backStackEntryExists = false;
                    for (int i = 0; i < fragmentManager.getBackStackEntryCount(); ++i) {
                        FragmentManager.BackStackEntry currBackStackEntry = fragmentManager.getBackStackEntryAt(i);
                        if(currBackStackEntry != null && currBackStackEntry.getName() != null) {
                            if (currBackStackEntry.getName().equals(myBackStackEntryName)) {
                                backStackEntryExists = true;
                                break;
                            }
                        }
                    }

                    // Phase two: once the named entry is gone the callback runs and the listener
                    // removes itself, so it fires at most once; if the entry never appears, the
                    // listener stays registered.
                    if(!backStackEntryExists){
                        onPopStackEntry.run();
                        fragmentManager.removeOnBackStackChangedListener(this);
                    }
                }
            }
        };

        // register on backstack change listener
        fragmentManager.addOnBackStackChangedListener(onBackStackChangedListener);
        fragmentTransaction.addToBackStack(backStackEntryName);

        return backStackEntryName;
    }

    public static float getScreenWidth(Activity activity){
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = activity.getResources().getDisplayMetrics().density;
        // Divides physical pixels by the density factor to get dp: 1080 px wide at density 3.0
        // gives 360.
        return outMetrics.widthPixels / density;
    }

    public static float getScreenHeight(Activity activity){
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = activity.getResources().getDisplayMetrics().density;
        return outMetrics.heightPixels / density;
    }

    /**
     * This method converts density independent pixels to device specific pixels.
     *
     * @param dp      A value in dp (density independent pixels) unit. Which we need to convert into pixels
     * @param context Context to get resources and device specific display metrics
     * @return An int value to represent px equivalent to dp depending on device density
     */
    public static int convertDpToPixel(int dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // DENSITY_DEFAULT is 160 dpi, so at 480 dpi the factor is 3 and 16 dp becomes 48 px; the
        // cast truncates, so 10 dp at 213 dpi (factor 1.33125) gives 13.
        int px = (int) (dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT));
        return px;
    }
}
