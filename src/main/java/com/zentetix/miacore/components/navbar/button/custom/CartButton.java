/*
 * Builds a navigation-bar cart button whose icon carries a small item counter and pops when the
 * count changes. The base constructor still builds its own view, but this class replaces it:
 * getView returns a FrameLayout holding the icon and the counter, and styling and icon codes go to
 * the icon. The icon's look comes from the navbar icon color, then the rules' tint color, then the
 * cart_button_style_json key, each overriding the last. Callers hand the callback from
 * getOnCartUpdated to the cart; each count it reports is shown on the main thread and, after the
 * first report, pops the icon when the number differs from the one shown.
 */
package com.zentetix.miacore.components.navbar.button.custom;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.animation.FastOutSlowInInterpolator;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.components.navbar.button.base.Button;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.mcommerce.interfaces.OnCartUpdated;
import com.zentetix.miacore.utils.UXUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class CartButton extends Button {

    private FrameLayout container;
    private ValueAnimator animator;
    private AppCompatTextView icon, counter;
    private OnCartUpdated onCartUpdated;

    private boolean firstTime = true;

    public CartButton(Context context, JSONObject rules) {
        super(context, rules);

        // - Initialize Animator

        if (animator == null) {

            // The value runs from 0 to pi, so its sine rises to 1 halfway and falls back to 0,
            // making the icon grow and shrink back in one pass of 325 ms.
            animator = ValueAnimator.ofFloat(0f, (float) Math.PI);
            animator.setStartDelay(0);
            animator.setDuration(325);
            animator.setInterpolator(new FastOutSlowInInterpolator());
            animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // At the midpoint sin(pi/2) = 1, so the scale peaks at 1.275; at both ends it
                    // is 1.
                    float scale = (float)(Math.sin((float) animation.getAnimatedValue()) * 0.275);
                    icon.setScaleX(1f + scale);
                    icon.setScaleY(1f + scale);
                }
            });
            animator.addListener(new Animator.AnimatorListener() {
                @Override public void onAnimationStart(Animator animation) {}
                @Override public void onAnimationRepeat(Animator animation) {}
                // Resetting on end and on cancel keeps the icon at full size even when a run is
                // cut short by a restart.
                @Override public void onAnimationEnd(Animator animation) {
                    icon.setScaleX(1f);
                    icon.setScaleY(1f);
                }
                @Override public void onAnimationCancel(Animator animation) {
                    icon.setScaleX(1f);
                    icon.setScaleY(1f);
                }
            });
        }

        // - Initialize Container

        if (container == null) {

            // Same 56 dp square as the base button, for example 112 px at density 2.0, so the
            // container sits in a LinearLayout row like the base view.
            int size = (int) (56f * context.getResources().getDisplayMetrics().density);

            container = new FrameLayout(context);

            LinearLayout.LayoutParams containerLayoutParams = new LinearLayout.LayoutParams(size, size);
            container.setLayoutParams(containerLayoutParams);
            UXUtils.rippleView(container);

            // - Initialize Icon

            icon = new AppCompatTextView(context);

            // The icon fills the whole container, so the centered counter added later draws on top
            // of it.
            FrameLayout.LayoutParams iconLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            iconLayoutParams.gravity = Gravity.CENTER;
            icon.setLayoutParams(iconLayoutParams);
            icon.setGravity(Gravity.CENTER);
            icon.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            icon.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            icon.setTypeface(FontManager.getInstance(context).getFont("webFont"));

            // Tint Color
            if (rules != null && rules.optJSONObject("navbar") != null && rules.optJSONObject("navbar").optString("tint-color", null) != null) {
                icon.setTextColor(ColorParser.parseColor(rules.optJSONObject("navbar").optString("tint-color")));
            }

            /* Apply cart_button_style_json configuration */
            String cart_button_style_json_string = IPConstants.getKeySafely("cart_button_style_json");
            JSONObject cart_button_style_json = null;
            // If the key's value is not valid JSON the error is printed and the icon keeps the
            // color and font set above.
            try {
                cart_button_style_json = new JSONObject(cart_button_style_json_string);
            }catch (JSONException je) {
                je.printStackTrace();
            }

            if (cart_button_style_json != null) {


                // The style's text, color and font replace what was set earlier, including any
                // tint color from the rules.
                icon.setText( cart_button_style_json.optString("text"));

                String color =  cart_button_style_json.optString("color");

                icon.setTextColor(ColorParser.parseColor(color));

                String font =  cart_button_style_json.optString("font_name");

                icon.setTypeface(FontManager.getInstance(context).getFont(font));

            }





            // Added before the counter, so the counter is drawn over the icon in the FrameLayout.
            container.addView(icon);

            // - Initialize Counter

            counter = new AppCompatTextView(context);

            FrameLayout.LayoutParams counterLayoutParams = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            counterLayoutParams.gravity = Gravity.CENTER;
            // The cast applies to the density before the multiply, so a density of 2.75 gives 2 *
            // 3 = 6 px left and 2 * 4 = 8 px bottom margin.
            counterLayoutParams.leftMargin = (int) context.getResources().getDisplayMetrics().density * 3;
            counterLayoutParams.bottomMargin = (int) context.getResources().getDisplayMetrics().density * 4;
            counter.setLayoutParams(counterLayoutParams);
            counter.setGravity(Gravity.CENTER);
            counter.setTextSize(TypedValue.COMPLEX_UNIT_SP,10);
            counter.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_std_nav_cart_number_color")));
            counter.setTypeface(FontManager.getInstance(context).getFont("helveticaneue"));
            // Starts at "0" so the first callback's parse has a number to read.
            counter.setText("0");
            container.addView(counter);
        }

        // - Initialize CartState Updated Callback

        if (onCartUpdated == null) {
            onCartUpdated = new OnCartUpdated() {
                @Override
                public void onCartItemsCountChanged(final int current) {
                    // The callback may be called from any thread, so the counter update and
                    // animation are posted to the main looper.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {

                            int previous;

                            try {

                                // The shown text is the previous count; if it cannot be parsed,
                                // previous is set to current so no pop runs.
                                previous = Integer.parseInt(counter.getText().toString());

                            } catch (Exception e) {

                                previous = current;
                            }

                            counter.setText(String.valueOf(current));

                            // The first report only sets the number; later reports pop the icon
                            // only when the value changed, for example 2 to 3 but not 3 to 3.
                            if (firstTime) {

                                firstTime = false;

                            } else if (previous != current) {

                                // Cancelling first resets the scale through the listener, so a
                                // rapid second change restarts the pop from full size.
                                animator.cancel();
                                animator.start();
                            }
                        }
                    });
                }
            };
        }
    }

    @Override
    public View getView() { return container; }

    @Override
    public void styleView(final JSONObject rule) {

        // Styles the icon rather than the container or the base class view, which getView here
        // does not return.
        if (rule != null && icon != null)  {
            MIAStyler.bindStyle(icon.getContext(), icon, rule);
        }
    }

    @Override
    public void setIconCode(final String iconCode) {

        if ( iconCode == null || iconCode.getBytes().length == 0 ) return;

        icon.setText(Html.fromHtml(iconCode));
    }

    // # GETTERS / SETTERS

    public OnCartUpdated getOnCartUpdated() { return onCartUpdated; }
}
