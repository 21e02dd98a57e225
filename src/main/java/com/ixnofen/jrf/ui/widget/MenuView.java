/*
 * A slide-out menu list: a header with the user's avatar, name and an edit-profile button, rows
 * built from the user's menu items, and a footer that shows the app version and logs out when
 * tapped. setupUserInfo fills the header, installs the row adapter and then selects a first row
 * itself through performItemClick. Every row tap runs through onItemClick, which turns the list
 * position into an adapter index, records the highlighted row and passes the item to the
 * MenuListener. setMenuListener must be called before setupUserInfo, because that automatic click
 * and every later tap call the listener directly.
 */
package com.ixnofen.jrf.ui.widget;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.ixnofen.jrf.R;
import com.ixnofen.jrf.model.MenuItem;
import com.ixnofen.jrf.model.User;
import com.ixnofen.jrf.service.JRFService;
import com.ixnofen.jrf.ui.BaseActivity;
import com.makeramen.RoundedImageView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

public class MenuView extends ListView implements AdapterView.OnItemClickListener {
    private MenuListener mListener;
    /**
     * Index into the adapter's item list, not a list position; getView compares it with each row's
     * position to pick the highlighted colours, and it starts at 0.
     */
    private int mSelectedIndex;
    private RoundedImageView mIvAvatar;
    private TextView mLblName;

    public MenuView (Context context) {
        super(context);
        init(context);
    }

