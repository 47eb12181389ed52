/*
 * Builds a tappable card showing a one-line title and, when the args give one, a disclosure glyph
 * in the FontAwesome font beside it. onCreateView reads title_text and disclosure_text from the
 * component's args, assembles a CardView holding a horizontal row of the two texts, and styles it
 * through setMIAUIKitState with the component's rules; onViewCreated then reports the component
 * ready. The r_data receptor stores a payload that each tap sends out with the s_touched_up
 * signal. Style rules go whole to the card, while the title gets them with the container-only
 * properties stripped by removeContainerStyles.
 */
package com.zentetix.miacore.components;

import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.CardView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.style.Styler;
import com.zentetix.miacore.utils.CardViewUtils;
import com.zentetix.miauikit.MIAUIKitViewState;

import java.util.Iterator;

import org.json.JSONObject;

@Receptors({
    @Receptor({"r_data", "onData"})
})
@Signals({
    @Signal({"s_touched_up", "onTouchedUp"})
})
public class MIAButtonComponent extends MIABaseComponent {


    //Properties
    private String title_text = "";
    private String disclosure_text = "";


    //State
    private MIAUIKitViewState state = MIAUIKitViewState.NORMAL;

    //View
    private CardView root;
    private TextView title_text_view;
    private TextView disclosure_text_view;

    //Data
    private Object data = null;


    @Override
    public boolean hasUI() {
        return true;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);

        //Information
        try {
            // If args is missing, optJSONObject gives null and the call throws; the catch then
            // keeps the empty default.
            title_text = getComponent().optJSONObject("args").optString("title_text");
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            disclosure_text = getComponent().optJSONObject("args").optString("disclosure_text");
        } catch (Exception e) {
            e.printStackTrace();
        }


