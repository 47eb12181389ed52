package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Typeface;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.navbar.NavBarAction;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.utils.ActivityUtils;

import java.util.HashMap;

/**
 * The frame of the app's content screens: the base layout (navbar header, breadcrumb, content
 * root, error view, ad area, background and, in menu navigation, the left menu), the navbar's
 * back and menu buttons, a progress dialog shown until the screen has loaded, and the
 * ActivityUtils transitions. Subclasses put their own layout in the content root with
 * setContentView(int, int) from onCreateContentView().
 */
public abstract class BaseAppActivity extends UIServiceBaseActivity {

    protected Context mContext;
    protected LayoutInflater mLayoutInflater;
    protected Typeface webFont;

    /** The content area's layout: below the header and above the ad once the navbar is set. */
    protected RelativeLayout.LayoutParams params;
    protected RelativeLayout mRootLayout;
    protected MemCacheableImageView bgContainer;

    protected int headerId = R.id.header_container;
    protected LinearLayout headerContainer;
    protected View header;
    protected ImageView logoContainer;
    protected AwesomeTextView mappa;
    protected AwesomeTextView spinner;
    protected AwesomeTextView tutorial;
    protected CustomNavButton mBackButton;
    protected CustomNavButton mMenuButton;
    protected int tintColor;
    protected int sepColor;

    protected int tabId = R.id.tab_indicator;
    protected LinearLayout tabIndicatorLayout;
    protected DynamicTabView dynamicTab;

    protected ErrorView offlineBody;
    protected Button tvRetry;

    protected DrawerLayout menu_drawer;

    protected HashMap<String, Object> adMap;
    protected boolean[] adBools;

    protected boolean haveNet = true;
    protected GPSTracker gps;

    private ProgressDialog progressDialog;

    /**
     * Builds the screen's own content in the content root, with setContentView(int, int).
     */
    public abstract void onCreateContentView();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        mLayoutInflater = LayoutInflater.from(this);
        webFont = FontManager.getInstance(this).getFont("webFont");
        params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        UIService.addActivityToLevelStack(this);
        ActivityUtils.overrideEnterTransition(this);
        progressDialog = new ProgressDialog(this);
        progressDialog.setMessage(getString(R.string.loading_label));
        progressDialog.show();
    }

    /**
     * Shows the error view when the screen opens without a connection; its retry button opens
     * the screen again.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (tvRetry != null) {
            tvRetry.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    offlineBody.setVisibility(View.GONE);
                    recreate();
                }
            });
        }
        if (offlineBody != null && !haveNetConnection()) {
            offlineBody.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onDestroy() {
        hideProgressDialog();
        super.onDestroy();
    }

    @Override
    public void finish() {
        super.finish();
        ActivityUtils.overrideExitTransition(this);
    }

    /**
     * The layout of the screen's frame; index 0 is the base layout.
     */
    public int getResId(int index) {
        return new int[]{R.layout.base_layout}[index];
    }

    /**
     * Puts layoutRes in the content root, below the navbar, and returns its view with the id
     * viewId (the layout's root may be that view).
     */
    public View setContentView(int layoutRes, int viewId) {
        View content = mLayoutInflater.inflate(layoutRes, mRootLayout, false);
        mRootLayout.setLayoutParams(params);
        mRootLayout.addView(content);
        return content.findViewById(viewId);
    }

    /**
     * In menu navigation the left menu lists the app's controllers; else it stays closed.
     */
    public void setLeftMenu() {
        menu_drawer = (DrawerLayout) findViewById(R.id.menu_drawer);
        if (NavigationHelper.isMenuNavigation()) {
            NavigationHelper.listControllers(this, (ListView) findViewById(R.id.left_menu), true);
        } else {
            menu_drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    /**
     * The navbar's left button: the menu in menu navigation for a screen that is not a child,
     * else back, shown as NavBarUtils decides for the navigation type.
     */
    public void setNavigationButtons() {
        if (header == null) {
            return;
        }
        if (NavigationHelper.isMenuNavigation() && !NavigationHelper.isChildContainer(this)) {
            setNavigationButtons(NavigationHelper.getLeftIcon(this), NavBarAction.LEFT_BUTTON_ACTION_MENU);
        } else if (NavBarUtils.getLeftButtonVisibility(this) == View.VISIBLE) {
            setNavigationButtons(NavigationHelper.getLeftIcon(this), NavBarAction.LEFT_BUTTON_ACTION_BACK);
        } else {
            setNavigationButtons(null, NavBarAction.NONE);
        }
    }

    /**
     * Shows the left button of the action with the glyph icon: back closes the screen, menu
     * opens the left menu; NONE shows neither.
     */
    public void setNavigationButtons(String icon, NavBarAction action) {
        mBackButton = (CustomNavButton) header.findViewById(R.id.btn_back);
        mMenuButton = (CustomNavButton) header.findViewById(R.id.btn_menu);
        mBackButton.setVisibility(action == NavBarAction.LEFT_BUTTON_ACTION_BACK ? View.VISIBLE : View.GONE);
        mMenuButton.setVisibility(action == NavBarAction.LEFT_BUTTON_ACTION_MENU ? View.VISIBLE : View.GONE);
        CustomNavButton button = action == NavBarAction.LEFT_BUTTON_ACTION_MENU ? mMenuButton : mBackButton;
        button.setIcon(icon);
        button.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
        mBackButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        mMenuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menu_drawer.openDrawer(Gravity.LEFT);
            }
        });
    }

    /**
     * The ad flags of adMap: {the ad service has a banner, the screen may show it}. The ad
     * service is not rebuilt here: it never has a banner.
     */
    public boolean[] getAdBooleans(HashMap<String, Object> adMap) {
        return new boolean[]{false, adMap != null};
    }

    /**
     * Would show the ad banner in the ad area; the ad service is not rebuilt, so there is none.
     */
    public void setAd() {
    }

    public Activity getActivity() {
        return this;
    }

    public Context getContext() {
        return this;
    }

    public boolean haveNetConnection() {
        NetworkInfo network = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public void showOfflineToast() {
        Toast.makeText(this, R.string.offline_message, Toast.LENGTH_LONG).show();
    }

    /**
     * Hides the progress dialog shown since the screen was created.
     */
    public void hideProgressDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }
}
