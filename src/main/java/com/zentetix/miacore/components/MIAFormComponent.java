/*
 * Builds a scrollable vertical form from the component's JSON config and exposes it to other
 * components through receptors, signals and dispatcher messages. onCreateView calls initialize()
 * to read the config, creates FormField objects group by group, and adds the visible ones to a
 * LinearLayout inside a ScrollView. onViewCreated styles those fields, and onComponentsReady sets
 * up keyboard navigation and asks its target component for data. The formFields list is the state
 * every later handler walks: validation, serialization, deserialization and value get/set all
 * match fields by name, ignoring case. formFields stays null until onCreateView runs, so these
 * handlers need the view to exist first.
 */
package com.zentetix.miacore.components;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import com.google.gson.internal.LinkedTreeMap;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.components.form.data.BaseFormData;
import com.zentetix.miacore.components.form.data.FormManager;
import com.zentetix.miacore.components.form.fields.FormField;
import com.zentetix.miacore.components.form.fields.FormFieldFactory;
import com.zentetix.miacore.components.form.fields.FormSerializationListener;
import com.zentetix.miacore.components.form.fields.HiddenField;
import com.zentetix.miacore.components.form.serialization.FormSerializationFactory;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.core.NavigationFactory;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.utils.JSONUtils;
import com.zentetix.miacore.utils.StringUtils;
import com.zentetix.miacore.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each receptor pairs an incoming junction name with the private handler method of that name
 * below. Each signal pairs an outgoing name with the key that fireSignal is called with.
 */
@Receptors({@Receptor({"form.perform_data_send", "performDataSend"}),
        @Receptor({"serialize", "formSerialize"}),
        @Receptor({"deserialize", "formDeserialize"}),
        @Receptor({"field_value", "getFieldValue"}),
        @Receptor({"set_field_value", "setFieldValue"}),
        @Receptor({"select_field", "selectField"}),
        @Receptor({"fields_values", "setAllFieldValues"})
})
@Signals({@Signal({"form.data", "onFormData"}),
          @Signal({"form.container_did_load", "onFormContainerDidLoad"}),
          @Signal({"validation_err_message", "onValidationErrorMessage"}),
          @Signal({"serialized_data", "onSerializedData"}),
          @Signal({"field_interaction", "onFieldInteraction"}),
          @Signal({"value", "onValue" })
})
public class MIAFormComponent extends MIABaseComponent {

    // The "args" object of the component config, set by initialize() and replaced by an empty
    // object when it is missing.
    private JSONObject args;

    private JSONObject table_conf;
    private String confirm_message;
    private JSONObject actions;
    private JSONArray groups;
    private JSONArray fields;
    private JSONArray hidden_fields;

    // Fields in display order: group by group, with toggles and then buttons moved to the end of
    // each group. Hidden fields are included but never added to the layout.
    private ArrayList<FormField> formFields;

    private ScrollView formContainer;
    private LinearLayout form;

    // Built from the model provider class each time a "dataChanged" message arrives.
    private BaseFormData baseFormData;

    // Supplied through an "onUpdateListenerGiven" message; receives validation results from
    // onUpdate().
    private MIADataSenderTmpl1.UpdateListener updateListener;

    // Set by selectField() and read by setFieldValue(), so "select_field" must arrive before
    // "set_field_value". The selection persists across later calls.
    private String selectedFieldName;

