/*
 * Shows an alert dialog whose title, message, cancel label and extra actions come from the
 * component's "args" and has no view of its own. onCreate reads the initial values. The receptors
 * replace the title, message or cancel label, and alertShow builds and shows the dialog on the UI
 * thread from the current fields. The cancel button fires onCanceled. The first and last titled
 * other_actions become neutral and positive buttons that fire "onSelected_" plus the raw title,
 * the same names makeJunctionableAtRuntime registers.
 */
package com.zentetix.miacore.components;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.app.AlertDialog;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.utils.StringUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Each pair links a receptor name to the private method below whose name matches the second entry.
 */
@Receptors({
        @Receptor({ "ui.alert.cancel_button_title", "cancelButtonTitle"   }),
        @Receptor({ "ui.alert_view.title",          "alertTitle"          }),
        @Receptor({ "ui.alert_view.message",        "alertMessage"        }),
        @Receptor({ "ui.alert_view.show",           "alertShow"           })
})
@Signals({
        // The second entry of each pair is the name passed to fireSignal, as with "onCanceled" in
        // alertShow.
        @Signal({ "canceled",                       "onCanceled"          }),
        @Signal({ "dismiss_index",                  "onDismissIndex"      })
})
public class MIAAlertViewComponent extends MIABaseComponent {
    private String style;
    private String title;
    private String message;
    private String cancel_button_title;

    // Rebuilt from other_actions each time the dialog is shown.
    private ArrayList<String> buttons;

    private JSONArray other_actions;

    // *********************************************************************************************
    // ** INJECTIONS *******************************************************************************
    // *********************************************************************************************

    @Override
    public void makeJunctionableAtRuntime(Object objectInstance) {
        // Without args or an other_actions array, no runtime signals are added.
        if(getComponent()!=null && getComponent().optJSONObject("args")!=null && getComponent().optJSONObject("args").optJSONArray("other_actions")!=null) {
            JSONArray otherActions = getComponent().optJSONObject("args").optJSONArray("other_actions");
            for (int i = 0; i < otherActions.length(); i++) {
                JSONObject otherAction = otherActions.optJSONObject(i);
                if (otherAction == null) continue;
                // The internal name "onSelected_" plus the title matches the name that alertShow
                // fires for that button.
                runtimeSignals.add(new Signal.Runtime(
                        otherAction.opt("title") + "_pressed",
                        "onSelected_" + otherAction.opt("title")
                ));
            }
        }
    }

    // *********************************************************************************************
    // ** LIFE CYCLE *******************************************************************************
    // *********************************************************************************************

    @Override public boolean hasUI() {
        // No view is created; the dialog is built on the hosting activity's context.
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // ***************
        // * Var's Setup *
        // ***************
        this.style = "";
        // Defaults used when a later read throws without assigning.
        this.title = "";
        this.message = "";
        this.other_actions = new JSONArray();

        // ****************************
        // * Inflate Component Content *
        // ****************************
        try { this.style = getComponent().optJSONObject("args").optString("style");                                                              } catch (Exception e) { this.style = "alert"; }
        try { this.title = getComponent().optJSONObject("args").optString("title");                                                              } catch (Exception e) { e.printStackTrace();                  }
        try { this.message = getComponent().optJSONObject("args").optString("message");                                                          } catch (Exception e) { e.printStackTrace();                  }
        // A missing key or a missing args object both fall back to the R.string.ok resource.
        try { this.cancel_button_title = getComponent().optJSONObject("args").optString("cancel_button_title", getContext().getResources().getString(R.string.ok)); } catch (Exception e) { this.cancel_button_title = getContext().getResources().getString(R.string.ok); }
        try { this.other_actions = getComponent().optJSONObject("args").optJSONArray("other_actions");                                            } catch (Exception e) { e.printStackTrace();                  }

        // optJSONArray returns null for a missing key, so alertShow can rely on a non-null array.
        if(other_actions==null) other_actions = new JSONArray();

        // Keeps this fragment instance across activity re-creation, so values set through the
        // receptors survive.
        setRetainInstance(true);

        componentIsReady();
    }

    @Override
    public void onComponentsReady() { super.onComponentsReady(); }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) { return null; }

    // *********************************************************************************************
    // ** RECEPTORS ********************************************************************************
    // *********************************************************************************************

    private void cancelButtonTitle(Object object) { if(object!=null && object instanceof String){ cancel_button_title = object.toString(); } }
    // Objects that are not Strings are ignored, leaving the previous value in place.
    private void alertTitle(Object object)        { if(object!=null && object instanceof String){ title               = object.toString(); } }
    private void alertMessage(Object object)      { if(object!=null && object instanceof String){ message             = object.toString(); } }
    private void alertShow(Object object)         {
        // Runs on the main thread, because dialogs must be built and shown there.
        getActivity().runOnUiThread(new Runnable() {
            @Override public void run() {
                buttons = new ArrayList<>();
                if(other_actions!=null && other_actions.length()>0) {
                    for (int i = 0; i < other_actions.length(); i++) {
                        JSONObject other_action = other_actions.optJSONObject(i);
                        // Only entries that have a title produce a button.
                        if (other_action != null && other_action.optString("title", null) != null)
                            buttons.add(other_action.optString("title"));
                    }
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(getContext());

                dialog.setTitle(title);
                dialog.setMessage(message);
                dialog.setNegativeButton(cancel_button_title, new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        fireSignal("onCanceled", null);
                    }
                });

                // The neutral button exists only with two or more titles and takes the first. The
                // positive button takes the last. With titles A, B and C, A is neutral, C is
                // positive and B gets no button; with only A, A is positive.
                if(buttons.size() > 1) {
                    final String raw = buttons.get(0);
                    // Only the label is localized; the signal name keeps the raw title so it
                    // matches the registered name.
                    String localized = StringUtils.localizeRaw(getContext(), raw);
                    dialog.setNeutralButton(localized, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String signalName = "onSelected_" + raw;
                            // which is the dialog's button constant, here
                            // DialogInterface.BUTTON_NEUTRAL, not a position in other_actions.
                            fireSignal(signalName, which);
                        }
                    });
                }
                if(buttons.size() > 0) {
                    final String    raw = buttons.get(buttons.size()-1);
                    String          localized = StringUtils.localizeRaw(getContext(), raw);
                    dialog.setPositiveButton(localized, new DialogInterface.OnClickListener() {
                        @Override public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                            String signalName = "onSelected_" + raw;
                            // This sends DialogInterface.BUTTON_POSITIVE.
                            fireSignal(signalName, which);
                        }
                    });
                }

                dialog.show();
            }
        });
    }
}
