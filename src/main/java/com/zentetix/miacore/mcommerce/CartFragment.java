package com.zentetix.miacore.mcommerce;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.mcommerce.interfaces.ShopCartBlock;

import org.json.JSONObject;

import java.util.Locale;

/**
 * The cart panel's content (CartPanel): the cart of the cart service's channel "testChannel", read
 * again from the server at each load, a row for each item (title and quantity) and the item count
 * with the total, and a close button when asked for. It is opened once the cart has been shown,
 * and closed (hidden) by close() until the next load. The registries and ui_component of the page
 * that loads it do not change what it shows; appear_animation, an Animation or an animation
 * resource id, is played at each load.
 */
public class CartFragment extends Fragment {

    private enum State { LOADING, OPENED, CLOSED }

    private State state = State.LOADING;

    private Object appearAnimation;

    private boolean showCloseButton;

    private final Handler handler = new Handler(Looper.getMainLooper());

    public static CartFragment newInstance(JSONObject registries, JSONObject ui_component, Object appear_animation, boolean show_close_btn) {
        CartFragment cartFragment = new CartFragment();
        cartFragment.appearAnimation = appear_animation;
        cartFragment.showCloseButton = show_close_btn;
        return cartFragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mia_cart_panel, container, false);
        View close = view.findViewById(R.id.cart_panel_close);
        close.setVisibility(showCloseButton ? View.VISIBLE : View.GONE);
        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                close();
            }
        });
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        load(null, null, appearAnimation);
    }

    /**
     * Shows the panel again and reads the cart from the server; a channel without a cart shows
     * an empty cart. Before the panel's view exists, the load waits for it.
     */
    public void load(JSONObject registries, JSONObject ui_component, Object appear_animation) {
        state = State.LOADING;
        appearAnimation = appear_animation;
        if (getView() == null) {
            return;
        }
        getView().setVisibility(View.VISIBLE);
        if (appear_animation instanceof Animation) {
            getView().startAnimation((Animation) appear_animation);
        } else if (appear_animation instanceof Integer) {
            getView().startAnimation(AnimationUtils.loadAnimation(getContext(), (Integer) appear_animation));
        }
        MIAShopCartChannel channel = MIAShopCartService.getService().getChannelWithId("testChannel");
        if (channel == null) {
            show(null);
        } else {
            MIAShopCartService.getService().updateCartForChannel(channel, new ShopCartBlock() {
                @Override
                public void onCallback(final MIAShopCart cart, Object error, boolean success) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            show(cart);
                        }
                    });
                }
            });
        }
    }

    private void show(MIAShopCart cart) {
        if (getView() == null || state == State.CLOSED) {
            return;
        }
        LinearLayout items = (LinearLayout) getView().findViewById(R.id.cart_panel_items);
        items.removeAllViews();
        if (cart != null) {
            for (MIAShopItem item : cart.getItems()) {
                TextView row = new TextView(getContext());
                row.setTextColor(getResources().getColor(R.color.cart_text));
                row.setText(getString(R.string.cart_panel_row, item.getItem().optString("title"), item.getItem().optString("qty")));
                items.addView(row);
            }
        }
        ((TextView) getView().findViewById(R.id.cart_panel_total)).setText(getString(R.string.cart_panel_total,
                cart != null ? cart.getCount() : 0, cart != null && cart.getCurrency() != null ? cart.getCurrency() : "",
                String.format(Locale.ROOT, "%.2f", cart != null ? cart.getTotal() : 0f)));
        state = State.OPENED;
    }

    /**
     * Hides the panel until the next load.
     */
    public void close() {
        state = State.CLOSED;
        if (getView() != null) {
            getView().setVisibility(View.GONE);
        }
    }

    public boolean isOpened() {
        return state == State.OPENED;
    }

    public boolean isClosed() {
        return state == State.CLOSED;
    }
}
