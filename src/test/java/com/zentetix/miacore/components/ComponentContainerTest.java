/*
 * Each test loads the settings asset into SettingsManager, registers Recorder under test.recorder,
 * and opens a ComponentContainerActivity through open. open connects a UIService binding and idles
 * the main looper before it returns the first fragment. Configurations are lenient JSON that name
 * components by uid and wire junctions from a sender's signal to a receiver's receptor; the
 * helpers call a receptor directly and fetch a recorder by uid. Results are read from what the
 * recorders took, or from the intents, dialogs and activity results that Robolectric captured. One
 * test binds real services and runs a loopback HTTP server, and realServicesOff clears that
 * property afterwards.
 */
package com.zentetix.miacore.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.LinearLayout;

import com.sun.net.httpserver.HttpServer;
import com.zentetix.miacore.api.MIAApiService;
import com.zentetix.miacore.components.actions.DismissControllerAction;
import com.zentetix.miacore.components.actions.ShowControllerAction;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ComponentContainerActivity;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.MainLooper;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Provider;
import com.zentetix.miacore.provider.factories.Component;
import com.zentetix.miacore.utils.JSONUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/**
 * Screens built from a configuration, opened as the app opens them, with components of the app
 * and a recorder that keeps what its receptor and messages get.
 */
@RunWith(RobolectricTestRunner.class)
public class ComponentContainerTest {

    /**
     * The annotation maps the receptor id r_take to the private method take, so a junction ending
     * at r_take appends the signal's value to taken.
     */
    @Receptors({@Receptor({"r_take", "take"})})
    public static class Recorder extends MIABaseComponent {
        final List<Object> taken = new ArrayList<>();
        final List<MessageModel> messages = new ArrayList<>();
        boolean allReady;
        // With no UI, the container lays out no view for this component.
        @Override public boolean hasUI() { return false; }
        // Reporting ready right inside onCreate lets the container count this component among the
        // ready ones and later call onComponentsReady.
        @Override public void onCreate(android.os.Bundle state) { super.onCreate(state); componentIsReady(); }
        @Override public void onComponentsReady() { allReady = true; }
        // Records every message; one whose trigger event is "getFilters" is answered with
        // {"category":"music"}, which the segue test later finds as an extra.
        @Override public Object onMessageReceived(String uid, String name, Object message) {
            messages.add((MessageModel) message);
            return "getFilters".equals(((MessageModel) message).getTrigger_event()) ? JSONUtils.HashMapToJSONObject(new HashMap<>(java.util.Map.of("category", "music"))) : null;
        }
        private void take(Object value) { taken.add(value); }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private JSONObject settings;

    @Before
    public void settings() throws Exception {
        // The instance initializer of the anonymous map registers test.recorder with the component
        // factory before any screen is built.
        Factory.of(Component.class).addCustomProvider(new Provider(new HashMap<String, Class<?>>() {
            { put("test.recorder", Recorder.class); }
        }));
        // Kept as a field so a test can edit a stored controller and load the settings again.
        settings = new JSONObject(IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8"));
        SettingsManager.createInstance(app);
        SettingsManager.getInstance().load(settings);
    }

    @After
    public void realServicesOff() {
        // Clearing the property keeps real service binding out of later tests.
        System.clearProperty("robolectric.bindRealServices");
    }

    private MIABaseContainer open(Intent intent) {
        ComponentContainerActivity screen = Robolectric.buildActivity(ComponentContainerActivity.class, intent).setup().get();
        // Each screen gets its own freshly bound UIService.
        screen.onServiceConnected(null, Robolectric.setupService(UIService.class).onBind(new Intent()));
        // Idling lets the components be created and the start-up junctions fire before the caller
        // inspects anything.
        shadowOf(Looper.getMainLooper()).idle();
        return (MIABaseContainer) screen.getSupportFragmentManager().getFragments().get(0);
    }

    private MIABaseContainer open(String configuration) {
        // The configuration text travels as the controller_args extra, with instance id "test".
        return open(new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "test").putExtra("controller_args", configuration));
    }

    private static void call(MIABaseComponent component, String receptor, Object value) {
        // Looks up the receptor by id and invokes its implementation directly, as a junction
        // would.
        component.getReceptorExplById(receptor).getImpl().call(value);
    }