    @Override
    public void makeJunctionableAtRuntime(Object objectInstance) {
        super.makeJunctionableAtRuntime(objectInstance);
        try {
            // Reads the config array directly rather than the filtered fields member, so a runtime
            // signal is registered for every named entry, including entries that initialize()
            // later drops. Missing config objects throw a NullPointerException, which the catch
            // below absorbs.
            JSONArray fields = getComponent().optJSONObject("args").optJSONObject("inline_model_conf").optJSONArray("fields");
            if ( fields != null && fields.length() != 0 ) {
                for ( int i = 0; i < fields.length(); i++ ) {
                    JSONObject field = fields.optJSONObject(i);
                    if ( field != null && field.has("name") ) {
                        String name = field.optString("name");
                        // Appends a signal named "s_<fieldName>" at the end of the list, e.g.
                        // "s_email" for a field named "email".
                        runtimeSignals.add(runtimeSignals.size(), new Signal.Runtime("s_"+name, "s_"+name));
                    }
                }

            }
        } catch ( Exception e ) {
            e.printStackTrace();
        }
    }
    @Override
    public boolean hasUI() {
        return true;
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        formContainer = new ScrollView(getContext());
        formContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        formContainer.setVerticalScrollBarEnabled(false);
        formContainer.setHorizontalScrollBarEnabled(false);
        formContainer.setFillViewport(true);
        form = new LinearLayout(getContext());
        form.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        form.setOrientation(LinearLayout.VERTICAL);
        form.setGravity(Gravity.TOP);
        try {
            // The insets array is read as top, left, bottom, right, and each value is scaled by
            // screen density. For example, ["8","16","8","16"] at density 2 gives top 16, left 32,
            // bottom 16, right 32. A missing array or fewer than four entries throws, the catch
            // swallows it, and the form then keeps its default padding.
            JSONArray table_insets_array = getComponent().optJSONObject("args").optJSONArray("table_insets");
            int[] table_insets = new int[table_insets_array.length()];
            for ( int i = 0; i < table_insets_array.length(); i++ ) {
                table_insets[i] = (int) (getResources().getDisplayMetrics().density * Float.parseFloat(table_insets_array.optString(i)));
            }
            form.setPadding(
                    table_insets[1],
                    table_insets[0],
                    table_insets[3],
                    table_insets[2]);
            form.setClipToPadding(false);
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        // initialize() must run before the loops below, because it fills groups, fields and
        // hidden_fields.
        initialize();
        formFields = new ArrayList<>();
        for ( int i = 0; i < groups.length(); i++ ) {
            ArrayList<FormField> arr_group = new ArrayList<>();
            try {
                // Groups define which fields exist. A field named in no group is never created,
                // and a field named in two groups is created once for each. Names are matched
                // without regard to case. Each matched field's JSON is given the owning group's
                // name before the field is built.
                for ( int j = 0; j < groups.optJSONObject(i).optJSONArray("fields").length(); j++ ) {
                    for ( int k = 0; k < fields.length(); k++ ) {
                        if ( fields.optJSONObject(k).optString("name").equalsIgnoreCase(groups.optJSONObject(i).optJSONArray("fields").optString(j)) ) {
                            arr_group.add(FormFieldFactory.createFormField(this, getContext(), form, fields.optJSONObject(k).put("group_name", groups.optJSONObject(i).optString("name")), false));
                        }
                    }
                    for ( int k = 0; k < hidden_fields.length(); k++ ) {
                        if ( hidden_fields.optJSONObject(k).optString("name").equalsIgnoreCase(groups.optJSONObject(i).optJSONArray("fields").optString(j)) ) {
                            arr_group.add(new HiddenField(this, getContext(), form, hidden_fields.optJSONObject(k).put("group_name", groups.optJSONObject(i).optString("name")), true));
                        }
                    }
                }
            } catch ( JSONException e ) {
                e.printStackTrace();
            }
            // Each group ends up ordered as regular fields, then toggles, then buttons, with
            // relative order kept within each set. For example, [text, toggle, button, email]
            // becomes [text, email, toggle, button].
            ArrayList<FormField> toggleGoesDown = new ArrayList<>();
            for ( FormField formField : arr_group ) {
                if ( formField.getJSONObject().optString("control_type").equalsIgnoreCase("toggle") ) {
                    toggleGoesDown.add(formField);
                }
            }
            arr_group.removeAll(toggleGoesDown);
            arr_group.addAll(toggleGoesDown);
            ArrayList<FormField> buttonGoesDown = new ArrayList<>();
            for ( FormField formField : arr_group ) {
                if ( formField.getJSONObject().optString("control_type").equalsIgnoreCase("button") ) {
                    buttonGoesDown.add(formField);
                }
            }
            arr_group.removeAll(buttonGoesDown);
            arr_group.addAll(buttonGoesDown);
            formFields.addAll(arr_group);
        }
        for ( FormField formField : formFields ) {
            // Only visible fields that produced a view are attached; hidden fields take part only
            // in validation and serialization.
            if ( formField != null && !formField.isHidden() && formField.getView() != null ) {
                form.addView(formField.getView());
            }
        }
        formContainer.addView(form);
        return formContainer != null ? formContainer : new View(getContext());
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        for ( FormField formField : formFields ) {
            if ( !formField.isHidden() ) {
                formField.styleView();
            }
        }
        styleComponent(formContainer);
        componentIsReady();
    }

    @Override
    public Object onMessageReceived(String componentId, String componentName, Object message) {
        // A message that is not a MessageModel is replaced by an empty one, so only MessageModel
        // messages can select a branch.
        MessageModel request = new MessageModel();
        if ( message instanceof MessageModel ) {
            request = (MessageModel) message;
        }
        String trigger_event = request.getTrigger_event();
        if ( trigger_event.equalsIgnoreCase("onUpdateListenerGiven") ) {
            if ( request.getExtra_info() instanceof MIADataSenderTmpl1.UpdateListener ) {
                updateListener = (MIADataSenderTmpl1.UpdateListener)request.getExtra_info();
            }
            // onUpdate() runs even when extra_info is not a listener, in which case any listener
            // stored earlier receives the result.
            onUpdate();
        }
        else if ( trigger_event.equalsIgnoreCase("showDialog") ) {
            // Only required or mandatory fields are checked when extra_info reads
            // "forRequiredFields"; any other value checks every field.
            showDialog(request.getExtra_info() != null && request.getExtra_info().toString().equalsIgnoreCase("forRequiredFields"));
        }
        else if ( trigger_event.equalsIgnoreCase("getFormData") ) {
            ArrayList<FormSerializationListener> formSerializationListeners = new ArrayList<>();
            for ( FormField formField : formFields ) {
                formSerializationListeners.add((FormSerializationListener) formField);
            }
            // The extra_info string is passed as the first argument to the serializer. All fields
            // are cleared after serializing, so the returned data is the only copy of what the
            // user typed.
            Object formData = FormSerializationFactory.serializeForm(request.getExtra_info().toString(), formSerializationListeners);
            Logger.onChannel(Channel.DEBUG, "# FORMDATA : "+formData);
            clearAllFields();
            return formData;
        }
        else if ( trigger_event.equalsIgnoreCase("dataChanged") ) {
            JSONObject data = (JSONObject) request.getMessage();
            if ( getComponent().optJSONObject("args") != null && getComponent().optJSONObject("args").optString("model_provider_class") != null ) {
                Iterator<String> keys = data.keys();
                while( keys.hasNext() ) {
                    String key = keys.next();
                    Object val = data.opt(key);
                    // Each key of the incoming data is copied into the hosting activity's intent
                    // extras before the form view is rebuilt from it.
                    Utils.copyBundleValue(key, val, getActivity().getIntent());
                }
            }
            baseFormData = FormManager.getFormView(getComponent().optJSONObject("args").optString("model_provider_class"), getActivity(), form, data, getComponent());
            baseFormData.updateView();
        }
        return null;
    }

    @Override
    public void onComponentsReady() {
        fireSignal("onFormContainerDidLoad", null);
        if ( formFields != null && formFields.size() > 0 ) {
            ArrayList<EditText> focusableViews = new ArrayList<>();
            for ( int i = 0; i < formFields.size(); i++ ) {
                FormField formField = formFields.get(i);
                if ( formField != null && formField.getFocusableView() != null ) {
                    focusableViews.add(formField.getFocusableView());
                }
            }
            for ( int i = 0; i < focusableViews.size(); i++ ) {
                EditText focusableView = focusableViews.get(i);
                if ( focusableView != null ) {
                    // Focusable inputs are chained so the keyboard shows "Next" on each one and
                    // "Done" on the last. With three inputs, the actions are NEXT, NEXT, DONE.
                    if ( i < focusableViews.size() - 1 ) {
                        focusableView.setImeOptions(EditorInfo.IME_ACTION_NEXT);
                    } else {
                        focusableView.setImeOptions(EditorInfo.IME_ACTION_DONE);
                    }
                }
            }
        }
        // Asks the target component for its data once all components are ready. Its reply can come
        // back as the "dataChanged" message handled above.
        MessageModel dataRequested = new MessageModel();
        dataRequested.setTrigger_event("dataRequested");
        dataRequested.setExtra_info(Boolean.toString(false));
        getDispatcher().dispatchMessage(onTargetUidRequested(), dataRequested);
    }

    private void initialize() {
        // Every setting below falls back to an empty object or array when absent. A missing
        // inline_model_conf makes optJSONObject return null; the resulting exception lands in the
        // catch, which applies the fallback.
        try {
            args = getComponent().optJSONObject("args");
        } catch ( Exception e ) {
            args = new JSONObject();
        }
        if ( args == null ) {
            args = new JSONObject();
        }
        try {
            table_conf = args.optJSONObject("table_conf");
        } catch ( Exception e ) {
            table_conf = new JSONObject();
        }
        if ( table_conf == null ) {
            table_conf = new JSONObject();
        }
        try {
            confirm_message = args.optJSONObject("inline_model_conf").optString("confirm_message");
        } catch ( Exception e ) {
            confirm_message = "";
        }
        try {
            actions = args.optJSONObject("inline_model_conf").optJSONObject("actions");
        } catch ( Exception e ) {
            actions = new JSONObject();
        }
        if ( actions == null ) {
            actions = new JSONObject();
        }
        try {
            groups = args.optJSONObject("inline_model_conf").optJSONArray("groups");
        } catch ( Exception e ) {
            groups = new JSONArray();
        }
        if ( groups == null ) {
            groups = new JSONArray();
        }
        try {
            fields = args.optJSONObject("inline_model_conf").optJSONArray("fields");
        } catch ( Exception e ) {
            fields = new JSONArray();
        }
        if ( fields == null ) {
            fields = new JSONArray();
        }
        try {
            hidden_fields = args.optJSONObject("inline_model_conf").optJSONArray("hidden_fields");
        } catch ( Exception e ) {
            hidden_fields = new JSONArray();
        }
        if ( hidden_fields == null ) {
            hidden_fields = new JSONArray();
        }

        // drop fields whose control template has no matching layout resource
        for ( int i = fields.length() - 1; i >= 0; i-- ) {
            String template = ( fields.optJSONObject(i) != null && fields.optJSONObject(i).optString("control_template") != null) ? fields.optJSONObject(i).optString("control_template").toLowerCase() : "" ;
            int layout = getContext().getResources().getIdentifier(template, "layout", getContext().getPackageName());
            if ( layout == 0 ) {
                fields = JSONUtils.removeFromJSONArray(fields, i);
            }
        }
    }

    // Opens the screen registered for the given instance id, marked as a child through the
    // "isChild" extra, once any permission requests are done.
    public void loadControllerByInstanceId( final String instance_id ) {
        Intent intent = NavigationFactory.getInstance().getIntentByInstance(getContext(), instance_id);
        Utils.copyBundleValue("isChild", true, intent);
        NavigationFactory.getInstance().startActivityAfterPermissionRequests(getActivity(), intent);
    }

    // A field counts as required when "isRequired" is true or "mandatory" is the string "1".
    // Example: a valid required field plus an invalid optional one reports
    // areRequiredFieldsValid=true and areAllFieldsValid=false.
    public void onUpdate() {
        HashMap<String, Boolean> validation = new HashMap<>();
        Boolean areRequiredFieldsValid = true;
        Boolean areAllFieldsValid = true;
        for ( FormField formField : formFields ) {
            boolean isRequired = formField.getJSONObject().has("isRequired") && formField.getJSONObject().optBoolean("isRequired");
            boolean mandatory = formField.getJSONObject().has("mandatory") && (formField.getJSONObject().optString("mandatory").equalsIgnoreCase("1"));
            if ( isRequired || mandatory ) {
                if (!formField.checkFieldValidity() ) {
                    areRequiredFieldsValid = false;
                }
            }
        }
        // This pass stops at the first invalid field, since one failure already decides the
        // result.
        for ( FormField formField : formFields ) {
            if ( !formField.checkFieldValidity()  ) {
                areAllFieldsValid = false;
                break;
            }
        }
        validation.put("areRequiredFieldsValid", areRequiredFieldsValid);
        validation.put("areAllFieldsValid", areAllFieldsValid);
        if ( updateListener != null ) {
            updateListener.onUpdated(validation);
        }
    }

    public void clearAllFields() {
        if ( formFields != null ) {
            for ( FormField formField : formFields ) {
                if ( formField != null ) {
                    formField.clearField();
                }
            }
        }
    }

    // Shows a dialog for only the first field, in form order, that fails the chosen check, then
    // returns true. Returns false when every field passes.
    public boolean showDialog( boolean forRequiredFields ) {
        for ( FormField formField : formFields ) {
            boolean isRequired = formField.getJSONObject().has("isRequired") && formField.getJSONObject().optBoolean("isRequired");
            boolean mandatory = formField.getJSONObject().has("mandatory") && (formField.getJSONObject().optString("mandatory").equalsIgnoreCase("1"));
            boolean validationPassed;
            if ( forRequiredFields ) {
                validationPassed = !( isRequired || mandatory ) || formField.checkFieldValidity();
            } else {
                validationPassed = formField.checkFieldValidity();
            }
            if ( validationPassed ) {
                continue;
            }
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            String message = formField.getJSONObject().optString("validation_error");
            if ( message != null ) {
                message= StringUtils.localize(getContext(), message);
            }
            // An empty validation_error falls back to the accept_privacy string resource.
            if ( message == null || message.equalsIgnoreCase("") || message.length() == 0 ) {
                message = getContext().getResources().getString(R.string.accept_privacy);
            }
            dialog.setMessage(message);
            dialog.setPositiveButton(getActivity().getString(android.R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialogInterface, int which) {
                    dialogInterface.dismiss();
                }
            });
            dialog.show();
            return true;
        }
        return false;
    }

