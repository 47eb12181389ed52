/*
 * Builds mia.form components from an inline configuration inside a ComponentContainerActivity and
 * checks their layout, receptors, submit, validation, serialization and prefill from a session.
 * Before each test, settings are loaded and the names test.recorder and test.session are
 * registered. open builds the activity and returns its container, and openForm also wires the
 * submit button to the form's serialize receptor and the chosen signals to a recorder. The nested
 * Session answers dataRequested with a fixed token and email. Prefill counts updateView calls in a
 * static field that the prefill test resets.
 */
package com.zentetix.miacore.components;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Request;
import com.zentetix.miacore.components.ComponentContainerTest.Recorder;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.base.MIABaseContainer;
import com.zentetix.miacore.components.form.data.BaseFormData;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.ComponentContainerActivity;
import com.zentetix.miacore.core.SettingsManager;
import com.zentetix.miacore.core.UIService;
import com.zentetix.miacore.provider.Factory;
import com.zentetix.miacore.provider.Provider;
import com.zentetix.miacore.provider.factories.Component;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * A form built from its configuration in a container: its fields, values set and read by
 * receptor, submit, validation, serialization rules and the prefill from a session.
 */
@RunWith(RobolectricTestRunner.class)
public class MIAFormComponentTest {

    /** Answers "dataRequested" as the authentication component does: dataChanged to its targeting components. */
    public static class Session extends MIABaseComponent {
        @Override public boolean hasUI() { return false; }
        /**
         * Reports itself ready as soon as it is created, since it has nothing to load.
         */
        @Override public void onCreate(android.os.Bundle state) { super.onCreate(state); componentIsReady(); }
        @Override public Object onMessageReceived(String uid, String name, Object message) {
            // Only dataRequested gets an answer; every message gets null back. The upper-case
            // EMAIL key still fills a form's email field, as the prefill test checks.
            if ("dataRequested".equals(((MessageModel) message).getTrigger_event())) {
                try {
                    getDispatcher().dispatchMessageToAllTargeting(onUidRequested(),
                            new MessageModel(new JSONObject("{token:'abc',EMAIL:'ada@example.org'}"), null, "dataChanged"));
                } catch (Exception e) {
                    // JSONException is checked, so it is rethrown unchecked.
                    throw new RuntimeException(e);
                }
            }
            return null;
        }
    }

    /** A model provider named by a form's model_provider_class. */
    public static class Prefill extends BaseFormData {
        /**
         * Static, so it counts across every instance and must be reset before a test that reads
         * it.
         */
        static int updates;
        public Prefill(Activity activity, LinearLayout form, JSONObject data, JSONObject componentJson) { super(activity, form, data, componentJson); }
        @Override public void updateView() { updates++; super.updateView(); }
    }

    /**
     * Groups list fields in an order unlike the layout, which shows text, then toggles, then
     * buttons. nickname names a template with no layout and is dropped. token is hidden with value
     * t-1. privacy is required but has no validation_error. terms opens the events controller.
     */
    private static final String FORM = "{name:'mia.form',uid:'f',args:{table_insets:['4','8','4','8'],inline_model_conf:{"
            + "groups:[{name:'account',fields:['submit','privacy','email','token','nickname','terms']}],"
            + "fields:[{name:'submit',control_type:'button',control_template:'mia_form_button',title:'Send'},"
            + "{name:'privacy',control_type:'toggle',control_template:'MIA_Form_Toggle',title:'I accept',isRequired:true},"
            + "{name:'email',control_type:'text',control_template:'mia_form_text',title:'Email',placeholder:'you@example.org',mandatory:'1',validation_error:'Email needed'},"
            + "{name:'nickname',control_template:'no_such_template'},"
            + "{name:'terms',control_type:'button',control_template:'mia_form_button',title:'Terms',instance_id:'events'}],"
            + "hidden_fields:[{name:'token',value:'t-1'}]}}}";

    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void settings() throws Exception {
        Factory.of(Component.class).addCustomProvider(new Provider(new HashMap<String, Class<?>>() {
            { put("test.recorder", Recorder.class); put("test.session", Session.class); }
        }));
        SettingsManager.createInstance(app);
        SettingsManager.getInstance().load(new JSONObject(IOUtils.toString(app.getAssets().open("settings.json"), "UTF-8")));
    }

    private MIABaseContainer open(String configuration) {
        Intent intent = new Intent(app, ComponentContainerActivity.class).putExtra("instance_id", "test").putExtra("controller_args", configuration);
        ComponentContainerActivity screen = Robolectric.buildActivity(ComponentContainerActivity.class, intent).setup().get();
        screen.onServiceConnected(null, Robolectric.setupService(UIService.class).onBind(new Intent()));
        shadowOf(Looper.getMainLooper()).idle();
        return (MIABaseContainer) screen.getSupportFragmentManager().getFragments().get(0);
    }

