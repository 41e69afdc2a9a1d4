/*
 * Feeds a RecyclerView with one card per Recycler_item, showing its icon, name, package name and
 * license text. onCreateViewHolder inflates the layout id given to the constructor, and
 * onBindViewHolder fills the cached views and wires a menu button whose popup can ask the
 * GameListActivity to start that package. The adapter edits the list passed in, so
 * clearApplications and addApplications change the caller's list and then send range
 * notifications.
 */
package com.callebex.redirector2.adapter;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.callebex.redirector2.R;
import com.callebex.redirector2.activity.GameListActivity;
import com.callebex.redirector2.elements.Recycler_item;

import java.util.List;

public class RecyclerAdapter extends RecyclerView.Adapter<RecyclerAdapter.ViewHolder> {

    Context context_;
    /**
     * Stored by reference, so the caller and the adapter see each other's edits; getItemCount
     * treats null as empty, but clearApplications and addApplications use it directly and need it
     * non-null.
     */
    List<Recycler_item> items_;
    int item_layout_;
    private GameListActivity gameActivity_;


    public class ViewHolder extends RecyclerView.ViewHolder  {
        ImageView image;
        TextView title;
        TextView packageName;
        TextView appguardLicense;
        CardView cardview;
        ImageButton imageButton;

        public ViewHolder(View v) {
            super(v);
            image = v.findViewById(R.id.image);
            title = v.findViewById(R.id.title);
            packageName = v.findViewById(R.id.package_name);
            appguardLicense = v.findViewById(R.id.appguard_license);
            cardview = v.findViewById(R.id.cardview);
            imageButton = v.findViewById(R.id.img_menu);
        }
    }

    public RecyclerAdapter(Context context, List<Recycler_item> items, int item_layout, GameListActivity activity) {
        this.context_ = context;
        this.items_ = items;
        this.item_layout_ = item_layout;
        gameActivity_ = activity;
    }

    /**
     * Runs for every row shown, including recycled holders, so it sets all four views and replaces
     * the click listener each time; the listener captures this row's item, so a recycled button
     * acts on its current row.
     */
    @Override
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void onBindViewHolder(final ViewHolder viewHolder, int position) {

        final Recycler_item item = items_.get(position);
        viewHolder.image.setImageDrawable(item.getIcon());
        viewHolder.title.setText(item.getName());
        viewHolder.packageName.setText(item.getPackageName());
        viewHolder.appguardLicense.setText(item.getAppguardLicense());

        viewHolder.imageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(v.getId() == R.id.img_menu) {
                    PopupMenu popupMenu = new PopupMenu(gameActivity_, v);
                    popupMenu.inflate(R.menu.popup_menu);
                    popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                        @Override
                        public boolean onMenuItemClick(MenuItem menuItem) {

                            // Only the launch entry acts, and returning true marks every menu
                            // click as handled, including entries that do nothing here.
                            if(menuItem.getItemId() == R.id.launch_game) {
                                gameActivity_.startGame(item.getPackageName());
                            }

                            return true;
                        }
                    });
                    popupMenu.show();
                }
            }
        });

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // Passing the parent with attachToRoot false lets layout params resolve against the
        // RecyclerView while leaving attachment to it.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(item_layout_, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public int getItemCount() {
        return (null != items_ ? items_.size() : 0);
    }

    public void clearApplications() {

        // Example: with 3 items, index 0 is removed three times, then one
        // notifyItemRangeRemoved(0, 3) covers them; an empty list sends no notification.
        int count = items_.size();
        if(count > 0) {
            for(int i=0; i < count; ++i) {
                items_.remove(0);
            }
            notifyItemRangeRemoved(0, count);
        }
    }

    public void addApplications(final List<Recycler_item> applications) {

        items_.addAll(applications);
        // New items start where the old list ended: 5 existing plus 3 added gives size 8, so the
        // insert is reported at 8 - 3 = 5 for 3 items.
        notifyItemRangeInserted(items_.size() - applications.size(), applications.size());
    }
}
