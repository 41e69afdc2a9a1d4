/*
 * Handles a drawer item click by opening the login screen and finishing the current activity, so
 * back navigation does not return to it.
 */
package com.callebex.redirector2.listener;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.callebex.redirector2.activity.LoginActivity;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

public class LogoutItemClickListener implements Drawer.OnDrawerItemClickListener {

    private Activity activity_;

    public LogoutItemClickListener(Activity activity) {
        activity_ = activity;
    }

    @Override
    public boolean onItemClick(View view, int position, IDrawerItem drawerItem) {

        Intent intent = new Intent(activity_.getApplicationContext(), LoginActivity.class);
        activity_.startActivity(intent);
        activity_.finish();

        // False leaves the click unconsumed so the drawer library runs its default handling.
        return false;
    }
}