    /** A form and a recorder that takes every signal the junctions name. */
    private MIABaseContainer openForm(String... signals) {
        // The first junction makes a submit click run the form's own serialize receptor. Each
        // named signal is then wired to the recorder with uid r.
        StringBuilder junctions = new StringBuilder("{sender:'f',signal:'s_submit',receiver:'f',receptor:'serialize'}");
        for (String signal : signals) junctions.append(",{sender:'f',signal:'").append(signal).append("',receiver:'r',receptor:'r_take'}");
        return open("{components:[" + FORM + ",{name:'test.recorder',uid:'r'}],junctions:[" + junctions + "]}");
    }

    private static void call(MIABaseComponent component, String receptor, Object value) {
        component.getReceptorExplById(receptor).getImpl().call(value);
    }

    private static LinearLayout fields(MIABaseComponent form) {
        // The form's view is a ScrollView whose first child holds one row per shown field.
        return (LinearLayout) ((ScrollView) form.getView()).getChildAt(0);
    }

    /**
     * index is the row's place in display order, so 0 is email and 1 is privacy.
     */
    private static <T extends View> T field(MIABaseComponent form, int index, int id) {
        return fields(form).getChildAt(index).findViewById(id);
    }

    private static Object send(MIABaseContainer container, String event, Object extra) {
        // The form's handler result is returned, which is how getFormData hands back its JSON.
        return container.getDispatcher().dispatchMessage("f", new MessageModel(null, extra, event));
    }

    @Test
    public void aFormShowsItsFieldsTakesValuesByReceptorAndSubmitsThemByGroup() throws Exception {
        MIABaseContainer container = openForm("value", "serialized_data", "field_interaction");
        MIABaseComponent form = container.getComponentById("f");
        List<Object> taken = ((Recorder) container.getComponentById("r")).taken;

        // Text, then toggles, then buttons; the field without a layout is dropped, the hidden one not shown.
        LinearLayout fields = fields(form);
        // Four rows: email, privacy, submit and terms.
        assertEquals(4, fields.getChildCount());
        assertEquals(Arrays.asList("email", "privacy", "submit", "terms"),
                Arrays.asList(fields.getChildAt(0).getTag(), fields.getChildAt(1).getTag(), fields.getChildAt(2).getTag(), fields.getChildAt(3).getTag()));
        assertEquals("Email", ((TextView) field(form, 0, R.id.form_field_title)).getText().toString());
        EditText email = field(form, 0, R.id.form_field_input);
        assertEquals("you@example.org", email.getHint().toString());
        assertEquals(EditorInfo.IME_ACTION_DONE, email.getImeOptions());
        assertEquals("I accept", ((TextView) field(form, 1, R.id.form_field_title)).getText().toString());
        Button submit = field(form, 2, R.id.form_field_button);
        assertEquals("Send", submit.getText().toString());
        // The 8 in table_insets is in dp, scaled by display density and rounded; at density 1.5 it
        // becomes 12 pixels.
        assertEquals(Math.round(8 * app.getResources().getDisplayMetrics().density), fields.getPaddingLeft());

        // Values are matched to fields by name, so EMAIL fills email. set_field_value applies to
        // the field picked by select_field, and "yes" checks the toggle. field_value emits the
        // email text on the value signal.
        call(form, "fields_values", new JSONObject("{EMAIL:'ada@example.org'}"));
        call(form, "select_field", "privacy");
        call(form, "set_field_value", "yes");
        call(form, "field_value", "email");
        assertEquals("ada@example.org", email.getText().toString());
        assertTrue(((CompoundButton) field(form, 1, R.id.form_field_toggle)).isChecked());

        submit.performClick();
        // The value signal fired first; the submit click then fired field_interaction with the
        // field name, then serialized_data.
        assertEquals(Arrays.asList("ada@example.org", "submit"), taken.subList(0, 2));
        // Grouped under account, with the hidden token included and privacy as a boolean;
        // comparing strings also checks key order.
        assertEquals(new JSONObject("{account:{email:'ada@example.org',token:'t-1',privacy:true}}").toString(), taken.get(2).toString());
        // A button with an instance_id opens that controller as a child.
        ((Button) field(form, 3, R.id.form_field_button)).performClick();
        Intent terms = shadowOf(app).getNextStartedActivity();
        assertEquals("events", terms.getStringExtra("instance_id"));
        // The terms button starts its controller as a child activity.
        assertTrue(terms.getBooleanExtra("isChild", false));
    }

