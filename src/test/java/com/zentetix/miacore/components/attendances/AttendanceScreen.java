package com.zentetix.miacore.components.attendances;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.core.ComponentContainerActivity;
import com.zentetix.miacore.core.MainLooper;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.UserData;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Provider;
import com.zentetix.miacore.provider.factories.Component;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Opens the attendance tests' screens: a container of the components given, with a log
 * component for each signal that is wired to a name instead of a receptor; the logs keep the
 * name and the value of each signal, in the order they fire.
 */
class AttendanceScreen {

    /**
     * A log component: each value its r_take gets is kept under the log's uid.
     */
    @Receptors({@Receptor({"r_take", "take"})})
    public static class Log extends MIABaseComponent {
        @Override public boolean hasUI() { return false; }
        @Override public void onCreate(android.os.Bundle state) { super.onCreate(state); componentIsReady(); }
        @Override public Object onMessageReceived(String uid, String name, Object message) { return null; }
        private void take(Object value) { names.add(onUidRequested()); values.add(value); }
    }

    static final List<String> names = new ArrayList<>();
    static final List<Object> values = new ArrayList<>();

    /**
     * Registers the log component, loads the shipped settings, empties the logs and stores the
     * session token (none for null).
     */
    static void setUp(String token) throws Exception {
        Factory.of(Component.class).addCustomProvider(new Provider(new HashMap<String, Class<?>>() {
            { put("test.log", Log.class); }
        }));
        SettingsManager.createInstance(app());
        SettingsManager.getInstance().load(new JSONObject(IOUtils.toString(app().getAssets().open("settings.json"), "UTF-8")));
        names.clear();
        values.clear();
        login(token);
    }

    /**
     * Stores the session token as the login does (none for null).
     */
    static void login(String token) {
        app().getSharedPreferences("user_data", Context.MODE_PRIVATE).edit().clear().putString(UserData.KEY_TOKEN, token).commit();
    }

    /**
     * A screen with these components (JSON objects, comma-separated) and the context, joined by
     * "sender.signal>receiver.receptor" or, to a log of that name, "sender.signal>name".
     */
    static MIABaseContainer open(String context, String components, String... junctions) {
        StringBuilder logs = new StringBuilder();
        StringBuilder links = new StringBuilder();
        for (String junction : junctions) {
            String[] ends = junction.split(">");
            String[] sender = ends[0].split("\\.", 2);
            String[] receiver = ends[1].contains(".") ? ends[1].split("\\.", 2) : new String[]{ends[1], "r_take"};
            if (!ends[1].contains(".") && logs.indexOf("'" + ends[1] + "'") < 0) logs.append(",{name:'test.log',uid:'").append(ends[1]).append("'}");
            links.append(links.length() > 0 ? "," : "").append("{sender:'").append(sender[0]).append("',signal:'").append(sender[1])
                    .append("',receiver:'").append(receiver[0]).append("',receptor:'").append(receiver[1]).append("'}");
        }
        Intent intent = new Intent(app(), ComponentContainerActivity.class).putExtra("instance_id", "test")
                .putExtra("controller_args", "{components:[" + components + logs + "],junctions:[" + links + "]}");
        if (context != null) intent.putExtra("controller_context", context);
        ComponentContainerActivity screen = Robolectric.buildActivity(ComponentContainerActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return (MIABaseContainer) screen.getSupportFragmentManager().getFragments().get(0);
    }

    /**
     * The app of the running test.
     */
    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * The args of a component that calls the server at host.
     */
    static String at(String host, String more) {
        return "{scheme:'http',host:'" + host + "'" + (more.isEmpty() ? "" : "," + more) + "}";
    }

    /**
     * Calls the receptor of the component uid with the value, then waits until the logs hold
     * count signals.
     */
    static void call(MIABaseContainer container, String uid, String receptor, Object value, int count) throws InterruptedException {
        container.getComponentById(uid).getReceptorExplById(receptor).getImpl().call(value);
        MainLooper.runUntil(() -> names.size() >= count);
    }
}
