/*
 * Builds the shared screen for every subclass and offers navbar, map and location helpers on top
 * of it. onCreate calls setAppView, which inflates the layout, looks up the root, reads an
 * optional ad map, builds the navigation header, error view, hidden tab strip and background, then
 * shows either a logo or a resolved title in the navbar. Most state lives in fields inherited from
 * BaseAppActivity (header, headerContainer, tutorial, mRootLayout and others).
 * setMainNavigationBar fills those fields, so the navbar text and logo methods need it to run
 * first with a real id. onMapClicked forwards the current extras to the map screen,
 * inflateMarkerView builds a map info view from settings, and getGPS reads the last known
 * position.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.Marker;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.HashMap;
import java.util.List;
import java.util.Set;

/**
 * Abstract, so only subclasses run; each gets the whole screen built during onCreate and may then
 * change the navbar through the public helpers below.
 */
public abstract class ZenteTixActivity extends BaseAppActivity {


    /**
     * Tutorial configuration name taken from the "tutorial_key" extra; the tutorial button's click
     * handler reads it at click time and passes it on as "JSON_CONF_NAME".
     */
    private String tutorial_json_name;

    /**
     * setAppView runs right after super.onCreate, so a subclass that overrides onCreate and calls
     * super first finds the layout, header and error view already in place.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Create the container Activity
        super.onCreate(savedInstanceState);

        // Set up the view
        setAppView();


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The level stack entry is keyed by the simple class name, so removal matches whatever
        // name this subclass registered under.
        UIService.removeActivityFromLevelStack(getClass().getSimpleName());
    }

    /**
     * Finds the tab container by the inherited tabId, hides it and adds one new DynamicTabView;
     * the strip stays GONE until other code shows it.
     */
    public void setBreadCrumb() {
        tabIndicatorLayout = (LinearLayout) findViewById(tabId);
        tabIndicatorLayout.setVisibility(View.GONE);
        dynamicTab  = new DynamicTabView(getActivity());
        tabIndicatorLayout.addView(dynamicTab);
    }

    /**
     * Needs the layout from setContentView; the error view starts hidden and only its retry button
     * is kept for later use.
     */
    public void setErrorView() {
        offlineBody = (ErrorView) findViewById(R.id.eView);
        offlineBody.setVisibility(View.GONE);
        tvRetry = (Button) offlineBody.findViewById(R.id.tvButtonRetry);
    }

    public void setContentView() {
        // Runs first in setAppView because every later findViewById lookup depends on this
        // inflated layout.
        this.setContentView(getResId(0));
        setLeftMenu();
    }

    /**
     * The ad is shown only when the serialized "adMap" extra exists and the first two flags from
     * getAdBooleans are both true; a failed cast or any other exception is printed and the screen
     * continues without an ad.
     */
    public void setAdFromIntent() {

        if (Utils.hasBundleValue(getIntent(), "adMap")) {

            try {

                adMap = (HashMap<String, Object>) getIntent().getSerializableExtra(
                        "adMap");

                adBools = getAdBooleans(adMap);

                if (adBools[0] && adBools[1]) {
                    setAd();

                }

            } catch (Exception e) {

                e.printStackTrace();

            }
        }

    }

    /**
     * Looks up the root layout of the activity.
     */
    public void setCommonParams() {

        // The cast needs parent_layout to be a RelativeLayout, and disableNavbar later casts its
        // layout params to RelativeLayout.LayoutParams.
        mRootLayout = (RelativeLayout) findViewById(R.id.parent_layout);
    }

