package com.zentetix.miacore.components.form.data;

import android.app.Activity;
import android.widget.LinearLayout;

import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;

import org.json.JSONObject;

/**
 * Finds the model provider that fills a form from data.
 */
public class FormManager {

    /**
     * An instance of the class providerClass names in full (a BaseFormData with the constructor
     * (Activity, LinearLayout, JSONObject data, JSONObject componentJson)); a plain BaseFormData
     * when the name is empty or names no such class. Never null.
     */
    public static BaseFormData getFormView(String providerClass, Activity activity, LinearLayout form, JSONObject data, JSONObject componentJson) {
        if (providerClass != null && !providerClass.isEmpty()) {
            try {
                Class<?> provider = Class.forName(providerClass);
                if (BaseFormData.class.isAssignableFrom(provider)) {
                    return (BaseFormData) provider.getConstructor(Activity.class, LinearLayout.class, JSONObject.class, JSONObject.class)
                            .newInstance(activity, form, data, componentJson);
                }
                Logger.onChannel(Channel.DEBUG, "# model provider " + providerClass + " is not a BaseFormData");
            } catch (ReflectiveOperationException | RuntimeException e) {
                Logger.onChannel(Channel.DEBUG, "# no model provider " + providerClass + ": " + e);
            }
        }
        return new BaseFormData(activity, form, data, componentJson);
    }
}
