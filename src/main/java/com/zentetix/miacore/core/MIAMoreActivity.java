/*
 * Shows the navigation controllers that come after the "moreviewcontroller" entry as a vertical
 * list of cards and opens the one a user taps. onCreateContentView trims the controller list from
 * NavigationFactory and hands that same list object to MIAAdapter, so a row's position and an
 * index into controllers always match. A tap runs startIntentByPosition, which builds the intent,
 * then finalizeIntentStart, which asks PermissionManager and either starts the screen or stores
 * the position under MORE_INTENT_TO and opens login. resolveMoreIntentTo later reads and removes
 * that stored position and replays the same path, so it relies on onCreateContentView having
 * filled controllers first.
 */
package com.zentetix.miacore.core;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.os.Bundle;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.navbar.NavBarAction;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.components.recycler.MIARecyclerView;
import com.zentetix.miacore.components.recycler.MIARecyclerViewConfiguration;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.permissions.Permission;
import com.zentetix.miacore.permissions.PermissionManager;
import com.zentetix.miacore.permissions.ResponseCallback;
import com.zentetix.miacore.utils.HashMapUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Keeps a static reference to the current instance so other code can reach it, plus the trimmed
 * controller list shared with its adapter.
 */
public class MIAMoreActivity extends ZenteTixActivity {

    // ObjectStore key
    public static final String MORE_INTENT_TO = "MORE_INTENT_TO";

    // Controllers
    private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers;

    // Instance
    private static MIAMoreActivity instance = null;
    /**
     * Returns the activity most recently created. It is null until the first onCreate, and again
     * once that activity is destroyed.
     */
    public static MIAMoreActivity getMIAMoreActivity() {
        return instance;
    }

    // Layout
    private MIARecyclerView recycler;
    /**
     * Holds the same list object as controllers, so the list must be trimmed before the adapter is
     * built.
     */
    private MIAAdapter adapter;

    // Local VAR
    private ObjectStore objectStore;

