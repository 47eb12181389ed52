/*
 * Robolectric tests that open a ComponentContainerActivity from a JSON configuration holding a
 * std_navbar_styler and check the navbar views it styles in that screen. The setup registers
 * Recorder under "test.navbar_recorder", and each junction sends a styler signal to the recorder's
 * r_take receptor, which appends the value to its list. open passes the configuration and an
 * optional context as intent extras, binds UIService, runs the main looper's pending work, and
 * returns the first fragment as the root container. The last test instead adds a container to a
 * plain FragmentActivity that has no navbar views.
 */
package com.zentetix.miacore.components.navbar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.CardView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ComponentContainerActivity;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.UIService;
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
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The navbar styler of a container, in the screen's navbar (main_navbar): its title and colours,
 * its left button, and its right buttons with their signals and segue, also for a child container.
 */
@RunWith(RobolectricTestRunner.class)
public class MIANavbarStylerTest {

    /**
     * A component with no UI whose r_take receptor appends each value it gets, in order, so a test
     * can read what a styler signal carried.
     */
    @Receptors({@Receptor({"r_take", "take"})})
    public static class Recorder extends MIABaseComponent {
        final List<Object> taken = new ArrayList<>();
        boolean allReady;
        @Override public boolean hasUI() { return false; }
        // Reports itself ready as soon as it is created, since it has nothing to load.
        @Override public void onCreate(android.os.Bundle state) { super.onCreate(state); componentIsReady(); }
        // Set when the container reports every component ready; the last test reads it to show the
        // components still start without a navbar.
        @Override public void onComponentsReady() { allReady = true; }
        // Messages are ignored here; only receptor values are recorded.
        @Override public Object onMessageReceived(String uid, String name, Object message) { return null; }
        private void take(Object value) { taken.add(value); }
    }

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void settings() throws Exception {
        // Before each test, register the recorder's component name so configurations can use it,
        // then load settings.json from the assets into a fresh SettingsManager.
        Factory.of(Component.class).addCustomProvider(new Provider(new HashMap<String, Class<?>>() {
            { put("test.navbar_recorder", Recorder.class); }
        }));
        SettingsManager.createInstance(app);
        SettingsManager.getInstance().load(new JSONObject(IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8")));
    }

    /**
     * Builds the activity with instance id "test", hands it a binder from a real UIService
     * instance, then idles the main looper so posted work runs before the fragment is looked up.
     * context may be null.
     */
    private MIABaseContainer open(String configuration, String context) {
        Intent intent = new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "test")
                .putExtra("controller_args", configuration).putExtra("controller_context", context);
        ComponentContainerActivity screen = Robolectric.buildActivity(ComponentContainerActivity.class, intent).setup().get();
        screen.onServiceConnected(null, Robolectric.setupService(UIService.class).onBind(new Intent()));
        shadowOf(Looper.getMainLooper()).idle();
        // The root container is the activity's first fragment.
        return (MIABaseContainer) screen.getSupportFragmentManager().getFragments().get(0);
    }

    private MIABaseContainer open(String configuration) {
        return open(configuration, null);
    }

    /** A styler with these args, whose "scan" button's signals go to a recorder "r". */
    private static String styler(String args) {
        // Both junctions name the button id "scan", so only a right button with that id reaches
        // the recorder: its pressed value and its send_object value each add one entry.
        return "{components:[{name:'std_navbar_styler',uid:'nav',args:" + args + "},{name:'test.navbar_recorder',uid:'r'}],junctions:["
                + "{sender:'nav',signal:'navbar.button.scan.pressed',receiver:'r',receptor:'r_take'},{sender:'nav',signal:'navbar.button.scan.send_object',receiver:'r',receptor:'r_take'}]}";
    }

    /**
     * Returns null when the child at that index is not a TextView; a missing index is not guarded.
     */
    private static TextView button(Activity screen, int container, int index) {
        View view = ((LinearLayout) screen.findViewById(container)).getChildAt(index);
        return view instanceof TextView ? (TextView) view : null;
    }

    private static List<Object> taken(MIABaseContainer container) {
        return ((Recorder) container.getComponentById("r")).taken;
    }

    /**
     * The rules set the title's colour ("tint-color") and its size ("font-size" 20 is read as 20
     * sp), while the bar's background colour is not set by them. The detail segue targets "nav",
     * so pressing "scan" both signals and starts a new screen.
     */
    @Test
    public void theStylerStylesTheNavbarItsLeftButtonGoesBackAndARightButtonSignalsAndOpensTheSegue() throws Exception {
        MIABaseContainer container = open("{components:[{name:'std_navbar_styler',uid:'nav',rules:{navbar:{'tint-color':'#FF112233','font-size':'20'}},"
                + "args:{title:'Gate',right_buttons:[{id:'scan',icon:'&#xf030;',instance_id:'events'}]}},"
                + "{name:'mia.detail_segue',uid:'s',target_uid:'nav',args:{controller_class:'ComponentContainerViewController'}},{name:'test.navbar_recorder',uid:'r'}],"
                + "junctions:[{sender:'nav',signal:'navbar.button.scan.pressed',receiver:'r',receptor:'r_take'}]}");
        Activity screen = container.getActivity();
        CardView bar = screen.findViewById(R.id.appbar_layout);
        ViewGroup navbar = (ViewGroup) bar.getParent();
        // The bar is the last child of its parent, and the centred text shares that parent.
        assertSame(bar, navbar.getChildAt(navbar.getChildCount() - 1));
        assertSame(navbar, screen.findViewById(R.id.text_center).getParent());
        assertEquals(0xFF1565C0, bar.getCardBackgroundColor().getDefaultColor());
        float density = app.getResources().getDisplayMetrics().density;
        // 4 dp of elevation, in pixels: 4 × density.
        assertEquals(4 * density, bar.getCardElevation(), 0.01);
        TextView title = screen.findViewById(R.id.navbar_label_title);
        assertEquals("Gate", title.getText().toString());
        assertEquals(0xFF112233, title.getCurrentTextColor());
        assertEquals(20 * app.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.01);

        TextView scan = button(screen, R.id.navbar_container_right, 0);
        assertEquals("\uf030", scan.getText().toString());
        scan.performClick();
        // Only the pressed junction exists here, so one click gives exactly one entry: the
        // button's id.
        assertEquals(List.of("scan"), taken(container));
        Intent detail = shadowOf(app).getNextStartedActivity();
        assertEquals(ComponentContainerActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("events", detail.getStringExtra("instance_id"));
        assertEquals("scan", detail.getStringExtra("id"));
        // The started screen is flagged as a child and gets the button's instance_id and id.
        assertTrue(detail.getBooleanExtra("isChild", false));

        TextView back = button(screen, R.id.navbar_container_left, 0);
        assertEquals("\uf053", back.getText().toString());
        assertEquals(View.VISIBLE, back.getVisibility());
        back.performClick();
        // With no left buttons configured, the left slot holds a back button that finishes the
        // screen.
        assertTrue(screen.isFinishing());
    }

    /**
     * A {{...}} squid in the title resolves against the screen's context when it starts with
     * ".context", and against IPConstants.app_settings otherwise. A title_image names a setting
     * whose value names the image; when it is set, the text title is emptied.
     */
    @Test
    public void theTitleResolvesItsSquidThroughTheContextAndGivesWayToTheTitleImage() throws Exception {
        // The context extra is a JSON string; ".context.event.name" walks into it and gives
        // "Expo".
        Activity screen = open(styler("{title:'{{.context.event.name}}'}"), "{\"event\":{\"name\":\"Expo\"}}").getActivity();
        assertEquals("Expo", ((TextView) screen.findViewById(R.id.navbar_label_title)).getText().toString());

        IPConstants.app_settings.put("gate", "North gate");
        screen = open(styler("{title:'{{gate}}'}")).getActivity();
        assertEquals("North gate", ((TextView) screen.findViewById(R.id.navbar_label_title)).getText().toString());
        // A squid's setting is localized like any other title.
        IPConstants.app_settings.put("answer", "ok");
        screen = open(styler("{title:'{{answer}}'}")).getActivity();
        assertEquals(screen.getString(R.string.ok), ((TextView) screen.findViewById(R.id.navbar_label_title)).getText().toString());

        // A squid whose setting is empty leaves no title rather than the squid itself.
        IPConstants.app_settings.put("blank", "");
        screen = open(styler("{title:'{{blank}}'}")).getActivity();
        assertEquals("", ((TextView) screen.findViewById(R.id.navbar_label_title)).getText().toString());

        IPConstants.app_settings.put("gate_logo", "splash_4_3");
        screen = open(styler("{title:'Gate',title_image:'gate_logo'}")).getActivity();
        assertNotNull(((ImageView) screen.findViewById(R.id.navbar_image_title)).getDrawable());
        assertEquals("", ((TextView) screen.findViewById(R.id.navbar_label_title)).getText().toString());
    }

    /**
     * hide_shadow '1' drops the bar's elevation to 0. The style_name 'plain' matches the style
     * named 'PLAIN', and its '#' rule colours the button. An icon may be a name ('share') instead
     * of a character reference.
     */
    @Test
    public void rightButtonsTakeTheirStyleAndIconAndABackButtonTakesThePlaceOfTheLeftOne() throws Exception {
        Activity screen = open(styler("{hide_shadow:'1',right_buttons:[{id:'info',icon:'share',style_name:'plain'},{id:'back_button',icon:'&#xf060;'}],"
                + "styles:[{name:'PLAIN',items:[{rules:{'#':{color:'#FF00FF00'}}}]}]}")).getActivity();
        assertEquals(0, ((CardView) screen.findViewById(R.id.appbar_layout)).getCardElevation(), 0);
        TextView info = button(screen, R.id.navbar_container_right, 0);
        assertEquals("\uf1e0", info.getText().toString());
        assertEquals(0xFF00FF00, info.getCurrentTextColor());
        // A right button with id back_button is sized to its content.
        assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, button(screen, R.id.navbar_container_right, 1).getLayoutParams().width);
        // The back_button in the right slot takes the place of the left back button, so the left
        // slot is empty.
        assertEquals(0, ((LinearLayout) screen.findViewById(R.id.navbar_container_left)).getChildCount());
    }

    /**
     * The nav_bar:change_info receptor finds the button by button_id regardless of case ('SCAN'
     * matches 'scan'), replaces its title and stores the tag in the data its signals carry.
     */
    @Test
    public void changeInfoRetitlesAButtonAndTagsItsDataAndAGivenClickListenerReplacesItsOwn() throws Exception {
        MIABaseContainer container = open(styler("{right_buttons:[{id:'scan',icon:'&#xf030;'}]}"));
        Activity screen = container.getActivity();
        container.getComponentById("nav").getReceptorExplById("nav_bar:change_info").getImpl()
                .call(new JSONObject("{button_id:'SCAN',tag:'done',title:'&#xf00c;'}"));
        TextView scan = button(screen, R.id.navbar_container_right, 0);
        assertEquals("\uf00c", scan.getText().toString());
        scan.performClick();
        // The rebuild relinked the signals once: one pressed and one send_object.
        assertEquals(2, taken(container).size());
        // The second entry is the object sent on send_object, which now carries the new tag.
        assertEquals("done", ((JSONObject) taken(container).get(1)).getString("tag"));

        List<View> clicked = new ArrayList<>();
        // The message carries a click listener and the button id; after it, a click goes to that
        // listener and the recorder gets nothing more.
        container.getDispatcher().dispatchMessage("nav", new MessageModel((View.OnClickListener) clicked::add, "scan", "onClickInterfaceGiven"));
        scan.performClick();
        assertEquals(List.of(scan), clicked);
        assertEquals(2, taken(container).size());
    }

    /**
     * The root screen has its own styler and a container loader that builds a child container,
     * with its own styler and recorder, inside the host "h". Both stylers' right buttons end up in
     * the screen's one navbar until the child is disabled.
     */
    @Test
    public void aChildContainersButtonsAndTitleReachTheRootNavbarWhileItIsEnabled() throws Exception {
        MIABaseContainer container = open("{components:[{name:'std_navbar_styler',uid:'nav',args:{title:'Gate',right_buttons:[{id:'scan',icon:'&#xf030;'}]}},"
                + "{name:'mia.controller_host',uid:'h'},{name:'mia.container_loader',uid:'l',target_uid:'h',args:{controller_class:'MIAComponentContainer',"
                + "build_args:{components:[{name:'std_navbar_styler',uid:'nav',args:{title:'{{.context.event.name}}',right_buttons:[{id:'map',icon:'&#xf041;'}]}},"
                + "{name:'test.navbar_recorder',uid:'r'}],junctions:[{sender:'nav',signal:'navbar.button.map.pressed',receiver:'r',receptor:'r_take'}]}}}]}",
                "{\"event\":{\"name\":\"Expo\"}}");
        Activity screen = container.getActivity();
        // The child's instance id is the root's id "test" joined to the loader's uid "l".
        MIABaseContainer child = container.findChildByInstanceId("test_childof_l");
        // The child has no context of its own: its title comes from the screen's.
        assertEquals("Expo", ((TextView) screen.findViewById(R.id.navbar_label_title)).getText().toString());
        // Both stylers share a single left back button.
        assertEquals(1, ((LinearLayout) screen.findViewById(R.id.navbar_container_left)).getChildCount());
        LinearLayout right = screen.findViewById(R.id.navbar_container_right);
        assertEquals(2, right.getChildCount());
        // The child's "map" button signals in the child.
        int map = button(screen, R.id.navbar_container_right, 0).getText().toString().equals("\uf041") ? 0 : 1;
        button(screen, R.id.navbar_container_right, map).performClick();
        assertEquals(List.of("map"), taken(child));

        child.setEnabled(false);
        // An empty change_info call rebuilds the navbar; the disabled child's button is left out,
        // leaving the root's "scan" only.
        container.getComponentById("nav").getReceptorExplById("nav_bar:change_info").getImpl().call(new JSONObject());
        assertEquals(1, right.getChildCount());
    }

    /**
     * Without the activity's navbar views the styler styles nothing, yet every component, the
     * recorder included, still becomes ready.
     */
    @Test
    public void aScreenWithoutTheNavbarsViewsIsLeftAlone() throws Exception {
        FragmentActivity screen = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        MIABaseContainer container = MIABaseContainer.newInstance();
        container.setConfiguration(new JSONObject(styler("{title:'Gate',right_buttons:[{id:'back_button',icon:'&#xf060;'}]}")));
        // commitNow attaches the fragment at once, and the looper idle then runs what it posted.
        screen.getSupportFragmentManager().beginTransaction().add(android.R.id.content, container, "test").commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(((Recorder) container.getComponentById("r")).allReady);
        assertNull(screen.findViewById(R.id.appbar_layout));
    }
}