    public MenuView (Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public MenuView (Context context, AttributeSet attrs, int styleId) {
        super(context, attrs, styleId);
        init(context);
    }

    /**
     * Header and footer are added here, before any adapter is set, so setAdapter later wraps the
     * row adapter in a HeaderViewListAdapter that onItemClick depends on.
     */
    private void init (Context context) {
        // setup listview header
        View viewHeader = LayoutInflater.from(context).inflate(R.layout.left_menu_header, this, false);
        mIvAvatar = (RoundedImageView)viewHeader.findViewById(R.id.avatar);
        mLblName = (TextView) viewHeader.findViewById(R.id.name);
        Button btnEditProfile = (Button)viewHeader.findViewById(R.id.edit_profile);
        btnEditProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Edit profile is sent through the same listener as a MenuItem that has only its
                // URL set.
                MenuItem item = new MenuItem();
                item.setUrl(JRFService.getInstance().mwUrl(JRFService.MW_EDITPROFILE));
                mListener.onMenuItemSelected(item);
            }
        });

        // Passing false for isSelectable keeps the header from producing item clicks, but it still
        // takes list position 0, which shifts every row down by one.
        addHeaderView(viewHeader, null, false);

        // setup listveiw footer
        View viewFooter = LayoutInflater.from(context).inflate(R.layout.left_menu_footer, this, false);
        setupVersionTag(viewFooter);
        addFooterView(viewFooter);
        // The cast requires this view to be hosted by a BaseActivity.
        viewFooter.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((BaseActivity)getContext()).logout();
            }
        });

        setOnItemClickListener(this);
    }

    public void setMenuListener (MenuListener listener) {
        mListener = listener;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // minus 1 because of header
        position = position - 1;
        // getAdapter returns the header/footer wrapper, so the row adapter has to be unwrapped
        // before looking up the item by its adapter index.
        MenuItemAdapter adapter = (MenuItemAdapter)((HeaderViewListAdapter)getAdapter()).getWrappedAdapter();
        MenuItem item =  adapter.getItem(position);
        // Notification items are still passed to the listener, but they leave the highlight on the
        // previously selected row.
        if (!item.getUrl().equals(MenuItem.ITEM_NOTIFICATIONS)) {
            mSelectedIndex = position;
        }
        // Redrawing the rows makes getView apply the selected and unselected colours again.
        adapter.notifyDataSetChanged();

        mListener.onMenuItemSelected(item);
    }

    public interface MenuListener {
        void onMenuItemSelected(MenuItem item);
    }

    private class MenuItemAdapter extends ArrayAdapter<MenuItem> {
        private ArrayList<MenuItem> menuItems;

        public MenuItemAdapter(Context context, ArrayList<MenuItem> menuItems) {
            super(context, 0, menuItems);
            this.menuItems = menuItems;
        }

        @Override
        public MenuItem getItem(int position) {
            return menuItems.get(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Get the data item for this position
            MenuItem item = getItem(position);

            // Check if an existing view is being reused, otherwise inflate the view
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(R.layout.list_item_menu, parent, false);
            }

            // Lookup view for data population
            TextView lblText = (TextView) convertView.findViewById(R.id.textView);

            // position here is the adapter index, the same scale as mSelectedIndex.
            boolean selected = mSelectedIndex == position;
            lblText.setText(item.getTitle());

            if (selected) {
                convertView.setBackgroundColor(getResources().getColor(R.color.leftMenu_background_selected));
                lblText.setTextColor(getResources().getColor(R.color.text_white));
            } else {
                convertView.setBackgroundColor(getResources().getColor(R.color.leftMenu_background));
                lblText.setTextColor(getResources().getColor(R.color.text_leftMenu));
            }

            return convertView;
        }
    }

    /**
     * Maps a few fixed menu titles to a plain or selected icon drawable, and returns -1 for any
     * other title.
     */
    private int iconResIdForMenuItem(MenuItem item, boolean selected) {
        if (item.getTitle().equals("My JRF")){
            return (selected) ? R.drawable.ic_myjrf_selected : R.drawable.ic_myjrf;
        } else if (item.getTitle().equals("Workout Program")) {
            return (selected) ? R.drawable.ic_workoutprogramme_selected : R.drawable.ic_workoutprogramme;
        } else if (item.getTitle().equals("Abs Workout")) {
            return (selected) ? R.drawable.ic_absworkout_selected : R.drawable.ic_absworkout;
        } else if (item.getTitle().equals("Meal Plan")) {
            return (selected) ? R.drawable.ic_mealplan_selected : R.drawable.ic_mealplan;
        } else if (item.getTitle().equals("Supplement Guide")) {
            return (selected) ? R.drawable.ic_supplementguide_selected : R.drawable.ic_supplementguide;
        } else if (item.getTitle().equals("Progress")) {
            return (selected) ? R.drawable.ic_progress_selected : R.drawable.ic_progress;
        } else if (item.getTitle().equals("Shopping List")) {
            return (selected) ? R.drawable.ic_shoppinglist_selected : R.drawable.ic_shoppinglist;
        }
        return -1;
    }

    public void setupUserInfo (User user) {
        if (!TextUtils.isEmpty(user.getAvatarUrl()))
            ImageLoader.getInstance().displayImage(user.getAvatarUrl(), mIvAvatar);
        mLblName.setText(user.getName());

        MenuItemAdapter adapter = new MenuItemAdapter(getContext(), user.getMenuItems());
        setAdapter(adapter);

        // Counts leading notification items, then adds one for the header to get a list position.
        // Example: items [notifications, notifications, My JRF] stop the loop at 2, the increment
        // gives 3, and onItemClick turns that back into adapter index 2, which is My JRF.
        int ind = 0;
        for (MenuItem item : user.getMenuItems()) {
            if (item.getUrl().equals(MenuItem.ITEM_NOTIFICATIONS)) {
                ind++;
            } else {
                break;
            }
        }
        ind++;

        if (user.getMenuItems().size() > 0) {
            // performItemClick runs onItemClick as a real tap would, so the first row gets
            // highlighted and reported to the listener.
            performItemClick(getAdapter().getView(ind, null, null), ind, getAdapter().getItemId(ind));
        }
    }

    /**
     * Reads versionName for this app's own package; if the lookup throws NameNotFoundException,
     * the label keeps the visibility and text from its layout.
     */
    private void setupVersionTag (View footer) {
        TextView lblVersion = (TextView) footer.findViewById(R.id.version_number);

        PackageInfo pInfo = null;
        try {
            pInfo = getContext().getPackageManager().getPackageInfo(getContext().getPackageName(), 0);
            lblVersion.setVisibility(View.VISIBLE);
            // For example, a versionName of 1.2 is shown as "v - 1.2".
            lblVersion.setText(String.format("v - %s", pInfo.versionName));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