    private static Recorder recorder(MIABaseContainer container, String uid) {
        return (Recorder) container.getComponentById(uid);
    }

    @Test
    public void aStoredControllerOpensItsContainerWithItsContext() throws Exception {
        // Stored controller 0 gets a recorder and a context component that reads key eid, and the
        // context's value signal is wired to the recorder.
        settings.getJSONArray("controllers").getJSONObject(0).put("controller_args",
                new JSONObject("{components:[{name:'test.recorder',uid:'r'},{name:'mia.context',uid:'c',args:{context_key:'eid'}}],"
                        + "junctions:[{sender:'c',signal:'value',receiver:'r',receptor:'r_take'}]}"));
        SettingsManager.getInstance().load(settings);
        Intent events = new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "events")
                .putExtra("controller_context", "{\"eid\":\"5\"}").putExtra("components_context", "{\"gate\":\"north\"}");
        assertEquals(ComponentContainerActivity.class.getName(), NavigationFactory.getInstance().getIntentByInstance(app, "events").getComponent().getClassName());

        MIABaseContainer container = open(events);
        assertEquals("events", container.getInstanceId());
        assertEquals("north", container.getContextManager().get().optString("gate"));
        Recorder recorder = recorder(container, "r");
        assertTrue(recorder.allReady);
        MIABaseComponent context = container.getComponentByName("mia.context");
        // Each object_from_key emits the current eid, so taken goes 5, then 6 after
        // add_item_context replaces it.
        call(context, "object_from_key", null);
        call(context, "add_item_context", new JSONObject().put("eid", "6"));
        call(context, "object_from_key", null);
        assertEquals(List.of("5", "6"), recorder.taken);
    }

    @Test
    public void componentsAreWiredByJunctionsMessagesAndLayoutParams() throws Exception {
        // The configuration has a host with layout params, a bang, value v that targets t, value
        // w, a recorder r with a child t, and an unknown component x, plus junctions to x and from
        // an unknown signal.
        MIABaseContainer container = open("{components:["
                + "{name:'mia.controller_host',uid:'h',args:{layout_params:{height:'120',margin_top:'8',placement:'bottom'}}},"
                + "{name:'mia.bang',uid:'b'},{name:'mia.value',uid:'v',target_uid:'t',args:{value:'hello'}},{name:'mia.value',uid:'w',args:{value:'again'}},"
                + "{name:'test.recorder',uid:'r',components:[{name:'test.recorder',uid:'t'}]},{name:'no.such',uid:'x'}],"
                + "junctions:[{sender:'b',signal:'bang.willappear_bang_once',receiver:'w',receptor:'value.emit'},"
                + "{sender:'w',signal:'value.value',receiver:'r',receptor:'r_take'},{sender:'w',signal:'value.value',receiver:'x',receptor:'r_take'},"
                + "{sender:'w',signal:'no_signal',receiver:'r',receptor:'r_take'}]}");
        Recorder recorder = recorder(container, "r");
        Recorder child = recorder(container, "t");
        // The bang fires w's emit once, giving "again"; the junction to the missing x and the one
        // on no_signal add nothing, so the list holds one entry.
        assertEquals(List.of("again"), recorder.taken);
        // Because v has a target_uid, its value reaches t as a message rather than as a signal.
        assertEquals("hello", child.messages.get(0).getMessage());
        // t is nested inside r, so its parent uid is r.
        assertEquals("r", child.onParentUidRequested());
        // An unknown name creates no component.
        assertNull(container.getComponentById("x"));
        // A component that registers once all were ready still gets its messages.
        Recorder late = new Recorder();
        // A component registered after the others were ready is still reachable by
        // dispatchMessage.
        container.getDispatcher().registerComponent("late", "test.recorder", "", late);
        container.getDispatcher().dispatchMessage("late", new MessageModel(null, null, "hello"));
        assertEquals("hello", late.messages.get(0).getTrigger_event());

        LinearLayout root = (LinearLayout) container.getView();
        // Placement bottom puts the host last among the root's children.
        View holder = root.getChildAt(root.getChildCount() - 1);
        assertSame(container.getComponentById("h").getRootView(), holder);
        float density = app.getResources().getDisplayMetrics().density;
        // Heights and margins are given in dp: 120 dp times the density, rounded, is the expected
        // pixel height.
        assertEquals(Math.round(120 * density), holder.getLayoutParams().height);
        assertEquals(Math.round(8 * density), ((LinearLayout.LayoutParams) holder.getLayoutParams()).topMargin);

        // With the container disabled, w's emit reaches no receiver, so taken keeps its single
        // entry.
        container.setEnabled(false);
        call(container.getComponentById("w"), "value.emit", null);
        assertEquals(1, recorder.taken.size());
    }