    /**
	 * Sets the background drawing it from the specified resources.
     */
    public void setAppBackground() {

        bgContainer = (MemCacheableImageView) findViewById(R.id.background_container);


        try {

            // The "main_bg" setting names the image; any loading failure is printed and leaves the
            // background container as inflated.
            bgContainer.loadImage(IPConstants.getKeySafely("main_bg"),true,null );
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);

        } catch (Exception e) {

            e.printStackTrace();

        }
    }


    /**
     * The order matters: the layout must exist before any lookup, and setMainNavigationBar must
     * set header before the final disableNavText or ableNavText call. Title trace: "title_key" =
     * "home" is mapped through the settings, normalized and looked up as a string resource; if
     * none exists, getIdentifier gives 0, getString throws, the exception is printed, and the
     * title keeps the settings value.
     */
    public void setAppView() {
        setContentView();
        setCommonParams();
        setAdFromIntent();
        setMainNavigationBar(headerId);
        setNavigationButtons();
        setErrorView();

        setBreadCrumb();
        setAppBackground();

        String title_default = "";

        try{
            Object title_key_obj = Utils.getBundleValue(getActivity().getIntent(),"title_key");
            if (title_key_obj != null) {
                title_default = title_key_obj.toString();
                title_default = IPConstants.getKeySafely(title_default);
            }

            // Resolve the localized title from the string resources
            title_default =getContext().getResources().getString(getContext().getApplicationContext().getResources().getIdentifier(StringUtils.normalizeForLocalization(title_default),"string", getContext().getPackageName()));
        }catch(Exception e){
            e.printStackTrace();
        }

        // "title_internal" is used only when both lookups left the title null or empty, for
        // example when no "title_key" extra was given.
        if(title_default == null || title_default.equalsIgnoreCase("")) {
            Object title_netconf_obj = Utils.getBundleValue(getIntent(),"title_internal");
            if (title_netconf_obj != null) {
                title_default = title_netconf_obj.toString();
            } else {
                title_default = "";
            }
        }

        int colorNav = ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color"));

        // Logo mode applies when the setting exists and is anything but "NO" in any case, such as
        // "yes" or "1"; a missing key or "no" shows the text title in the navbar icon color.
        if (IPConstants.app_settings.containsKey("app_navbar_uses_logo") && IPConstants.getKeySafely("app_navbar_uses_logo").compareToIgnoreCase("NO") != 0) {
            disableNavText();
        } else {
            ableNavText(title_default, colorNav);
        }

    }

    /**
     * Hides the navbar and removes the top margin of the root layout.
     */
    public void disableNavbar() {

        // Both null checks let this run even when no header was built; the cast assumes the root
        // sits in a RelativeLayout.
        if(headerContainer != null)headerContainer.setVisibility(View.GONE);
        if(mRootLayout != null) {
            RelativeLayout.LayoutParams plp = (RelativeLayout.LayoutParams) mRootLayout.getLayoutParams();
            plp.topMargin = 0;
            mRootLayout.setLayoutParams(plp);
        }
    }

    /**
     * Shows the text title and hides the logo, then applies the font and size from settings; needs
     * header, so a screen built with header id -1 throws here.
     */
    public void ableNavText(String title,int color_nav){
        TextView name = (TextView) header.findViewById(R.id.text_center);
        ImageView logoContainer = (ImageView) header.findViewById(R.id.logo_container);
        logoContainer.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);
        name.setText(title);

        // Load and set the app title's font and size
        String appTitleFont = IPConstants.getKeySafely("app_std_navbar_title_font");
        // A missing font setting passes an empty name to FontManager.
        name.setTypeface(FontManager.getInstance(mContext).getFont(appTitleFont != null ?
                appTitleFont.toString() :
                ""));

        String textSize_s = IPConstants.getKeySafely("app_std_navbar_title_font_size");
        float textSize = 16;
        try {
            // "18" gives 18sp; a null or non-numeric setting throws, the exception is printed, and
            // the default of 16sp stays.
            textSize = Float.parseFloat(textSize_s);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        name.setTextSize(TypedValue.COMPLEX_UNIT_SP,textSize);

        name.setTextColor(color_nav);
        Logger.onChannel(Channel.DEBUG,"navigation title : "+title);
    }

    /**
     * Unlike the settings-driven variant, font and size are left as they were; only text,
     * visibility and color change.
     */
    public void ableNavTextColor(String title,int color){
        TextView name = (TextView) header.findViewById(R.id.text_center);
        ImageView logoContainer = (ImageView) header.findViewById(R.id.logo_container);
        logoContainer.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);
        name.setText(title);

        name.setTextColor(color);

        Logger.onChannel(Channel.DEBUG,"navigation title : "+title);
    }

    /**
     * Same as the two-argument color variant but also replaces the typeface with the one given.
     */
    public void ableNavTextColor(String title,int color,Typeface tf){
        TextView name = (TextView) header.findViewById(R.id.text_center);
        ImageView logoContainer = (ImageView) header.findViewById(R.id.logo_container);
        logoContainer.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);
        name.setText(title);
        name.setTypeface(tf);

        name.setTextColor(color);

        Logger.onChannel(Channel.DEBUG,"navigation title : "+title);
    }

    /**
     * Changes only text and visibility, so color, font and size stay from earlier calls or the
     * layout.
     */
    public void ableNavText(String title){
        TextView name = (TextView) header.findViewById(R.id.text_center);
        ImageView logoContainer = (ImageView) header.findViewById(R.id.logo_container);
        logoContainer.setVisibility(View.GONE);
        name.setVisibility(View.VISIBLE);
        name.setText(title);

        Logger.onChannel(Channel.DEBUG,"# navigation title : "+title);
    }

    public TextView getNavBarTextView(){
        // Looked up from header on each call; throws if no header was built.
        return (TextView) header.findViewById(R.id.text_center);
    }

    public ImageView getNavBarImageView(){
        return (ImageView) header.findViewById(R.id.logo_container);
    }

    /**
     * Logo mode: the logo view shows the bitmap set in setMainNavigationBar, or nothing if none
     * loaded.
     */
    public void disableNavText(){
        TextView name = (TextView) header.findViewById(R.id.text_center);

        ImageView logoContainer = (ImageView) header.findViewById(R.id.logo_container);
        logoContainer.setVisibility(View.VISIBLE);
        name.setVisibility(View.GONE);
    }

    /**
     * An id of -1 means no header: nothing is built and header keeps its earlier value. Only
     * NumberFormatException is caught here, so other failures reach the caller.
     */
    public void setMainNavigationBar(int _id) {

        try {
            /**MAIN HEADER**/
            if (_id != -1) {
                // The inherited params place the content below the header and above the ad
                // container.
                params.addRule(RelativeLayout.BELOW, _id);
                params.addRule(RelativeLayout.ABOVE, R.id.adsdkContent);

                headerContainer=(LinearLayout)findViewById(_id);
                headerContainer.setVisibility(View.VISIBLE);
                header = LayoutInflater.from(this).inflate(R.layout.main_navbar,
                        headerContainer, false);
                header.setBackgroundColor(Color.TRANSPARENT);
                headerContainer.addView(header);
                headerContainer.setBackgroundColor(Color.TRANSPARENT);

                int colorNav = ColorParser.parseColor(IPConstants
                        .getKeySafely("app_navbar_color"));

                // An image drawable from "app_std_navbar_image_bg" wins; only when the loader
                // returns null does the plain "app_navbar_color" apply.
                Drawable bgNavbar = BitmapLoader.getImage(IPConstants.getKeySafely("app_std_navbar_image_bg"),getActivity());
                if (bgNavbar != null) {
                    header.setBackgroundDrawable(bgNavbar);
                } else {
                    header.setBackgroundColor(colorNav);
                }

                tintColor = ColorParser.parseColor(IPConstants
                        .getKeySafely("app_navbar_icons_color"));

                mappa = (AwesomeTextView) headerContainer.findViewById(R.id.tvbtn_mappa);
                mappa.setVisibility(View.GONE);
                logoContainer = (ImageView) headerContainer.findViewById(R.id.logo_container);
                try {
                    String logoKey = "app_logo";
                    Bitmap logoBm = NavBarUtils.getBitmapFromKey(logoKey, getContext());
                    // Throwing sends a missing bitmap and a loading error down the same path,
                    // which clears the logo.
                    if(logoBm == null) throw new Exception();
                    logoContainer.setImageBitmap(logoBm);
                } catch (Exception e){
                    logoContainer.setImageBitmap(null);
                }

                sepColor = ColorParser.parseColor(IPConstants
                        .getKeySafely("app_std_android_menu_separator_color"));

                spinner = (AwesomeTextView) headerContainer.findViewById(R.id.tvspinner_filter);
                spinner.setVisibility(View.GONE);

                tutorial = (AwesomeTextView) headerContainer.findViewById(R.id.tutorialButton);
                tutorial.setIconColor(tintColor);
                // The handler reads tutorial_json_name when clicked, not when built, so a later
                // change to the field changes the tutorial opened.
                tutorial.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent inte = new Intent(mContext, TutorialActivity.class);
                        inte.putExtra("JSON_CONF_NAME",tutorial_json_name);
                        startActivity(inte);
                    }
                });

                // Reset on every call; the button is only ever made visible here, otherwise it
                // keeps the visibility set by the layout.
                tutorial_json_name = "";
                if(getIntent()!= null && getIntent().getExtras() != null && getIntent().getExtras().containsKey("tutorial_key")){
                    tutorial_json_name = getIntent().getExtras().getString("tutorial_key");
                }

                if(tutorial_json_name != null && tutorial_json_name.length() > 0){
                    setTutorialButtonVisibility(true);
                }
            }

        } catch (NumberFormatException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a connection, sets haveNet and launches the map screen with the current context;
     * without one, sets haveNet false and shows the offline toast instead.
     */
    public void onMapClicked(String mLat, String mLng) {

        if (haveNetConnection()) {

            haveNet = true;

            try {

                if (gps == null) {
                    // The tracker is created once and reused on later clicks.
                    gps = new GPSTracker(getActivity());
                }

                Intent mapIntent = new Intent(this, LocationsOnMapActivity.class);
                // SINGLE_TOP with CLEAR_TOP makes an existing map screen in the task receive this
                // intent, with activities above it cleared, instead of a new one opening.
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                mapIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                // Forward the current extras, if any, except the tab and login flags
                if (getIntent().getExtras() != null) {
                    Set<String> setOfKeys = getIntent().getExtras().keySet();
                    for (String key : setOfKeys) {
                        // Every extra is copied except "isTab" and "has_login", compared ignoring
                        // case, so "ISTAB" is dropped too.
                        if (getIntent().getExtras().containsKey(key) && !key.equalsIgnoreCase("isTab") && !key.equalsIgnoreCase("has_login")) {
                            Object d = getIntent().getExtras().get(key);
                            Utils.copyBundleValue(key,d,mapIntent);
                        }
                    }
                }

                // A coordinate is sent only when non-empty and not exactly "0", "0.0" or "0.00";
                // "45.46" passes, and so does "0.000".
                if(mLat != null && mLat.length()>0 && !mLat.equalsIgnoreCase("0") && !mLat.equalsIgnoreCase("0.0") && !mLat.equalsIgnoreCase("0.00")){
                    Utils.copyBundleValue("lat",mLat,mapIntent);
                }
                if(mLng != null && mLng.length()>0 && !mLng.equalsIgnoreCase("0") && !mLng.equalsIgnoreCase("0.0") && !mLng.equalsIgnoreCase("0.00")){
                    Utils.copyBundleValue("lng",mLng,mapIntent);
                }

                Utils.copyBundleValue("isChild",true,mapIntent);

                // These three extras, when present, are copied again as their toString() text.
                Object controller_args =  Utils.getBundleValue(getActivity().getIntent(), "controller_args");
                Object context_args =  Utils.getBundleValue(getActivity().getIntent(), "context_args");
                Object legacy_args =  Utils.getBundleValue(getActivity().getIntent(), "legacy_args");

                if (controller_args != null) {
                    Utils.copyBundleValue("controller_args",controller_args.toString(),mapIntent);
                }

                if (context_args != null) {
                    Utils.copyBundleValue("context_args",context_args.toString(),mapIntent);
                }

                if (legacy_args != null) {
                    Utils.copyBundleValue("legacy_args",legacy_args.toString(),mapIntent);
                }




                // Any exception while building or launching is printed and the click does nothing
                // further.
                NavigationFactory.getInstance().startActivityAfterPermissionRequests(this,mapIntent);

            } catch (Exception e) {

                e.printStackTrace();

            }

        } else {

            haveNet = false;
            showOfflineToast();

        }

    }

    public void setTutorialButtonVisibility(boolean visible){
        // Needs tutorial to be set, so setMainNavigationBar must have run with a real id.
        tutorial.setVisibility(visible?View.VISIBLE:View.GONE);
    }

    /**
     * Returns a two-element array of view and marker. With an empty address, or when an exception
     * occurs, the array holds the view and marker passed in, since the slots are replaced only
     * after the new view is fully built.
     */
    public Object[] inflateMarkerView(String address, String placeName, View v, Marker m) {

        Object[] obj = new Object[]{v, m};

        try {


            if (Utils.isNotEmpty(address)) {

                // Inflated with no parent, so its root layout params are not applied.
                v = mLayoutInflater.inflate(R.layout.info_current_location,
                        null);
                TextView ivMarker = (TextView) v.findViewById(R.id.ivAddress);
                ivMarker.setVisibility(View.VISIBLE);
                TextView tvAddressTitle = (TextView) v
                        .findViewById(R.id.currentPlaceTitle);

                if (Utils.isNotEmpty(placeName)) {
                    tvAddressTitle.setVisibility(View.VISIBLE);
                    // The place name is shown in upper case, for example "central station" becomes
                    // "CENTRAL STATION".
                    tvAddressTitle.setText(placeName!=null ? placeName.toUpperCase() : "");


                    if (IPConstants.app_settings.containsKey("app_std_title_table_size")) {
                        // A non-numeric size throws here, which ends the method through the outer
                        // catch and returns the original view.
                        tvAddressTitle.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_title_table_size")));
                    }

                    if (IPConstants.app_settings.containsKey("app_std_title_table_color")) {
                        tvAddressTitle.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_title_table_color")));
                    }

                    if (IPConstants.app_settings.containsKey("app_std_title_table_font_android")){
                        String app_std_title_table_font_android = IPConstants.getKeySafely("app_std_title_table_font_android");
                        Typeface tvTitleTypeface = FontManager.getInstance(mContext).getFont(app_std_title_table_font_android);
                        tvAddressTitle.setTypeface(tvTitleTypeface);

                    }


                } else {
                    tvAddressTitle.setVisibility(View.GONE);
                }

                TextView tvAddress = (TextView) v
                        .findViewById(R.id.currentLocaionAddress);

                if (Utils.isNotEmpty(address)) {
                    tvAddress.setVisibility(View.VISIBLE);
                    tvAddress.setText(address);


                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_size")) {
                        tvAddress.setTextSize(Float.valueOf(IPConstants.getKeySafely("app_std_subtitle_table_size")));
                    }

                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_color")) {
                        tvAddress.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_subtitle_table_color")));
                    }

                    if (IPConstants.app_settings.containsKey("app_std_subtitle_table_font_android")){
                        String app_std_subtitle_table_font_android = IPConstants.getKeySafely("app_std_subtitle_table_font_android");
                        Typeface tvSubtitleTypeface = FontManager.getInstance(mContext).getFont(app_std_subtitle_table_font_android);
                        tvAddress.setTypeface(tvSubtitleTypeface);
                    }

                } else {
                    tvAddress.setVisibility(View.GONE);
                }

                TextView ivDisclosure = (TextView) v
                        .findViewById(R.id.disclosure_icon);
                ivDisclosure.setVisibility(View.VISIBLE);

                // With webFont, both icons are glyphs from the icon settings drawn at size 20 in
                // grey; without it the disclosure icon is hidden while the marker icon stays
                // visible.
                if (webFont != null) {

                    ivMarker.setTypeface(webFont);
                    ivDisclosure.setTypeface(webFont);
                    ivMarker.setTextColor(getApplicationContext()
                            .getResources().getColor(R.color.grey));
                    ivDisclosure.setTextColor(getApplicationContext()
                            .getResources().getColor(R.color.grey));
                    ivMarker.setTextSize(20);
                    ivDisclosure.setTextSize(20);
                    ivMarker.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants
                            .getKeySafely("icon_marker_location"))));
                    ivDisclosure.setText(Html.fromHtml(Utils.getIconCharacter(IPConstants
                            .getKeySafely("icon_disclosure1"))));
                } else {
                    ivDisclosure.setVisibility(View.GONE);
                }

                obj[0] = v;
                obj[1] = m;

            }

        } catch (Exception e) {

            e.printStackTrace();

        }

        return obj;

    }

    /**
     * Returns {latitude, longitude} from the first non-null last known location, or {0.0, 0.0}
     * when no location is found.
     */
    public double[] getGPS()
    {
        LocationManager lm = (LocationManager) getContext().getSystemService(getContext().LOCATION_SERVICE);
        List<String> providers = lm.getProviders(true);


        Location l = null;

        // Enabled providers are tried from the last in the list to the first, stopping at the
        // first one with a stored location.
        for (int i=providers.size()-1; i>=0; i--) {

            // The check runs on every pass; without coarse or fine location permission no provider
            // is read and the result stays zero.
            if (PermissionManager.getInstance().checkPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) || PermissionManager.getInstance().checkPermission(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                l = lm.getLastKnownLocation(providers.get(i));
                if (l != null) break;
            }
        }

        double[] gps = new double[2];

        if (l != null) {
            gps[0] = l.getLatitude();
            gps[1] = l.getLongitude();
        }

        return gps;
    }

}
