/*
 * Opens screens that each hold view components from a JSON configuration, together with
 * ComponentContainerTest's Recorder as "r". open turns each "sender.signal" argument into a
 * junction from that signal to r's r_take receptor. The tests then drive receptors through call
 * and read views or the recorder's taken list. Settings come from the settings.json asset, loaded
 * unchanged before each test. Some tests put keys in IPConstants.app_settings so that "{{key}}"
 * texts resolve through squids.
 */
package com.zentetix.miacore.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.core.ComponentContainerActivity;
import com.zentetix.miacore.core.IPConstants;
import com.zentetix.miacore.core.SettingsManager;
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
import org.robolectric.shadows.ShadowDialog;

/**
 * The components with a view, each shown in a container opened with a configuration that uses
 * it; a recorder (ComponentContainerTest's) keeps the signals they fire.
 */
@RunWith(RobolectricTestRunner.class)
public class ViewComponentsTest {

    /**
     * Args fragment giving a component wrap_content height, used by most components here.
     */
    private static final String WRAP = "layout_params:{height:'wrap_content'}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void settings() throws Exception {
        // Registers the recorder under "test.recorder" so the configuration built in open can name
        // it.
        Factory.of(Component.class).addCustomProvider(new Provider(new HashMap<String, Class<?>>() {
            { put("test.recorder", ComponentContainerTest.Recorder.class); }
        }));
        SettingsManager.createInstance(app);
        SettingsManager.getInstance().load(new JSONObject(IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8")));
    }

    /**
     * A container with the components and a recorder "r" that takes every signal in signals
     * (sender.signal).
     */
    private MIABaseContainer open(String components, String... signals) {
        // Each signal is split at its first dot only, so "av.Register anyway_pressed" gives sender
        // "av" and signal "Register anyway_pressed". A comma is written before every junction but
        // the first.
        StringBuilder junctions = new StringBuilder();
        for (String signal : signals) {
            String[] parts = signal.split("\\.", 2);
            junctions.append(junctions.length() > 0 ? "," : "").append("{sender:'").append(parts[0]).append("',signal:'").append(parts[1])
                    .append("',receiver:'r',receptor:'r_take'}");
        }
        // The recorder comes after the given components in the list, and all junctions point at
        // it.
        Intent intent = new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "test")
                .putExtra("controller_args", "{components:[" + components + ",{name:'test.recorder',uid:'r'}],junctions:[" + junctions + "]}");
        ComponentContainerActivity screen = Robolectric.buildActivity(ComponentContainerActivity.class, intent).setup().get();
        // Runs the posted work so the container and its components are built before it is
        // returned.
        shadowOf(Looper.getMainLooper()).idle();
        return (MIABaseContainer) screen.getSupportFragmentManager().getFragments().get(0);
    }

    private static List<Object> taken(MIABaseContainer container) {
        // Returns the recorder's own list, so later signals show up in a list taken earlier.
        return ((ComponentContainerTest.Recorder) container.getComponentById("r")).taken;
    }

