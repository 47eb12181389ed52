package com.zentetix.miacore.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * A text shown collapsed to a number of lines, with an action text under it ("expand", then
 * "collapse") that a tap toggles; the action shows only when the text is longer than the
 * collapsed lines.
 */
public class MIAExpandableTextView extends LinearLayout {

    private final TextView text;
    private final TextView action;
    private int maxCollapsedLines = Integer.MAX_VALUE;
    private String expandActionText = "";
    private String collapseActionText = "";
    private boolean collapsed = true;

    public MIAExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        text = new TextView(context);
        text.setTag("text");
        action = new TextView(context);
        action.setTag("action");
        addView(text);
        addView(action);
        action.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                collapsed = !collapsed;
                updateButtonState();
            }
        });
    }

    public void setMaxCollapsedLines(int lines) {
        maxCollapsedLines = lines;
        updateButtonState();
    }

    public void setExpandActionText(String expandActionText) {
        this.expandActionText = expandActionText;
        updateButtonState();
    }

    public void setCollapseActionText(String collapseActionText) {
        this.collapseActionText = collapseActionText;
        updateButtonState();
    }

    /**
     * A new text starts collapsed.
     */
    public void setText(CharSequence value) {
        text.setText(value);
        collapsed = true;
        updateButtonState();
    }

    /**
     * Lays the text out again for its length and the collapsed state.
     */
    public void updateButtonState() {
        action.setText(collapsed ? expandActionText : collapseActionText);
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        text.setMaxLines(Integer.MAX_VALUE);
        action.setVisibility(GONE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (text.getLineCount() > maxCollapsedLines) {
            action.setVisibility(VISIBLE);
            if (collapsed) {
                text.setMaxLines(maxCollapsedLines);
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }
}