    // Returns null when every required or mandatory field is valid. Otherwise it returns the
    // validation_error of the last failing one, because the loop does not stop at the first. That
    // message can be an empty string when the field defines none.
    private String isFormValid() {
        String errorMessage = null;
        for ( FormField formField : formFields ) {
            boolean isRequired = formField.getJSONObject().has("isRequired") && formField.getJSONObject().optBoolean("isRequired");
            boolean mandatory  = formField.getJSONObject().has("mandatory") && ( formField.getJSONObject().optString("mandatory").equalsIgnoreCase("1") );
            if ( isRequired || mandatory ) {
                if ( !formField.checkFieldValidity() ) {
                    errorMessage = formField.getJSONObject().optString("validation_error");
                }
            }
        }
        return errorMessage;
    }

    public void onFieldInteraction( FormField formField ) {
        String name = null;
        try {
            // The signal still fires with a null name if the field cannot report its name.
            name = formField.onFieldRequested();
        } catch ( Exception e ) {
            e.printStackTrace();
        }
        fireSignal("onFieldInteraction", name);
    }

    // Validation gate only: on success the "form.data" signal carries no payload.
    private void performDataSend(Object value) {
        String error = isFormValid();
        if ( error != null ) {
            fireSignal("onValidationErrorMessage", error);
            return;
        }
        fireSignal("onFormData", null);
    }

