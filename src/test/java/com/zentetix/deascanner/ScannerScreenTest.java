/*
 * Drives the scanner app's screens end to end under Robolectric against a local HTTP server that
 * StandInServer starts from a products file. Each test first loads the settings asset with its
 * address rewritten to that server's port and binds a UIService. It then walks from the dashboard
 * to the events container and on to the scanner container through the helpers events, scanner and
 * open, which start the real activities and hand each one the shared binder. Screens are read
 * through component ids and view tags, with text treating a hidden label as empty, and
 * MainLooper.runUntil waits for asynchronous replies before each assertion.
 */
package com.zentetix.deascanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.core.ComponentContainerActivity;
import com.zentetix.miacore.core.DashBoardActivity;
import com.zentetix.miacore.core.MainLooper;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.core.UIServiceBaseActivity;
import com.zentetix.miacore.core.UserData;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import stubs.server.StandInServer;

/**
 * The app's working screens, built from its shipped settings (the stand-in server's address in
 * place of the shipped one): the events controller, opened from the dashboard, lists the events;
 * a tap opens the scanner controller for that event, which looks a typed ticket code up, shows
 * its holder, registers an entrance or an exit and shows the message, the errors and the sync
 * state.
 */
@RunWith(RobolectricTestRunner.class)
public class ScannerScreenTest {

    /**
     * The Robolectric application, used for assets, user data and reading which activities were
     * started.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private HttpServer server;

    /**
     * Every activity opened by open receives this binding through onServiceConnected.
     */
    private IBinder binder;

