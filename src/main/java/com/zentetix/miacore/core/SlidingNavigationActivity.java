package com.zentetix.miacore.core;

/**
 * The root of the sliding-menu navigation. Its screen comes with the navigation issue.
 */
public class SlidingNavigationActivity extends UIServiceBaseActivity {
}
