package com.zentetix.miacore.components.viewmodels;

import android.os.Bundle;
import android.view.View;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;

import org.json.JSONObject;

/**
 * A list's "view_model" child: the view model that args.class names (a class of this package by
 * its simple name, or any by its full name) applied to each row of its parent list, with
 * args.options, args.settings, args.styles and args.bindings. The list's rows reach it through
 * the messages "createViewModel" (extra_info: the row's view; the reply is the view to use) and
 * "bindViewModel" (message: the row, extra_info: its view).
 */
public class MIAViewModelComponent extends MIABaseComponent {

    private MIABaseViewModel viewModel;

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String name = args().optString("class");
        try {
            viewModel = (MIABaseViewModel) Class.forName(name.contains(".") ? name : getClass().getPackage().getName() + "." + name).getDeclaredConstructor().newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        if (viewModel == null || !(message instanceof MessageModel) || !(((MessageModel) message).getExtra_info() instanceof View)) return null;
        MessageModel request = (MessageModel) message;
        View view = (View) request.getExtra_info();
        if (request.getTrigger_event().equalsIgnoreCase("createViewModel")) {
            return viewModel.createView(view, args().optJSONObject("options"), args().optJSONObject("settings"));
        } else if (request.getTrigger_event().equalsIgnoreCase("bindViewModel") && request.getMessage() instanceof JSONObject) {
            viewModel.bindView(view, args().optJSONObject("options"), (JSONObject) request.getMessage(), args().optJSONArray("styles"), args().optJSONArray("bindings"));
        }
        return null;
    }

    private JSONObject args() {
        return getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args") : new JSONObject();
    }
}
