package com.zentetix.miacore.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import com.zentetix.miacore.R;

import java.util.ArrayList;

/**
 * A popup telling the user of an achievement: a title, a message and a value. The UI template
 * names the layout that shows them (with the ids of achievement_dialog, the layout used when there
 * is no layout of that name) and the animation template the animation that brings it in (none
 * when there is no animation of that name).
 */
public class AchievementDialog extends Dialog {

    private final ArrayList<OnDismissListener> dismissListeners = new ArrayList<OnDismissListener>();

    private String animation_tmpl;
    private String ui_tmpl;
    private CharSequence title;
    private String msg;
    private String val;

    public AchievementDialog(Activity activity, int themeResId) {
        super(activity, themeResId);
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                for (OnDismissListener listener : dismissListeners) {
                    listener.onDismiss(dialog);
                }
            }
        });
    }

    public void setAnimation_tmpl(String animation_tmpl) {
        this.animation_tmpl = animation_tmpl;
    }

    public void setUi_tmpl(String ui_tmpl) {
        this.ui_tmpl = ui_tmpl;
    }

    @Override
    public void setTitle(CharSequence title) {
        this.title = title;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public void setVal(String val) {
        this.val = val;
    }

    /**
     * Adds a listener told when the dialog is dismissed, keeping those added before.
     */
    public void addNewDismissListener(OnDismissListener listener) {
        dismissListeners.add(listener);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        int layout = getContext().getResources().getIdentifier(ui_tmpl, "layout", getContext().getPackageName());
        setContentView(layout != 0 ? layout : R.layout.achievement_dialog);
        ((TextView) findViewById(R.id.achievement_title)).setText(title);
        ((TextView) findViewById(R.id.achievement_message)).setText(msg);
        ((TextView) findViewById(R.id.achievement_value)).setText(val);
        int animation = getContext().getResources().getIdentifier(animation_tmpl, "anim", getContext().getPackageName());
        if (animation != 0) {
            findViewById(R.id.achievement_container).startAnimation(AnimationUtils.loadAnimation(getContext(), animation));
        }
    }
}
