/*
 * Shows the cart of the channel with id "testChannel" as a swipeable list, lets the user change
 * quantities and pin or remove items, and starts checkout. onRefresh fetches the cart through
 * MIAShopCartService. updateDataFromCart turns the cart's items into a JSONArray that the
 * activity, adapter and layout manager all share, and changeData rebinds the list and chooses
 * between the list and the empty-cart container. Taps and swipes come back through
 * MIACartRecyclerEventListener: pin, unpin and remove wait for item animations to finish, edit the
 * shared JSON and redraw, while quantity changes go to the service and are followed by a full
 * reload. Checkout needs a login token and opens the returned redirect in a web view activity for
 * result. A successful result drops the channel and opens the completion screen.
 */
package com.zentetix.miacore.mcommerce.controller;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.RecyclerViewSwipeManager;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemAdapter;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.SwipeableItemConstants;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultAction;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionDefault;
import com.h6ah4i.android.widget.advrecyclerview.swipeable.action.SwipeResultActionMoveToSwipedDirection;
import com.h6ah4i.android.widget.advrecyclerview.touchguard.RecyclerViewTouchActionGuardManager;
import com.h6ah4i.android.widget.advrecyclerview.utils.AbstractSwipeableItemViewHolder;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.navbar.NavBarUtils;
import com.zentetix.miacore.components.recycler.MIARecyclerView;
import com.zentetix.miacore.components.recycler.MIARecyclerViewConfiguration;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.CustomSwipeRefreshLayout;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.ZenteTixActivity;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.SessionProvider;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopAPICall;
import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopCartChannel;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.mcommerce.MIAShopItem;
import com.zentetix.miacore.mcommerce.interfaces.ShopAPICallEndBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.mcommerce.interfaces.ShopDataBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.factories.Controller;
import com.zentetix.miacore.utils.ConfigurationUtils;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.TaskBuilder;
import com.zentetix.miacore.utils.Utils;
import com.yqritc.recyclerviewflexibledivider.FlexibleDividerDecoration;
import com.yqritc.recyclerviewflexibledivider.HorizontalDividerItemDecoration;

import java.math.BigDecimal;
import java.util.StringTokenizer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts both as the pull-to-refresh listener and as the event listener that the adapter, its click
 * listeners and the swipe result actions call back into.
 */
public class MIACartActivity extends ZenteTixActivity implements SwipeRefreshLayout.OnRefreshListener, MIACartRecyclerEventListener {

    /**
     * Keys looked up through IPConstants.getKeySafely; the values they map to are navigation
     * instance ids, resolved by loadContainer and again by completeOrder.
     */
    private static final String COMPLETION_INSTANCE = "app_std_cart_completion_instance_id";
    private static final String EMPTY_CART_INSTANCE = "app_std_cart_empty_order_instance_id";

    private MIABaseContainer emptyCartContainer;
    private MIABaseContainer completionContainer;
    private View root;
    private TextView navBarTitle;
    private ImageView navBarImage;
    private MIARecyclerView recyclerView;
    private RelativeLayout list_container;
    private FrameLayout no_data_container;
    private CustomSwipeRefreshLayout pullToRefresh;
    private TextView products_count_val;
    private TextView grand_total_val;
    private TextView checkout_button;
    private View list_shadow;
    private LinearLayout checkout_container;
    private TextView products_in_cart;
    private View checkout_loading;
    private AppCompatTextView auxiliary;

