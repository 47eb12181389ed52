/*
 * Styles the activity's shared app bar from this component's args and the navbar rules: shadow and
 * color, background image, title image or localized title text, and a left button on the root
 * container. Once components are ready, right buttons are built, and each child container forwards
 * its buttons to the root styler. The root keeps one list per container instance id and redraws
 * the right container with its own buttons and those of enabled children, without repeating a
 * button id. Each redraw registers a cart-count listener and links junctions and runtime signals.
 * Change-info payloads wait in a queue until components are ready.
 */
package com.zentetix.miacore.components.navbar;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.AppCompatImageView;
import android.support.v7.widget.AppCompatTextView;
import android.support.v7.widget.CardView;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.MIASquid;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.navbar.button.base.Button;
import com.zentetix.miacore.components.navbar.button.base.ButtonType;
import com.zentetix.miacore.components.navbar.button.custom.CartButton;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NavigationHelper;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.mcommerce.MIAShopCart;
import com.zentetix.miacore.mcommerce.MIAShopCartService;
import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;
import com.zentetix.miacore.objectstore.ObjectStore;
import com.zentetix.miacore.utils.BitmapUtils;
import com.zentetix.miacore.utils.StringUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Pairs the "nav_bar:change_info" receptor with the changeInfo method below, so those payloads go
 * through the change-info queue.
 */
@Receptors({
        @Receptor(value = {"nav_bar:change_info", "changeInfo"})
})
public class MIANavbarStyler extends MIABaseComponent {

    // Views are looked up in the hosting activity's layout rather than inflated here, so any of
    // these may be null when the layout lacks that id, and every styling step checks for that.
    private AppCompatImageView imageBackground;
    private LinearLayout containerLeft;
    private LinearLayout containerRight;
    private AppCompatImageView imageTitle;
    private AppCompatTextView labelTitle;
    private CardView appBarLayout;

    // Becomes true in onComponentsReady; until then, change-info payloads only pile up in the
    // queue.
    private boolean componentsReady;
    // Holds change-info payloads in arrival order; the head is taken first by dequeueChangeInfo.
    private List<Object> changeInfoQueue;


    // Right buttons keyed by the instance id of the container that built them; only the root
    // styler fills this with entries from children, and a new list for the same id replaces the
    // old one.
    private Map<String, ArrayList<Button>> right;
    // Copies of the junctions linked for each container instance id, kept so the next redraw can
    // unlink them before linking again.
    private Map<String, JSONArray> junctions;

    // Listener of the last cart button placed in the right container, registered with the cart
    // service; null when no cart button is shown.
    private OnCartUpdated onCartUpdated;

    public MIANavbarStyler() {
        componentsReady = false;
        changeInfoQueue = new ArrayList<>();
    }

    @Override
    public boolean hasUI() {
        // Reports no UI of its own; the styled views already exist in the activity's layout.
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resets the queue and readiness flag on each create, then binds before styling because
        // every style step reads the fields that bind sets.
        componentsReady = false;
        changeInfoQueue = new ArrayList<>();

        setRetainInstance(true);
        bind();
        style();
        componentIsReady();
    }

    private void bind() {

        appBarLayout = (CardView) getActivity().findViewById(R.id.appbar_layout);

        imageBackground = (AppCompatImageView) getActivity().findViewById(R.id.navbar_image_background);

        containerLeft = (LinearLayout) getActivity().findViewById(R.id.navbar_container_left);
        containerRight = (LinearLayout) getActivity().findViewById(R.id.navbar_container_right);

        imageTitle = (AppCompatImageView) getActivity().findViewById(R.id.navbar_image_title);
        labelTitle = (AppCompatTextView) getActivity().findViewById(R.id.navbar_label_title);

        right = new HashMap<>();
        junctions = new HashMap<>();
    }

    private void style() {
        styleBackground();
        styleImageBackground();
        styleImageTitle();
        styleTextTitle();
        styleContainerLeft();
        // ---> styleContainerRight: executed from #onComponentsReady()
    }

