package com.zentetix.miacore.input;

import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Watches the soft keyboard over a view and tells listeners when it opens or closes.
 */
public class MIAInputManager {

    /**
     * The keyboard counts as open when it hides more than this share of the window.
     */
    private static final float KEYBOARD_MIN_SHARE = 0.15f;

    /**
     * On each layout of the view's window, compares the window height with the part left visible;
     * the listener hears only changes, the first being an opening.
     */
    public void addListener(final View view, final MIAInputListener listener) {
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            private boolean visible;

            @Override
            public void onGlobalLayout() {
                Rect visibleFrame = new Rect();
                view.getWindowVisibleDisplayFrame(visibleFrame);
                int windowHeight = view.getRootView().getHeight();
                boolean keyboardVisible = windowHeight - visibleFrame.bottom > windowHeight * KEYBOARD_MIN_SHARE;
                if (keyboardVisible != visible) {
                    visible = keyboardVisible;
                    listener.onKeyboardVisibilityChanged(keyboardVisible);
                }
            }
        });
    }

    public interface MIAInputListener {
        void onKeyboardVisibilityChanged(boolean visible);
    }
}
