/*
 * Walks a view tree on Android versions before Lollipop and gives each CardView in it a corner
 * radius of at least 1; on Lollipop and later every method returns without changing anything.
 */
package com.zentetix.miacore.utils;

import android.os.Build;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;

public class CardViewUtils {

    /**
     * Set radius to a CardView.
     * */
    public static void fixCardViewRadiusOnPreLollipop(View view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (view != null && view instanceof ViewGroup) {
                fixCardViewRadiusOnPreLollipop((ViewGroup) view);
            }
        }
    }

    private static void fixCardViewRadiusOnPreLollipop(ViewGroup view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (view != null) {
                if (view instanceof CardView) {
                    fix((CardView) view);
                }

                // Recursion descends only through ViewGroups, so CardViews nested at any depth are
                // reached.
                for (int i = 0; i < view.getChildCount(); i++) {
                    View child = view.getChildAt(i);
                    if (child instanceof ViewGroup) {
                        fixCardViewRadiusOnPreLollipop((ViewGroup) child);
                    }
                }
            }
        }
    }

    private static void fix(CardView view) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
            if (view != null) {
                // Written as !(radius > 1), so a radius of 0, 0.5 or NaN is raised to 1 and larger
                // radii are left alone.
                if (!(view.getRadius() > 1)) {
                    view.setRadius(1);
                }
            }
        }
    }
}