    // Elevation is 4dp unless hide_shadow parses to a positive number or the device is below
    // Lollipop; for example, at density 2.0 the elevation is 8 pixels, while a missing or
    // non-numeric value leaves hide_shadow at 0 and keeps the shadow.
    private void styleBackground() {
        if(appBarLayout != null) {
            int hide_shadow = 0;
            try {
                hide_shadow = Integer.parseInt(getComponent().optJSONObject("args").optString("hide_shadow"));
            } catch(Exception e) {}

            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                hide_shadow = 1;
            }

            appBarLayout.setCardElevation((hide_shadow > 0)?0:(4 * getResources().getDisplayMetrics().density));
            appBarLayout.setMaxCardElevation((hide_shadow > 0)?0:(4 * getResources().getDisplayMetrics().density));
            appBarLayout.setCardBackgroundColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_color")));
            appBarLayout.bringToFront();
        }
    }

    private void styleImageBackground() {
        if(imageBackground != null) {
            String background = "app_std_navbar_image_bg";
            try {
                // The default key survives only when the rules or their navbar object are missing,
                // because the chained call then throws and the assignment never happens.
                background = getRules().optJSONObject("navbar").optString("background-image");
            } catch(Exception e) {}

            Drawable drawable = NavBarUtils.getDrawableFromKey(background, getContext());
            imageBackground.setImageDrawable(drawable);
        }
    }

    private void styleImageTitle() {
        if(imageTitle != null) {
            String key = null;
            try {
                // The null fallback makes an absent title_image key skip the whole image step,
                // leaving the view as it was.
                key = getComponent().optJSONObject("args").optString("title_image", null);
            } catch(Exception e) {}
            if(key != null) {
                try {
                    Bitmap bitmap = NavBarUtils.getBitmapFromKey(key,getContext());
                    if(bitmap == null) {
                        // Throwing here sends a missing bitmap to the same catch that clears the
                        // image, so a bad key shows no image rather than a stale one.
                        throw new Exception();
                    }

                    BitmapDrawable drawable = BitmapUtils.bitmapToBitmapDrawable(bitmap);
                    imageTitle.setImageDrawable(drawable);
                } catch (Exception e) {
                    imageTitle.setImageDrawable(null);
                }
            }
        }
    }

    private void styleTextTitle() {
        // The text title is used only when there is no title image view or it ended up with no
        // drawable.
        if(imageTitle == null || imageTitle.getDrawable() == null) {
            if(labelTitle != null) {

                String text = null;
                try {
                    text = getComponent().optJSONObject("args").optString("title");
                } catch (Exception e) {
                }

                if (text != null && text.length() > 0) {

                    try {
                        // A squid is first resolved against the context and, if that gives nothing
                        // new, against the base container; the result is then localized, trying
                        // localize before localizeRaw and keeping the text unchanged when both
                        // give empty results.
                        if (MIASquid.isSquid(text)) {
                            String normal = MIASquid.get(getContext(), text);

                            if(normal == null || normal.length() == 0 || normal.equalsIgnoreCase(text)) {
                                normal = MIASquid.getContext(getMiaBaseContainer(),text);

                                if (normal != null && normal.length() > 0 && !normal.equalsIgnoreCase(text)) {
                                    text = normal;
                                }
                            } else text = normal;
                        }

                        String localized = null;

                        try {
                            localized = StringUtils.localize(getContext(), text);
                        }
                        catch(Exception ex) {
                            localized = null;
                        }

                        if(localized != null && localized.length() > 0) {
                            text = localized;
                        }
                        else {

                            try {
                                localized = StringUtils.localizeRaw(getContext(), text);
                            }
                            catch(Exception ex) {
                                localized = null;
                            }

                            if(localized != null && localized.length() > 0) {
                                text = localized;
                            }
                        }

                    } catch (Exception e) {
                        e.printStackTrace();
                        text = null;
                    }

                    // A second squid pass covers text that is still a squid after localization,
                    // this time falling back to resolving it against the activity.
                    if (MIASquid.isSquid(text)) {
                        String normal = MIASquid.get(getContext(), text);
                        if(normal == null || normal.length() == 0 || normal.equalsIgnoreCase(text)) {
                            text = MIASquid.getContext(getActivity(),text);
                        } else text = normal;
                    }

                } else {
                    text = null;
                }


                // The literal string "null" is treated like an empty title, so the label keeps its
                // previous text in that case.
                if (text != null && text.length() > 0 && !text.equalsIgnoreCase("null")) {
                    labelTitle.setText(text);

                    try {
                        labelTitle.setTypeface(FontManager.getInstance(getContext()).getFont(getRules().optJSONObject("navbar").optString("font-family")));
                    } catch(Exception e) { e.printStackTrace(); }

                    try {
                        // The size is parsed as a float and cut to a whole number of sp, so "17.8"
                        // becomes 17.
                        labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, (int) Float.parseFloat(getRules().optJSONObject("navbar").optString("font-size")));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // Tint color is applied whenever the rule exists, even when no new title text was
                // set.
                if(getRules() != null && getRules().optJSONObject("navbar") != null && getRules().optJSONObject("navbar").optString("tint-color", null) != null) {
                    labelTitle.setTextColor(ColorParser.parseColor(getRules().optJSONObject("navbar").optString("tint-color")));
                }
            }
        }
    }

    private void styleContainerLeft() {
        // Only the root container draws the left button; child containers leave the left side
        // untouched.
        if(containerLeft != null && isRoot()) {
            Button left = new Button(getContext(), getRules());
            left.setId(null);
            left.setIndex(0);
            left.setType(ButtonType.LEFT);
            left.setData(null);
            left.setInstanceId(getMiaBaseContainer().getInstanceId());
            left.setIconText(NavigationHelper.getLeftIcon(getActivity()));
            left.getView().setVisibility(NavBarUtils.getLeftButtonVisibility(getActivity()));
            // A click goes to the base container's left-click handler, whatever icon
            // NavigationHelper chose.
            left.getView().setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getMiaBaseContainer().onLeftClick();
                }
            });
            containerLeft.removeAllViews();
            containerLeft.addView(left.getView());
        }
    }

    // Builds one Button per JSON object in right_buttons and hands the list over keyed by this
    // container's instance id; non-object entries are skipped but still advance the index.
    private void styleContainerRight() {
        JSONArray buttons = null;
        try {
            buttons = getComponent().optJSONObject("args").optJSONArray("right_buttons");
        } catch(Exception e) {}

        if(buttons != null) {
            ArrayList<Button> bs = new ArrayList<>();
            for(int i = 0; i < buttons.length(); i ++) {
                JSONObject object = buttons.optJSONObject(i);
                if (object != null) {
                    Button button = new Button(getContext(), getRules());
                    // A cart_nav_button becomes a CartButton, whose listener is later registered
                    // for cart counts; a back_button clears the left container and narrows itself
                    // to its content with 4dp side padding.
                    if(object.optString("id","").equalsIgnoreCase("cart_nav_button")) {
                        button = new CartButton(getContext(), getRules());
                    } else if(object.optString("id","").equalsIgnoreCase("back_button")) {
                        if(containerLeft != null) containerLeft.removeAllViews();
                        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams)button.getView().getLayoutParams();
                        lp.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                        button.getView().setLayoutParams(lp);
                        button.getView().setPadding((int)(4 * getResources().getDisplayMetrics().density),0,(int)(4 * getResources().getDisplayMetrics().density),0);
                    }

                    // Applies the "#" selector of each item in the matching named style to the
                    // button in item order; styles without items leave the default look.
                    JSONObject rightStyle = NavBarUtils.getRightButtonStyle(getComponent().optJSONObject("args").optJSONArray("styles"), object.optString("style_name"));
                    if(rightStyle != null && rightStyle.optJSONArray("items") != null) {

                        JSONArray items = rightStyle.optJSONArray("items");
                        for(int j = 0; j < items.length(); j ++) {
                            JSONObject item = items.optJSONObject(j);
                            if(item != null) {
                                JSONObject rules = item.optJSONObject("rules");
                                if(rules != null && rules.has("#")) {
                                    JSONObject selector = rules.optJSONObject("#");
                                    if(selector != null) {
                                        button.styleView(selector);
                                    }
                                }
                            }
                        }

                    }



                    button.setId(object.optString("id"));
                    button.setIndex(i);
                    button.setType(ButtonType.RIGHT);
                    button.setData(object);
                    button.setInstanceId(getMiaBaseContainer().getInstanceId());
                    // The share icon gets a fixed icon text, while every other icon value goes
                    // through setIconCode.
                    if(object.optString("icon") != null && object.optString("icon").equalsIgnoreCase("share")) {
                        button.setIconText("f1e0");
                    } else {
                        button.setIconCode(object.optString("icon"));
                    }

                    // A click sends a dispatch_segue message carrying the button's JSON and fires
                    // onPressed_<id> with the id and onSend_<id> with the whole object; these
                    // names match the runtime signals added in linkRightButtons.
                    button.getView().setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            MessageModel message = new MessageModel(object, null, "dispatch_segue");
                            getDispatcher().dispatchMessageToAllTargeting(onUidRequested(), message);
                            fireSignal("onPressed_" + object.optString("id"), object.optString("id"));
                            fireSignal("onSend_" + object.optString("id"), object);
                        }
                    });

                    bs.add(button);
                }
            }
            onRightButtonsReceived(getMiaBaseContainer().getInstanceId(), bs);
        }
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();
        // The flag is set and the right buttons built before the queue is drained, so queued
        // change-info payloads find the buttons they target.
        componentsReady = true;
        styleContainerRight();
        dequeueChangeInfo();
    }

    @Override
    public Object onMessageReceived(String senderUid, String message, Object object) {
        MessageModel messageModel = null;

        if(object instanceof MessageModel) {
            messageModel = (MessageModel)object;
        }

        // An onClickInterfaceGiven message replaces the click listener of every stored right
        // button whose id equals the extra info, ignoring case; a missing extra info becomes an
        // empty action that matches no button id.
        if(messageModel != null && messageModel.getTrigger_event() != null && messageModel.getTrigger_event().equalsIgnoreCase("onClickInterfaceGiven")) {
            if(messageModel.getMessage() instanceof View.OnClickListener) {
                String action = messageModel.getExtra_info() != null ? messageModel.getExtra_info().toString() : "";
                View.OnClickListener listener = (View.OnClickListener)messageModel.getMessage();

                for(Map.Entry<String, ArrayList<Button>> entry : right.entrySet()) {
                    if (entry != null && entry.getValue() != null) {
                        for (Button b : entry.getValue()) {
                            if (b != null && b.getData() != null && b.getData().optString("id",null) != null) {
                                if(listener != null) {
                                    if(action.equalsIgnoreCase(b.getData().optString("id",null))) {
                                        b.getView().setOnClickListener(listener);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }

        return null;
    }


    @Override
    public void onResume() {
        super.onResume();

        // Cart work runs only while a cart button listener is registered; the fixed channel gets a
        // new cart the first time, with the user id, any stored session id and POST, and is
        // updated after that.
        if(onCartUpdated != null) {
            if (MIAShopCartService.getService().getChannelWithId("testChannel") == null) {
                MIAShopCartService.getService().createNewChannelWithId("testChannel");

                JSONObject parameters = new JSONObject();
                try {
                    parameters.put("userid", getContext().getResources().getString(R.string.user_id));

                    ObjectStore objectStore = new ObjectStore(getContext());
                    if (objectStore.contains("cart_session_id"))
                        parameters.put("session_id", objectStore.get("cart_session_id", String.class));

                    parameters.put("method", "POST");
                } catch (JSONException je) {
                    je.printStackTrace();
                }

                MIAShopCartService.getService().createNewCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), parameters, new ShopCartBlock() {
                    @Override
                    public void onCallback(MIAShopCart cart, Object error, boolean success) {
                        // Success broadcasts the cart's count to all cart listeners, while failure
                        // sets only this styler's listener to zero.
                        if (success && cart != null) {
                            MIAShopCartService.getService().callOnCartUpdatedListeners(cart.getCount());
                        } else {
                            if (onCartUpdated != null)
                                onCartUpdated.onCartItemsCountChanged(0);
                        }
                    }
                });

            } else {

                MIAShopCartService.getService().updateCartForChannel(MIAShopCartService.getService().getChannelWithId("testChannel"), new ShopCartBlock() {
                    @Override
                    public void onCallback(MIAShopCart cart, Object error, boolean success) {
                        if (success && cart != null) {
                            MIAShopCartService.getService().callOnCartUpdatedListeners(cart.getCount());
                        } else {
                            if (onCartUpdated != null)
                                onCartUpdated.onCartItemsCountChanged(0);
                        }
                    }
                });
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the cart listener so the service stops calling into this destroyed
        // component.
        if(MIAShopCartService.getService() != null && onCartUpdated != null) {
            MIAShopCartService.getService().removeOnCartUpdatedListener(onCartUpdated);
            onCartUpdated = null;
        }
    }

    private boolean isRoot() {
        return !getMiaBaseContainer().isChildController();
    }

    // Root stores the list under the instance id and redraws; a child passes it to its parent's
    // std_navbar_styler, which forwards again until the root is reached.
    public void onRightButtonsReceived(String instanceId, ArrayList<Button> buttons) {

        if(isRoot()) {
            if(right != null) {
                if(right.containsKey(instanceId)) {
                    right.remove(instanceId);
                }
                right.put(instanceId, buttons);
            }
            updateRightButtons();
        } else {
            MIANavbarStyler parent = (MIANavbarStyler)getMiaBaseContainer().getParent().getComponentByName("std_navbar_styler");
            if(parent != null) {
                parent.onRightButtonsReceived(instanceId, buttons);
            }
        }
    }


    // Rebuilds the right side from scratch: clears the views, drops the old cart listener, then
    // gathers this container's buttons and those of each child that can still be found and is
    // enabled.
    public void updateRightButtons() {
        if(containerRight != null) {
            containerRight.removeAllViews();
        }

        if(onCartUpdated != null) {
            MIAShopCartService.getService().removeOnCartUpdatedListener(onCartUpdated);
            onCartUpdated = null;
        }

        HashMap<String,ArrayList<Button>> buttons = new HashMap<>();
        if(right.get(getMiaBaseContainer().getInstanceId()) != null) {
            buttons.put(getMiaBaseContainer().getInstanceId(),right.get(getMiaBaseContainer().getInstanceId()));
        }

        for(Map.Entry<String, ArrayList<Button>> entry : right.entrySet()) {
            if(entry != null && entry.getKey() != null && !entry.getKey().equalsIgnoreCase(getMiaBaseContainer().getInstanceId())) {
                MIABaseContainer container = getMiaBaseContainer().findChildByInstanceId(entry.getKey());
                if(container != null && container.isEnabled() && entry.getValue() != null) {
                    buttons.put(entry.getKey(), entry.getValue());
                }
            }
        }

        inflateRightButtons(buttons);
        linkRightButtons(buttons);
    }

    // Public entry for change-info payloads; it only enqueues, so a payload that arrives early
    // waits for onComponentsReady.
    public void changeInfo(Object object) {
        enqueueChangeInfo(object);
    }

    private void enqueueChangeInfo(Object object) {
        changeInfoQueue.add(object);
        if(componentsReady) {
            dequeueChangeInfo();
        }
    }

    // Takes one payload from the head; on the root a JSONObject updates the tag and icon of
    // buttons whose id matches button_id, redraws, and calls itself to take the next one, while a
    // child hands the payload to its parent's queue.
    private void dequeueChangeInfo() {
        if(changeInfoQueue.size() != 0) {
            Object object = changeInfoQueue.remove(0);
            if(isRoot()) {
                if(object != null && object instanceof JSONObject) {
                    JSONObject json = (JSONObject)object;

                    for(Map.Entry<String, ArrayList<Button>> entry : right.entrySet()) {
                        if (entry != null && entry.getValue() != null) {
                            for (Button b : entry.getValue()) {
                                // For example, a payload with button_id "cart_nav_button" updates
                                // every stored button with that id, whichever container it came
                                // from.
                                if (b != null && b.getData() != null && b.getData().optString("id", "").equalsIgnoreCase(json.optString("button_id"))) {
                                    JSONObject data = b.getData();
                                    try {
                                        data.put("tag", json.opt("tag"));
                                    } catch(Exception e){ e.printStackTrace(); }
                                    b.setIconCode(json.optString("title"));
                                    b.setData(data);
                                }
                            }
                        }
                    }

                    updateRightButtons();
                    dequeueChangeInfo();
                }
            } else {
                MIANavbarStyler parent = (MIANavbarStyler)getMiaBaseContainer().getParent().getComponentByName("std_navbar_styler");
                if(parent != null) {
                    parent.changeInfo(object);
                }
            }
        }
    }

    // Adds buttons to the right container, keeping only the first button for each id in whatever
    // order the map yields its lists; a button without an id counts as id "", so later ones
    // without an id are left out.
    private void inflateRightButtons(HashMap<String,ArrayList<Button>> buttons) {
        if (containerRight != null && buttons != null) {

            onCartUpdated = null;

            ArrayList<String> blacklist = new ArrayList<>();
            for(Map.Entry<String, ArrayList<Button>> entry : buttons.entrySet()) {
                if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                    for (Button b : entry.getValue()) {
                        if (b != null && !blacklist.contains(b.getData().optString("id", ""))) {
                            blacklist.add(b.getData().optString("id", ""));
                            containerRight.addView(b.getView());

                            if(b instanceof CartButton) {
                                // With several cart buttons shown, each is registered, but the
                                // field keeps only the last listener, and only that one is removed
                                // on the next redraw.
                                onCartUpdated = ((CartButton)b).getOnCartUpdated();
                                MIAShopCartService.getService().addOnCartUpdatedListener(onCartUpdated);
                            }
                        }
                    }
                }
            }
        }
    }

    // The entry for this container's own id links against this container; any other id is looked
    // up among its children, and a child that is not found is skipped by the overload.
    private void linkRightButtons(HashMap<String,ArrayList<Button>> buttons) {
        for(Map.Entry<String, ArrayList<Button>> entry : buttons.entrySet()) {
            if (entry != null && entry.getKey() != null && entry.getValue() != null) {
                if (entry.getKey().equalsIgnoreCase(getMiaBaseContainer().getInstanceId())) {
                    linkRightButtons(getMiaBaseContainer(), entry.getValue());
                } else {
                    linkRightButtons(getMiaBaseContainer().findChildByInstanceId(entry.getKey()), entry.getValue());
                }
            }
        }
    }

    private void linkRightButtons(MIABaseContainer container, ArrayList<Button> buttons) {
        if(container != null) {

            MIANavbarStyler navbar = (MIANavbarStyler)container.getComponentByName("std_navbar_styler");
            if (navbar != null) {

                // Before linking again, unlinks the junctions recorded for this container and
                // removes any runtime signals whose ids belong to these buttons, so repeated
                // redraws do not stack duplicates.
                if (junctions.containsKey(container.getInstanceId())) {

                    container.getJunctionProcessor().unlinkJunctions(junctions.get(container.getInstanceId()), container.getComponents());

                    /* UNLINK RUNTIME SIGNALS */
                    if (navbar.runtimeSignals != null && navbar.runtimeSignals.size() > 0) {
                        for (Button b : buttons) {
                            if (b != null && b.getData() != null) {

                                ArrayList<Signal.Runtime> toRemove = new ArrayList<>();

                                for (Signal.Runtime signal : navbar.runtimeSignals) {
                                    if (signal != null && signal.getId() != null) {
                                        if (signal.getId().equalsIgnoreCase(buildSignalId(b,".pressed"))
                                                || signal.getId().equalsIgnoreCase(buildSignalId(b,".send_object"))) {
                                            Logger.onChannel(Channel.DEBUG,"JUNCTION: ---> removing runtimeSignal to navbar : " + signal.getId());
                                            toRemove.add(signal);
                                        }
                                    }
                                }

                                if (toRemove.size() > 0) {
                                    navbar.runtimeSignals.removeAll(toRemove);
                                }

                            }
                        }
                    }

                    junctions.remove(container.getInstanceId());
                }

                /* LINK SIGNALS/JUNCTIONS */
                JSONArray junctions = container.getJunctions();
                JSONArray junctionsToAdd = new JSONArray();

                if(junctions != null) {
                    for(int i = 0; i < junctions.length(); i ++) {
                        JSONObject junction = junctions.optJSONObject(i);
                        // Only valid junctions whose sender is the navbar's uid are kept, each
                        // deep-copied through a string round trip so later changes to the
                        // container's array do not reach the stored copy.
                        if(container.getJunctionProcessor().isJunctionValid(junction) && junction.optString("sender", "").equalsIgnoreCase(navbar.onUidRequested())) {
                            try {
                                JSONObject copy = new JSONObject(junction.toString());
                                junctionsToAdd.put(copy);
                            } catch(JSONException je) {
                                je.printStackTrace();
                            }
                        }
                    }
                }

                if(junctions != null) {
                    // An existing record for the container is left in place, and an empty result
                    // records nothing, so linkJunctions may get null.
                    if(!this.junctions.containsKey(container.getInstanceId()) && junctionsToAdd.length() > 0) {
                        this.junctions.put(container.getInstanceId(), junctionsToAdd);
                    }
                }

                if(buttons != null) {
                    for(Button b : buttons) {
                        if(b != null && b.getData() != null) {

                            Logger.onChannel(Channel.DEBUG,"JUNCTION: ---> adding runtimeSignal to navbar : " + buildSignalId(b,".pressed"));
                            // Adds a runtime signal for each button, for example id
                            // "navbar.button.cart_nav_button.pressed" under the name
                            // "onPressed_cart_nav_button", matching what the click listener fires.
                            navbar.runtimeSignals.add(new Signal.Runtime(buildSignalId(b,".pressed"), buildSignalName("onPressed_",b)));
                            Logger.onChannel(Channel.DEBUG,"JUNCTION: ---> adding runtimeSignal to navbar : " + buildSignalId(b,".send_object"));
                            navbar.runtimeSignals.add(new Signal.Runtime(buildSignalId(b,".send_object"), buildSignalName("onSend_",b)));

                        }
                    }

                    container.getJunctionProcessor().linkJunctions(this.junctions.get(container.getInstanceId()),container.getComponents());
                }

            }

        }
    }

    // Returns null for a button without data; otherwise "navbar.button." plus the id plus the
    // action, so an absent id appears as "null".
    private static String buildSignalId(Button b, String action) {
        if(b == null || b.getData() == null) {
            return null;
        }
        return ("navbar.button." + b.getData().opt("id")) + action;
    }

    // Joins the prefix and the button id, so "onSend_" with id "share" gives "onSend_share"; a
    // button without data yields null.
    private static String buildSignalName(String action, Button b) {
        if(b == null || b.getData() == null) {
            return null;
        }
        return (action + b.getData().opt("id"));
    }
}