    @Test
    public void aLoaderPresentsAStoredControllerInAHostAndEventsReachItsResume() throws Exception {
        // Stored controller 1 gets a container_resume whose received_data signal is wired to a
        // recorder named got.
        settings.getJSONArray("controllers").getJSONObject(1).put("controller_args",
                new JSONObject("{components:[{name:'mia.container_resume',uid:'cr'},{name:'test.recorder',uid:'got'}],"
                        + "junctions:[{sender:'cr',signal:'container.received_data',receiver:'got',receptor:'r_take'}]}"));
        SettingsManager.getInstance().load(settings);
        // The loader targets host h, so the stored scanner controller is shown as a child fragment
        // inside h, tagged "scanner".
        MIABaseContainer container = open("{components:[{name:'mia.controller_host',uid:'h'},"
                + "{name:'mia.container_loader',uid:'l',target_uid:'h',args:{instance_id:'scanner'}},{name:'mia.container_events',uid:'e'},{name:'test.recorder',uid:'r'}],"
                + "junctions:[{sender:'e',signal:'output_data',receiver:'r',receptor:'r_take'}]}");
        MIABaseContainer shown = (MIABaseContainer) container.getComponentById("h").getChildFragmentManager().findFragmentByTag("scanner");
        assertSame(container, shown.getParent());
        assertTrue(shown.isChildController());
        // The lookup by instance id ignores case, so "SCANNER" finds scanner.
        assertSame(shown, container.findChildByInstanceId("SCANNER"));

        MIABaseComponent events = container.getComponentById("e");
        // The container receptor picks the target, and send_data then reaches that target's resume
        // component, which signals received_data.
        call(events, "container", shown);
        call(events, "send_data", "ticket 7");
        assertEquals(List.of("ticket 7"), recorder(shown, "got").taken);
        // output_data on the child's resume comes out of the parent's container_events output_data
        // signal.
        call(shown.getComponentById("cr"), "output_data", "done");
        assertEquals(List.of("done"), recorder(container, "r").taken);
        // Setting the target to null stops delivery, so the second send is lost.
        call(events, "container", null);
        call(events, "send_data", "ticket 8");
        assertEquals(1, recorder(shown, "got").taken.size());
    }

