/*
 * Starts the activity that the manifest marks as launcher, signs in with the app.user and
 * app.password system properties against the server in redirector.server, and prints the outcome
 * instead of asserting. Each step gets a fixed three seconds of main-looper idling for replies to
 * arrive.
 */
package com.callebex.redirector2;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Runs the app as Robolectric hosts it (see README): starts the manifest's launcher activity,
 * signs in with -Dapp.user and -Dapp.password against -Dredirector.server, and prints what the
 * game list shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private static void idle(int millis) throws InterruptedException {
        // millis is split into 10 ms rounds, so 3000 gives 300 sleeps, each followed by draining
        // the main looper.
        for (int i = 0; i < millis / 10; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void run() throws Exception {
        Intent launcher = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The class is taken from the launch intent rather than named, so the run follows the
        // manifest.
        Class<? extends Activity> start = Class.forName(launcher.getComponent().getClassName()).asSubclass(Activity.class);
        Activity login = Robolectric.buildActivity(start, launcher).setup().get();
        ((EditText) login.findViewById(R.id.ed_userid)).setText(System.getProperty("app.user", ""));
        ((EditText) login.findViewById(R.id.ed_password)).setText(System.getProperty("app.password", ""));
        login.findViewById(R.id.btn_login).performClick();
        idle(3000);
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        // If no activity was started after the wait, the sign-in failed; the latest toast is
        // printed, which is null if none was shown.
        if (next == null) {
            System.out.println("Sign-in failed: " + ShadowToast.getTextOfLatestToast());
            return;
        }
        Activity list = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        idle(3000);
        // The device id, switch and deviceAuth values are read directly from the default shared
        // preferences.
        System.out.println("Signed in; device " + android.preference.PreferenceManager
                .getDefaultSharedPreferences(list).getString("uuid", "") + ", switch "
                + android.preference.PreferenceManager.getDefaultSharedPreferences(list).getBoolean("switch", false)
                + ", authenticated " + android.preference.PreferenceManager.getDefaultSharedPreferences(list).getBoolean("deviceAuth", false));
        TextView empty = list.findViewById(R.id.empty_view);
        // The empty view's text is printed only while it is shown.
        if (empty.getVisibility() == View.VISIBLE) System.out.println(empty.getText());
        System.out.println("Games listed: " + ((RecyclerView) list.findViewById(R.id.recycler_app)).getAdapter().getItemCount());
    }
}
