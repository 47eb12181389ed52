package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.content.Context;

import com.zentetix.miacore.components.listeners.DispatcherListener;

import org.json.JSONObject;

/**
 * An action that a configuration describes ({from, args}), run from an activity or a context by
 * execute().
 */
public abstract class BaseAction {

    protected JSONObject action;
    protected Activity activity;
    protected Context context;

    public BaseAction(JSONObject action, Activity activity, OnActionListener actionListener, DispatcherListener dispatcherListener) {
        this(action, (Context) activity, actionListener, dispatcherListener);
    }

    /**
     * With a context that is no activity, the action has no activity of its own.
     */
    public BaseAction(JSONObject action, Context context, OnActionListener actionListener, DispatcherListener dispatcherListener) {
        this.action = action;
        this.context = context;
        this.activity = context instanceof Activity ? (Activity) context : null;
    }

    public abstract void execute();

    /**
     * Told of the actions that were run; the actions of this app tell nothing.
     */
    public interface OnActionListener {
    }
}