    @Before
    public void standIn() throws Exception {
        // Port 0 lets the system choose a free port; the real port is read back from
        // server.getAddress() below.
        server = StandInServer.start(0, new File("stubs/server/products.json"));
        String settings = IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8");
        SettingsManager.createInstance(app);
        SettingsManager.getInstance().load(new JSONObject(settings.replace("127.0.0.1:8090", "127.0.0.1:" + server.getAddress().getPort())));
        // setupService runs the service through its creation lifecycle, and onBind yields the
        // binder reused for every screen in the test.
        binder = Robolectric.setupService(UIService.class).onBind(new Intent());
        // With checkActivities on, starting an intent that resolves to no declared activity
        // throws, so a navigation to an unknown screen fails the test.
        shadowOf(app).checkActivities(true);
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /**
     * The qualifiers give a 360 by 640 dp phone screen, which is the size the height check at the
     * end measures.
     */
    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void anEventTappedOpensTheScannerWhichRegistersTheEntranceOfATicketLookedUpAndRefusesAnUnknownCode() throws Exception {
        // "gate-1" is stored as the session token, and events returns only after both rows are
        // bound.
        MIABaseContainer events = events("gate-1");
        RecyclerView list = (RecyclerView) events.getComponentById("list").getView();
        assertEquals(List.of("Science Fair", "Book Festival"), names(list));

        // Row 0 is Science Fair, the first name asserted above.
        MIABaseContainer scanner = scanner(list, 0);
        assertEquals("scanner", scanner.getInstanceId());
        assertEquals("Science Fair", text(scanner, "event_label"));
        // Before any lookup, both register buttons are hidden.
        assertEquals(List.of(View.GONE, View.GONE), List.of(item(scanner, "entrance").getVisibility(), item(scanner, "exit").getVisibility()));
        lookUp(scanner, "T-1001");
        assertEquals("Ada Lovelace", text(scanner, "holder_label"));

        // registrations() is read by index, so the count taken before the tap is the index of the
        // entry that the tap adds, whatever earlier tests stored.
        int before = StandInServer.registrations().size();
        item(scanner, "entrance").performClick();
        // The registration reply arrives asynchronously, and the message label fills only once it
        // is handled.
        MainLooper.runUntil(() -> !text(scanner, "message_label").isEmpty());
        assertEquals("Ada Lovelace entered Science Fair", text(scanner, "message_label"));
        Map<String, Object> registered = StandInServer.registrations().get(before);
        // Joining the four fields with spaces lets one assertion check them all: code T-1001,
        // event e1, type entrance, holder Ada Lovelace.
        assertEquals("T-1001 e1 entrance Ada Lovelace", registered.get("code") + " " + registered.get("event") + " " + registered.get("type") + " " + registered.get("holder"));
        assertEquals("All registrations sent", text(scanner, "sync_label"));

        lookUp(scanner, "T-9999");
        assertEquals("No such ticket at this event", text(scanner, "error_label"));
        // The concatenation is "" only when both labels are empty or hidden, so the earlier holder
        // and message were cleared by the failed lookup.
        assertEquals("", text(scanner, "holder_label") + text(scanner, "message_label"));
        assertEquals(List.of(View.GONE, View.GONE), List.of(item(scanner, "entrance").getVisibility(), item(scanner, "exit").getVisibility()));
        // Idling runs the pending main-thread work, such as layout, so the labels have measured
        // heights before they are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the error and the sync state show at a phone's size", height(scanner, "error_label") > 0 && height(scanner, "sync_label") > 0);
    }

    @Test
    public void theScannerOfAnotherEventRegistersAnExitAndRefusesATicketOfTheFirst() throws Exception {
        // Row 1 is the second event, Book Festival.
        MIABaseContainer scanner = scanner((RecyclerView) events("gate-1").getComponentById("list").getView(), 1);
        assertEquals("Book Festival", text(scanner, "event_label"));
        lookUp(scanner, "T-2001");
        // As in the first test, this count is the index of the registration the exit tap adds.
        int before = StandInServer.registrations().size();
        item(scanner, "exit").performClick();
        MainLooper.runUntil(() -> !text(scanner, "message_label").isEmpty());
        assertEquals("Katherine Johnson left Book Festival", text(scanner, "message_label"));
        assertEquals("T-2001 exit", StandInServer.registrations().get(before).get("code") + " " + StandInServer.registrations().get(before).get("type"));

        // T-1001 belongs to the first event, so this event's scanner refuses it.
        lookUp(scanner, "T-1001");
        assertEquals("No such ticket at this event", text(scanner, "error_label"));
    }

    @Test
    public void withoutASessionTheEventsScreenAsksToSignIn() throws Exception {
        // A null token skips storing one, so the screen starts with no session.
        MIABaseContainer events = events(null);
        MainLooper.runUntil(() -> !text(events, "error_label").isEmpty());
        assertEquals("Sign in first", text(events, "error_label"));
        // The list stays empty when the sign-in error is shown.
        assertEquals(0, ((RecyclerView) events.getComponentById("list").getView()).getAdapter().getItemCount());
    }

    /**
     * Stores the session token (none for null), opens the dashboard and taps its first entry, the
     * events controller, and opens the screen it starts; waits for its list or its error.
     */
    private MIABaseContainer events(String token) throws Exception {
        // Clearing first keeps a token left by an earlier call out of this one.
        UserData.getInstance(app).deleteUserData();
        if (token != null) UserData.getInstance(app).storeUserData(Map.of(UserData.KEY_TOKEN, token));
        // performItemClick runs the list's click handler for row 0, which starts the activity that
        // getNextStartedActivity returns below.
        ListView entries = open(DashBoardActivity.class, new Intent()).findViewById(R.id.controllers);
        entries.performItemClick(null, 0, 0);
        MIABaseContainer events = open(shadowOf(app).getNextStartedActivity());
        assertEquals("events", events.getInstanceId());
        RecyclerView list = (RecyclerView) events.getComponentById("list").getView();
        // && binds tighter than ||, so the wait ends on an error, or on exactly two rows that all
        // have bound names; names reports "" for a row without a view holder.
        MainLooper.runUntil(() -> !text(events, "error_label").isEmpty() || names(list).size() == 2 && !names(list).contains(""));
        return events;
    }

    /**
     * Taps the event at position and opens the screen that the tap starts.
     */
    private MIABaseContainer scanner(RecyclerView list, int position) throws Exception {
        // findViewHolderForAdapterPosition gives null for an unbound row, so the row must already
        // be laid out, which events ensures for both rows.
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        MIABaseContainer scanner = open(shadowOf(app).getNextStartedActivity());
        // The sync label filling in marks the scanner as done loading.
        MainLooper.runUntil(() -> !text(scanner, "sync_label").isEmpty());
        return scanner;
    }

    /**
     * Types the code, taps Look up and waits for the holder or an error.
     */
    private static void lookUp(MIABaseContainer scanner, String code) throws Exception {
        // The code field's "input" and the lookup's "button" are nested tags inside the form's
        // view.
        View form = scanner.getComponentById("lookup_form").getView();
        ((EditText) form.findViewWithTag("code").findViewWithTag("input")).setText(code);
        form.findViewWithTag("lookup").findViewWithTag("button").performClick();
        // The wait ends on whichever comes first, a holder for a known code or an error for an
        // unknown one.
        MainLooper.runUntil(() -> !text(scanner, "holder_label").isEmpty() || !text(scanner, "error_label").isEmpty());
    }

    /**
     * setup takes the activity through create, start and resume. The binder is handed over next,
     * and the looper is idled so that work posted on connection runs before the caller reads any
     * views.
     */
    private <T extends UIServiceBaseActivity> T open(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        activity.onServiceConnected(null, binder);
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private MIABaseContainer open(Intent intent) {
        // Checking the target class first makes a navigation to any other screen fail here rather
        // than at the cast below.
        assertEquals(ComponentContainerActivity.class.getName(), intent.getComponent().getClassName());
        // The container is taken as the activity's first fragment.
        return (MIABaseContainer) open(ComponentContainerActivity.class, intent).getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * The text a label shows ("" when it is hidden).
     */
    private static String text(MIABaseContainer container, String label) {
        TextView view = (TextView) container.getComponentById(label).getView();
        // INVISIBLE and GONE both read as "".
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }

    private static int height(MIABaseContainer container, String label) {
        // Reads 0 for a view that was never laid out.
        return container.getComponentById(label).getView().getHeight();
    }

    private static View item(MIABaseContainer scanner, String id) {
        // The entrance and exit buttons are found by tag inside the register component's view.
        return scanner.getComponentById("register").getView().findViewWithTag(id);
    }

    /**
     * The names the list's rows show.
     */
    private static List<String> names(RecyclerView list) {
        List<String> names = new ArrayList<>();
        // The loop runs over the adapter's count rather than the laid-out children, so rows not
        // yet bound still appear, as "".
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            names.add(row == null ? "" : ((TextView) row.itemView.findViewWithTag("name")).getText().toString());
        }
        return names;
    }
}
