package com.zentetix.miacore.core;

import android.app.Activity;

/**
 * The root of the dashboard navigation. Its screen comes with the navigation issue.
 */
public class DashBoardActivity extends Activity {
}
