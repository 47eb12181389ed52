/*
 * Left-button actions a navigation bar can take: none, back or menu.
 */
package com.zentetix.miacore.components.navbar;

public enum NavBarAction {
    NONE,
    LEFT_BUTTON_ACTION_BACK,
    LEFT_BUTTON_ACTION_MENU
}
