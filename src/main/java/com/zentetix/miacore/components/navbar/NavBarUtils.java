/*
 * Supplies static helpers for the navigation bar: choosing the left button's visibility from the
 * host activity and the app's navigation mode, loading a bitmap or drawable for a configuration
 * key with fallbacks to its "_hdpi" and "_ldpi" variants, and finding a named style in a JSON
 * array of styles. The methods share no state and can be called in any order.
 */
package com.zentetix.miacore.components.navbar;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.zentetix.miacore.core.BitmapLoader;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.NavigationHelper;

import org.json.JSONArray;
import org.json.JSONObject;

public class NavBarUtils {

    public static int getLeftButtonVisibility(Activity hostActivity) {

        //If the activity is a child container keep the button visible, otherwise
        //check if is tabbar, tiles, dashboard or side menu enabled and decide according to that configuration.

        int visibility = View.VISIBLE;

        // A false child-container check and any exception from that check both land in the catch,
        // so only a confirmed child container skips the mode checks and keeps VISIBLE.
        try {

            if (!NavigationHelper.isChildContainer(hostActivity)) {
                throw new Exception();
            }

        }catch (Exception e) {

            // Modes are tried in this order and the first match wins; tab bar and tile board hide
            // the button, and if no mode matches the button stays VISIBLE.
            if (NavigationHelper.isTabBarNavigation()) {
                visibility = View.GONE;
            }

            else if (NavigationHelper.isTileBoardNavigation()) {
                visibility = View.GONE;
            }

            else if (NavigationHelper.isDashBoardNavigation()) {
                visibility = View.VISIBLE;
            }

            else if (NavigationHelper.isMenuNavigation()) {
                visibility = View.VISIBLE;
            }
        }
        return visibility;
    }

    public static Bitmap getBitmapFromKey(String key, Context context)
    {
        // Tries the plain key first, then "_hdpi", then "_ldpi"; the result is null only when all
        // three lookups return null. The drawable method below uses the same order.
        Bitmap img = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(key),context);
        if (img == null) {
            img = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(key+"_hdpi"),context);
        }
        if (img == null) {
            img = BitmapLoader.getImageBitmap(IPConstants.getKeySafely(key+"_ldpi"),context);
        }

        return img;
    }
    public static Drawable getDrawableFromKey(String key, Context context)
    {
        Drawable img = BitmapLoader.getImage(IPConstants.getKeySafely(key),context);
        if (img == null) {
            img = BitmapLoader.getImage(IPConstants.getKeySafely(key+"_hdpi"),context);
        }
        if (img == null) {
            img = BitmapLoader.getImage(IPConstants.getKeySafely(key+"_ldpi"),context);
        }
        return img;
    }


    public static JSONObject getRightButtonStyle(JSONArray styles, String styleName)  {

        if ( styleName == null ) return null;

        if ( styles == null ) return null;

        try {

            for (int ii=0; ii<styles.length(); ii++) {

                // Names match case-insensitively and the first match is returned. A non-object
                // entry makes optJSONObject return null and this call chain throw; the catch then
                // ends the search and the method returns null.
                if (styles.optJSONObject(ii).optString("name").equalsIgnoreCase(styleName)) {
                    return styles.optJSONObject(ii);
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return null;
    }
}
