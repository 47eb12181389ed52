package com.zentetix.miacore.core;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.TextView;

import com.zentetix.miacore.utils.Utils;

/**
 * The navbar's left button (back or menu): a glyph of the icon font "webFont".
 */
public class CustomNavButton extends TextView {

    public CustomNavButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        setTypeface(FontManager.getInstance(context).getFont("webFont"));
    }

    /**
     * Shows the glyph with this hex code, e.g. "f036".
     */
    public void setIcon(String code) {
        setText(Html.fromHtml(Utils.getIconCharacter(code)));
    }
}
