/*
 * Builds a square, text-based navigation-bar button. The constructor creates a centered text view
 * drawn with the icon web font and colored from the app's navbar icon color or, when given, the
 * rules' navbar tint-color. Icons are set as HTML-decoded glyph text, either directly or through a
 * lookup from an icon name, and styling rules are applied through the shared styler. The id,
 * index, data, type and instance id fields are plain properties for callers to track the button;
 * the class itself never reads them.
 */
package com.zentetix.miacore.components.navbar.button.base;

import android.content.Context;
import android.support.v7.widget.AppCompatTextView;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import com.zentetix.miacore.components.MIAStyler;
import com.zentetix.miacore.core.ColorParser;
import com.zentetix.miacore.core.FontManager;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.utils.UXUtils;
import com.zentetix.miacore.utils.Utils;

import org.json.JSONObject;

public class Button {

    private AppCompatTextView view;

    private String id;
    private int index;
    private JSONObject data;
    private ButtonType type;
    private String instanceId;

    public Button(Context context, final JSONObject rules) {

        if (view == null) {

            // 56 is scaled by screen density to pixels, so a density of 2.0 gives a 112 by 112 px
            // button; the layout params assume a LinearLayout parent.
            int size = (int) (56f * context.getResources().getDisplayMetrics().density);
            view = new AppCompatTextView(context);
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(size, size);
            view.setLayoutParams(buttonParams);
            view.setGravity(Gravity.CENTER);
            view.setTextSize(TypedValue.COMPLEX_UNIT_SP,18);
            view.setTextColor(ColorParser.parseColor(IPConstants.getKeySafely("app_navbar_icons_color")));
            view.setTypeface(FontManager.getInstance(context).getFont("webFont"));
            UXUtils.rippleView(view);

            // Tint color
            if (rules != null && rules.optJSONObject("navbar") != null && rules.optJSONObject("navbar").optString("tint-color", null) != null) {
                // Applied after the default color so it overrides it; the null fallback in
                // optString means a missing tint-color key skips this step.
                view.setTextColor(ColorParser.parseColor(rules.optJSONObject("navbar").optString("tint-color")));
            }
        }
    }

    public View getView() {
        return view;
    }

    public void styleView(final JSONObject rule) {

        if (rule != null && view != null)  {
            MIAStyler.bindStyle(view.getContext(), view, rule);
        }
    }

    public void setIconText(final String iconText) {

        // Null or empty text is ignored; otherwise the name is mapped to its glyph, and the view
        // changes only when that lookup yields a non-empty code.
        if ( iconText == null || iconText.getBytes().length == 0 ) return;

        String iconCode = Utils.getIconCharacter (iconText);
        if ( iconCode != null && iconCode.getBytes().length != 0 ) {
            setIconCode (iconCode);
        }
    }

    public void setIconCode(final String iconCode) {

        if ( iconCode == null || iconCode.getBytes().length == 0 ) return;

        // The code goes through Html.fromHtml so an entity form of a glyph is decoded into the
        // character the web font draws.
        view.setText(Html.fromHtml(iconCode));
    }

    // # GETTERS / SETTERS

    public String getId() { return id; }

    public void setId(String id) { this.id = id; }

    public int getIndex() { return index; }

    public void setIndex(int index) { this.index = index; }

    public JSONObject getData() { return data; }

    public void setData(JSONObject data) { this.data = data; }

    public ButtonType getType() { return type; }

    public void setType(ButtonType type) { this.type = type; }

    public String getInstanceId() { return instanceId; }

    public void setInstanceId(String instanceId) { this.instanceId = instanceId; }
}