    @Test
    public void requiredFieldsStopTheSubmitAndTheDialogNamesTheFirstThatFails() throws Exception {
        MIABaseContainer container = openForm("validation_err_message", "form.data", "serialized_data");
        MIABaseComponent form = container.getComponentById("f");
        List<Object> taken = ((Recorder) container.getComponentById("r")).taken;
        List<HashMap<String, Boolean>> updates = new ArrayList<>();
        // The listener gets a map of validity flags. The first update reports required fields as
        // invalid, since email is empty and privacy unchecked.
        send(container, "onUpdateListenerGiven", (MIADataSenderTmpl1.UpdateListener) updates::add);
        assertEquals(Boolean.FALSE, updates.get(0).get("areRequiredFieldsValid"));

        send(container, "showDialog", "forRequiredFields");
        // The dialog names the first failing field in display order, which is email.
        assertEquals("Email needed", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        ((EditText) field(form, 0, R.id.form_field_input)).setText("ada@example.org");
        // Both calls stop at validation and emit only the empty message, so neither form.data nor
        // serialized_data fires.
        call(form, "serialize", null);
        call(form, "form.perform_data_send", null);
        // The privacy toggle, which has no validation_error, fails last: its message is "".
        assertEquals(Arrays.asList("", ""), taken);
        send(container, "showDialog", "forRequiredFields");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // With no validation_error of its own, the toggle's dialog falls back to the
        // accept_privacy string.
        assertEquals(app.getString(R.string.accept_privacy), shadowOf(dialog).getMessage().toString());

        ((CompoundButton) field(form, 1, R.id.form_field_toggle)).performClick();
        // Checking the toggle sends another update, and the latest one shows both flags true.
        HashMap<String, Boolean> last = updates.get(updates.size() - 1);
        assertEquals(Boolean.TRUE, last.get("areRequiredFieldsValid"));
        assertEquals(Boolean.TRUE, last.get("areAllFieldsValid"));
        call(form, "form.perform_data_send", null);
        assertEquals(3, taken.size());
        // With every field valid, the send adds exactly one value, and it is null.
        assertNull(taken.get(2));
        send(container, "showDialog", null);
        // A null extra opens no new dialog, so the latest is still the one shown before.
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() == dialog);
    }

    @Test
    public void formDataFollowsTheRuleAndClearsTheFormDeserializeFillsByGroup() throws Exception {
        MIABaseContainer container = openForm("serialized_data");
        MIABaseComponent form = container.getComponentById("f");
        List<Object> taken = ((Recorder) container.getComponentById("r")).taken;
        call(form, "fields_values", new JSONObject("{email:'ada@example.org',privacy:true}"));

        JSONObject www = (JSONObject) send(container, "getFormData", "mia.www_form");
        // The mia.www_form rule flattens groups and turns the boolean into the string 'true'.
        assertEquals(new JSONObject("{email:'ada@example.org',token:'t-1',privacy:'true'}").toString(), www.toString());
        // A request with that content type encodes the data as form pairs, so @ becomes %40. The
        // pairs are compared as a set because their order is not checked.
        String body = new String(new Request(Method.POST.getValue(), "UTF-8", "https://api.example/signup", "mia.www_form", null, www, null, null).getBody(), "UTF-8");
        assertEquals(new HashSet<>(Arrays.asList("email=ada%40example.org", "token=t-1", "privacy=true")), new HashSet<>(Arrays.asList(body.split("&"))));

        // The form was cleared: the hidden field keeps its configured value.
        JSONObject json = (JSONObject) send(container, "getFormData", "mia.json");
        // The JSON rule keeps privacy a boolean, now false after the clear.
        assertEquals(new JSONObject("{email:'',token:'t-1',privacy:false}").toString(), json.toString());

        LinkedTreeMap<String, Object> account = new LinkedTreeMap<>();
        account.put("EMAIL", "bob@example.org");
        // The Account group fills email from EMAIL, as the last assertion shows. The privacy value
        // under other, which names no group of this form, is not applied. Privacy stays unchecked,
        // so the serialize right after emits nothing.
        call(form, "deserialize", new JSONObject().put("Account", account).put("other", new JSONObject("{privacy:true}")));
        call(form, "serialize", null);
        assertEquals(0, taken.size());
        // '1' checks the toggle and t-2 replaces the hidden token, while email keeps the earlier
        // value.
        call(form, "deserialize", new JSONObject("{account:{privacy:'1',token:'t-2'}}"));
        call(form, "serialize", null);
        assertEquals(new JSONObject("{account:{email:'bob@example.org',token:'t-2',privacy:true}}").toString(), taken.get(0).toString());
    }

    @Test
    public void aSessionsDataPrefillsTheFormThroughItsModelProvider() throws Exception {
        Prefill.updates = 0;
        // Form f targets the session and names Prefill as its model provider.
        String target = FORM.replace("args:{", "target_uid:'s',args:{model_provider_class:'" + Prefill.class.getName() + "',");
        // Form g also targets the session but names a class that does not exist, and it is still
        // prefilled below.
        String unknown = FORM.replace("uid:'f'", "uid:'g',target_uid:'s'").replace("args:{", "args:{model_provider_class:'no.such.Provider',");
        MIABaseContainer container = open("{components:[{name:'test.session',uid:'s'}," + target + "," + unknown + "]}");

        // The session's dataChanged drove at least one Prefill view update.
        assertTrue(Prefill.updates > 0);
        // The token from dataChanged is also copied into the activity's intent extras.
        assertEquals("abc", container.getActivity().getIntent().getStringExtra("token"));
        for (String uid : new String[]{"f", "g"}) {
            MIABaseComponent form = container.getComponentById(uid);
            assertEquals("ada@example.org", ((EditText) field(form, 0, R.id.form_field_input)).getText().toString());
            JSONObject data = (JSONObject) container.getDispatcher().dispatchMessage(uid, new MessageModel(null, "mia.json", "getFormData"));
            // The session's token replaces the hidden field's configured t-1 in both forms.
            assertEquals("abc", data.getString("token"));
        }
    }
}
