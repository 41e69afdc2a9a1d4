/*
 * Shows the installed launcher apps whose manifest license key matches one of the game keys
 * returned by the server, with a side drawer for device status, a redirection switch and logout. A
 * background task fetches the state for the stored identifier and device model. On the main thread
 * it then saves the switch and device-auth flags to shared preferences, updates the drawer, and
 * filters and sorts installed apps into the adapter. Toggling the switch sends the requested state
 * through a separate runner, whose listener saves the server's answer. The saved switch flag
 * decides how a game is launched, and any failed load returns to the login screen.
 */
package com.callebex.redirector2.activity;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.callebex.redirector2.AppGuardService;
import com.callebex.redirector2.AsyncTaskRunner;
import com.callebex.redirector2.CustomSecondaryDrawerItem;
import com.callebex.redirector2.CustomSwipeRefreshLayout;
import com.callebex.redirector2.R;
import com.callebex.redirector2.WebApiRequestor;
import com.callebex.redirector2.adapter.RecyclerAdapter;
import com.callebex.redirector2.elements.GameKey;
import com.callebex.redirector2.elements.HttpBinResponse;
import com.callebex.redirector2.elements.Recycler_item;
import com.mikepenz.fontawesome_typeface_library.FontAwesome;
import com.mikepenz.materialdrawer.AccountHeader;
import com.mikepenz.materialdrawer.AccountHeaderBuilder;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.interfaces.OnCheckedChangeListener;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.SecondaryDrawerItem;
import com.mikepenz.materialdrawer.model.SwitchDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IProfile;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class GameListActivity extends BaseActivity {
    private RecyclerView mRecyclerView;
    private RecyclerAdapter mAdapter;
    /**
     * Rebuilt on every load: it is cleared, filled with matches and handed to the adapter in
     * onPostExecute, on the main thread.
     */
    private List<Recycler_item> mApplicationList = new ArrayList<>();

    private CustomSwipeRefreshLayout mSwipeRefreshLayout;

    private SwitchDrawerItem mItemSwitch;
    private SecondaryDrawerItem mItemDeviceAuth;
    private Drawer mDrawer;
    private TextView mEmptyView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        mSwipeRefreshLayout = findViewById(R.id.swipe_container);
        mSwipeRefreshLayout.setColorSchemeColors(getResources().getColor( R.color.colorAccent ));
        // The spinner starts on because the first load is started at the end of onCreate;
        // onPostExecute turns it off.
        mSwipeRefreshLayout.setRefreshing(true);
        mSwipeRefreshLayout.setOnChildScrollUpListener(new CustomSwipeRefreshLayout.OnChildScrollUpListener() {
            @Override
            public boolean canChildScrollUp() {
                // Returns true when the list's first child sits partly above the top edge; e.g. a
                // first row at top -40 gives true, and one at top 0 or an empty list gives false.
                return mRecyclerView.getChildAt( 0 ) != null
                        && mRecyclerView.getChildAt( 0 ).getTop() < 0;
            }
        });
        mSwipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Each pull starts a fresh task instance, because an AsyncTask instance can be
                // executed only once.
                new InitializeApplicationsTask().execute();
            }
        });

        mEmptyView = findViewById(R.id.empty_view);
        mEmptyView.setVisibility(View.GONE);

        PrimaryDrawerItem itemDeviceInfo = new PrimaryDrawerItem().withSelectable(false).withName("DeviceInfo") ;
        mItemDeviceAuth = new SecondaryDrawerItem().withSelectable(false).withIcon(FontAwesome.Icon.faw_lock).withName("Unauthenticated devices");
        CustomSecondaryDrawerItem itemUuid = new CustomSecondaryDrawerItem() ;
        // Shows the stored identifier from BaseActivity as this item's name.
        itemUuid.withSelectable(false).withIcon(FontAwesome.Icon.faw_android).withName(mUUid);
        SecondaryDrawerItem itemModel = new SecondaryDrawerItem().withSelectable(false).withIcon(FontAwesome.Icon.faw_mobile).withName(mDevice_model);
        mItemSwitch = new SwitchDrawerItem().withName("On/Off").withIcon(FontAwesome.Icon.faw_power_off).withSelectable(false)
                .withOnCheckedChangeListener(new OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(IDrawerItem drawerItem, CompoundButton buttonView, boolean isChecked) {
                        // Each toggle creates a new runner and passes it the identifier, the model
                        // and the requested state; mListener then applies the server's reply to
                        // the saved flag and the drawer.
                        AsyncTaskRunner runner = new AsyncTaskRunner(getApplicationContext());
                        runner.setListener(mListener);
                        runner.execute(mUUid, mDevice_model, isChecked);
                    }
                });
        AccountHeader headerResult = new AccountHeaderBuilder()
                .withActivity(this)
                .withCompactStyle(false)
                .withSavedInstance(savedInstanceState)
                .withHeaderBackground(R.drawable.header_34)
                .withOnAccountHeaderListener(new AccountHeader.OnAccountHeaderListener() {
                    @Override
                    public boolean onProfileChanged(View view, IProfile profile, boolean currentProfile) {
                        return false;
                    }
                })
                .build();
        // Logout is a sticky item with identifier 10, which the click listener below matches;
        // withSelectedItem(-1) starts with no item selected.
        mDrawer = new DrawerBuilder(this).withActivity(this).withToolbar(toolbar)
                .withAccountHeader(headerResult)
                .addDrawerItems(
                        itemDeviceInfo,
                        mItemDeviceAuth,
                        mItemSwitch,
                        itemUuid,
                        itemModel
                )
                .addStickyDrawerItems(new SecondaryDrawerItem().withName("Logout").withIdentifier(10).withIcon(FontAwesome.Icon.faw_sign_out))
                .withSelectedItem(-1)
                .withSavedInstance(savedInstanceState)
                .withOnDrawerItemClickListener(new Drawer.OnDrawerItemClickListener() {
                    @Override
                    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {
                        // Only the logout item reacts. It opens the login screen and finishes this
                        // activity, and onDestroy then sends the logout request.
                        if(drawerItem.getIdentifier() == 10) {
                            Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                            startActivity(intent);
                            finish();
                        }
                        // Returning false leaves the click to the drawer library's default
                        // handling as well.
                        return false;
                    }
                })
                .build();

        List<Recycler_item> empty = new ArrayList<>();
        mRecyclerView = findViewById(R.id.recycler_app);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter starts with an empty list; rows are added only when the load task finishes.
        mAdapter = new RecyclerAdapter(getApplicationContext(), empty, R.layout.item_cardview, this);
        mRecyclerView.setAdapter(mAdapter);
        new InitializeApplicationsTask().execute();

        // Hiding both views after execute() still works, because onPostExecute runs later on the
        // main thread, after onCreate returns, and decides which view to show.
        mRecyclerView.setVisibility(View.GONE);
        mEmptyView.setVisibility(View.GONE);
    }

    /**
     * Launches the given package. When the saved switch flag is off, the user must confirm and the
     * app starts without extras. When it is on, the app starts at once with the identifier in the
     * "uuid" extra.
     */
    public void startGame(final String packageName) {
        if(mPref.getBoolean("switch", false) == false) {
            //alertMessage
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage("It has not been set yet redirection. Do you still want to run?");
            builder.setPositiveButton("yes",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
                            if (launchIntent == null) return;
                            launchIntent.setPackage(null);
                            startActivity(launchIntent);
                        }
                    });

            builder.setNegativeButton("no",
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            // create alert dialog
            builder.show();
        } else {
            Intent launchIntent = getPackageManager().getLaunchIntentForPackage(packageName);
            // A game uninstalled since the list was loaded has no launch intent.
            if (launchIntent == null) return;
            launchIntent.setPackage(null);
            launchIntent.putExtra("uuid", mUUid);
            startActivity(launchIntent);
        }
    }


    /**
     * Sends the logout request and does not wait for it: the reply is ignored and failures are
     * only logged. Nothing is sent if no service can be obtained.
     */
    private void logout() {
        AppGuardService service = WebApiRequestor.getInstance().getService(getApplicationContext());
        if (service == null) return;
        Call<HttpBinResponse> call = service.logout();
        call.enqueue(new Callback<HttpBinResponse>() {
            @Override
            public void onResponse(Call<HttpBinResponse> call, Response<HttpBinResponse> response) {
            }

            @Override
            public void onFailure(Call<HttpBinResponse> call, Throwable t) {
                t.printStackTrace();
            }
        });
    }

    @Override
    public void onBackPressed() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage("Are you sure you want to exit");
        builder.setPositiveButton("yes",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        finish();
                    }
                });

        builder.setNegativeButton("no",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        // create alert dialog
        builder.show();
    }

    @Override
    protected void onDestroy() {
        // Every destruction of this screen sends the logout request, including the exit confirmed
        // through back and the redirects to login.
        logout();
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.toolbar_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()){
            case R.id.toolbar_refresh:
                // A manual refresh starts a new load task without turning the swipe spinner on;
                // onPostExecute turns it off anyway.
                new InitializeApplicationsTask().execute();
                break;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Applies the reply to a switch toggle. Only status 200 updates the saved flag and redraws the
     * switch from it. Any other status changes neither the saved flag nor the drawer, which keeps
     * showing the user's toggle.
     */
    private AsyncTaskRunner.OnListener mListener = new AsyncTaskRunner.OnListener() {
        @Override
        public void onPostExecute(HttpBinResponse httpBinResponse) {
            if (httpBinResponse.getStatus() == 200) {
                // Any nonzero switch state counts as on; e.g. 2 gives true and 0 gives false.
                boolean _switch = httpBinResponse.getSwitchState() != 0;
                SharedPreferences.Editor editor = mPref.edit();
                editor.putBoolean("switch", _switch);
                editor.apply();
                // Reading the flag back right after apply() returns the new value, because apply
                // updates the in-memory preferences at once.
                mItemSwitch.withChecked(mPref.getBoolean("switch", false));
                mDrawer.updateItem(mItemSwitch);
            }
        }
    };

    /**
     * Loads server state for this device and rebuilds the game list. Only the network call runs in
     * the background; preference and UI changes happen in onPostExecute on the main thread.
     */
    private class InitializeApplicationsTask extends AsyncTask<Void, Void, HttpBinResponse> {
        @Override
        protected void onPreExecute() {
            // Clears the visible rows before the request, so games from the previous load are not
            // shown while loading.
            mAdapter.clearApplications();
            super.onPreExecute();
        }
        @Override
        protected HttpBinResponse doInBackground(Void... params) {
            AppGuardService service = WebApiRequestor.getInstance().getService(getApplicationContext());
            // A null result from any step (no service, an IOException, or a response with no body)
            // makes onPostExecute treat the load as failed.
            if (service == null) return null;
            Call<HttpBinResponse> call = service.getState(mUUid, mDevice_model);
            Response<HttpBinResponse> response = null;
            try {
                response = call.execute();
            } catch (IOException e) {
                e.printStackTrace();
            }
            if (response == null) return null;
            return response.body();
        }
        @Override
        protected void onPostExecute(HttpBinResponse httpBinResponse) {
            // A null response or a status other than 200 sends the user back to login and finishes
            // this screen, so nothing below runs without valid data.
            if(httpBinResponse == null || httpBinResponse.getStatus() != 200) {
                Toast.makeText(getApplicationContext(), "Error!!", Toast.LENGTH_LONG).show();
                Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
                startActivity(intent);
                finish();
                return;
            }
            List<GameKey> games = httpBinResponse.getGames();
            boolean _switch = httpBinResponse.getSwitchState() != 0;
            // As with the switch, any nonzero device-auth state counts as authenticated.
            boolean _deviceAuth = httpBinResponse.getDeviceAuthState() != 0;
            SharedPreferences.Editor editor = mPref.edit();
            editor.putBoolean("switch", _switch);
            editor.putBoolean("deviceAuth", _deviceAuth);
            editor.apply();

            mItemSwitch.withChecked(_switch);
            // Without device authentication the switch is greyed out and cannot be toggled; the
            // auth item's label below changes to match.
            if(_deviceAuth == false) {
                mItemSwitch.withSwitchEnabled(false);
                mItemSwitch.withEnabled(false);
            } else {
                mItemSwitch.withSwitchEnabled(true);
                mItemSwitch.withEnabled(true);
            }
            mItemDeviceAuth.withName(_deviceAuth ? "Authenticated devices" : "Unauthenticated devices");
            mDrawer.updateItem(mItemSwitch);
            mDrawer.updateItem(mItemDeviceAuth);

            // Collects every activity shown in the launcher, then keeps those whose application
            // meta-data has an "AppGuardLicense" string equal to one of the server's game keys.
            Intent mainIntent = new Intent(Intent.ACTION_MAIN,null);
            mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            PackageManager pm = getPackageManager();
            List<ResolveInfo> list = pm.queryIntentActivities(mainIntent, 0);
            mApplicationList.clear();
            for(ResolveInfo installed : list) {
                try {
                    Bundle metaData = getPackageManager().getApplicationInfo(installed.activityInfo.applicationInfo.packageName, PackageManager.GET_META_DATA).metaData;
                    // Apps with no meta-data are skipped.
                    if(metaData == null) continue;
                    String app_game_key = metaData.getString("AppGuardLicense");
                    // An app is added once for each matching game key, and once for each of its
                    // launcher activities.
                    for(GameKey game : games) {
                        if(app_game_key != null && game.getGameKey().equals(app_game_key)) mApplicationList.add(new Recycler_item(getApplicationContext(), installed, app_game_key));
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }

            // The order comes from Recycler_item's natural ordering.
            Collections.sort(mApplicationList);

            // Fetch each icon before the list goes to the adapter
            for (Recycler_item item : mApplicationList) {
                item.getIcon();
            }

            // The list becomes visible on every successful load; the empty message shows only when
            // no installed app matched.
            mRecyclerView.setVisibility(View.VISIBLE);
            if(mApplicationList.size() != 0) mEmptyView.setVisibility(View.GONE);
            else mEmptyView.setVisibility(View.VISIBLE);
            // A load that started while an earlier one was running must not add to its rows.
            mAdapter.clearApplications();
            mAdapter.addApplications(mApplicationList);
            // Stops the spinner that was started in onCreate or by a pull.
            mSwipeRefreshLayout.setRefreshing(false);
            mRecyclerView.requestLayout();
            super.onPostExecute(httpBinResponse);
        }
    }
}