    private static void call(MIABaseContainer container, String uid, String receptor, Object value) {
        // Calls the receptor's implementation directly, then idles so any view change it posts is
        // applied before the caller checks.
        container.getComponentById(uid).getReceptorExplById(receptor).getImpl().call(value);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(MIABaseComponent component) {
        // Assumes the component's view is itself a TextView.
        return ((TextView) component.getView()).getText().toString();
    }

    @Test
    public void aLabelShowsItsTextFromArgsASquidAMessageOrItsReceptor() throws Exception {
        IPConstants.app_settings.put("gate", "North gate");
        // format '<%@>' puts the text in place of %@, so "Gate" shows as "<Gate>". The value "v"
        // targets label "m" and sets its text when the screen opens.
        MIABaseContainer container = open("{name:'mia.ui_label',uid:'l',args:{" + WRAP + ",text:'Gate',format:'<%@>'}},"
                + "{name:'mia.value',uid:'v',target_uid:'m',args:{value:'From a value'}},{name:'mia.ui_label',uid:'m',args:{" + WRAP + "}},"
                + "{name:'mia.squid',uid:'q'}", "l.text");
        MIABaseComponent label = container.getComponentById("l");
        assertEquals("<Gate>", text(label));
        assertEquals("From a value", text(container.getComponentById("m")));

        // This junction is linked after the screen is built, so squid "q" feeds label "l" from now
        // on.
        container.getJunctionProcessor().linkJunctions(new org.json.JSONArray("[{sender:'q',signal:'value_string',receiver:'l',receptor:'set_text'}]"), container.getComponents());
        // "{{gate}}" resolves through app_settings to "North gate", and the label's format still
        // applies, giving "<North gate>".
        call(container, "q", "mutate_data", "{{gate}}");
        assertEquals("<North gate>", text(label));
        // read_text fires the label's "text" signal with its shown text, which the recorder keeps.
        call(container, "l", "read_text", null);
        assertEquals(List.of("<North gate>"), taken(container));
        // Setting a null text hides the label.
        call(container, "l", "set_text", null);
        assertEquals(View.GONE, label.getView().getVisibility());
    }

    @Test
    public void anExpandableLabelCollapsesItsBodyAndExpandsOnItsActionText() throws Exception {
        MIABaseContainer container = open("{name:'mia.expandable_label',uid:'e',args:{" + WRAP + ",title_text:'About',expand_text:'more',compress_text:'less',compact_height:'40'}}");
        View root = container.getComponentById("e").getView();
        assertEquals("About", ((TextView) root.findViewById(R.id.title_text)).getText().toString());
        // Four lines of body text, each test step measured at width 320, decide whether the label
        // collapses.
        call(container, "e", "r_body_text", "one\ntwo\nthree\nfour");
        View label = root.findViewById(R.id.expand_text_view);
        TextView body = label.findViewWithTag("text");
        TextView action = label.findViewWithTag("action");
        measure(label);
        // Collapsed, the body is limited to two lines and the action reads the expand_text. A
        // click expands it to Integer.MAX_VALUE lines and the action switches to compress_text.
        assertEquals(2, body.getMaxLines());
        assertEquals("more", action.getText().toString());
        action.performClick();
        measure(label);
        assertEquals(Integer.MAX_VALUE, body.getMaxLines());
        assertEquals("less", action.getText().toString());

        // A one-line body needs no action, so the action is hidden.
        call(container, "e", "r_body_text", "one line");
        measure(label);
        assertEquals(View.GONE, action.getVisibility());
    }

    private static void measure(View view) {
        // Exact width 320 with unbounded height: the label decides collapsing while it is
        // measured, so each check follows this.
        view.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
    }

    @Test
    public void buttonsFireTheirSignalsAndStateReceptorsRestyleThem() throws Exception {
        MIABaseContainer container = open("{name:'mia.button',uid:'b',args:{" + WRAP + ",title_text:'Register'},"
                        + "rules:{'#':{'background-color':'FF0000','border-radius':'4'},'#_error':{'background-color':'00FF00'},title:{color:'0000FF'}}},"
                        + "{name:'mia.text_button',uid:'t',args:{" + WRAP + ",placeholder:'Ticket code'}},{name:'mia.text_button',uid:'f',args:{" + WRAP + ",button_title:'Find'}}",
                "b.s_touched_up", "t.textfield_didEndEditing", "t.textfield_value", "t.button_press");
        // The recorder reports allReady once the screen is built with it.
        assertTrue(((ComponentContainerTest.Recorder) container.getComponentById("r")).allReady);
        View button = container.getComponentById("b").getView();
        assertEquals("Register", ((TextView) button.findViewWithTag("title")).getText().toString());
        // Rule colors are six hex digits and come back with full alpha, so title color '0000FF'
        // reads as 0xFF0000FF.
        assertEquals(0xFF0000FF, ((TextView) button.findViewWithTag("title")).getCurrentTextColor());
        assertEquals(0xFFFF0000, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        // r_data sets what the button sends, so the click fires s_touched_up with "T-7".
        call(container, "b", "r_data", "T-7");
        button.performClick();
        // r_error_on true applies the '#_error' rules, turning the background 00FF00. Null goes
        // back to the '#' rules.
        call(container, "b", "r_error_on", true);
        assertEquals(0xFF00FF00, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        call(container, "b", "r_error_on", null);
        assertEquals(0xFFFF0000, ((GradientDrawable) button.getBackground()).getColor().getDefaultColor());
        // The title's style drops the container's keys without taking them from the rules.
        assertTrue(container.getComponentById("b").getRules().getJSONObject("#").has("border-radius"));

        ViewGroup field = (ViewGroup) container.getComponentById("t").getView();
        EditText code = field.findViewWithTag("textfield");
        TextView find = container.getComponentById("f").getView().findViewWithTag("button");
        // A text_button without button_title shows R.string.ok, while "f" shows its "Find".
        assertEquals(List.of(app.getString(R.string.ok), "Find"), List.of(((TextView) field.findViewWithTag("button")).getText().toString(), find.getText().toString()));
        // The button has a nonzero size, so it was laid out after the screen was built.
        assertTrue(find.getWidth() > 0 && find.getHeight() > 0);
        assertEquals("Ticket code", code.getHint().toString());
        code.setText("T-8");
        // The IME action, emitText and the button press each fire one signal. With the earlier
        // click this gives, in order, "T-7", null, the field's "T-8" and null.
        code.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        call(container, "t", "textfield_emitText", null);
        field.findViewWithTag("button").performClick();
        List<Object> expected = new ArrayList<>();
        expected.add("T-7");
        expected.add(null);
        expected.add("T-8");
        expected.add(null);
        assertEquals(expected, taken(container));
    }

    @Test
    public void aHeadingButtonShowsItsTextsWithTheirSquidsAndFiresItsSignal() throws Exception {
        IPConstants.app_settings.put("gate", "North gate");
        // Both title and subtitle go through squids, so '{{gate}}' shows as "North gate".
        MIABaseContainer container = open("{name:'mia.heading_button',uid:'h',args:{" + WRAP + ",title:'{{gate}}',subtitle:'Expo',button_title:'Open'}}",
                "h.s_button_pressed");
        View card = container.getComponentById("h").getView();
        assertEquals("North gate", ((TextView) card.findViewById(R.id.title)).getText().toString());
        call(container, "h", "r_subtitle", "Hall B");
        assertEquals("Hall B", ((TextView) card.findViewById(R.id.subtitle)).getText().toString());
        // A squid's setting is localized like any other text.
        IPConstants.app_settings.put("answer", "ok");
        // "{{answer}}" resolves to "ok", which is then shown as the app's R.string.ok text.
        call(container, "h", "r_subtitle", "{{answer}}");
        assertEquals(app.getString(R.string.ok), ((TextView) card.findViewById(R.id.subtitle)).getText().toString());
        // The button's press fires s_button_pressed, which the recorder keeps as a single null.
        card.findViewById(R.id.button).performClick();
        List<Object> expected = new ArrayList<>();
        expected.add(null);
        assertEquals(expected, taken(container));
    }

    @Test
    public void anActionBarShowsItsItemsEachWithItsSignalAndStates() throws Exception {
        // Each item's view is tagged with its id, and a receptor and signal of the same name serve
        // it. With on_missing_item_data 'hide', an item given no data is hidden.
        MIABaseContainer container = open("{name:'mia.action_bar',uid:'a',args:{" + WRAP + ",on_missing_item_data:'hide',items:["
                + "{id:'in',title_text:'Entrance',icon_text:'E'},{id:'out',title_text:'Exit',title_text_error:'Exit refused'}]}}", "a.in");
        ViewGroup bar = (ViewGroup) container.getComponentById("a").getView();
        View in = bar.findViewWithTag("in");
        View out = bar.findViewWithTag("out");
        assertEquals("Entrance", ((TextView) in.findViewWithTag("title_text")).getText().toString());
        assertEquals("E", ((TextView) in.findViewWithTag("icon_text")).getText().toString());

        // The "in" receptor stores "ticket 7" on the item, and a click on the item fires signal
        // "in" with it.
        call(container, "a", "in", "ticket 7");
        in.performClick();
        assertEquals(List.of("ticket 7"), taken(container));
        // "out:error_on" switches the item's title to title_text_error, and null switches it back.
        call(container, "a", "out:error_on", true);
        assertEquals("Exit refused", ((TextView) out.findViewWithTag("title_text")).getText().toString());
        call(container, "a", "out:error_on", null);
        assertEquals("Exit", ((TextView) out.findViewWithTag("title_text")).getText().toString());
        call(container, "a", "out", null);
        assertEquals(View.GONE, out.getVisibility());
    }

    @Test
    public void anAlertShowsItsActionsEachFiringItsSignal() throws Exception {
        // Each other_actions title becomes a button whose signal is the title plus "_pressed". The
        // first is placed on the neutral button, and the negative button shows R.string.ok.
        MIABaseContainer container = open("{name:'mia.alert_view',uid:'av',args:{title:'Ticket',message:'Already used',"
                + "other_actions:[{title:'Retry'},{title:'Register anyway'}]}}", "av.Retry_pressed", "av.Register anyway_pressed", "av.canceled");
        call(container, "av", "ui.alert_view.message", "Used at 9:12");
        call(container, "av", "ui.alert_view.show", null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Retry", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals(app.getString(R.string.ok), dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        // Pressing the positive button records DialogInterface.BUTTON_POSITIVE. After the dialog
        // is shown again, the negative button records a null, so two entries are taken in all.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        call(container, "av", "ui.alert_view.show", null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        List<Object> expected = new ArrayList<>();
        expected.add(DialogInterface.BUTTON_POSITIVE);
        expected.add(null);
        assertEquals(expected, taken(container));
    }
}
