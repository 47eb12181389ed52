package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * A detail screen of the framework's content apps, which this app does not have: only its name
 * is used, by ShowControllerAction's table of legacy controller classes.
 */
public class POIDetailActivity extends Activity {
}
