/*
 * Splash screen that picks a background by aspect ratio, loads settings, and then chooses where to
 * go: the SmartClip screen, a Bluetooth LE notice, or main navigation. Main navigation runs as a
 * chain, loadMainNavigation, then askForPushPermission, then finalizeLoadMainNavigation. That
 * chain optionally asks for location and push permission first. finalizeLoadMainNavigation reads
 * push extras from the launching intent into pushDetailParams and copies them onto the navigation
 * intent. It reports the push as read to the pusher URL, then either stores the intent for after
 * login or launches it through a UI service. Navigation and the SmartClip launch happen only while
 * the base class's UI service is bound, and the splash finishes after either one.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Base64;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.adobe.mobile.Config;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.BasicNetwork;
import com.android.volley.toolbox.DiskBasedCache;
import com.android.volley.toolbox.HurlStack;
import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.R;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.push.PushNotificationManager;
import com.zentetix.miacore.utils.ClassUtils;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.InstallationUtils;
import com.zentetix.miacore.utils.Utils;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AppSplashActivity extends UIServiceBaseActivity implements
        BaseAsyncTask.OnBaseAsyncTaskListener, SettingsTaskLoader.OnSettingsListener
{


    /**
     * Shown by onPreExecute and hidden by onPostExecute while the settings task runs.
     */
    private LinearLayout loadingBox;

    /**
     * The section fields are filled from intent extras in finalizeLoadMainNavigation; they can
     * turn null when an extra is absent, so every later use checks for null.
     */
    private String section_name;
    private String section_type;
    private String section_id;

    /**
     * When this is non-empty, the section becomes "componentcontainer" and the controller keys are
     * added to the push params.
     */
    private String controller_instance_id;
    private String controller_context;


    /**
     * Holds the "i" extra; sendPusher reads that extra from the intent itself rather than from
     * this field.
     */
    private String push_instance;

    private ProgressBar progressBar;
    private TextView loadingLabel;
    /**
     * Built in finalizeLoadMainNavigation for the activity that NavigationHelper returns, and
     * either launched or stored for after login.
     */
    private Intent navigationIntent;
    private int displayWidth;
    private MemCacheableImageView bgContainer;
    /**
     * Rebuilt on each finalize; an empty map means a plain launch with no push details.
     */
    private HashMap<String, String> pushDetailParams;

    Activity instance;

    /**
     * The constructor starts the fields as empty strings, so an extra that cannot be read leaves
     * "" rather than null.
     */
    public AppSplashActivity()
    {
        super();
        section_name = "";
        section_type = "";
        section_id = "";

        controller_instance_id = "";
        controller_context = "";

        push_instance = "";

        navigationIntent = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Writes an isSplash entry onto this activity's own intent.
        Utils.copyBundleValue("isSplash", "isSplash", getIntent());

        loadFacebookHash();
        this.instance = this;

        setContentView(R.layout.splash_view_layout);

        displayWidth = Utils.getDisplayWidth(this);

        // Created here, before onStart, because the settings callback there reads
        // SettingsManager.getInstance().
        SettingsManager.createInstance(this.getApplicationContext());

        // The context must be set before onResume starts lifecycle collection.
        Config.setContext(getApplicationContext());

        this.bgContainer = (MemCacheableImageView) this.findViewById(R.id.background_container);

        loadingBox = (LinearLayout) this.findViewById(R.id.loadingBox);
        progressBar = (ProgressBar) this.findViewById(R.id.progress);
        loadingLabel = (TextView) this.findViewById(R.id.loading_label);

        ObjectStore store = new ObjectStore(this);


        // These two entries are written only when absent, so a stored value from an earlier launch
        // is kept.
        if (store.contains("application_name") == false)
        {
            store.store("application_name" , getResources().getString(R.string.app_name));
        }

        if (store.contains("application_id") == false)
        {
            store.store("application_id" , getResources().getString(R.string.user_id));
        }

        // Loading box
        loadingBox.setBackgroundColor(getResources().getColor(R.color.loading_box_bg_color));
        // SRC_IN tints the indeterminate spinner with the configured loading colour.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.loading_box_loading_color), PorterDuff.Mode.SRC_IN);
        loadingLabel.setTextColor(getResources().getColor(R.color.loading_box_text_color));


        // The background is chosen again in onSettingsLoadingComplete once settings have loaded.
        setBackground();

    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // The task is built in onStart, so each return to the foreground reloads settings and runs
        // the routing decision again; this activity acts as context, task listener and settings
        // listener.
        SettingsTaskLoader task = new SettingsTaskLoader(this, this, this, new SettingsTaskLoaderCallbacks() {
            @Override
            public void onSettingsTaskLoaded() {

                if (IPConstants.ibeacons_settings != null){
                    MIABundle.getInstance().startBeaconManager();
                }

                if(IPConstants.app_settings != null){
                    // Set to true after the user accepts the BLE dialog, so later launches skip
                    // that dialog even on devices without BLE.
                    boolean just_ble_shown = AppPreference.getInstance(AppSplashActivity.this).getBoolean("ble_adv_ok");

                    // With no beacon settings the app routes straight on; with beacons it routes
                    // on only if the device has BLE or the dialog was accepted before, and
                    // otherwise it shows the dialog.
                    if (SettingsManager.getInstance().getBeaconsSettings() == null
                            || SettingsManager.getInstance().getBeaconsSettings().length == 0) {

                        String has_smartclip =      IPConstants.getKeySafely("app_std_smart_clip_adv");

                        // The flag matches "YES" in any case; null or any other value leads to
                        // main navigation.
                        if(has_smartclip != null && has_smartclip.compareToIgnoreCase("YES") == 0){
                            launchSmartClip();
                        }else{

                            loadMainNavigation();
                        }
                    } else {
                        if (just_ble_shown || haveBLE()) {

                            String has_smartclip =      IPConstants.getKeySafely("app_std_smart_clip_adv");

                            if(has_smartclip != null && has_smartclip.compareToIgnoreCase("YES") == 0){
                                launchSmartClip();
                            }else{

                                loadMainNavigation();
                            }
                        } else {
                            showBLEDialog();
                        }
                    }
                }
                else {
                    try {
                        // Thrown and caught at once only to log a stack trace. No navigation
                        // follows when settings are null: the user is told, and may try again.
                        throw new Exception("Settings null");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    new AlertDialog.Builder(AppSplashActivity.this)
                            .setMessage(getResources().getString(R.string.settings_error_message))
                            .setCancelable(false)
                            .setPositiveButton(R.string.retry, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // recreate runs onCreate and onStart again, and with them a
                                    // fresh settings task.
                                    recreate();
                                }
                            })
                            .show();
                }
            }
        });

        task.run();
    }

    @Override
    protected  void onResume()
    {
        super.onResume();
        // Lifecycle data is collected between resume and pause, paired with onPause below.
        Config.collectLifecycleData(this);
    }

    @Override
    protected  void onPause()
    {
        super.onPause();
        Config.pauseCollectingLifecycleData();
    }

    private void setBackground()
    {
        double  displayRatio = Utils.getDisplayRatio(this);

        // Ratio ranges: 1.78 falls in (1.7, 1.9] and gets the 16:9 image; 1.6 and exactly 1.7 fall
        // in [1.5, 1.7] and get 5:3; 1.33 or anything above 1.9, such as 2.0, gets 4:3.
        if (displayRatio > 1.7f && displayRatio <= 1.9f) //16:9
        {
            int resId = getResources().getIdentifier("splash_16_9", "drawable", this.getPackageName());
            bgContainer.setImageResource(resId);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else if (displayRatio >= 1.5f && displayRatio <= 1.7f) //5:3
        {
            int resId = getResources().getIdentifier("splash_5_3", "drawable", this.getPackageName());
            bgContainer.setImageResource(resId);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
        else    //4:3
        {
            int resId = getResources().getIdentifier("splash_4_3", "drawable", this.getPackageName());
            bgContainer.setImageResource(resId);
            bgContainer.setScaleType(ImageView.ScaleType.CENTER_CROP);
        }
    }
    @Override
    public void onPreExecute()
     {
        // Posted to the UI thread so the task can call this from any thread.
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingBox.setVisibility(View.VISIBLE);
            }
        });
    }
    @Override
    public void onPostExecute()
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                loadingBox.setVisibility(View.GONE);
            }
        });

    }


    @Override
    public void finish()
    {
        super.finish();
    }



    private void loadMainNavigation()
    {

        // Location permission is asked only when there is at least one beacon setting.
        if (IPConstants.ibeacons_settings != null  && IPConstants.ibeacons_settings.length > 0)
        {

            String[] groups = new String[1];
            groups[0] = Manifest.permission_group.LOCATION;

            PermissionManager.getInstance().buildRequest(this, groups, new ResponseCallback()
            {
                @Override
                public void onResponseReady(ArrayList<String> groupsRequested, ArrayList<Permission> granted, ArrayList<Permission> denied)
                {
                    // Goes on when any permission is granted, when the granted and denied counts
                    // are equal (including both zero), or when location is among the requested
                    // groups; otherwise nothing further runs from here.
                    if ( granted.size() > 0 || granted.size() == denied.size() || groupsRequested.contains(Manifest.permission_group.LOCATION))
                    {
                        askForPushPermission();
                    }
                }
            });
        }
        else
        {
            askForPushPermission();
        }

    }


    private void askForPushPermission()
    {

        // When login is required at startup, the push permission prompt is skipped and navigation
        // is finalized at once.
        if(IPConstants.getKeySafely("app_std_require_login_at_startup").equalsIgnoreCase("yes"))
        {
           finalizeLoadMainNavigation();
        }
        else
        {
            final PushNotificationManager pMgr = new PushNotificationManager(this,null);

            pMgr.setCallback(new PushNotificationManager.PushNotificationManagerCallback() {

                @Override
                public void onRequestDone(boolean response) {
                    // Called whatever the user answered, so refusing push permission still leads
                    // to navigation.
                    finalizeLoadMainNavigation();
                }
            });

            pMgr.requirePermission();
        }

    }


    private void finalizeLoadMainNavigation()
    {
        // When the UI service is not bound, nothing happens and the splash stays on screen.
        if (super.uiServiceBound == true)
        {

            try
            {
                // The read receipt goes out first, and its failure is swallowed inside sendPusher,
                // so navigation goes ahead either way.
                sendPusher();

                navigationIntent =  new Intent(AppSplashActivity.this  ,NavigationHelper.getNavActivity());

                pushDetailParams = new HashMap<String, String>();

                try
                {
                    // Each extra is read in its own try: missing extras throw, the field keeps its
                    // earlier value, and the other reads still run; getString gives null for an
                    // absent key.
                    section_name           =  ClassUtils.getActivity(getIntent().getExtras().getString("c"));
                    Logger.onChannel(Channel.DEBUG , "# printing section_name : " + section_name);
                }
                catch(Exception e){}

                try
                {
                    section_type           =  ClassUtils.getSection(getIntent().getExtras().getString("ctrl"));
                    Logger.onChannel(Channel.DEBUG , "# printing section_type : " + section_type);
                }
                catch(Exception e){}

                try
                {
                    section_id             =  getIntent().getExtras().getString("id");
                    Logger.onChannel(Channel.DEBUG , "# printing section_id : " + section_id);
                }
                catch(Exception e){}

                try
                {
                    controller_instance_id =  getIntent().getExtras().getString("controller_instance_id");
                    Logger.onChannel(Channel.DEBUG , "# printing controller_instance_id : " + controller_instance_id);
                }
                catch(Exception e){}

                try
                {
                    controller_context     =  getIntent().getExtras().getString("controller_context");
                    Logger.onChannel(Channel.DEBUG , "# printing controller_context : " + controller_context);
                }
                catch(Exception e){}


                try
                {
                    push_instance           = getIntent().getExtras().getString("i");
                    Logger.onChannel(Channel.DEBUG , "# printing push_instance : " + push_instance);
                }
                catch(Exception e){}

                // Name and type are derived from each other when only one is known; the source
                // must be at least two characters long here, while the checks below accept one.
                if((section_name == null || section_name.length() < 1)  && (section_type != null && section_type.length() > 1))
                {
                    section_name           =  ClassUtils.getActivityFromSection(section_type);
                }

                if((section_type == null || section_type.length() < 1)  && (section_name != null && section_name.length() > 1))
                {
                    section_type           =  ClassUtils.getSectionFromActivity(section_name);
                }


                // Only non-empty values become params, so with no push extras the map stays empty
                // and the launch is plain.
                if(section_name != null && section_name.length() > 0)
                {
                    pushDetailParams.put("c", section_name);
                }

                if(section_type != null && section_type.length() > 0)
                {
                    pushDetailParams.put("ctrl", section_type);
                }

                if(section_id != null && section_id.length() > 0)
                {
                    // The id is sent under three keys, id, uniqueid and uniqid, for whatever
                    // screen reads it.
                    pushDetailParams.put("id", section_id);
                    pushDetailParams.put("uniqueid", section_id);
                    pushDetailParams.put("uniqid", section_id);
                }

                if(controller_instance_id != null && controller_instance_id.length() > 0)
                {
                    // A controller instance overrides c with "componentcontainer";
                    // controller_context is added even when it is empty or null.
                    section_name = "componentcontainer";
                    pushDetailParams.put("c", section_name);

                    pushDetailParams.put("controller_instance_id", controller_instance_id);
                    pushDetailParams.put("controller_context",     controller_context);
                }



                // The params are copied as separate extras before isChild and isPush are added, so
                // those two reach the intent only inside the encoded pushDetailParams extra.
                for (Map.Entry<String, String> extracted : pushDetailParams.entrySet())
                {
                    Utils.copyBundleValue(extracted.getKey(), extracted.getValue(),  navigationIntent);
                }

                Logger.onChannel(Channel.DEBUG , "# printing values for navigation intent");
                HashMapUtils.printObjectMap(Utils.getBundleValues(navigationIntent));


                // Any push detail at all marks the launch as opened from a push.
                if( pushDetailParams.size() > 0)
                {
                    Utils.copyBundleValue("isPushOpened", "YES",  navigationIntent);

                }

                Logger.onChannel(Channel.DEBUG , "# adding to stack ?");

                if( pushDetailParams.size() > 0 && super.uiServiceBound && uiservice != null)
                {

                    Logger.onChannel( Channel.DEBUG , "# adding to stack !!!");

                    pushDetailParams.put("isChild", "true");
                    pushDetailParams.put("isPush",  "true");

                    // The whole map, now including isChild and isPush, travels as one JSON string
                    // extra.
                    Utils.copyBundleValue("pushDetailParams", JSONParser.getInstance().encode(pushDetailParams), navigationIntent);

                    // Under tab-bar navigation the push is added to the tab bar's stack further
                    // down instead, or, with no tab bar open yet, the tab bar takes it from
                    // pushDetailParams.
                    if(NavigationHelper.isTabBarNavigation() == false)
                    UIService.addPushToStack(this, section_name, pushDetailParams);

                }
                else
                {
                    Logger.onChannel( Channel.DEBUG , "# not added to stack : pushDetailParams size ? " + pushDetailParams.size() + ", uiServiceBound ? " + uiServiceBound + ", uiservice null ? " + (uiservice == null) );
                }

                // remove stored data
                Utils.removeStoredData( getApplicationContext() );

                // When login has to run first, the target class name and the intent's extras are
                // stored under these keys instead of launching now.
                if(uiservice.checkStartLogin("fromSplash"))
                {

                    ObjectStore store = new ObjectStore(getApplicationContext());
                    store.store("storedNavigationClassForPostLogin" ,  NavigationHelper.getNavActivity().getName().toString());
                    store.storeMap("storedNavigationBundleForPostLogin" ,  Utils.getBundleValues( navigationIntent ) );

                }
                else
                {
                    // An open tab-bar or dashboard activity with a UI service receives the push on
                    // its own stack and does the launch; otherwise this activity's UI service
                    // launches.
                    if (NavigationHelper.isTabBarNavigation() && AppTabBarActivity.getAppTabBarActivity() != null && AppTabBarActivity.getAppTabBarActivity().getUiService() != null)
                    {

                        UIService.addPushToStack(AppTabBarActivity.getAppTabBarActivity(), pushDetailParams.get("c") , pushDetailParams);
                        AppTabBarActivity.getAppTabBarActivity().getUiService().launchActivity( navigationIntent );
                    }
                    else if (NavigationHelper.isDashBoardNavigation() && DashBoardActivity.getDashBoardActivity() != null && DashBoardActivity.getDashBoardActivity().getUiService() != null)
                    {

                        UIService.addPushToStack(DashBoardActivity.getDashBoardActivity(), pushDetailParams.get("c") , pushDetailParams);
                        DashBoardActivity.getDashBoardActivity().getUiService().launchActivity( navigationIntent );
                    }
                    else
                    {
                        uiservice.launchActivity( navigationIntent );
                    }

                }


                // Reached after launching or storing, so the splash leaves the back stack in both
                // cases.
                finish();

            }
            catch(Exception e)
            {
                // Any exception above, such as uiservice being null, is logged; finish is then
                // skipped and the splash stays.
                e.printStackTrace();
            }

        }
    }

    private void sendPusher(){

        JSONObject          headers  =  new JSONObject();
        JSONObject          body     =  new JSONObject();
        JSONObject          params   =  new JSONObject();

        try{

            String push_instance_id = getIntent().getExtras().getString("i");

            // A missing extras bundle or an empty id throws and skips the request; the catch only
            // logs it.
            if (push_instance_id == null || push_instance_id.length() == 0 || push_instance_id.equalsIgnoreCase("")) {
                throw new Exception();
            }

            params.put("task",      "read");
            params.put("userid",    getResources().getString(R.string.user_id));
            params.put("i",         push_instance_id);
            params.put("token",     SessionProvider.getSessionToken(this));
            params.put("dtoken",    Utils.getDeviceToken(this));
            params.put("device_id", Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID));
            params.put("install_id",InstallationUtils.getInstallationId(this));
            params.put("platform",  "android");

            // A new queue is made on each call, with a disk cache of 16 × 1024 × 1024 bytes (16
            // MiB), and it is started before the request is added.
            RequestQueue requestPusher = new RequestQueue(new DiskBasedCache(getCacheDir(), 16777216), new BasicNetwork(new HurlStack()));
            requestPusher.start();

            // A GET to app_std_pusher_url with the params as query data; nothing here waits for
            // the reply.
            Request push_task = new Request(Method.GET.getValue(), null,
                    IPConstants.getKeySafely("app_std_pusher_url"),
                    null, headers, body, params, null);

            requestPusher.add(push_task);

        }
        catch(Throwable e){
            e.printStackTrace();
        }
    }

    private boolean haveBLE(){

        boolean have_ble = false;

        try{
            // Returns false if the feature check throws, which routes to the BLE dialog.
            have_ble = getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
        }catch(Exception e){
            e.printStackTrace();
        }

        return have_ble;
    }

    private void showBLEDialog(){
        DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                // Only the positive button is handled, and it is the only button the dialog has.
                switch (which){
                    case DialogInterface.BUTTON_POSITIVE:

                        // Saved so the dialog is not shown again on later launches.
                        AppPreference.getInstance(AppSplashActivity.this).putBoolean("ble_adv_ok", true);

                        String has_smartclip =  IPConstants.getKeySafely("app_std_smart_clip_adv");
                        // The splash finishes once the next screen is launched, as after onStart.
                        if(has_smartclip != null && has_smartclip.compareToIgnoreCase("YES") == 0){
                            launchSmartClip();
                        }else{
                            loadMainNavigation();
                        }
                        break;
                }
            }
        };

        AlertDialog.Builder builder = new AlertDialog.Builder(this)
                .setTitle(getApplication().getResources().getString(R.string.no_ble_title))
                .setMessage(getApplication().getResources().getString(R.string.no_ble_message))
                .setPositiveButton(android.R.string.ok, dialogClickListener);

        builder.show();

    }

    private void launchSmartClip(){

        // Does nothing if the UI service is not bound, and the splash then stays.
        if(super.uiServiceBound)
        {
            Intent inte = new Intent(this, SmartClipActivity.class);
            // Tells SmartClipActivity that it was opened from the splash.
            inte.putExtra("parent","splash");
            startActivity(inte);
            finish();
        }
    }


    /*
     * OnSettingsListener implementation
     */

    @Override
    public void onSettingsLoadingComplete()
    {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Runs on the UI thread because the loader may report from its own thread.
                AppSplashActivity.this.setBackground();
            }
        });
    }


    @Override
    public void onResourcesDescriptorLoaded() {}

    @Override
    public void onError() {}


    /**
     * Logs a Base64 SHA digest of each signing certificate to the debug channel; a missing package
     * or algorithm is only logged.
     */
    private void loadFacebookHash()
    {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(getApplication().getPackageName(),
                    PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                Logger.onChannel(Channel.DEBUG , "# KeyHash:"+ Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
    }


}
