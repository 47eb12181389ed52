package com.zentetix.miacore.components.navbar.button.base;

/**
 * The side of the navbar a button sits on: the left (back or menu) button or a right button.
 */
public enum ButtonType {
    LEFT,
    RIGHT
}
