package com.fennera.app;

import com.pelsavik.optimum.android.activity.HomeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The program's start on its host: the backend stand-in, then the app launched from its launcher
 * intent under Robolectric, as Android would; prints what Home shows.
 * Run: mvn -q test -Dtest=AppStart -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart extends AppTestCase {

    @Test
    public void start() {
        HomeActivity home = startApp();
        StringBuilder out = new StringBuilder();
        out.append("Title: ").append(home.getTitle()).append('\n');
        out.append("Home content: ").append(texts(home.findViewById(com.pelsavik.optimum.android.R.id.home_content))).append('\n');
        out.append("Menu:\n");
        for (String title : menuTitles(home)) {
            out.append("  ").append(title).append('\n');
        }
        System.out.println(out);
    }
}