    /**
     * Starts the controller whose position was stored before a login
     * was required, if any.
     */
    public void resolveMoreIntentTo() {

        // The stored position is an index into the trimmed controllers list, as it was when
        // finalizeIntentStart saved it before login.
        ObjectStore objectStore = new ObjectStore(this);
        int position = -1;
        if (objectStore.contains(MORE_INTENT_TO)) {
            position = objectStore.get(MORE_INTENT_TO, Integer.class);
            // Removing the key makes a pending start run once; a second call finds no key and does
            // nothing.
            objectStore.remove(MORE_INTENT_TO);
        }

        // -1 is the marker for nothing pending.
        if (position != -1) {
            startIntentByPosition(position);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        // Set before super.onCreate so getMIAMoreActivity already returns this activity while the
        // superclass creates it.
        instance = this;

        // On create
        super.onCreate(savedInstanceState);
        // Kept in a field because the permission callback in finalizeIntentStart stores the
        // pending position through it.
        objectStore = new ObjectStore(MIAMoreActivity.this);

        // Content view
        this.onCreateContentView();

        //////////////////////////////////////////////////
        // Show the menu button instead of the back button
        // when not opened as a child
        //////////////////////////////////////////////////
        if (NavigationHelper.isMenuNavigation()) {

            // Only a screen opened with "backDisabled" or "isNotChild" swaps the back button for
            // the menu button; the "isChild" extra is dropped so the screen is treated as
            // top-level.
            if (Utils.hasBundleValue(getIntent(), "backDisabled")
             || Utils.hasBundleValue(getIntent(),"isNotChild")) {
                Utils.removeBundleValue(getIntent(), "isChild");
                setNavigationButtons("f036", NavBarAction.LEFT_BUTTON_ACTION_MENU);

                // The button fields may still be unbound here, so they are looked up in the
                // header; the null checks cover headers that lack either button.
                if (mBackButton == null) {
                    mBackButton = (CustomNavButton) headerContainer.findViewById(R.id.btn_back);
                }
                if (mBackButton != null) {
                    mBackButton.setVisibility(View.GONE);
                }

                if (mMenuButton == null) {
                    mMenuButton = (CustomNavButton) headerContainer.findViewById(R.id.btn_menu);
                }

                if (mMenuButton != null) {
                    mMenuButton.setVisibility(View.VISIBLE);
                    mMenuButton.setIcon("f036");

                    mMenuButton.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
                    mMenuButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The menu button opens the side drawer from the left edge instead of
                            // going back.
                            MIAMoreActivity.this.menu_drawer.openDrawer(Gravity.LEFT);
                        }
                    });
                }
            }
        }

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cleared only if no newer instance has replaced this one, so a later activity created
        // before this one is destroyed keeps its reference.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public void onCreateContentView() {

        // Set Content View
        this.setContentView(R.layout.more_controller, R.id.recycler);

        // Top Bar's title
        String navBarUseLogos = IPConstants.getKeySafely("app_navbar_uses_logo");
        // The match is case-insensitive, so "yes" and "Yes" also show the logo instead of the text
        // title.
        if (navBarUseLogos.equalsIgnoreCase("YES")) {

            TextView titleView = (TextView) header.findViewById(R.id.text_center);
            ImageView logoView = (ImageView) header.findViewById(R.id.logo_container);
            logoView.setVisibility(View.VISIBLE);
            titleView.setVisibility(View.GONE);

            try {
                String logoKey = "app_logo";

                Bitmap logoBitmap = NavBarUtils.getBitmapFromKey(logoKey, this.getContext());

                // If logo is null, fall back to no image
                if (logoBitmap == null) {
                    // Throwing sends a missing bitmap to the same catch as a load failure, so the
                    // logo view ends up empty either way.
                    throw new Exception();
                }

                // Set Logo
                logoView.setImageBitmap(logoBitmap);

            } catch (Exception e) {

                // Error
                logoView.setImageBitmap(null);

            }

        } else {

            TextView titleView = (TextView) header.findViewById(R.id.text_center);
            ImageView logoView = (ImageView) header.findViewById(R.id.logo_container);
            logoView.setVisibility(View.GONE);
            titleView.setVisibility(View.VISIBLE);

            // The title comes from the "title_key" extra, or the more_title string resource when
            // there is none.
            String title = (Utils.getBundleValue(this.getIntent(), "title_key") != null) ?
                    Utils.getBundleValue(this.getIntent(), "title_key").toString() : this.getResources().getString(R.string.more_title);
            // When that text is itself a config key with a non-empty value, the value replaces it;
            // otherwise the text stays and is then localized.
            title = (IPConstants.getKeySafely(title).length() > 0) ? IPConstants.getKeySafely(title) : title;
            String rawString = StringUtils.localizeRaw(this.getContext(), title);
            this.ableNavText(rawString, ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));

        }

        // Recycler View
        recycler = (MIARecyclerView) this.findViewById(R.id.recycler);
        recycler.setHasFixedSize(false);
        recycler.setLongClickable(false);
        recycler.setDirection(MIARecyclerViewConfiguration.Direction.VERTICAL);
        recycler.setClipToPadding(false);

        // Starts at 0 px; the config margin is in dp and converted to px, e.g. "10" on density 2.0
        // gives 20 px, and a non-numeric value leaves 0.
        int top = (int) (0 * getContext().getResources().getDisplayMetrics().density);
        try {
            top = (int) (Integer.parseInt(IPConstants.getKeySafely("app_std_title_margin_top")) * this.getContext().getResources().getDisplayMetrics().density);
        } catch (Exception e) {
            // Do nothing
        }
        int side = 0;
        try {
            boolean isFullWidth = true;
            String cellsAreFullWidth = IPConstants.getKeySafely("app_std_more_full_width");
            // A null, empty or "NO" value means cells are inset; any other value, such as "YES",
            // means full width.
            if (cellsAreFullWidth == null || cellsAreFullWidth.length() == 0 || cellsAreFullWidth.equalsIgnoreCase("NO")) {
                isFullWidth = false;
            }
            // Inset cells get 5 dp on each side, e.g. 15 px on density 3.0; full-width cells get
            // 0.
            side = (isFullWidth) ? 0 : (int) (5 * getContext().getResources().getDisplayMetrics().density);
        } catch (Exception e) {
            // Do nothing
        }
        // No bottom padding; with clipToPadding off, rows scroll through the top padding instead
        // of being cut at it.
        recycler.setPadding(side, top, side, 0);
        recycler.setClipToPadding(false);

        // Data Set
        controllers = NavigationFactory.getInstance().getControllers(this.mContext);

        // Find the more controller; it and everything before it are removed from the list
        int index = -1;
        // Finds the first controller whose "controller" value equals "moreviewcontroller" ignoring
        // case; null maps or maps without that entry are skipped.
        for (int i = 0; i < controllers.size(); i++) {

            ConcurrentHashMap<String, String> c = controllers.get(i);
            if (c != null && c.get("controller") != null &&
                    c.get("controller").equalsIgnoreCase("moreviewcontroller")) {
                index = i;
                break;
            }

        }

        // Remove until, including the index
        if (index != -1) {
            // Removes index + 1 entries from the front, e.g. a match at index 3 removes four,
            // leaving only the controllers after it; with no match the list stays whole.
            for (int i = 0; i <= index; i++) {
                controllers.remove(0);
            }
        }

        // Adapter
        adapter = new MIAAdapter(this.getContext(), controllers);

        // Add Cell Decoration
        recycler.setLayoutManager(new LinearLayoutManager(this.getContext(), LinearLayoutManager.VERTICAL, false));
        recycler.setAdapter(adapter);
        recycler.addItemDecoration(
                new HorizontalDividerItemDecoration.Builder(recycler.getContext())
                        .color(Color.TRANSPARENT)
                        .sizeProvider(new FlexibleDividerDecoration.SizeProvider() {
                            @Override
                            public int dividerSize(int position, RecyclerView parent) {
                                // The divider is transparent, so it only adds a 4 dp gap between
                                // cards.
                                return (int) (4 * MIAMoreActivity.this.getContext().getResources().getDisplayMetrics().density);
                            }
                        })
                        .build());
        adapter.notifyDataSetChanged();

        this.hideProgressDialog();

    }

    /**
     * Starts an intent from a valid position.
     */
    private void startIntentByPosition(final int position) {

        // position comes from a row index at bind time or from the stored MORE_INTENT_TO value,
        // both indexes into the trimmed list.
        ConcurrentHashMap<String, String> currentController = controllers.get(position);
        if (currentController != null) {

            // "android_controller" names the screen class used both for the tutorial check and for
            // the name lookup below.
            String controllerName = currentController.get("android_controller");
            String instanceId = currentController.get("instance_id");

            // First we retrieve the intent
            Intent intent = NavigationFactory.getInstance().getIntentByInstance(this.getActivity(), instanceId);
            // The tutorial controller is started straight from its instance intent. No extras are
            // copied and no permission check is made (UIService still asks for a needed login).
            if (controllerName != null && controllerName.equalsIgnoreCase("TutorialViewController")) {
                this.getActivity().startActivity(intent);
            }
            else {

                // When the instance id gives no intent, the controller is looked up by name
                // instead.
                if (intent == null) {
                    intent = NavigationFactory.getInstance().getIntentByName(this.getActivity(), controllerName);
                }

                // Copy Extras
                if (intent != null) {
                    // Every string entry of the controller map becomes an extra, so the target
                    // screen receives values such as "title_key".
                    Utils.copyBundleValues(HashMapUtils.concurrentHashMapToHashMap_StringValued(currentController), intent);
                }

                // Back does not close the previous screen.
                Utils.copyBundleValue("closePreviousActivityOnBackPressed", "false", intent);
                // Marks the started screen as a child, the flag onCreate removes when a screen is
                // opened as top-level.
                Utils.copyBundleValue("isChild", true, intent);

                // A controller with no screen opens nothing.
                if (intent != null) {
                    // Only reached with an intent, so a controller with no matching screen is
                    // silently ignored.
                    this.finalizeIntentStart(position, intent);
                }
            }

        }

    }

    /**
     * Given an intent and clicked item's position, we fire it after checking permissions
     * (if needed).
     */
    private void finalizeIntentStart(final int position, final Intent intent) {

        // The permissions to ask for are derived from the intent itself, and the start happens in
        // the callback.
        PermissionManager.getInstance()
                .buildRequest(MIAMoreActivity.this,
                        NavigationFactory.getInstance().getPermissionsFromObject(intent),
                        new ResponseCallback() {
                            @Override
                            public void onResponseReady(ArrayList<String> groupsRequested,
                                                        ArrayList<Permission> granted,
                                                        ArrayList<Permission> denied) {

                                // Proceeds when at least one permission was granted, when granted
                                // and denied counts match (e.g. 0 and 0 when nothing was needed),
                                // or when the location group was asked for even if denied; one
                                // denied non-location permission with none granted (0 vs 1) starts
                                // nothing.
                                if (granted.size() > 0 || granted.size() == denied.size()
                                        || groupsRequested.contains(Manifest.permission_group.LOCATION)) {

                                    if (!NavigationHelper.isChildContainer(intent)) {
                                        // setFlags replaces any flags the intent already had with
                                        // FLAG_ACTIVITY_NEW_TASK for screens that are not child
                                        // containers.
                                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                    }

                                    //
                                    // If this is a login-protected activity, we try to login
                                    // otherwise we start directly
                                    //
                                    if (UIServiceBaseActivity.uiservice.isLoginNeeded(intent)) {
                                        // Saving the position lets resolveMoreIntentTo start this
                                        // same controller once login finishes.
                                        objectStore.store(MORE_INTENT_TO, position);
                                        UIServiceBaseActivity.uiservice.launchLoginActivity(false, false);
                                    }
                                    else {
                                        MIAMoreActivity.this.startActivity(intent);
                                    }

                                }

                            }
                        });

    }

    /**
     * Adapter for the more list.
     */
    class MIAAdapter extends RecyclerView.Adapter<MIAAdapter.MIAHolder> {

        /**
         * These defaults stay in force when a config value is missing or fails to parse.
         */
        private int cellRadius = 0;
        private int labelColor = Color.BLACK;
        private boolean titleUppercase = false;
        private String titleFont = null;
        private int titleSize = 16;
        private int backgroundColor = Color.TRANSPARENT;

        // Context
        private Context context;

        // Controllers
        private CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers;

        /**
         * Holder class.
         */
        class MIAHolder extends RecyclerView.ViewHolder {

            // The view and inner elements
            public View view;
            public CardView container;
            public ImageView image;
            public TextView name;

            public MIAHolder(View view) {

                super(view);

                this.view = view;
                this.container = (CardView) this.view.findViewById(R.id.container);
                this.image = (ImageView) this.view.findViewById(R.id.image);
                this.name = (TextView) this.view.findViewById(R.id.name);

            }

        }

        /**
         * Constructor
         */
        public MIAAdapter(Context context, CopyOnWriteArrayList<ConcurrentHashMap<String, String>> controllers) {

            this.context = context;
            this.controllers = controllers;

            // With stable ids on, the id comes from getItemId, which here equals the position.
            this.setHasStableIds(true);

            //
            // Cache values
            //

            try {
                // The radius is a plain number of pixels passed to CardView; a non-numeric value
                // gives square corners.
                this.cellRadius = Integer.parseInt(IPConstants.getKeySafely("app_std_more_border_radius"));
            } catch (Exception e) {
                this.cellRadius = 0;
            }

            this.labelColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_more_link_color"));
            // Only "YES", in any case, turns on all-caps titles.
            titleUppercase = IPConstants.getKeySafely("app_std_more_title_uppercase").equalsIgnoreCase("YES");
            titleFont = IPConstants.getKeySafely("app_std_more_link_font");

            try {
                // The size is read as sp and falls back to 16 when not numeric.
                titleSize = Integer.parseInt(IPConstants.getKeySafely("app_std_more_link_font_size"));
            } catch (Exception fs) {
                titleSize = 16;
            }

            backgroundColor = ColorParser.parseColor(IPConstants.getKeySafely("app_std_button_more_color"));

        }

        @Override
        public int getItemCount() {

            int count = 0;

            try {
                // If controllers is null the exception is swallowed and the list shows zero rows.
                count = controllers.size();
            }
            catch (Exception e) {
                // Do nothing
            }

            return count;

        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {

            // Ids follow positions, so an item's id changes if the list shifts.
            return position;

        }

        @Override
        public int getItemViewType(int position) {

            // The view type is the layout resource id itself, which onCreateViewHolder inflates
            // directly.
            return R.layout.more_list_item;

        }

        @Override
        public MIAHolder onCreateViewHolder(ViewGroup viewGroup, int type) {

            View view = null;

            try {
                view = LayoutInflater.from(context).inflate(type, viewGroup, false);
            }
            catch (Exception e) {
                // If inflation throws, an empty View is used so a holder can still be created.
                view = new View(context);
            }

            return new MIAHolder(view);

        }

        @Override
        public void onBindViewHolder(MIAHolder viewHolder, final int index) {

            // Controller
            ConcurrentHashMap<String, String> controller = controllers.get(index);
            viewHolder.container.setRadius(cellRadius);
            viewHolder.container.setCardBackgroundColor(backgroundColor);

            // Image
            // A controller without an icon clears the one a recycled row showed.
            Bitmap bmp = this.getImageFromController(controller);
            // A null bitmap clears the icon a recycled row may still show.
            viewHolder.image.setImageBitmap(bmp);
            // SRC_IN keeps the icon's shape but paints it fully in the label color, matching the
            // title text.
            viewHolder.image.setColorFilter(new PorterDuffColorFilter(labelColor, PorterDuff.Mode.SRC_IN));

            // Title
            viewHolder.name.setText(getTitleFromController(controller));
            viewHolder.name.setAllCaps(titleUppercase);
            viewHolder.name.setTypeface(FontManager.getInstance(this.context).getFont(titleFont));
            // Applied in sp so the title follows the user's font scale.
            viewHolder.name.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleSize);
            viewHolder.name.setTextColor(labelColor);

            //
            // Listener
            //
            viewHolder.view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // index is captured when the row is bound, so the tap opens the controller at
                    // that position in the shared list.
                    startIntentByPosition(index);
                }
            });

        }

        /**
         * Retrieves a controller's title.
         */
        private String getTitleFromController(ConcurrentHashMap<String, String> controller) {

            String title = null;
            try {
                // Title
                if (controller.containsKey("title_key")) {
                    // The raw "title_key" value is the starting point for all later lookups.
                    title = controller.get("title_key").toString();
                }
                // When the title is a config key, its configured value replaces it.
                title = (IPConstants.hasKeySafely(title)) ? IPConstants.getKeySafely(title) : title;
                try {
                    // Each localization step is tried on its own; a failure is printed and the
                    // previous title is kept for the next step.
                    title = StringUtils.localizeRaw(MIAMoreActivity.this.getActivity(), title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                try {
                    title = StringUtils.localize(MIAMoreActivity.this.getActivity(), title);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // An empty result after lookup and localization falls back to the raw "title_key"
                // value.
                if (title == null || title.length() == 0 || title.equalsIgnoreCase("")) {
                    title = controller.get("title_key").toString();
                }
            }
            catch (Exception e) {
                e.printStackTrace();
            }

            return title;

        }

        /**
         * Retrieves an image for a specific controller.
         */
        private Bitmap getImageFromController(ConcurrentHashMap<String, String> controller) {

            Bitmap bmp = null;
            // A null controller gets no icon.
            if (controller == null) {
                return null;
            }

            String img = controller.get("icon_key");

            // Tries the config key named by "icon_key", then the same name with "_hdpi", then with
            // "_ldpi"; e.g. "ic_news" is tried as "ic_news", "ic_news_hdpi", "ic_news_ldpi", and
            // the first bitmap found wins.
            bmp = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(img), MIAMoreActivity.this.getActivity());
            if (bmp == null) {
                bmp = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(img + "_hdpi"), MIAMoreActivity.this.getActivity());
            }
            if (bmp == null) {
                bmp = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(img + "_ldpi"), MIAMoreActivity.this.getActivity());
            }

            // Null when all three lookups fail, which clears the row's icon.
            return bmp;

        }


    }

}