    @Test
    public void actionsOpenAControllerWithItsArgsAndCloseWithAResult() throws Exception {
        MIABaseContainer container = open("{components:[]}");
        Activity screen = container.getActivity();
        // controller_args become extras, with eid arriving as a double, controller_context adds
        // its keys too, isChild is set, and components_context carries both sets merged.
        new ShowControllerAction(new JSONObject("{args:{controller_instance_id:'events',controller_args:{eid:5},controller_context:{gate:'north'}}}"),
                screen, null, null).execute();
        Intent events = shadowOf(app).getNextStartedActivity();
        assertEquals("events", events.getStringExtra("instance_id"));
        assertEquals(5.0, events.getDoubleExtra("eid", 0), 0);
        assertEquals("north", events.getStringExtra("gate"));
        assertTrue(events.getBooleanExtra("isChild", false));
        assertEquals(new JSONObject("{gate:'north',eid:5}").toString(), new JSONObject(events.getStringExtra("components_context")).toString());
        // controller_class "componentcontainer" resolves to the container activity, here started
        // from the application context.
        new ShowControllerAction(new JSONObject("{args:{controller_class:'componentcontainer'}}"), app, null, null).execute();
        assertEquals(ComponentContainerActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        // The dismiss action shows an alert with the title and message; its positive button
        // finishes the screen with RESULT_OK and the action's JSON under "data".
        new DismissControllerAction(new JSONObject("{args:{title:'Saved',message:'Entrance registered'}}"), screen, null, null).execute();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the work posted by the click before the screen's state is checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals("Saved", new JSONObject(shadowOf(screen).getResultIntent().getStringExtra("data")).getJSONObject("args").getString("title"));
    }

    @Test
    public void theSegueOpensItsControllerWithTheDataTheFiltersAndTheScreensParameters() throws Exception {
        // The opening intent carries lat, and recorder f targets the segue so that the segue can
        // ask it for filters.
        Intent intent = new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "test").putExtra("lat", "45.4")
                .putExtra("controller_args", "{components:[{name:'mia.detail_segue',uid:'s',args:{controller_class:'ComponentContainerViewController'}},"
                        + "{name:'test.recorder',uid:'f',target_uid:'s'}]}");
        MIABaseContainer container = open(intent);
        // A dispatch_segue message carrying {ticket:'T-7'} starts the detail screen, and the
        // dispatch returns Boolean.TRUE.
        Object dispatched = container.getDispatcher().dispatchMessage("s", new MessageModel(new JSONObject("{ticket:'T-7'}"), null, "dispatch_segue"));
        assertEquals(Boolean.TRUE, dispatched);
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ComponentContainerActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("T-7", detail.getStringExtra("ticket"));
        // category comes from the recorder's reply to getFilters.
        assertEquals("music", detail.getStringExtra("category"));
        // The screen's own extras pass on both as extras and inside components_context.
        assertEquals("45.4", detail.getStringExtra("lat"));
        assertEquals("45.4", new JSONObject(detail.getStringExtra("components_context")).getString("lat"));
        assertTrue(detail.getBooleanExtra("isChild", false));
    }

    @Test
    public void aFilterReloadsTheDataSourceWhichSignalsTheServersReply() throws Exception {
        List<String> queries = new ArrayList<>();
        // A loopback server on a free port records each request's query and answers with one data
        // item.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/events", exchange -> {
            queries.add(exchange.getRequestURI().getQuery());
            byte[] body = "{\"data\":[{\"id\":1}]}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // With this property Robolectric binds real service implementations, so MIAApiService
        // actually handles the requests; @After clears it again.
        System.setProperty("robolectric.bindRealServices", "true");
        MIAApiService.startService(app);
        // Idling lets the started service come up before the data source sends its first request.
        shadowOf(Looper.getMainLooper()).idle();
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/events";
        MIABaseContainer container = open("{components:[{name:'mia.data_source',uid:'ds',args:{url:'" + url + "',params:{limit:'10'}}},"
                + "{name:'mia.data_source_filter',uid:'f',args:{datasource_uid:'ds',output_filter_name:'category'}},{name:'test.recorder',uid:'r'}],"
                + "junctions:[{sender:'ds',signal:'s_data',receiver:'r',receptor:'r_take'},{sender:'f',signal:'filter.emitData',receiver:'r',receptor:'r_take'}]}");
        Recorder recorder = recorder(container, "r");
        // The first entry is the initial load, sent with limit=10 only.
        MainLooper.runUntil(() -> recorder.taken.size() == 1);

        call(container.getComponentById("f"), "filter.perform", "music");
        // filter.perform emits the filter and reloads with category=music, bringing the count to
        // three.
        MainLooper.runUntil(() -> recorder.taken.size() == 3);
        // filterDataWithArgs adds day=2 while keeping the earlier parameters.
        container.getDispatcher().dispatchMessage("ds", new MessageModel(new ArrayList<>(List.of(new org.apache.http.message.BasicNameValuePair("day", "2"))), null, "filterDataWithArgs"));
        MainLooper.runUntil(() -> recorder.taken.size() == 4);
        server.stop(0);
        assertEquals(new JSONObject("{data:[{id:1}]}").toString(), recorder.taken.get(0).toString());
        assertEquals("{\"category\":\"music\"}", recorder.taken.get(1).toString());
        // Each reload keeps the earlier parameters and appends the new ones, in the order shown.
        assertEquals(List.of("limit=10", "limit=10&category=music", "limit=10&category=music&day=2"), queries);
    }

