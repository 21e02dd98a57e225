/*
 * Hosts one long-lived web fragment in the content area of a drawer layout, and the side menu
 * loads its URLs into it. Video links found by that fragment open in extra web fragments stacked
 * on top. The toolbar back button pops those stacked fragments first and only then moves back
 * through the main page history. Fragments report through the Listener callbacks, which update the
 * toolbar's back button and title. Dragging the drawer moves the content container sideways in
 * step with the menu.
 */
package com.ixnofen.jrf.ui;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.view.Menu;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

import com.ixnofen.jrf.R;
import com.ixnofen.jrf.model.MenuItem;
import com.ixnofen.jrf.model.User;
import com.ixnofen.jrf.service.ProfileResponse;
import com.ixnofen.jrf.ui.widget.JRFToolbar;
import com.ixnofen.jrf.ui.widget.MenuView;
import com.ixnofen.jrf.utils.UIUtils;

public class MainActivity extends BaseActivity implements MenuView.MenuListener,
        WebWrapperFragment.Listener {

    private DrawerLayout mDrawerLayout;
    private MenuView mMenuView;
    /**
     * Created once in initView and reused for every menu selection, so its web view keeps its page
     * state between sections.
     */
    private WebWrapperFragment mWebWrapper;

    /**
     * Used only below Honeycomb: the next zero-length animation starts from this offset, so the
     * content does not jump back to zero on each slide event.
     */
    private float mLastTranslate = 0.0f;

    private User mUser;

    View toolbarBackButton;
    View toolbarImageView;
    View toolbarMenuButton;

    TextView toolbarTextView;

    Menu menu;

    final View.OnClickListener backClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Stacked video fragments are popped before any web history is used. The pop is
            // immediate, so the main fragment is current again before its listener is set.
            if (getSupportFragmentManager().getBackStackEntryCount() >= 1) {
                getSupportFragmentManager().popBackStackImmediate();
                mWebWrapper.setListener(MainActivity.this);
            } else {
                // With nothing stacked, back steps through the main fragment's web history.
                mWebWrapper.getWebView().goBack();
            }
        }
    };

    final View.OnClickListener menuClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (mDrawerLayout.isDrawerOpen(mMenuView)) {
                mDrawerLayout.closeDrawer(mMenuView);
            } else {
                mDrawerLayout.openDrawer(mMenuView);
            }
        }
    };


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState != null && mWebWrapper != null
                && mWebWrapper.getWebView() != null) {
            mWebWrapper.getWebView().restoreState(savedInstanceState);
        }
        // The user extra may be absent and leave this null; it is handed unchanged to the menu
        // view for its user info.
        mUser = (User) getIntent().getSerializableExtra(User.KEY);
        initView();
    }

    private void initView() {
        // Created with a null URL, so nothing loads until a menu item supplies one through
        // loadUrl.
        mWebWrapper = WebWrapperFragment.newInstance(null);
        setCenterFragment(mWebWrapper);
        mWebWrapper.setListener(this);
        JRFToolbar toolbar = (JRFToolbar) findViewById(R.id.toolbar);
        mMenuView = (MenuView) findViewById(R.id.menu);
        toolbarBackButton = findViewById(R.id.toolbar_back_button);
        toolbarBackButton.setOnClickListener(backClickListener);

        toolbarMenuButton = findViewById(R.id.toolbar_menu_button);
        toolbarMenuButton.setOnClickListener(menuClickListener);
        toolbarImageView = findViewById(R.id.toolbar_image_view);

        toolbarTextView = (TextView) findViewById(R.id.menu_title);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayShowTitleEnabled(false);

        mMenuView.setMenuListener(this);
        mMenuView.setupUserInfo(mUser);

        // Translates the parent of the content container rather than the container itself, so
        // everything the parent holds slides together.
        final View center = ((View) findViewById(R.id.content).getParent());
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

        mDrawerLayout.setDrawerListener(new ActionBarDrawerToggle(this,
                mDrawerLayout, toolbar, 0, 0) {

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
                UIUtils.closeSoftKeyboard(MainActivity.this);
            }

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                // Offset runs from 0 (closed) to 1 (open). With a 300 px menu at offset 0.5,
                // moveFactor is -150 and the content moves 150 px left.
                float moveFactor = -(mMenuView.getWidth() * slideOffset);

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    center.setTranslationX(moveFactor);
                } else {
                    // Zero duration with fillAfter holds the content at the new offset, standing
                    // in for translationX on older APIs.
                    TranslateAnimation anim = new TranslateAnimation(
                            mLastTranslate, moveFactor, 0.0f, 0.0f);
                    anim.setDuration(0);
                    anim.setFillAfter(true);
                    center.startAnimation(anim);
                    mLastTranslate = moveFactor;
                }
            }

        });
    }



    @Override
    public void onMenuItemSelected(MenuItem item) {
        // The notifications item is ignored. Any other item re-attaches the main fragment if it is
        // detached and loads the item URL, which must be non-null because equals is called on it.
        if (!item.getUrl().equals(MenuItem.ITEM_NOTIFICATIONS)) {
            setCenterFragment(mWebWrapper);
            mWebWrapper.loadUrl(item.getUrl());
        }
    }

    private void setCenterFragment(Fragment fragment) {
        // Replacing only when the fragment is not added avoids committing the same instance again
        // while it is showing.
        if (!fragment.isAdded())
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.content, fragment).commit();
    }

    private void addFragmentToStack(Fragment fragment) {
        // Adds on top without removing the main fragment and records a back-stack entry, which
        // backClickListener and showBackButton then count.
        getSupportFragmentManager().beginTransaction()
                .add(R.id.content, fragment).addToBackStack("videoFragment")
                .commit();
    }

    public static Intent getLoginIntent(ProfileResponse response, Context c) {
        Intent intent = new Intent(c, MainActivity.class);
        // onCreate casts this extra back to User, so the response passed here must be a User
        // instance.
        intent.putExtra(User.KEY, response);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        return intent;
    }


    @Override
    public void showBackButton(boolean show) {
        // Forces the back button on whenever a fragment is stacked, even if the web view cannot go
        // back. Every call hides the image view.
        show = show
                || getSupportFragmentManager().getBackStackEntryCount() >= 1;
        toolbarImageView.setVisibility(View.GONE);
        toolbarBackButton.setVisibility(show ? View.VISIBLE : View.GONE);

    }

    @Override
    public void setTitle(String title) {
        // A null title leaves the image view as it is but still clears the text.
        if (title != null) {
            toolbarImageView.setVisibility(View.GONE);
        }
           toolbarTextView.setText(title);

    }

    @Override
    public void addVideoFragment(String url) {
        WebWrapperFragment vimeoFragment = WebWrapperFragment
                .newInstance(url);
        // The listener is set before the add so that the new fragment's page events reach the
        // toolbar.
        vimeoFragment.setListener(this);
        addFragmentToStack(vimeoFragment);
    }

}
