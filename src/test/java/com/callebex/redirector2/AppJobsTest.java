/*
 * Robolectric tests drive the login screen and the game list end to end against a ManagerServer on
 * a free local port. The server is given a temporary data file naming one account with its keys
 * and one device. setUp points WebApiRequestor at that server through the redirector.server
 * property and installs three launchable packages, two of them carrying keys the account holds.
 * Replies are posted back to the main looper, so the tests poll with waitFor, which idles that
 * looper between checks, and several rewrite the data file mid-run to change the next answer.
 */
package com.callebex.redirector2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.callebex.redirector2.activity.GameListActivity;
import com.callebex.redirector2.activity.LoginActivity;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.Nameable;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.ManagerServer;

@RunWith(RobolectricTestRunner.class)
public class AppJobsTest {
    private ManagerServer server;
    private Path data;
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device id must be stored before any activity starts; it matches the data file's
        // device line and is later expected in the drawer.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uuid", "device-1").apply();
        data = Files.createTempFile("manager", ".txt");
        // The account pairs user tester and password secret123 with keys KEY-B and KEY-A, and the
        // second line names device-1.
        Files.write(data, Arrays.asList("account tester secret123 KEY-B,KEY-A", "device device-1"));
        server = new ManagerServer(0, data);
        // The property overrides any URL given to setServerUrl, and because each run gets a new
        // port, WebApiRequestor rebuilds its cached service instead of reusing the last test's.
        System.setProperty("redirector.server", "http://127.0.0.1:" + server.port() + "/");
        // Beta goes in before Alpha, so the expected Alpha-first order cannot come from install
        // order; Other's KEY-X is not on the account, so that package is expected to be left out.
        install("com.example.beta", "Beta", "KEY-B");
        install("com.example.alpha", "Alpha", "KEY-A");
        install("com.example.other", "Other", "KEY-X");
    }

    @After
    public void tearDown() {
        server.stop();
        System.clearProperty("redirector.server");
    }

    /**
     * Gives the package a label, an AppGuardLicense meta-data key and a MAIN/LAUNCHER activity, so
     * it appears as a launchable app with that key.
     */
    private void install(String name, String label, String key) {
        PackageInfo info = new PackageInfo();
        info.packageName = name;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = name;
        info.applicationInfo.nonLocalizedLabel = label;
        info.applicationInfo.metaData = new Bundle();
        info.applicationInfo.metaData.putString("AppGuardLicense", key);
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(name, name + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    /**
     * Runs up to 1000 rounds of a 10 ms sleep plus a main-looper idle, about 10 seconds; the final
     * assert fails the test if the condition never held.
     */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private int count(String path) {
        // The server's request list is locked while it is streamed, so a request recorded on
        // another thread cannot change it mid-count; paths are compared whole, such as "/state".
        synchronized (server.requests) {
            return (int) server.requests.stream().filter(path::equals).count();
        }
    }

    private LoginActivity login(String password, boolean byEnter) {
        LoginActivity login = Robolectric.setupActivity(LoginActivity.class);
        ((EditText) login.findViewById(R.id.ed_userid)).setText("tester");
        EditText edit = login.findViewById(R.id.ed_password);
        edit.setText(password);
        if (byEnter) edit.onEditorAction(EditorInfo.IME_ACTION_DONE);
        else login.findViewById(R.id.btn_login).performClick();
        return login;
    }

    /** Signs in through the login screen and opens the game list it starts, once loaded. */
    private GameListActivity gameList() throws Exception {
        LoginActivity login = login("secret123", false);
        // Success shows as the login screen finishing, and its start intent is then used to build
        // the list.
        waitFor(login::isFinishing);
        Intent next = shadowOf(app).getNextStartedActivity();
        GameListActivity list = Robolectric.buildActivity(GameListActivity.class, next).setup().get();
        RecyclerView recycler = list.findViewById(R.id.recycler_app);
        // Waiting also ends if the list closes, so a failed load returns here instead of timing
        // out.
        waitFor(() -> recycler.getVisibility() == View.VISIBLE || list.isFinishing());
        return list;
    }

    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        // getDeclaredField looks only at the given class, so callers name the class that declares
        // the field, such as SwipeRefreshLayout for mListener.
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }

    @Test
    public void signInOpensTheListAndFailuresBringTheFormBack() throws Exception {
        LoginActivity wrong = login("nope", false);
        waitFor(() -> "Error!!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(View.VISIBLE, wrong.findViewById(R.id.btn_login).getVisibility());
        assertFalse(wrong.isFinishing());

        LoginActivity right = login("secret123", true);
        waitFor(right::isFinishing);
        // getNextStartedActivity removes the intent it returns, so later checks see only
        // activities started after this one.
        assertEquals(GameListActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // With the server gone, the only expectation is that the button comes back and the screen
        // stays open.
        server.stop();
        LoginActivity unreachable = login("secret123", false);
        waitFor(() -> unreachable.findViewById(R.id.btn_login).getVisibility() == View.VISIBLE);
        assertFalse(unreachable.isFinishing());
    }

    @Test
    public void gameListShowsStateAndLicensedGamesSorted() throws Exception {
        GameListActivity list = gameList();
        Drawer drawer = (Drawer) field(list, GameListActivity.class, "mDrawer");
        // Drawer positions 1, 2 and 3 hold the authentication label, the switch and the device id.
        assertEquals("Authenticated devices", ((Nameable) drawer.getDrawerItems().get(1)).getName().getText());
        SwitchDrawerItem toggle = (SwitchDrawerItem) drawer.getDrawerItems().get(2);
        assertTrue(toggle.isEnabled() && !toggle.isChecked());
        assertEquals("device-1", ((Nameable) drawer.getDrawerItems().get(3)).getName().getText());
        RecyclerView recycler = list.findViewById(R.id.recycler_app);
        assertEquals(2, recycler.getAdapter().getItemCount());
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        assertEquals("Alpha", ((TextView) recycler.getChildAt(0).findViewById(R.id.title)).getText().toString());
        assertEquals(View.GONE, list.findViewById(R.id.empty_view).getVisibility());

        // Two refreshes in a row. SERIAL_EXECUTOR runs its tasks one at a time in order, so once
        // the latch task has run, any work the refreshes queued there before it is done; idling
        // then delivers the results, and the count must stay 2, not double.
        list.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_refresh));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_refresh));
        CountDownLatch loaded = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(loaded::countDown);
        loaded.await();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, recycler.getAdapter().getItemCount());

        // The file now has only a key that no installed package carries and no device line, so the
        // list should be empty, the device unauthenticated and the switch disabled.
        Files.write(data, Arrays.asList("account tester secret123 KEY-Z"));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_refresh));
        waitFor(() -> list.findViewById(R.id.empty_view).getVisibility() == View.VISIBLE);
        assertEquals(0, recycler.getAdapter().getItemCount());
        assertEquals("Unauthenticated devices", ((Nameable) drawer.getDrawerItems().get(1)).getName().getText());
        assertFalse(drawer.getDrawerItems().get(2).isEnabled());

        // An account for a different user is expected to end the session, with the error toast,
        // the list closed and the login screen started.
        Files.write(data, Arrays.asList("account other pw KEY-A"));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_refresh));
        waitFor(list::isFinishing);
        assertEquals("Error!!", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void pullDownReloadsOnlyFromTheTopOfTheList() throws Exception {
        GameListActivity list = gameList();
        CustomSwipeRefreshLayout swipe = list.findViewById(R.id.swipe_container);
        RecyclerView recycler = list.findViewById(R.id.recycler_app);
        recycler.measure(0, 0);
        recycler.layout(0, 0, 480, 800);
        // Laid out at the top, the list cannot scroll up; moving the first row 10 px above the top
        // makes canChildScrollUp report true.
        assertFalse(swipe.canChildScrollUp());
        recycler.getChildAt(0).offsetTopAndBottom(-10);
        assertTrue(swipe.canChildScrollUp());
        // Loading the list has already sent /state, so the count is taken as a baseline.
        int before = count("/state");
        ((SwipeRefreshLayout.OnRefreshListener) field(swipe, SwipeRefreshLayout.class, "mListener")).onRefresh();
        waitFor(() -> count("/state") == before + 1);
    }

    @Test
    public void switchSendsTheStateAndKeepsTheServersAnswer() throws Exception {
        GameListActivity list = gameList();
        Drawer drawer = (Drawer) field(list, GameListActivity.class, "mDrawer");
        SwitchDrawerItem toggle = (SwitchDrawerItem) drawer.getDrawerItems().get(2);
        // Calls the switch's listener as a tap to on would, then waits until the item is checked,
        // and the stored "switch" preference must be true.
        toggle.getOnCheckedChangeListener().onCheckedChanged(toggle, null, true);
        waitFor(() -> toggle.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("switch", false));

        // The device line is dropped before switching off; after the second /switch, a 100 ms
        // sleep and an idle let its reply arrive, and the switch and the preference must still be
        // on, because the server's answer decides.
        Files.write(data, Arrays.asList("account tester secret123 KEY-A"));
        toggle.getOnCheckedChangeListener().onCheckedChanged(toggle, null, false);
        waitFor(() -> count("/switch") == 2);
        Thread.sleep(100);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(toggle.isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("switch", false));
    }

    @Test
    public void launchAsksWhileTheSwitchIsOffAndStartsAtOnceWhenOn() throws Exception {
        GameListActivity list = gameList();
        // With "switch" off, a game start first asks for confirmation; the negative button must
        // start nothing and the positive one must start the chosen package.
        list.startGame("com.example.alpha");
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(list).getNextStartedActivity());
        list.startGame("com.example.alpha");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("com.example.alpha", shadowOf(list).getNextStartedActivity().getComponent().getPackageName());

        // With "switch" on, the game starts at once and its intent carries the device id as the
        // "uuid" extra.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("switch", true).apply();
        list.startGame("com.example.beta");
        Intent started = shadowOf(list).getNextStartedActivity();
        assertEquals("com.example.beta", started.getComponent().getPackageName());
        assertEquals("device-1", started.getStringExtra("uuid"));
    }

    @Test
    public void logoutReturnsToLoginAndEndsTheSessionBackAsksToExit() throws Exception {
        GameListActivity list = gameList();
        list.onBackPressed();
        AlertDialog exit = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Are you sure you want to exit",
                ((TextView) exit.findViewById(android.R.id.message)).getText().toString());
        exit.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertFalse(list.isFinishing());

        // A second list, built without the login's intent, is used to log out: selecting sticky
        // footer item 10 with its click fired must close it and open the login screen.
        ActivityController<GameListActivity> controller = Robolectric.buildActivity(GameListActivity.class).setup();
        Drawer drawer = (Drawer) field(controller.get(), GameListActivity.class, "mDrawer");
        drawer.setStickyFooterSelection(10, true);
        assertTrue(controller.get().isFinishing());
        assertEquals(LoginActivity.class.getName(), shadowOf(controller.get()).getNextStartedActivity().getComponent().getClassName());
        // The second list is taken through pause, stop and destroy, and then the server must have
        // seen exactly one /logout.
        controller.pause().stop().destroy();
        waitFor(() -> count("/logout") == 1);
        // Even with a valid account back in the file, the first list's refresh must close it, so
        // the logout is expected to have ended the session both lists shared.
        Files.write(data, Arrays.asList("account tester secret123 KEY-A"));
        list.onOptionsItemSelected(new RoboMenuItem(R.id.toolbar_refresh));
        waitFor(list::isFinishing);
    }
}