    /**
     * Last non-null cart applied by updateDataFromCart; onBindViewHolder reads its currency when
     * it writes item prices.
     */
    private MIAShopCart miaShopCart;
    private MIARecyclerViewLayoutManager layoutManager;
    private RecyclerViewSwipeManager mRecyclerViewSwipeManager;
    private RecyclerViewTouchActionGuardManager mRecyclerViewTouchActionGuardManager;
    private RecyclerView.Adapter mWrappedAdapter;
    private MIACartControllerAdapter adapter;
    private DefaultItemAnimator swipeDismissItemAnimator;
    private ItemAnimatorListenerEvent itemAnimatorListenerEvent;
    private RecyclerView.ItemAnimator.ItemAnimatorFinishedListener itemAnimatorFinishedListener;
    /**
     * Current item list, shared by reference with the adapter and the layout manager through
     * changeData; increment, decrement, pin and unpin change its JSON objects in place.
     */
    private JSONArray data;
    /**
     * Matched in onActivityResult to recognise the return from the checkout web view.
     */
    private final int CHECKOUT_REQUEST_CODE = 9898;
    /**
     * Created on the main looper near the end of onCreateContentView; visibility changes, rebinds,
     * cart updates and image loads are all posted to it, so none of them may run before that
     * point.
     */
    private Handler handler = null;
    /**
     * 76dp in pixels, set in onCreateContentView; at density 3.0 it is 228. It becomes the width
     * segment of every rewritten image URL.
     */
    private int defaultImageWidth = 0;
    private boolean editMode;
    /**
     * Guards checkout against re-entry; it is set on the calling thread in setProcessingOrder, so
     * a second tap is ignored even before the button changes.
     */
    boolean processingOrder = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each container is resolved once at creation and may be null when no intent exists for
        // its instance id; updateVisibilityState checks for null before showing the empty-cart
        // one.
        emptyCartContainer = loadContainer(EMPTY_CART_INSTANCE);
        completionContainer = loadContainer(COMPLETION_INSTANCE);
        onCreateContentView();
    }

    /**
     * Reads the instance id stored under the given key, asks NavigationFactory for that instance's
     * intent and wraps the configuration taken from the intent in a new MIABaseContainer tagged
     * with the id; no intent gives null.
     */
    private MIABaseContainer loadContainer(String instanceIdKey) {
        String instanceId = IPConstants.getKeySafely(instanceIdKey);
        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instanceId);
        MIABaseContainer controller;
        if (intent == null) {
            controller = null;
        } else {
            controller = MIABaseContainer.newInstance();
            controller.setConfiguration(ConfigurationUtils.getConfiguration(intent, getContext()));
            controller.setInstanceId(instanceId);
        }
        return controller;
    }

    /**
     * Places the container as the fragment inside no_data_container, tagged by its instance id.
     * executePendingTransactions runs the commit at once, so the fragment is attached before
     * setEnabled and onResume are called on it.
     */
    private void showContainer(MIABaseContainer container) {
        getSupportFragmentManager()
                .beginTransaction()
                .replace(no_data_container.getId(), container, container.getInstanceId())
                .commitAllowingStateLoss();
        getSupportFragmentManager().executePendingTransactions();
        container.setEnabled(true);
        container.onResume();
    }

    /** Cart edit mode. */
    public boolean isEditMode() {
        return editMode;
    }
    /**
     * Switches the navbar button label between cancel and edit; the button is made visible in both
     * modes here, and only changeData hides it, when the list is empty. The rebind lets
     * onBindViewHolder swap separator and remove button, and onGetSwipeReactionType blocks swiping
     * while edit mode is on.
     */
    public void setEditMode(boolean mode) {
        this.editMode = mode;
        if(editMode) {
            auxiliary.setVisibility(View.VISIBLE);
            auxiliary.setText(getContext().getResources().getString(R.string.cancel));
        }
        else {
            auxiliary.setVisibility(View.VISIBLE);
            auxiliary.setText(getContext().getResources().getString(R.string.edit));
        }
        if(this.adapter != null) {
            this.adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onCreateContentView() {
        // Builds the views, wires the list with its swipe and touch-guard managers, then triggers
        // the first load. The order matters: auxiliary must exist before setEditMode, and handler
        // must exist before onRefresh posts anything to it.
        root = setContentView(R.layout.mia_cart_controller, R.id.cart_container);
        navBarTitle = getNavBarTextView();
        navBarImage = getNavBarImageView();
        navBarTitle.setText(getResources().getString(R.string.cart_controller_title));
        // When the navbar logo flag equals "YES" in any case, the title text is hidden and the app
        // logo bitmap shown instead; a null bitmap is turned into an exception so it falls into
        // the same path as any other failure and leaves the image empty.
        if(IPConstants.getKeySafely("app_navbar_uses_logo").equalsIgnoreCase("YES")) {
            TextView name = (TextView) header.findViewById(R.id.text_center);
            ImageView icon = (ImageView) header.findViewById(R.id.logo_container);
            icon.setVisibility(View.VISIBLE);
            name.setVisibility(View.GONE);
            try {
                Bitmap bitmap = NavBarUtils.getBitmapFromKey("app_logo", getContext());
                if (bitmap == null) {
                    throw new Exception();
                }
                icon.setImageBitmap(bitmap);
            } catch (Exception e1) {
                icon.setImageBitmap(null);
            }
        } else {
            TextView name = (TextView) header.findViewById(R.id.text_center);
            ImageView icon = (ImageView) header.findViewById(R.id.logo_container);
            icon.setVisibility(View.GONE);
            name.setVisibility(View.VISIBLE);
            ableNavText(getResources().getString(R.string.cart_controller_title),
                    ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
        }
        // Adapt auxiliary to navbar.
        auxiliary = (AppCompatTextView) findViewById(R.id.auxiliary);
        // The edit button takes the navbar icon color and title font so it matches the other
        // navbar items.
        auxiliary.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.0f);
        auxiliary.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
        auxiliary.setTypeface(FontManager.getInstance(getContext()).getFont(IPConstants.getKeySafely("app_std_navbar_title_font")));
        auxiliary.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setEditMode(!isEditMode());
            }
        });
        // Runs before the adapter exists, so it only sets the label; the null check in setEditMode
        // skips the rebind.
        setEditMode(false);

        pullToRefresh = (CustomSwipeRefreshLayout) root.findViewById(R.id.pull_to_refresh);
        recyclerView = (MIARecyclerView) root.findViewById(R.id.recycler);
        no_data_container = (FrameLayout) root.findViewById(R.id.no_data_container);
        list_container = (RelativeLayout) root.findViewById(R.id.list_container);
        checkout_container = (LinearLayout) root.findViewById(R.id.checkout_container);
        products_count_val = (TextView) root.findViewById(R.id.products_count_val);
        products_in_cart = (TextView) root.findViewById(R.id.products_in_cart);
        grand_total_val = (TextView) root.findViewById(R.id.grand_total_val);
        checkout_button = (TextView) root.findViewById(R.id.checkout_button);
        checkout_loading = root.findViewById(R.id.checkout_loading);
        list_shadow = root.findViewById(R.id.list_shadow);
        // Four-stop gradient, drawn from bottom to top, used as the background of the shadow view
        // over the list.
        GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] { 0x30000000, 0x10000000, 0x02000000, 0x00000000});
        list_shadow.setBackgroundDrawable(gd);
        // Background for buttons.
        checkout_button.setBackgroundDrawable(Utils.getCustomDrawable(
                getContext(),
                getContext().getResources().getColor(R.color.zentetix_color_accent), //solid
                getContext().getResources().getColor(R.color.zentetix_color_accent), //border
                0, //transparent
                1.0f,
                (int) (2 * getResources().getDisplayMetrics().density), 0.0f));

        // The refresh spinner cycles between the primary and accent colors, and a pull calls
        // onRefresh on this activity.
        pullToRefresh.setEnabled(true);
        pullToRefresh.setColorSchemeColors(
                getContext().getResources().getColor(R.color.zentetix_color_primary),
                getContext().getResources().getColor(R.color.zentetix_color_accent));
        pullToRefresh.setOnRefreshListener(this);
        recyclerView.setHasFixedSize(false);
        recyclerView.setLongClickable(false);
        recyclerView.setDirection(MIARecyclerViewConfiguration.Direction.VERTICAL);
        recyclerView.setClipToPadding(false);

        // data is still null here; getItemCount catches the resulting failure and reports 0 until
        // changeData hands in an array.
        adapter = new MIACartControllerAdapter(getContext(), data);
        adapter.setMiaCartRecyclerEventListener(this);
        // A span count of 1 makes the grid a plain vertical list; the lookup in the manager gives
        // each row the full width.
        layoutManager = new MIARecyclerViewLayoutManager(getContext(), data, 1, GridLayoutManager.VERTICAL, false);
        // touch guard manager  (this class is required to suppress scrolling while swipe-dismiss animation is running)
        mRecyclerViewTouchActionGuardManager = new RecyclerViewTouchActionGuardManager();
        mRecyclerViewTouchActionGuardManager.setInterceptVerticalScrollingWhileAnimationRunning(true);
        mRecyclerViewTouchActionGuardManager.setEnabled(true);
        // swipe manager
        mRecyclerViewSwipeManager = new RecyclerViewSwipeManager();
        // The wrapped adapter, not the raw one, is what goes to the RecyclerView, so the swipe
        // manager can intercept drags and consult onGetSwipeReactionType and onSwipeItem.
        mWrappedAdapter = mRecyclerViewSwipeManager.createWrappedAdapter(adapter);
        swipeDismissItemAnimator = new DefaultItemAnimator();
        // Disable change animations.
        swipeDismissItemAnimator.setSupportsChangeAnimations(false);
        // A single mutable event object serves all item callbacks. Each callback overwrites it and
        // the finished listener reads whatever it holds when animations end, so only the most
        // recent request is carried out; it starts as NONE at position -1.
        itemAnimatorListenerEvent = new ItemAnimatorListenerEvent(ItemAnimatorListenerEvent.Type.NONE, -1, false);
        // Dispatches the recorded request once item animations are idle; a NONE event does
        // nothing.
        itemAnimatorFinishedListener = new RecyclerView.ItemAnimator.ItemAnimatorFinishedListener() {
            @Override
            public void onAnimationsFinished() {
                if(itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.PINNED) {
                    finishPinItem(itemAnimatorListenerEvent.getPosition(), itemAnimatorListenerEvent.isLeft());
                }
                else if(itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.UNPINNED) {
                    finishUnpinItem(itemAnimatorListenerEvent.getPosition());
                }
                else if(itemAnimatorListenerEvent.getType() == ItemAnimatorListenerEvent.Type.REMOVED) {
                    finishRemoveItem(itemAnimatorListenerEvent.getPosition());
                }
            }
        };
        // Set the view to the right style.
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setItemAnimator(swipeDismissItemAnimator);
        recyclerView.setAdapter(mWrappedAdapter);
        // Every divider between rows is one pixel high, in a fixed opaque grey.
        recyclerView.addItemDecoration(new HorizontalDividerItemDecoration.Builder(recyclerView.getContext()).color(0xFFAAAAAA).sizeProvider(new FlexibleDividerDecoration.SizeProvider() {
            @Override
            public int dividerSize(int position, RecyclerView parent) {
                return 1;
            }
        }).build());
        mRecyclerViewTouchActionGuardManager.attachRecyclerView(recyclerView);
        mRecyclerViewSwipeManager.attachRecyclerView(recyclerView);
        checkout_button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkout();
            }
        });
        handler = new Handler(Looper.getMainLooper());
        defaultImageWidth = (int)(76.0f * getResources().getDisplayMetrics().density);
        // First load of the cart; later loads come from pull-to-refresh and from the callbacks
        // after quantity or remove calls.
        onRefresh();
    }

    @Override
    public void onRefresh() {
        // Hides list, empty view and checkout bar while loading; changeData later switches to LIST
        // or NO_DATA.
        updateVisibilityState(VisibilityState.NONE);
        String userid = getResources().getString(R.string.user_id);
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userid", userid);
            jsonObject.put("method", "POST");
        } catch (JSONException je) {
            je.printStackTrace();
        }
        // Without a channel with id "testChannel" there is no cart to fetch, so an empty array is
        // shown at once and the spinner stops; otherwise the cart is requested from the service.
        if(MIAShopCartService.getService().getChannelWithId("testChannel") == null) {
            data = new JSONArray();
            changeData(data);
            hideProgressDialog();
            pullToRefresh.setRefreshing(false);
        }
        else {
            updateCart();
        }
    }

    /**
     * Asks the service to refresh the channel's cart; the callback passes the cart, which may be
     * null, to updateDataFromCart and does not look at the error or success flags.
     */
    private void updateCart() {
        MIAShopCartService.getService().updateCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), new ShopCartBlock() {
            @Override
            public void onCallback(MIAShopCart miaShopCart, Object error, boolean success) {
                MIACartActivity.this.updateDataFromCart(miaShopCart);
            }
        });
    }

    /**
     * Writes the item count and the formatted total; a null cart leaves both texts unchanged.
     * Examples: 3.25 stays "3.25", and 12.5 gives "12.5", whose single fraction digit is padded to
     * "12.50".
     */
    private void updateTotalStrings(MIAShopCart miaShopCart) {
        if(miaShopCart != null) {
            products_count_val.setText("" + miaShopCart.getCount());
            // Plain digits, never "1.0E7", with at least one decimal.
            BigDecimal total = new BigDecimal(Float.toString(miaShopCart.getTotal()));
            String grandTotalString = total.setScale(Math.max(1, total.scale())).toPlainString();
            // A whole total prints as "x.0", so it is rebuilt from the int part with ".00".
            if(grandTotalString.endsWith(".0")) {
                grandTotalString = ((int)miaShopCart.getTotal()) + ".00";
            }
            // After the ".0" case, only a one-digit fraction still needs padding: "7.5" splits
            // into "7" and "5", so "0" is appended, giving "7.50".
            if(grandTotalString.contains(".")) {
                StringTokenizer st = new StringTokenizer(grandTotalString, ".");
                // Skip the integer part.
                st.nextToken();
                String decimal = st.nextToken();
                if(decimal != null && decimal.length() == 1) {
                    grandTotalString += "0";
                }
            }
            grand_total_val.setText(miaShopCart.getCurrency() + " " + grandTotalString);
        }
    }

    /**
     * A null cart, as sent by completeOrder, clears the list at once. A non-null cart is applied
     * on the main looper, where it becomes the stored cart and data is rebuilt as a fresh array of
     * its non-null items.
     */
    private void updateDataFromCart(final MIAShopCart miaShopCart) {
        if(miaShopCart != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    MIACartActivity.this.miaShopCart = miaShopCart;
                    products_count_val.setText("" + miaShopCart.getCount());
                    updateTotalStrings(miaShopCart);
                    MIACartActivity.this.data = new JSONArray();
                    if(miaShopCart.getItems() != null && miaShopCart.getItems().size() > 0) {
                        for (MIAShopItem item : miaShopCart.getItems()) {
                            if(item != null) {
                                if(item.getItem() != null && item.getItem().has("image") && !item.getItem().optString("image").startsWith(IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + defaultImageWidth + "x0/")) {
                                    // Each item's "image" is rewritten in place into a sized CDN
                                    // URL, e.g. at density 2.0 the width is 152, giving base_cdn +
                                    // userid + "/152x0/" + image; an item kept from an earlier
                                    // load already has it.
                                    try {
                                        item.getItem().put(
                                                "image",
                                                IPConstants.getKeySafely("base_cdn") + IPConstants.getKeySafely("userid") + "/" + defaultImageWidth + "x0/" + item.getItem().optString("image")
                                        );
                                    } catch(JSONException je) {
                                        je.printStackTrace();
                                    }
                                }
                                MIACartActivity.this.data.put(item.getItem());
                            }
                        }
                    }
                    changeData(MIACartActivity.this.data);
                    hideProgressDialog();
                    pullToRefresh.setRefreshing(false);
                }
            });
        }
        else {
            data = new JSONArray();
            changeData(data);
            hideProgressDialog();
            pullToRefresh.setRefreshing(false);
        }
    }

    @Override
    public void onItemViewClicked(View v) {
        // Ignored.
    }

    @Override
    public void onActionItem(View v, int position) {
        // Ignored.
    }

    /**
     * Record of the last pin, unpin or remove request: the adapter position and, for pins, whether
     * the swipe went left.
     */
    private static class ItemAnimatorListenerEvent {
        enum Type {
            NONE,
            PINNED,
            UNPINNED,
            REMOVED
        }
        int position;
        Type type;
        boolean left;
        public ItemAnimatorListenerEvent(Type type, int position, boolean left) {
            this.position = position;
            this.type = type;
            this.left = left;
        }
        public Type getType() {
            return this.type;
        }
        public int getPosition() {
            return this.position;
        }
        public boolean isLeft() {
            return this.left;
        }
        public void setType(Type type) {
            this.type = type;
        }
        public void setPosition(int position) {
            this.position = position;
        }
        public void setLeft(boolean left) {
            this.left = left;
        }
    }

    @Override
    public void onItemRemoved(final int position) {
        // The request is stored rather than done at once and handed to isRunning(listener);
        // RecyclerView's ItemAnimator calls that listener immediately when idle or when the
        // running animations finish, so the JSON change never races the slide.
        if(recyclerView != null && position != RecyclerView.NO_POSITION) {
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.REMOVED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(false);
            swipeDismissItemAnimator.isRunning(itemAnimatorFinishedListener);
        }
    }

    @Override
    public void onItemPinned(final int position, boolean toLeft) {
        // Same deferral as for removal; toLeft decides which side the pinned row stays slid to.
        if(recyclerView != null && position != RecyclerView.NO_POSITION) {
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.PINNED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(toLeft);
            swipeDismissItemAnimator.isRunning(itemAnimatorFinishedListener);
        }
    }

    @Override
    public void onItemUnpinned(int position) {
        // Reached both from the unpin button on a pinned row and from UnpinResultAction when a
        // swipe ends without a left or right result.
        if(recyclerView != null && position != RecyclerView.NO_POSITION) {
            itemAnimatorListenerEvent.setType(ItemAnimatorListenerEvent.Type.UNPINNED);
            itemAnimatorListenerEvent.setPosition(position);
            itemAnimatorListenerEvent.setLeft(false);
            swipeDismissItemAnimator.isRunning(itemAnimatorFinishedListener);
        }
    }

    /**
     * Raises the quantity locally, then sends the new value for the item's uniqueid to the
     * service; when a cart comes back the whole cart is reloaded on the main looper. Examples: "2"
     * becomes "3", a missing qty counts as "1" and becomes "2", and "2.5" is truncated to 2 before
     * becoming 3.
     */
    @Override
    public void onItemIncrement(final int position) {
        if(recyclerView != null && position != RecyclerView.NO_POSITION) {
            final JSONObject item = data.optJSONObject(position);
            String qtyStr = item.optString("qty");
            if(qtyStr == null || qtyStr.length() == 0) {
                qtyStr = "1";
            }
            int qty = (int) Float.parseFloat(qtyStr);
            qty++;
            try {
                item.put("qty", "" + qty);
            } catch(JSONException je) {
                je.printStackTrace();
            }
            try {
                // Puts the same, already changed object back into its slot; the row only shows the
                // new number after a rebind or the reload.
                data.put(position, item);
            } catch(JSONException je) {
                je.printStackTrace();
            }
            MIAShopCartService.getService().updateItemWithId(item.optString("uniqueid"), qty, MIAShopCartService.getService().getChannelWithId("testChannel"), new ShopDataBlock() {
                @Override
                public void onCallback(Object error, boolean success, MIAShopItem miaShopItem, MIAShopCart miaShopCart) {
                    if (miaShopCart != null) {
                        MIACartActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateCart();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * Same flow as onItemIncrement, but the quantity stays at least 1: "1" goes to 0, is clamped
     * back to 1, and the service is still called with 1.
     */
    @Override
    public void onItemDecrement(final int position) {
        if(recyclerView != null && position != RecyclerView.NO_POSITION) {
            final JSONObject item = data.optJSONObject(position);
            String qtyStr = item.optString("qty");
            if(qtyStr == null || qtyStr.length() == 0) {
                qtyStr = "1";
            }
            int qty = (int) Float.parseFloat(qtyStr);
            qty--;
            if(qty < 1) {
                qty = 1;
            }
            try {
                item.put("qty", "" + qty);
            } catch(JSONException je) {
                je.printStackTrace();
            }
            try {
                data.put(position, item);
            } catch(JSONException je) {
                je.printStackTrace();
            }
            MIAShopCartService.getService().updateItemWithId(item.optString("uniqueid"), qty, MIAShopCartService.getService().getChannelWithId("testChannel"), new ShopDataBlock() {
                @Override
                public void onCallback(Object error, boolean success, MIAShopItem miaShopItem, MIAShopCart miaShopCart) {
                    if (miaShopCart != null) {
                        MIACartActivity.this.handler.post(new Runnable() {
                            @Override
                            public void run() {
                                updateCart();
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * The item is captured before removal so its uniqueid is still at hand after the array has
     * shrunk. The local list is changed and redrawn first; the service removal follows, and only a
     * successful call that returns a cart reloads from the server.
     */
    private void finishRemoveItem(final int position) {
        final JSONObject item = (data != null && data.optJSONObject(position) != null) ?
                data.optJSONObject(position) :
                null;
        (new TaskBuilder()).addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                try {
                    data.optJSONObject(position).optString("uniqueid");
                    data = JSONUtils.removeFromJSONArray(data, position);
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                changeData(data);
                MIAShopCartService.getService().removeItemWithId(item.optString("uniqueid"), MIAShopCartService.getService().getChannelWithId("testChannel"), new ShopDataBlock() {
                    @Override
                    public void onCallback(Object error, boolean success, MIAShopItem miaShopItem, MIAShopCart miaShopCart) {
                        if(success) {
                            if(miaShopCart != null) {
                                updateCart();
                            }
                        }
                    }
                });
            }
        }).build().run();
    }
    /**
     * Marks the item with "pinned" = "yes" and "pinnedTo" = "left" or "right", then redraws;
     * onBindViewHolder reads these keys to keep the row slid aside with delete and unpin active
     * and the quantity buttons off.
     */
    private void finishPinItem(final int position, final boolean toLeft) {
        (new TaskBuilder()).addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                try {
                    data.optJSONObject(position).put("pinned", "yes");
                    data.optJSONObject(position).put("pinnedTo", toLeft ? "left" : "right");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                changeData(data);
            }
        }).build().run();
    }
    /**
     * Drops both pin keys, so on the redraw the row returns to rest with the quantity buttons
     * active again.
     */
    private void finishUnpinItem(final int position) {
        (new TaskBuilder()).addWorkOperation(new TaskBuilder.WorkOperation() {
            @Override
            public void doWork() {
                try {
                    data.optJSONObject(position).remove("pinned");
                    data.optJSONObject(position).remove("pinnedTo");
                } catch(Exception e) {
                    e.printStackTrace();
                }
            }
        }).addPostOperation(new TaskBuilder.PostOperation() {
            @Override
            public void doWork() {
                changeData(data);
            }
        }).build().run();
    }
    private void finishIncrementItem(final int position) {
    }
    private void finishDecrementItem(final int position) {
    }

    /**
     * The flag is written at once on the calling thread; the button text and spinner are switched
     * on the UI thread because this is also reached from service callbacks.
     */
    private void setProcessingOrder(final boolean processingOrder) {
        this.processingOrder = processingOrder;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if(processingOrder) {
                    checkout_button.setText("");
                    checkout_loading.setVisibility(View.VISIBLE);
                }
                else {
                    checkout_button.setText(getResources().getString(R.string.mcommerce_checkout_button_text));
                    checkout_loading.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Ignored while an order is in progress. Without a login token only the login screen is
     * opened, as a new task; the cart is not checked out, so another tap is needed after signing
     * in.
     */
    private void checkout() {
        if (!processingOrder) {
            if (SessionProvider.haveLoginToken(this)) {
                setProcessingOrder(true);
                MIAShopCartChannel channel = MIAShopCartService.getService().getChannelWithId("testChannel");
                // The session token is put on the cart id before the checkout request is sent.
                channel.getCart().getCartId().setUserToken(SessionProvider.getSessionToken(this));
                MIAShopCartService.getService().checkoutCartOfChannel(channel, new ShopAPICallEndBlock() {
                    @Override
                    public void onCallback(Object error, JSONObject data, boolean success) {
                        // Anything other than a successful reply carrying a non-empty "redirect"
                        // ends the attempt and restores the checkout button.
                        if (!success || data == null || data.optString("redirect").length() == 0) {
                            setProcessingOrder(false);
                        } else {
                            final String redirectUrl = data.optString("redirect");
                            // Before the redirect opens, the stored "cart_session_id" is removed
                            // and the current cart regenerated; the same block is passed as both
                            // arguments of regenerateCurrentCart, so the web view opens with the
                            // redirect URL in either case.
                            ObjectStore objectStore = new ObjectStore(MIACartActivity.this);
                            objectStore.remove("cart_session_id");
                            ShopAPICallEndBlock shopAPICallEndBlock = new ShopAPICallEndBlock() {
                                @Override
                                public void onCallback(Object error, JSONObject data, boolean success) {
                                    if (redirectUrl != null && redirectUrl.length() > 0) {
                                        Intent intent = new Intent(MIACartActivity.this, Factory.of(Controller.class).getControllerClass("makeitappwebviewactivity"));
                                        Utils.copyBundleValue("url", redirectUrl, intent);
                                        Utils.copyBundleValue("isChild", true, intent);
                                        // Started for result; processingOrder stays true until
                                        // onActivityResult sees CHECKOUT_REQUEST_CODE.
                                        startActivityForResult(intent, CHECKOUT_REQUEST_CODE);
                                    } else {
                                        Logger.onChannel(Channel.DEBUG, "# CHECKOUT ERROR IN M-COMMERCE.");
                                        setProcessingOrder(false);
                                    }
                                }
                            };
                            MIAShopAPICall.regenerateCurrentCart(shopAPICallEndBlock, shopAPICallEndBlock);
                        }
                    }
                });
            } else {
                Intent loginIntent = new Intent(getApplicationContext(), Factory.of(Controller.class).getControllerClass("LoginViewController"));
                Utils.copyBundleValue("isChild", true, loginIntent);
                loginIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(loginIntent);
            }
        }
    }

    /**
     * The button is reset first for any result with this code. The "data" extra may carry a
     * "js-call:" prefix, which is stripped before it is parsed as JSON; only a "status" of
     * "success", in any case, leads to completeOrder, and parse failures are printed and otherwise
     * ignored.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if(requestCode == CHECKOUT_REQUEST_CODE) {
            setProcessingOrder(false);
            if(resultCode == RESULT_OK) {
                if(intent != null && intent.getStringExtra("data") != null) {
                    String string = intent.getStringExtra("data");
                    if(string != null) {
                        if(string.contains("js-call:")) {
                            string = string.replace("js-call:", "");
                        }
                        try {
                            JSONObject jsonObject = new JSONObject(string);
                            if(jsonObject.optString("status").equalsIgnoreCase("success")) {
                                if(jsonObject.optString("transactionID") != null) {
                                    // Complete order here.
                                    String transactionID = jsonObject.optString("transactionID");
                                    completeOrder(transactionID);
                                }
                            }
                        }
                        catch(Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
    }

    /**
     * Drops the channel, renders the empty state through updateDataFromCart(null), then starts the
     * completion instance when an intent exists for it, going through the permission requests of
     * NavigationFactory.
     */
    private void completeOrder(String transactionID) {
        // 1- Remove cart.
        MIAShopCartService.getService().removeChannelWithId("testChannel");
        // 2- Render no data status.
        updateDataFromCart(null);
        // 3- Get completion instance and start it.
        String instanceId = IPConstants.getKeySafely(COMPLETION_INSTANCE);
        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instanceId);
        Utils.copyBundleValue("isChild", true, intent);
        if (intent != null) NavigationFactory.getInstance().startActivityAfterPermissionRequests(this, intent);
    }

    /**
     * Grid manager that keeps each row at full width, turns off predictive animations and can
     * freeze scrolling through setCanScroll.
     */
    class MIARecyclerViewLayoutManager extends GridLayoutManager {
        private JSONArray data;
        private int spanCount;
        private boolean canScroll = true;
        private SpanSizeLookup spanSizeLookup = new SpanSizeLookup() {
            @Override
            public int getSpanSize(int itemPosition) {
                // With a span count of 1 each valid position fills the row; NO_POSITION or any
                // negative position gets 0.
                return (itemPosition == RecyclerView.NO_POSITION || itemPosition < 0) ? 0 : spanCount;
            }
        };
        public MIARecyclerViewLayoutManager(Context context, JSONArray data, int spanCount, int orientation, boolean reverseLayout) {
            super(context, spanCount, orientation, reverseLayout);
            this.data = data;
            this.spanCount = spanCount;
            setSpanSizeLookup(spanSizeLookup);
        }
        @Override
        public void setSpanCount(int spanCount) {
            // The stored copy is kept in step so the lookup keeps returning the full row width
            // after a change.
            super.setSpanCount(spanCount);
            this.spanCount = spanCount;
        }

        public void setData(JSONArray data) { this.data = data; }

        @Override
        public boolean supportsPredictiveItemAnimations() {
            return false;
        }

        public void setCanScroll(boolean canScroll) {
            this.canScroll = canScroll;
        }

        @Override
        public boolean canScrollHorizontally() {
            // Scrolling is allowed only when both the base manager and the canScroll flag allow
            // it; the same rule holds for the vertical direction below.
            return super.canScrollHorizontally() && canScroll;
        }

        @Override
        public boolean canScrollVertically() {
            return super.canScrollVertically() && canScroll;
        }
    }

    /**
     * Result for a left or right swipe: the row slides fully to the swiped side, and when the
     * slide ends the listener is told to pin it, using the direction stored on the holder.
     */
    static class PinResultAction extends SwipeResultActionMoveToSwipedDirection {
        private MIACartControllerAdapter adapter;
        private MIACartControllerAdapter.MIAViewHolder viewHolder;
        private int position;

        PinResultAction(MIACartControllerAdapter adapter, MIACartControllerAdapter.MIAViewHolder viewHolder, int position) {
            this.adapter = adapter;
            this.viewHolder = viewHolder;
            this.position = position;
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
            if(adapter.getMiaCartRecyclerEventListener() != null) {
                adapter.getMiaCartRecyclerEventListener().onItemPinned(this.position, this.viewHolder.toLeft);
            }
        }
        public void setAdapter(MIACartControllerAdapter adapter) {
            this.adapter = adapter;
        }
        public void setViewHolder(MIACartControllerAdapter.MIAViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }
        public void setPosition(int position) {
            this.position = position;
        }
    }
    /**
     * Result for any other swipe outcome: the row returns to rest, and when the slide ends the
     * listener is told to unpin that position.
     */
    static class UnpinResultAction extends SwipeResultActionDefault {
        private MIACartControllerAdapter adapter;
        private MIACartControllerAdapter.MIAViewHolder viewHolder;
        private int position;

        UnpinResultAction(MIACartControllerAdapter adapter, MIACartControllerAdapter.MIAViewHolder viewHolder, int position) {
            this.adapter = adapter;
            this.viewHolder = viewHolder;
            this.position = position;
        }

        @Override
        protected void onSlideAnimationEnd() {
            super.onSlideAnimationEnd();
            if(adapter.getMiaCartRecyclerEventListener() != null) {
                adapter.getMiaCartRecyclerEventListener().onItemUnpinned(this.position);
            }
        }
        public void setAdapter(MIACartControllerAdapter adapter) {
            this.adapter = adapter;
        }
        public void setViewHolder(MIACartControllerAdapter.MIAViewHolder viewHolder) {
            this.viewHolder = viewHolder;
        }
        public void setPosition(int position) {
            this.position = position;
        }
    }

    /**
     * Binds cart item JSON to rows and answers the swipe manager; stable ids come from each item's
     * uniqueid through getItemId.
     */
    class MIACartControllerAdapter extends RecyclerView.Adapter<MIACartControllerAdapter.MIAViewHolder> implements SwipeableItemAdapter<MIACartControllerAdapter.MIAViewHolder> {
        private Context context;
        private JSONArray data;
        private PinResultAction pinResultAction;
        private UnpinResultAction unpinResultAction;
        private MIACartRecyclerEventListener miaRecyclerEventListener;
        public MIACartControllerAdapter(Context context, JSONArray data) {
            this.context = context;
            this.data = data;
            // One pin and one unpin action are reused for every swipe; onSwipeItem overwrites
            // their holder and position before handing them out.
            this.pinResultAction = new PinResultAction(this, null, -1);
            this.unpinResultAction = new UnpinResultAction(this, null, -1);
            setHasStableIds(true);
        }
        public MIACartRecyclerEventListener getMiaCartRecyclerEventListener() {
            return this.miaRecyclerEventListener;
        }
        public void setMiaCartRecyclerEventListener(MIACartRecyclerEventListener miaRecyclerEventListener) {
            this.miaRecyclerEventListener = miaRecyclerEventListener;
        }

        @Override
        public int getItemCount() {
            // A null array makes length() throw; the catch turns that into an empty list.
            int size = 0;
            try {
                size = this.data.length();
            }
            catch(Exception e) {
                // Do nothing.
            }
            return size;
        }

        /**
         * Parses uniqueid as hex after dropping colons: "ab:cd" becomes "abcd", which is 43981. A
         * null item, a missing uniqueid or a non-hex id leaves the result at -1.
         */
        @Override
        public long getItemId(int position) {
            long ret = -1;
            try {
                JSONObject item = this.data.optJSONObject(position);
                String uniqueId = null;
                if(item.has("uniqueid")) {
                    uniqueId = item.get("uniqueid").toString();
                }
                try {
                    if(uniqueId.contains(":")) {
                        uniqueId = uniqueId.replace(":", "");
                    }
                    // Twelve hex chars are at most 48 bits, so a long id that is cut down always
                    // fits a long; an id of up to 15 chars (60 bits) is parsed whole.
                    if(uniqueId.length() > 15) {
                        uniqueId = uniqueId.substring(uniqueId.length() - 12);
                    }
                    ret = Long.parseLong(uniqueId, 16);
                }
                catch(Exception e) {
                    e.printStackTrace();
                    ret = -1;
                }
            }
            catch(Exception e) {
                // ret is -1.
            }
            return ret;
        }

        @Override
        public int getItemViewType(int position) {
            // The layout resource id doubles as the view type, so onCreateViewHolder can inflate
            // viewType directly.
            return R.layout.mia_cart_controller_item;
        }

        @Override
        public MIAViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            View v;
            try {
                v = LayoutInflater.from(context).inflate(viewType, viewGroup, false);
            }
            catch(Exception e) {
                v = new View(context);
            }
            // Delete label, plus, minus and the edit-mode remove button use the icon font; both
            // quantity buttons get the same grey background, built with a 16dp value in pixels.
            MIAViewHolder mh = new MIAViewHolder(v);
            ((TextView)mh.delete.findViewById(R.id.delete_lbl)).setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
            mh.increment.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
            mh.decrement.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
            mh.removeUpside.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
            mh.increment.setBackgroundDrawable(
                    Utils.getCustomDrawable(
                            getContext(),
                            0xFFEEEEEE, //solid
                            0xFFEEEEEE, //border
                            0xFFEFEFEF, //gradient
                            1.0f,
                            (int) (16.0f * getResources().getDisplayMetrics().density),
                            0.0f)
            );
            mh.decrement.setBackgroundDrawable(
                    Utils.getCustomDrawable(
                            getContext(),
                            0xFFEEEEEE, //solid
                            0xFFEEEEEE, //border
                            0xFFEFEFEF, //gradient
                            1.0f,
                            (int) (16.0f * getResources().getDisplayMetrics().density),
                            0.0f)
            );
            // Assign listeners to buttons.
            mh.removeUpside.setOnClickListener(removeViewOnClickListener);
            // The edit-mode remove button gets its listener once here, since it does not depend on
            // the pin state that onBindViewHolder changes.
            return mh;
        }

        @Override
        public void onBindViewHolder(MIAViewHolder holder, int position) {
            // Edit mode swaps the separator for the remove button on each row.
            holder.separator.setVisibility(isEditMode() ? View.GONE : View.VISIBLE);
            holder.removeUpside.setVisibility(isEditMode() ? View.VISIBLE : View.GONE);
            // Cleared first so a recycled holder does not show the previous item's image while the
            // new one loads.
            holder.image.setImageDrawable(null);
            JSONObject item = this.data.optJSONObject(position);
            // Pinned rows are held at a slide of -1.01 (left) or 1.01 (right) with delete and
            // unpin active and quantity buttons off; unpinned rows rest at 0.
            if(isItemPinned(item)) {
                setRemovable(holder, true);
                setIncrementable(holder, false);
                setDecrementable(holder, false);
                holder.setSwipeItemHorizontalSlideAmount(isItemPinnedToLeft(item) ? -1.01f : 1.01f);
            }
            else {
                setRemovable(holder, false);
                setIncrementable(holder, true);
                setDecrementable(holder, true);
                holder.setSwipeItemHorizontalSlideAmount(0.0f);
            }
            // Each optional field shows only when its key holds a non-empty string; title, qty,
            // size and price are hidden otherwise.
            if(!item.optString("title", "").equalsIgnoreCase("")) {
                holder.title.setVisibility(View.VISIBLE);
                holder.title.setText(item.optString("title"));
            }
            else {
                holder.title.setVisibility(View.GONE);
            }
            if(!item.optString("qty", "").equalsIgnoreCase("")) {
                holder.count.setVisibility(View.VISIBLE);
                holder.count.setText(item.optString("qty"));
            }
            else {
                holder.count.setVisibility(View.GONE);
            }
            if(!item.optString("size", "").equalsIgnoreCase("")) {
                holder.size_key.setText(getResources().getString(R.string.cart_item_size_appendix) + " ");
                holder.size_value.setText(item.optString("size"));
                holder.size_key.setVisibility(View.VISIBLE);
                holder.size_value.setVisibility(View.VISIBLE);
            }
            else {
                holder.size_key.setVisibility(View.GONE);
                holder.size_value.setVisibility(View.GONE);
            }
            if(!item.optString("price", "").equalsIgnoreCase("")) {
                holder.price_key.setVisibility(View.VISIBLE);
                holder.price_value.setVisibility(View.VISIBLE);
                holder.price_key.setText(getResources().getString(R.string.cart_item_price_appendix) + " ");
                // The price is followed by the currency of the last cart stored in miaShopCart.
                holder.price_value.setText(item.optString("price") + " " + miaShopCart.getCurrency());
            }
            else {
                holder.price_key.setVisibility(View.GONE);
                holder.price_value.setVisibility(View.GONE);
            }
            // The image load is posted to the main-looper handler instead of being started during
            // the bind.
            handler.post(new ImageRunnable(holder.image, item.optString("image")));
        }

        /**
         * Holds the target view and URL so the posted load can run later; it loads the URL into
         * the view center-cropped with Glide.
         */
        private class ImageRunnable implements Runnable {
            private ImageView image;
            private String url;

            public ImageRunnable(ImageView image, String url) {
                this.image = image;
                this.url = url;
            }

            @Override
            public void run() {
                Glide.with(getContext()).load(url).centerCrop().into(image);
            }
        }

        @Override
        public void onSetSwipeBackground(final MIAViewHolder holder, int position, int type) {
            // Ignored.
        }

        @Override
        public int onGetSwipeReactionType(final MIAViewHolder holder, int position, int x, int y) {
            // Edit mode and pinned rows refuse any swipe; every other row may swipe left or right.
            if(isEditMode()) {
                return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;
            }
            JSONObject item = data.optJSONObject(position);
            if(isItemPinned(item)) {
                return RecyclerViewSwipeManager.REACTION_CAN_NOT_SWIPE_ANY;
            }
            else {
                return RecyclerViewSwipeManager.REACTION_CAN_SWIPE_LEFT | RecyclerViewSwipeManager.REACTION_CAN_SWIPE_RIGHT;
            }
        }

        @Override
        public SwipeResultAction onSwipeItem(MIAViewHolder holder, int position, int result) {
            // Left and right both return pinResultAction, differing only in toLeft on the holder;
            // any other result returns unpinResultAction.
            switch (result) {
                case SwipeableItemConstants.RESULT_SWIPED_LEFT:
                    holder.toLeft = true;
                    pinResultAction.setViewHolder(holder);
                    pinResultAction.setPosition(position);
                    return pinResultAction;
                case SwipeableItemConstants.RESULT_SWIPED_RIGHT:
                    holder.toLeft = false;
                    pinResultAction.setViewHolder(holder);
                    pinResultAction.setPosition(position);
                    return pinResultAction;
                default:
                    unpinResultAction.setViewHolder(holder);
                    unpinResultAction.setPosition(position);
                    return unpinResultAction;
            }
        }

        /**
         * setForeground on a plain View exists only from API level 23, so catching Throwable lets
         * older devices skip the ripple. setOnClickListener makes a view clickable again, so the
         * enabled button still reacts after setClickable(false).
         */
        private void setIncrementable(final MIAViewHolder holder, boolean incrementable) {
            if(incrementable) {
                try {
                    holder.increment.setForeground(
                            getResources().getDrawable(R.drawable.default_ripple)
                    );
                }
                catch(Throwable t) {
                    t.printStackTrace();
                }
                holder.increment.setFocusable(true);
                holder.increment.setClickable(false);
                holder.increment.setOnClickListener(incrementViewOnClickListener);
            }
            else {
                try {
                    holder.increment.setForeground(null);
                }
                catch(Throwable t) {
                    t.printStackTrace();
                }
                holder.increment.setFocusable(false);
                holder.increment.setClickable(false);
                holder.increment.setOnClickListener(null);
            }
        }

        /**
         * Mirrors setIncrementable; in the disabled branch the listener is cleared before
         * setClickable(false), so the button ends up not clickable.
         */
        private void setDecrementable(final MIAViewHolder holder, boolean decrementable) {
            if(decrementable) {
                try {
                    holder.decrement.setForeground(
                            getResources().getDrawable(R.drawable.default_ripple)
                    );
                }
                catch(Throwable t) {
                    t.printStackTrace();
                }
                holder.decrement.setFocusable(true);
                holder.decrement.setClickable(false);
                holder.decrement.setOnClickListener(decrementViewOnClickListener);
            }
            else {
                try {
                    holder.decrement.setForeground(null);
                }
                catch(Throwable t) {
                    t.printStackTrace();
                }
                holder.decrement.setOnClickListener(null);
                holder.decrement.setClickable(false);
                holder.decrement.setFocusable(false);
            }
        }

        /**
         * Delete and unpin are switched together and only for pinned rows; in the enabled branch
         * the listeners are set after setClickable(false), which leaves both clickable.
         */
        private void setRemovable(final MIAViewHolder holder, boolean removable) {
            if(removable) {
                try {
                    holder.delete.setForeground(
                            getResources().getDrawable(R.drawable.default_ripple)
                    );
                    holder.unpin.setForeground(
                            getResources().getDrawable(R.drawable.default_ripple)
                    );
                }
                catch(Throwable t) {
                    t.printStackTrace();
                }
                holder.delete.setFocusable(true);
                holder.delete.setClickable(false);
                holder.delete.setOnClickListener(removeViewOnClickListener);
                holder.unpin.setFocusable(true);
                holder.unpin.setClickable(false);
                holder.unpin.setOnClickListener(unpinViewOnClickListener);
            }
            else {
                try {
                    holder.delete.setForeground(null);
                    holder.unpin.setForeground(null);
                }
                catch(Throwable t) {
                    t.printStackTrace();
                }
                holder.delete.setOnClickListener(null);
                holder.delete.setClickable(false);
                holder.delete.setFocusable(false);
                holder.unpin.setOnClickListener(null);
                holder.unpin.setClickable(false);
                holder.unpin.setFocusable(false);
            }
        }

        /**
         * Goes two parents up from the tapped view to reach the row and asks for its adapter
         * position; onItemRemoved drops NO_POSITION.
         */
        private View.OnClickListener removeViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getMiaCartRecyclerEventListener() != null) {
                    getMiaCartRecyclerEventListener().onItemRemoved(
                            recyclerView.getChildAdapterPosition(
                                    (View)v.getParent().getParent()
                            )
                    );
                }
            }
        };

        private View.OnClickListener unpinViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getMiaCartRecyclerEventListener() != null) {
                    getMiaCartRecyclerEventListener().onItemUnpinned(
                            recyclerView.getChildAdapterPosition(
                                    (View)v.getParent().getParent()
                            )
                    );
                }
            }
        };

        /**
         * The quantity buttons sit one level deeper than delete and unpin, so three parents up
         * reach the row.
         */
        private View.OnClickListener incrementViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getMiaCartRecyclerEventListener() != null) {
                    getMiaCartRecyclerEventListener().onItemIncrement(
                            recyclerView.getChildAdapterPosition(
                                    (View)v.getParent().getParent().getParent()
                            )
                    );
                }
            }
        };

        private View.OnClickListener decrementViewOnClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(getMiaCartRecyclerEventListener() != null) {
                    getMiaCartRecyclerEventListener().onItemDecrement(
                            recyclerView.getChildAdapterPosition(
                                    (View)v.getParent().getParent().getParent()
                            )
                    );
                }
            }
        };

        /*
         * View holder for a cart item.
         */
        class MIAViewHolder extends AbstractSwipeableItemViewHolder {
            public View view;
            public ImageView image;
            public TextView title;
            public TextView size_key;
            public TextView size_value;
            public TextView price_key;
            public TextView price_value;
            public TextView increment;
            public TextView count;
            public TextView decrement;
            public View delete;
            public View unpin;
            public View separator;
            public TextView removeUpside;
            /**
             * Written by onSwipeItem and read by PinResultAction when the slide ends, to tell the
             * listener which side the row was pinned to.
             */
            public boolean toLeft;

            /**
             * Looks up every row view once; the max swipe amounts of -1 and 1 limit a swipe to one
             * full width in each direction.
             */
            public MIAViewHolder(View view) {
                super(view);
                this.view = view;
                image = (ImageView) this.view.findViewById(R.id.image);
                title = (TextView) this.view.findViewById(R.id.title);
                size_key = (TextView) this.view.findViewById(R.id.size_key);
                size_value = (TextView) this.view.findViewById(R.id.size_value);
                price_key = (TextView) this.view.findViewById(R.id.price_key);
                price_value = (TextView) this.view.findViewById(R.id.price_value);
                increment = (TextView) this.view.findViewById(R.id.increment);
                count = (TextView) this.view.findViewById(R.id.count);
                decrement = (TextView) this.view.findViewById(R.id.decrement);
                delete = this.view.findViewById(R.id.delete);
                unpin = this.view.findViewById(R.id.unpin);
                separator = this.view.findViewById(R.id.separator);
                removeUpside = (TextView) this.view.findViewById(R.id.removeUpside);
                toLeft = false;
                setMaxLeftSwipeAmount(-1.0f);
                setMaxRightSwipeAmount(1.0f);
            }

            /**
             * Only the child with id swipeableView slides; the rest of the row stays in place
             * behind it.
             */
            @Override
            public View getSwipeableContainerView() {
                return view.findViewById(R.id.swipeableView);
            }
        }

        /**
         * Called from changeData so the adapter reads the same array the activity edits.
         */
        public void setData(JSONArray data) {
            this.data = data;
        }
    }

    public static boolean isItemPinned(JSONObject item) {
        // optString gives "" for a missing key, so items without "pinned", and null items, count
        // as unpinned.
        return item != null && item.optString("pinned") != null && item.optString("pinned").equalsIgnoreCase("yes");
    }

    public static boolean isItemPinnedToLeft(JSONObject item) {
        // Any value other than "left" in any case, including a missing one, means the row is
        // pinned to the right.
        return item != null && item.optString("pinnedTo") != null && item.optString("pinnedTo").equalsIgnoreCase("left");
    }

    /**
     * Points activity, layout manager and adapter at the same array and posts the rebind, then
     * chooses LIST or NO_DATA and hides the edit button when the list is null or empty. A failure
     * while updating the adapter is printed, and the visibility is still updated.
     */
    private void changeData(JSONArray data) {
        try {
            this.data = data;
            layoutManager.setData(data);
            adapter.setData(data);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    adapter.notifyDataSetChanged();
                }
            });
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        updateVisibilityState((data != null && data.length() > 0) ?
                VisibilityState.LIST :
                VisibilityState.NO_DATA);
        // Update edit button.
        auxiliary.setVisibility((data != null && data.length() > 0) ?
                View.VISIBLE :
                View.GONE);
    }

    /**
     * Visibility states of the cart controller view.
     */
    enum VisibilityState {
        /**
         * NONE hides list and empty view alike and is used while a load is in progress.
         */
        NONE,
        LIST,
        NO_DATA
    }

    /**
     * Changes the visibility of different elements of the cart controller view.
     * @param visibilityState The type of requested visibility state.
     */
    private void updateVisibilityState(final VisibilityState visibilityState) {
        // Runs on the main looper; NO_DATA also puts the empty-cart container, when one was
        // configured, inside no_data_container before showing it.
        handler.post(new Runnable() {
            @Override
            public void run() {
                switch (visibilityState) {
                    case NONE:
                        pullToRefresh.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        checkout_container.setVisibility(View.GONE);
                        no_data_container.setVisibility(View.GONE);
                        list_container.setVisibility(View.GONE);
                        break;
                    case NO_DATA:
                        pullToRefresh.setVisibility(View.GONE);
                        recyclerView.setVisibility(View.GONE);
                        checkout_container.setVisibility(View.GONE);
                        if (emptyCartContainer != null) showContainer(emptyCartContainer);
                        no_data_container.setVisibility(View.VISIBLE);
                        list_container.setVisibility(View.GONE);
                        break;
                    case LIST:
                        pullToRefresh.setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.VISIBLE);
                        checkout_container.setVisibility(View.VISIBLE);
                        no_data_container.setVisibility(View.GONE);
                        list_container.setVisibility(View.VISIBLE);
                        break;
                }
            }
        });
    }
}
