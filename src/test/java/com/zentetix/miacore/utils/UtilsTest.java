/*
 * Tests the intent extra helpers, the locale setter and the list dialog under Robolectric. Values
 * are copied into an intent one by one or from a map, then read, listed and removed again. A
 * dialog is shown from a real activity built by Robolectric, and its views are inspected.
 */
package com.zentetix.miacore.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.widget.TextView;

import com.zentetix.miacore.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.HashMap;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void copiedExtrasKeepTheirTypeAndJsonBecomesText() throws Exception {
        Intent intent = new Intent();
        // A Boolean is stored as a boolean extra and the string "true" as a string, so the type is
        // kept and not parsed.
        Utils.copyBundleValue("isNotChild", true, intent);
        Utils.copyBundleValue("isChild", "true", intent);
        // A null value stores nothing, as the later hasBundleValue check shows.
        Utils.copyBundleValue("gone", null, intent);
        // A null intent is ignored without throwing.
        Utils.copyBundleValue("isChild", true, null);
        HashMap<String, Object> values = new HashMap<>();
        values.put("controller_args", new JSONObject("{\"a\":1}"));
        values.put("count", 3);
        // Copies each map entry. The JSONObject is stored as its JSON text and the Integer as an
        // int extra.
        Utils.copyBundleValues(values, intent);

        assertTrue(intent.getBooleanExtra("isNotChild", false));
        assertEquals("true", intent.getStringExtra("isChild"));
        assertEquals("{\"a\":1}", intent.getStringExtra("controller_args"));
        assertEquals(3, intent.getIntExtra("count", 0));
        assertFalse(Utils.hasBundleValue(intent, "gone"));
    }

    @Test
    public void aLocaleSetIsTheAppsLocale() {
        // setLocale also changes the JVM default, which is saved here and restored in finally so
        // later tests keep the earlier default.
        Locale before = Locale.getDefault();
        try {
            LocaleUtils.getInstance().setLocale(Locale.ITALIAN);
            assertEquals(Locale.ITALIAN, LocaleUtils.getInstance().getLocale(RuntimeEnvironment.getApplication()));
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void aListDialogShowsItsMessageAndItsItems() {
        // setup() runs the activity through its start lifecycle so a dialog can be shown over it.
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        UXUtils.showListDialog(activity, "Gate", "Pick one", new CharSequence[]{"North", "South"}, null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The title view shows the title and the message joined by a newline.
        assertEquals("Gate\nPick one", ((TextView) dialog.findViewById(R.id.alertTitle)).getText().toString());
        // The list view must be attached to the dialog's layout, and it must hold both items.
        assertNotNull(dialog.getListView().getParent());
        assertEquals(2, dialog.getListView().getCount());
    }

    @Test
    public void extrasAreReadAndRemoved() {
        Intent intent = new Intent().putExtra("title_key", "news");
        assertTrue(Utils.hasBundleValue(intent, "title_key"));
        assertEquals("news", Utils.getBundleValue(intent, "title_key"));
        assertEquals("news", Utils.getBundleValues(intent).get("title_key"));

        // After removal the extra is gone, and reading it gives null rather than a stale value.
        Utils.removeBundleValue(intent, "title_key");
        assertFalse(Utils.hasBundleValue(intent, "title_key"));
        assertNull(Utils.getBundleValue(intent, "title_key"));
        // An intent with no extras gives an empty map, not null.
        assertTrue(Utils.getBundleValues(new Intent()).isEmpty());
    }
}
