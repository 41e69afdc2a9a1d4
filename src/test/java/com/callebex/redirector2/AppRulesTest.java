/*
 * Checks two rules. A login reply is refused unless it is HTTP 200 with a body whose status is
 * 200, and RedirecterPreference stores values other than "id" encrypted yet reads them back once
 * its singleton is rebuilt. The first test serves canned replies from the JDK's built-in
 * HttpServer, so each refusal case is set by hand.
 */
package com.callebex.redirector2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.callebex.redirector2.activity.LoginActivity;
import com.callebex.redirector2.prefernce.RedirecterPreference;
import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {

    @Test
    public void loginNeedsHttp200ABodyAndABodyStatusOf200() throws Exception {
        // One-element arrays let the handler lambda read values that the loop changes, which a
        // reassigned local could not do.
        int[] code = new int[1];
        String[] body = new String[1];
        // Port 0 picks a free port, and a backlog of 0 leaves the queue length to the system.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body[0].getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(code[0], bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        System.setProperty("redirector.server", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
        try {
            // Each row is an HTTP code and a body: a refusal in the body, a server error with an
            // accepting body, and a JSON null, which Gson turns into no body at all.
            Object[][] refusals = {{200, "{\"status\":401}"}, {500, "{\"status\":200}"}, {200, "null"}};
            for (Object[] refusal : refusals) {
                code[0] = (Integer) refusal[0];
                body[0] = (String) refusal[1];
                // Resetting the toast keeps the previous case's "Error!!" from ending the wait
                // early.
                ShadowToast.reset();
                LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
                ((EditText) login.findViewById(R.id.ed_userid)).setText("tester");
                login.findViewById(R.id.btn_login).performClick();
                for (int i = 0; i < 500 && ShadowToast.getTextOfLatestToast() == null; i++) {
                    Thread.sleep(10);
                    shadowOf(Looper.getMainLooper()).idle();
                }
                // The body text is the failure message, so it names the case that broke.
                assertEquals(refusal[1].toString(), "Error!!", ShadowToast.getTextOfLatestToast());
                assertEquals(View.VISIBLE, login.findViewById(R.id.btn_login).getVisibility());
                assertFalse(login.isFinishing());
            }
        } finally {
            server.stop(0);
            System.clearProperty("redirector.server");
        }
    }

    @Test
    public void preferenceEncryptsValuesButTheIdAndReadsThemBackAfterARestart() throws Exception {
        // Clearing the private singleton forces the next getInstance to build anew from storage,
        // as after a restart.
        Field instance = RedirecterPreference.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        RedirecterPreference pref = RedirecterPreference.getInstance(RuntimeEnvironment.getApplication());
        Field stored = RedirecterPreference.class.getDeclaredField("mPref");
        stored.setAccessible(true);
        SharedPreferences raw = (SharedPreferences) stored.get(pref);
        assertEquals(0, pref.getDeviceAuthState());
        pref.setString("cookie", "JSESSIONID=abc");
        // The same plain text under another key must be stored differently, so the stored form
        // depends on more than the value.
        pref.setString("model", "JSESSIONID=abc");
        pref.setString("id", "tester");
        pref.setDeviceAuthState(1);
        assertEquals("JSESSIONID=abc", pref.getString("cookie"));
        assertNotEquals("JSESSIONID=abc", raw.getString("cookie", ""));
        assertNotEquals(raw.getString("model", ""), raw.getString("cookie", ""));
        // "id" is kept as plain text.
        assertEquals("tester", raw.getString("id", ""));
        instance.set(null, null);
        pref = RedirecterPreference.getInstance(RuntimeEnvironment.getApplication());
        assertEquals("JSESSIONID=abc", pref.getString("cookie"));
        assertEquals(1, pref.getDeviceAuthState());
    }
}
