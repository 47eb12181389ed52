package com.zentetix.miacore.components;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.utils.StringUtils;

/**
 * The "no data" view of a list, as the list's child: args.text (localized), shown when the list
 * gets no rows ("showNoDataView" from the list) and hidden when it gets some ("hideNoDataView").
 * It starts hidden (so it is ready at once). The view is tagged "text" for args.styles.
 */
public class MIANoDataViewComponent extends MIABaseComponent {

    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getContext());
        text.setTag("text");
        text.setGravity(Gravity.CENTER);
        text.setText(StringUtils.localizeRaw(getContext(), getComponent().optJSONObject("args") != null ? getComponent().optJSONObject("args").optString("text") : ""));
        getRootView().setVisibility(View.GONE);
        styleComponent(text);
        return text;
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        String event = message instanceof MessageModel ? ((MessageModel) message).getTrigger_event() : "";
        if (event.equalsIgnoreCase("showNoDataView")) {
            changeVisibilityOfRoot(View.VISIBLE);
        } else if (event.equalsIgnoreCase("hideNoDataView")) {
            changeVisibilityOfRoot(View.GONE);
        }
        return null;
    }
}