    private void formSerialize(Object value) {
        String error = isFormValid();
        if ( error != null ) {
            fireSignal("onValidationErrorMessage", error);
            return;
        }
        ArrayList<FormSerializationListener> formSerializationListeners = new ArrayList<>();
        for ( FormField formField : formFields ) {
            formSerializationListeners.add((FormSerializationListener) formField);
        }
        // Passes null as the serializer's first argument, unlike the "getFormData" message path,
        // and leaves the field values in place.
        Object serializedFormData = FormSerializationFactory.serializeForm(null, formSerializationListeners);
        fireSignal("onSerializedData", serializedFormData);
    }

    // Expects {groupName: {fieldName: value}}. Nested groups may arrive as JSONObject or as Gson's
    // LinkedTreeMap; any other value type is skipped.
    private void formDeserialize(Object value) {
        if ( value != null && value instanceof JSONObject ) {
            JSONObject deserializedFormData = (JSONObject) value;
            Iterator<String> keys = deserializedFormData.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                Object val = deserializedFormData.opt(key);
                if ( val != null && val instanceof JSONObject ) {
                    deserializeGroup(key, (JSONObject) val);
                } else if ( val != null && val instanceof LinkedTreeMap ) {
                    deserializeGroup(key, JSONUtils.LinkedTreeMapToJSONObject((LinkedTreeMap)val));
                }
            }
        }
    }

    private void deserializeGroup(String groupKey, JSONObject group) {
        Iterator<String> keys = group.keys();
        while( keys.hasNext() ) {
            String key = keys.next();
            Object val = group.opt(key);
            if ( val != null ) {
                deserializeField(groupKey, key, val);
            }
        }
    }

    private void deserializeField(String groupKey, String fieldKey, Object field) {
        // Every field whose group and name both match, ignoring case, receives the value, and
        // unmatched keys are ignored.
        for ( FormField formField : formFields ) {
            if ( groupKey != null && groupKey.equalsIgnoreCase(formField.onGroupRequested()) && fieldKey != null && fieldKey.equalsIgnoreCase(formField.onFieldRequested()) ) {
                formField.onSetValueRequested(field);
            }
        }
    }

    // Fires one "value" signal for each field whose name matches; no match fires nothing.
    private void getFieldValue( Object value ) {
        if ( value != null && value instanceof String ) {
            String stringObject = value.toString();
            for ( FormField formField : formFields ) {
                if ( formField.onFieldRequested().equalsIgnoreCase(stringObject) ) {
                    fireSignal("onValue", formField.onGetValueRequested());
                }
            }
        }
    }

    // Only String values are applied, and only to the field chosen earlier through selectField().
    private void setFieldValue( Object value ) {
        if ( value != null && value instanceof String && selectedFieldName != null ) {
            for ( FormField formField : formFields ) {
                if ( formField.onFieldRequested().equalsIgnoreCase(selectedFieldName) ) {
                    formField.onSetValueRequested(value);
                }
            }
        }
    }

    private void selectField( Object value ) {
        if ( value != null && value instanceof String ) {
            selectedFieldName = value.toString();
        }
    }

    // Takes a flat {fieldName: value} map and ignores groups, so a field name used in several
    // groups sets all of them.
    private void setAllFieldValues( Object value  ) {
        if ( value != null && value instanceof JSONObject ) {
            JSONObject jsonObject = (JSONObject) value;
            Iterator<String> keys = jsonObject.keys();
            while( keys.hasNext() ) {
                String key = keys.next();
                Object val = jsonObject.opt(key);
                for ( FormField formField : formFields ) {
                    if ( formField.onFieldRequested().equalsIgnoreCase(key) ) {
                        formField.onSetValueRequested(val);
                    }
                }
            }

        }
    }
}
