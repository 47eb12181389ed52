package com.zentetix.miacore.components.recycler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.core.ComponentContainerActivity;
import com.zentetix.miacore.core.MainLooper;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Provider;
import com.zentetix.miacore.provider.factories.Component;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The lists, each in a container opened with a configuration that uses it: the rows they show
 * and the signals they fire (kept by a recorder "r").
 */
@RunWith(RobolectricTestRunner.class)
public class ListComponentsTest {

    /**
     * Keeps what its receptor gets and the messages sent to it.
     */
    @Receptors({@Receptor({"r_take", "take"})})
    public static class Recorder extends MIABaseComponent {
        public final List<Object> taken = new ArrayList<>();
        public final List<String> events = new ArrayList<>();
        @Override public boolean hasUI() { return false; }
        @Override public void onCreate(android.os.Bundle state) { super.onCreate(state); componentIsReady(); }
        @Override public synchronized Object onMessageReceived(String uid, String name, Object message) {
            events.add(((com.zentetix.miacore.components.models.MessageModel) message).getTrigger_event());
            return null;
        }
        private void take(Object value) { taken.add(value); }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void settings() throws Exception {
        Factory.of(Component.class).addCustomProvider(new Provider(new HashMap<String, Class<?>>() {
            { put("test.recorder", Recorder.class); }
        }));
        SettingsManager.createInstance(app);
        SettingsManager.getInstance().load(new JSONObject(IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8")));
    }

    /**
     * A container with the components and a recorder "r" that takes every signal in signals
     * (sender.signal).
     */
    static MIABaseContainer open(Application app, String components, String... signals) throws InterruptedException {
        StringBuilder junctions = new StringBuilder();
        for (String signal : signals) {
            String[] parts = signal.split("\\.", 2);
            junctions.append(junctions.length() > 0 ? "," : "").append("{sender:'").append(parts[0]).append("',signal:'").append(parts[1])
                    .append("',receiver:'r',receptor:'r_take'}");
        }
        Intent intent = new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "test")
                .putExtra("controller_args", "{components:[" + components + ",{name:'test.recorder',uid:'r'}],junctions:[" + junctions + "]}");
        ComponentContainerActivity screen = Robolectric.buildActivity(ComponentContainerActivity.class, intent).setup().get();
        settle();
        return (MIABaseContainer) screen.getSupportFragmentManager().getFragments().get(0);
    }

    static void settle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    static Recorder recorder(MIABaseContainer container) {
        return (Recorder) container.getComponentById("r");
    }

    static void call(MIABaseContainer container, String uid, String receptor, Object value) {
        container.getComponentById(uid).getReceptorExplById(receptor).getImpl().call(value);
    }

    static RecyclerView list(MIABaseContainer container, String uid) {
        return (RecyclerView) container.getComponentById(uid).getView();
    }

    /**
     * Waits until the list has count rows, then lays it out.
     */
    static RecyclerView rows(MIABaseContainer container, String uid, int count) throws InterruptedException {
        RecyclerView list = list(container, uid);
        MainLooper.runUntil(() -> list.getAdapter().getItemCount() == count);
        settle();
        assertEquals(count, list.getAdapter().getItemCount());
        return list;
    }

    static View row(RecyclerView list, int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /**
     * The text of the row's view tagged tag, or of the row itself when it is a text.
     */
    static String text(RecyclerView list, int position, String tag) {
        View row = row(list, position);
        return ((TextView) (tag != null ? row.findViewWithTag(tag) : row)).getText().toString();
    }

    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            View title = row(list, i).findViewWithTag("title");
            titles.add(title instanceof TextView ? ((TextView) title).getText().toString() : ((TextView) row(list, i)).getText().toString());
        }
        return titles;
    }

    @Test
    public void aListShowsItsRowsFromTheirTemplatesAndSignalsTaps() throws Exception {
        MIABaseContainer container = open(app, "{name:'mia.recycler_view',uid:'l',args:{bindings:[{template:'miabasictableviewcell'}]},"
                + "components:[{name:'mia.no_data_view',uid:'nd',args:{layout_params:{height:'wrap_content'},text:'No events'}}]}", "l.s_item", "l.s_index", "l.s_button");
        View noData = container.getComponentById("nd").getRootView();
        assertEquals(View.GONE, noData.getVisibility());
        JSONObject opening = new JSONObject("{title:'Opening night',text:'Main hall'}");
        JSONObject fair = new JSONObject("{title:'Robotics fair',attributeset:{template:'miaheropromotions'}}");
        call(container, "l", "r_data", new JSONObject().put("data", new JSONArray().put(opening).put(new JSONObject("{title:'?',attributeset:{template:'nosuch'}}")).put(fair)));
        RecyclerView list = rows(container, "l", 3);
        assertEquals("Main hall", text(list, 0, "text"));
        assertEquals(List.of("Opening night", app.getString(R.string.list_cell_not_found), "Robotics fair"), titles(list));
        assertEquals(View.GONE, noData.getVisibility());

        row(list, 0).performClick();
        row(list, 2).findViewById(R.id.actionButton).performClick();
        List<Object> taken = recorder(container).taken;
        assertEquals(List.of(opening, 0), taken.subList(0, 2));
        assertEquals(new JSONObject().put("tag", "buy").put("index", 2).put("item", fair).toString(), taken.get(2).toString());

        ((MIARecyclerViewComponent) container.getComponentById("l")).setDataExternally(null);
        rows(container, "l", 0);
        assertEquals(View.VISIBLE, noData.getVisibility());
        assertEquals("No events", ((TextView) container.getComponentById("nd").getView()).getText().toString());
    }
}
