/*
 * Checks that a favorite saved through MIAFavorites is shown in its list, survives opening a fresh
 * screen, and can be removed. Screens are opened and driven through the helpers of
 * ListComponentsTest, with its Recorder registered as "test.recorder". Each change is confirmed
 * through the latest alert dialog before the list is checked.
 */
package com.zentetix.miacore.components.favorites;

import static com.zentetix.miacore.components.recycler.ListComponentsTest.call;
import static com.zentetix.miacore.components.recycler.ListComponentsTest.open;
import static com.zentetix.miacore.components.recycler.ListComponentsTest.recorder;
import static com.zentetix.miacore.components.recycler.ListComponentsTest.settle;
import static com.zentetix.miacore.components.recycler.ListComponentsTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.view.View;

import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.recycler.ListComponentsTest;
import com.zentetix.miacore.core.MainLooper;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Provider;
import com.zentetix.miacore.provider.factories.Component;

import java.util.HashMap;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Favorites kept by MIAFavorites and shown in its list, in a container opened with a
 * configuration (ListComponentsTest's helpers).
 */
@RunWith(RobolectricTestRunner.class)
public class MIAFavoritesTest {

    /**
     * Favorites point at list 'l' and are told apart by their 'id' field. The list holds a no-data
     * view that shows while it is empty.
     */
    private static final String SCREEN = "{name:'mia.favorites',uid:'fav',args:{list_component_id:'l',storage_path:'events',uniqueness_field:'id',"
            + "fave_saved_message:'Saved',fave_removed_message:'Removed'}},"
            + "{name:'mia.recycler_view',uid:'l',args:{bindings:[{template:'miabasictableviewcell'}]},components:[{name:'mia.no_data_view',uid:'nd',args:{text:'No favorites'}}]}";

    private static final String[] JUNCTIONS = {"fav.fav.data_saved>fav.update_list", "fav.fav.faves>l.r_data", "fav.s_queried_fave"};

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * The recorder component and the shipped settings must be in place before any screen is
     * opened.
     */
    @Before
    public void settings() throws Exception {
        Factory.of(Component.class).addCustomProvider(new Provider(new HashMap<String, Class<?>>() {
            { put("test.recorder", ListComponentsTest.Recorder.class); }
        }));
        SettingsManager.createInstance(app);
        SettingsManager.getInstance().load(new JSONObject(IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8")));
    }

    /**
     * Checks the latest dialog's message, then closes it with its neutral button and lets pending
     * work settle.
     */
    private static void confirm(String message) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(message, org.robolectric.Shadows.shadowOf(dialog).getMessage().toString());
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        settle();
    }

    @Test
    public void aFavoriteAddedIsListedAfterARestartUntilRemoved() throws Exception {
        MIABaseContainer first = open(app, SCREEN, JUNCTIONS);
        View noData = first.getComponentById("nd").getRootView();
        // Waits until the empty list shows its no-data view.
        MainLooper.runUntil(() -> noData.getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, noData.getVisibility());
        JSONObject opening = new JSONObject("{id:'ev-101',title:'Opening night'}");
        call(first, "fav", "fav.action_from_content", opening);
        confirm("Saved");
        titles(first, "l", "Opening night");
        // The recorder's first value is the favorite object just saved.
        assertEquals(opening, recorder(first).taken.get(0));

        // A second screen lists the favorite saved by the first, so the favorite is kept outside
        // the screen.
        MIABaseContainer again = open(app, SCREEN, JUNCTIONS);
        titles(again, "l", "Opening night");
        assertEquals(View.GONE, again.getComponentById("nd").getRootView().getVisibility());
        // An object carrying only the matching 'id' is enough to remove the favorite, matched
        // through uniqueness_field.
        call(again, "fav", "fav.action_from_content", new JSONObject("{id:'ev-101'}"));
        confirm("Removed");
        // After the removal, the recorder's first value is null.
        assertNull(recorder(again).taken.get(0));
        // The list shows the removal only after update_list, and then holds no titles.
        call(again, "fav", "update_list", null);
        titles(again, "l");
    }
}
