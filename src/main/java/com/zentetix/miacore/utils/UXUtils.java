/*
 * Shows snackbars and alert dialogs on a given Activity and adds a ripple touch effect to views,
 * using the library's colours, strings and drawable. One static field holds the current snackbar,
 * so each showSimpleSnackBar call dismisses the previous one and at most one stays on screen.
 */
package com.zentetix.miacore.utils;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Build;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.zentetix.miacore.R;

/**
 * UI & UX related functions
 */

public class UXUtils {

    /**
     * Shared across all activities, and it still refers to the last snackbar after that one is
     * dismissed.
     */
    private static Snackbar snackbar;

    public static void showSimpleSnackBar(final Activity activity, String message){
        if (snackbar != null && snackbar.isShown()){
            snackbar.dismiss();
        }
        // LENGTH_INDEFINITE keeps it visible until the OK action or a later call dismisses it. It
        // attaches to the activity's content view.
        snackbar = Snackbar.make(activity.findViewById(android.R.id.content), message, Snackbar.LENGTH_INDEFINITE);
        snackbar.getView().setBackgroundColor(activity.getResources().getColor(R.color.zentetix_color_accent));
        snackbar.setActionTextColor(activity.getResources().getColor(R.color.zentetix_active_text));
        snackbar.setAction(R.string.ok, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismisses whichever snackbar the field holds at click time; a newer call would
                // already have dismissed this one.
                snackbar.dismiss();
            }
        });
        snackbar.show();
    }

    public static void showYesNoDialog (Activity activity, String title, String message, DialogInterface.OnClickListener onOkListener, DialogInterface.OnClickListener onNoListener){
        AlertDialog.Builder compoundDialog = new AlertDialog.Builder(activity);
        compoundDialog.setTitle(title);
        compoundDialog.setMessage(message);
        compoundDialog.setPositiveButton(activity.getResources().getString(R.string.yes), onOkListener);
        compoundDialog.setNegativeButton(activity.getResources().getString(R.string.no), onNoListener);
        compoundDialog.show();
    }

    public static void showOkDialog (Activity activity, String title, String message, DialogInterface.OnClickListener onOkListener){
        AlertDialog.Builder compoundDialog = new AlertDialog.Builder(activity);
        compoundDialog.setTitle(title);
        compoundDialog.setMessage(message);
        compoundDialog.setPositiveButton(activity.getResources().getString(R.string.ok), onOkListener);
        compoundDialog.show();
    }

    /**
     * Shows nothing for a null or empty item list. With title "Pick" and message "one", the title
     * becomes the two lines "Pick" and "one". With no title, the message alone becomes the title.
     */
    public static void showListDialog (Activity activity, String title, String message, CharSequence[] itemList, DialogInterface.OnClickListener onSelectedItemListener){
        if (itemList == null || itemList.length == 0){
            // no items to display
        } else{
            AlertDialog.Builder compoundDialog = new AlertDialog.Builder(activity);
            compoundDialog.setTitle(title);
            // A message would take the list's place, so it goes under the title.
            if (message != null && message.length() > 0)
                compoundDialog.setTitle(title != null && title.length() > 0 ? title + "\n" + message : message);
            compoundDialog.setItems(itemList, onSelectedItemListener);
            compoundDialog.show();
        }
    }

    public static void showCompoundAlertDialog (Activity activity, String title, String message, String positiveTranslation, DialogInterface.OnClickListener onOkListener){
        AlertDialog.Builder compoundDialog = new AlertDialog.Builder(activity);
        compoundDialog.setTitle(title);
        compoundDialog.setMessage(message);
        compoundDialog.setPositiveButton(positiveTranslation, onOkListener);
        compoundDialog.show();
    }

    public static void rippleView (View view){
        if (view != null){
            try {
                view.setClickable(true);
                view.setFocusable(true);
                // View.setForeground exists only from API 23, so older versions become clickable
                // and focusable without the ripple.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
                    view.setForeground(view.getResources().getDrawable(R.drawable.default_ripple));
            } catch (Throwable t){
                t.printStackTrace();
            }
        }
    }

}