        //View
        root = new CardView(getContext());
        root.setTag("#");
        root.setCardElevation(0);
        root.setRadius(0);
        // The card copies its width from the container's layout params, so container and its
        // params must be non-null here; the height wraps the content.
        ViewGroup.LayoutParams root_p = new ViewGroup.LayoutParams(container.getLayoutParams().width, ViewGroup.LayoutParams.WRAP_CONTENT);
        root.setLayoutParams(root_p);
        // Clickable and focusable so that the ripple foreground, set only on API 23 and up, reacts
        // to touches.
        root.setClickable(true);
        root.setFocusable(true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            root.setForeground(getResources().getDrawable(R.drawable.default_ripple));
        }
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Sends whatever onData last stored, or null if no r_data payload has arrived yet.
                fireSignal("onTouchedUp", data);
            }
        });


        //Inner Cell
        int inner_width = ViewGroup.LayoutParams.WRAP_CONTENT;
        // With a disclosure, the row spans the card and the title gets width 0 with weight 1
        // below, so the title takes all the space the glyph leaves and the glyph sits at the right
        // end; without one, both wrap and the row is centred in the card.
        if (disclosure_text != null && disclosure_text.length() > 0 && !disclosure_text.equalsIgnoreCase("")){
            inner_width = ViewGroup.LayoutParams.MATCH_PARENT;
        }
        int content_text_width = ViewGroup.LayoutParams.WRAP_CONTENT;
        if (disclosure_text != null && disclosure_text.length() > 0 && !disclosure_text.equalsIgnoreCase("")){
            content_text_width = 0;
        }
        LinearLayout inner_cell = new LinearLayout(getContext());
        FrameLayout.LayoutParams inner_cell_p = new FrameLayout.LayoutParams(inner_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        inner_cell_p.gravity = Gravity.CENTER;
        inner_cell.setLayoutParams(inner_cell_p);
        // 40 dp converted to pixels; for example at density 2.0 the row is at least 80 px tall.
        inner_cell.setMinimumHeight((int)(40*getResources().getDisplayMetrics().density));
        inner_cell.setOrientation(LinearLayout.HORIZONTAL);
        inner_cell.setGravity(Gravity.CENTER);
        root.addView(inner_cell);

        //Title Text
        title_text_view = new TextView(getContext());
        LinearLayout.LayoutParams title_text_view_p = new LinearLayout.LayoutParams(content_text_width, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Weight only goes with the zero width, which is chosen just when a disclosure is given.
        if (content_text_width == 0) {
            title_text_view_p.weight = 1;
        }
        title_text_view_p.gravity = Gravity.CENTER;
        title_text_view.setTag("title");
        title_text_view.setLayoutParams(title_text_view_p);
        title_text_view.setGravity(Gravity.CENTER);
        title_text_view.setTextColor(Color.BLACK);
        title_text_view.setTextSize(14);
        title_text_view.setLines(1);
        title_text_view.setTypeface(FontManager.getInstance(getContext()).getFont(""));
        title_text_view.setText(title_text);
        title_text_view.setPadding(
            getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
            getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
            getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
            getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
        inner_cell.addView(title_text_view);


        //Title Disclosure
        disclosure_text_view = new TextView(getContext());
        disclosure_text_view.setTag("disclosure");
        LinearLayout.LayoutParams disclosure_text_view_p = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        disclosure_text_view_p.gravity = Gravity.CENTER;
        disclosure_text_view.setLayoutParams(disclosure_text_view_p);
        disclosure_text_view.setGravity(Gravity.CENTER);
        disclosure_text_view.setTextColor(Color.BLACK);
        disclosure_text_view.setTextSize(14);
        disclosure_text_view.setLines(1);
        disclosure_text_view.setTypeface(FontManager.getInstance(getContext()).getFont("FontAwesome"));
        disclosure_text_view.setText(disclosure_text);
        disclosure_text_view.setPadding(
            getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
            getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny),
            getResources().getDimensionPixelOffset(R.dimen.default_margin_small),
            getResources().getDimensionPixelOffset(R.dimen.default_margin_tiny));
        inner_cell.addView(disclosure_text_view);
        // Kept in the row but GONE, so it takes no space and the title stays centred when the args
        // give no disclosure.
        if (disclosure_text == null || disclosure_text.isEmpty()) {
            disclosure_text_view.setVisibility(View.GONE);
        }


        //CardView fix
        CardViewUtils.fixCardViewRadiusOnPreLollipop(root);


        //Refresh State
        setMIAUIKitState(MIAUIKitViewState.NORMAL, getRules());

        return root;
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Component
        componentIsReady();

    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();



    }


    // Messages are ignored; the button talks to others only through its receptor and signal.
    @Override
    public Object onMessageReceived(String uid, String event_loop_uid, Object message) {
        return null;
    }








    /**
     * Receptors
     */


    @Override
    public void setMIAUIKitState(MIAUIKitViewState state, Object rules) {
        super.setMIAUIKitState(state, rules);
        // The state receptors pass their payload: the component's own rules style the state.
        if (!(rules instanceof JSONObject)) rules = getRules();

        //Apply Rules
        if (rules != null && rules instanceof JSONObject) {


            //Container
            JSONObject rules_object = (JSONObject) rules;

            //Highlighted State
            if (state != MIAUIKitViewState.HIGHLIGHTED) {
                // HIGHLIGHTED is never stored, so this.state keeps the last other state; while
                // highlighted, that state is passed as the base to style over, and setting it
                // again ends the highlight.
                this.state = state;
            }


            //Style
            Styler.applyStyleFromState(getContext(),
                    root,
                    rules_object,
                    state,
                    (state == MIAUIKitViewState.HIGHLIGHTED ? this.state : MIAUIKitViewState.NORMAL));

            //Remove Container Styles
            rules_object = removeContainerStyles(rules_object);


            //Style
            Styler.applyStyleFromState(getContext(),
                    title_text_view,
                    rules_object,
                    state,
                    (state == MIAUIKitViewState.HIGHLIGHTED ? this.state : MIAUIKitViewState.NORMAL));

        }

    }




    // Receptor for r_data; the stored value is not shown or styled, only sent with the next tap.
    private void onData(Object o) {

        //Set the data
        this.data = o;

    }





    /**
     * Helpers
     */


    private JSONObject removeContainerStyles(JSONObject rules) {
        //Result
        JSONObject result = new JSONObject();

        // An exception stops the work part-way and the method returns whatever result holds so
        // far.
        try {


            //Build initial result
            Iterator keys = rules.keys();
            while (keys.hasNext()) {
                // Values other than group objects, such as plain strings or numbers, are put into
                // the result as they are.
                String key = (String)keys.next();
                Object value = rules.opt(key);
                // Groups are copied, so that stripping them leaves the given rules whole.
                if (value instanceof JSONObject) value = new JSONObject(value.toString());
                result.put(key, value);
            }


            //Remove style properties
            Iterator keys_res = result.keys();
            // Each group object loses the card-only properties (background image, border, content
            // alignment, shadow, gradient, roundness); for example a group holding border-width
            // and one other key keeps only the other key for the title.
            while (keys_res.hasNext()) {
                String key = (String)keys_res.next();
                Object value = result.opt(key);

                //Is JSON Object
                if (value instanceof JSONObject) {


                    //To JSONObject
                    JSONObject json_object = (JSONObject) value;
                    json_object.remove("background-image");
                    json_object.remove("border-radius");
                    json_object.remove("border-width");
                    json_object.remove("border-color");
                    json_object.remove("content-horizontal-align");
                    json_object.remove("content-vertical-align");
                    json_object.remove("shadow-color");
                    json_object.remove("shadow-radius");
                    json_object.remove("shadow-offset");
                    json_object.remove("linear-gradient");
                    json_object.remove("roundness");

                    //Add to result
                    result.put(key, json_object);


                } else {


                    //Add to result
                    result.put(key, value);

                }

            }



        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }


}
