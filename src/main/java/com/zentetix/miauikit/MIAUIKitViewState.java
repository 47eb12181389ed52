package com.zentetix.miauikit;

/**
 * The visual states a UI component can be put in.
 */
public enum MIAUIKitViewState {
    NORMAL,
    HIGHLIGHTED,
    SUCCESS,
    WARNING,
    ERROR,
    SELECTED,
    DISABLED
}
