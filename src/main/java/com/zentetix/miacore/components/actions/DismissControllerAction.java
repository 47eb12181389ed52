/*
 * Shows an OK dialog with the title and message from the action's args. When the user taps OK, it
 * closes the host activity with RESULT_OK and returns the whole action JSON as the "data" extra.
 * The constructor captures all three values, so execute only reads fields set at construction.
 */
package com.zentetix.miacore.components.actions;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;

import com.zentetix.miacore.components.listeners.DispatcherListener;
import com.zentetix.miacore.utils.UXUtils;

import org.json.JSONObject;

public class DismissControllerAction extends BaseAction {

    private String title = "";
    private String message = "";
    private String data = null;


    public DismissControllerAction( JSONObject action,  Activity activity,  BaseAction.OnActionListener actionListener, DispatcherListener dispatcherListener) {
        super(action, activity, actionListener, dispatcherListener);

        if (action != null) {
            // The caller receives the full action text, not just args; it stays null when no
            // action was given.
            this.data = action.toString();

            JSONObject args = action.optJSONObject("args");

            if (args != null) {
                this.title= args.optString("title");
                this.message=args.optString("message");
            }
        }

    }

    @Override
    public void execute() {

        UXUtils.showOkDialog(activity, title!=null && title.length()>0?title:"", message!=null && message.length()>0?message:"", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                dialog.dismiss();

                Intent intent = new Intent();
                intent.putExtra("data", data);

                // The result must be set before finish so the launching activity receives it.
                activity.setResult( Activity.RESULT_OK,  intent);
                activity.finish();
            }
        });
    }


}