    @Test
    public void theComponentsWithoutAViewAnswerTheirReceptors() throws Exception {
        MIABaseContainer container = open(new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "test")
                .putExtra("controller_context", "{\"user\":{\"name\":\"Ada\"}}")
                .putExtra("controller_args", "{components:[{name:'mia.squid',uid:'q'},{name:'mia.dictionary_manager',uid:'d',args:{dictionary:{event:{name:'Expo'}}}},"
                        + "{name:'mia.string_validator',uid:'sv',args:{comparison_string:'T-7'}},{name:'mia.timestamp',uid:'ts'},"
                        + "{name:'mia.error_decoder',uid:'ed',args:{decoding_map:{'mia.errordomain.http_request':{'404':'Not found',default:'Error'}}}},"
                        + "{name:'mia.container_loader',uid:'cl',args:{instance_id:'none'}},{name:'test.recorder',uid:'r'}],junctions:["
                        + "{sender:'cl',signal:'container_loader.container',receiver:'r',receptor:'r_take'},"
                        + "{sender:'q',signal:'value_string',receiver:'r',receptor:'r_take'},{sender:'d',signal:'s_object',receiver:'r',receptor:'r_take'},"
                        + "{sender:'sv',signal:'string_validator.not_equals',receiver:'r',receptor:'r_take'},{sender:'ts',signal:'s_timestamp',receiver:'r',receptor:'r_take'},"
                        + "{sender:'ed',signal:'error.did_decode',receiver:'r',receptor:'r_take'}]}"));
        // app_settings was filled when the settings were loaded, and adding gate lets "{{gate}}"
        // resolve.
        IPConstants.app_settings.put("gate", "north");
        // "{{.context.user.name}}" reads the user's name from controller_context.
        call(container.getComponentById("q"), "mutate_data", "{{.context.user.name}}");
        call(container.getComponentById("q"), "mutate_data", "{{gate}}");
        // The dotted path walks into the dictionary and gives Expo.
        call(container.getComponentById("d"), "r_get_object", "event.name");
        // T-8 differs from T-7, so not_equals fires and carries the compared string.
        call(container.getComponentById("sv"), "string_validator.compareString", "T-8");
        // A code of 404.0 matches the key '404' and gives "Not found", while 500 has no key and
        // falls back to default.
        call(container.getComponentById("ed"), "error.decode", new JSONObject("{code:404.0}"));
        call(container.getComponentById("ed"), "error.decode", new JSONObject("{code:500}"));
        long now = System.currentTimeMillis();
        call(container.getComponentById("ts"), "r_emit", null);
        List<Object> taken = recorder(container, "r").taken;
        assertEquals(List.of("Ada", "north", "Expo", "T-8", "Not found", "Error"), taken.subList(0, 6));
        // The timestamp is in milliseconds and is no earlier than the time read just before the
        // call.
        assertTrue(Long.parseLong(taken.get(6).toString()) >= now);
        // A loader that loaded nothing signals no container.
        call(container.getComponentById("cl"), "container_loader.emit", new JSONObject());
        // Emitting with an empty object signals once more, with null.
        assertEquals(8, taken.size());
        assertNull(taken.get(7));
    }

    @Test
    public void theAttendanceMessageNamesThePersonAndTheEvent() throws Exception {
        MIABaseContainer container = open(new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "test")
                .putExtra("controller_context", "{\"user\":{\"name\":\"Ada\"}}")
                .putExtra("controller_args", "{components:[{name:'dea.attendance_alert_message',uid:'m'},{name:'test.recorder',uid:'r'}],"
                        + "junctions:[{sender:'m',signal:'s_message',receiver:'r',receptor:'r_take'}]}"));
        // With null, the name comes from the context user and no event is named: "Ada entered".
        call(container.getComponentById("m"), "r_entrance", null);
        // A subevent object supplies both the person and the event name.
        call(container.getComponentById("m"), "r_subevent", new JSONObject("{name:'Hall B',user:{name:'Bob'}}"));
        assertEquals(List.of("Ada entered", "Bob entered Hall B"), recorder(container, "r").taken);
    }
}
