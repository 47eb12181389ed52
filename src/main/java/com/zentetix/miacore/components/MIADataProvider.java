package com.zentetix.miacore.components;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetix.miacore.R;
import com.zentetix.miacore.components.models.MessageModel;
import com.zentetix.miacore.components.recycler.sections.MIAListDataExtractor;
import com.zentetix.miacore.core.BitmapLoader;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The rows of a list, {data:[row, ...], next?}, and how each is drawn: its template (a layout of
 * that name, 0 when there is none), its bindings (each {field}: the row's field shown in the
 * template's view tagged with the field's name; without bindings every field of the row is) and
 * its style rules ({tag: {css}}, "#" for the row itself), read by a MIAListDataExtractor. A row's
 * view models are the list's "view_model" children, reached through the dispatcher
 * ("createViewModel", "bindViewModel").
 */
public class MIADataProvider {

    private Context context;
    private JSONObject model;
    private JSONObject component;
    private MIAListDataExtractor extractor;
    private JSONObject rules;

    /**
     * A provider of the rows of a header or footer (single is true): every row is drawn with
     * bindings[0] ({template, descriptor}) and styled with rules.
     */
    public MIADataProvider(Context context, JSONObject model, JSONArray bindings, JSONObject component, JSONObject rules, boolean single) {
        this(context, model, component, new MIAListDataExtractor(argsWithBindings(bindings)), single);
        this.rules = rules;
    }

    /**
     * A provider of a list's rows (single is false), drawn as the extractor reads them.
     */
    public MIADataProvider(Context context, JSONObject model, JSONObject component, MIAListDataExtractor extractor, boolean single) {
        this.context = context;
        this.model = model;
        this.component = component;
        this.extractor = extractor;
    }

    private static JSONObject argsWithBindings(JSONArray bindings) {
        JSONObject configuration = new JSONObject();
        try {
            configuration.put("args", new JSONObject().put("bindings", bindings));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return configuration;
    }

    public JSONObject getModel() {
        return model;
    }

    public void setModel(JSONObject model) {
        this.model = model;
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }

    public void setComponent(JSONObject component) {
        this.component = component;
    }

    /**
     * The row at position itself (not a copy), or null.
     */
    public JSONObject getDataByPosition(int position) {
        JSONArray data = model != null ? model.optJSONArray("data") : null;
        return data != null ? data.optJSONObject(position) : null;
    }

    /**
     * Stable for a row with a uniqueid (the same for the same uniqueid); else the position.
     */
    public long getItemId(int position) {
        JSONObject row = getDataByPosition(position);
        String id = row != null ? row.optString("uniqueid", null) : null;
        return id != null ? 0x100000000L + (id.hashCode() & 0xffffffffL) : position;
    }

    public String getItemViewTemplate(int position) {
        return extractor.getTemplateName(getDataByPosition(position));
    }

    /**
     * The layout of the row's template, 0 when the app has none.
     */
    public int getItemViewType(int position) {
        String template = getItemViewTemplate(position);
        if (template == null || template.length() == 0) return 0;
        return context.getResources().getIdentifier(template.toLowerCase(), "layout", context.getPackageName());
    }

    /**
     * The row's template, bindings and styles, as an attributeset for a list that draws this
     * provider's row among its own rows.
     */
    public JSONObject getAttributeSet(int position) {
        JSONObject row = getDataByPosition(position);
        JSONObject attributes = new JSONObject();
        try {
            attributes.put("template", extractor.getTemplateName(row));
            attributes.put("bindings", extractor.getBindings(row));
            attributes.put("styles", rules != null ? rules : extractor.getStyles(row));
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return attributes;
    }

    /**
     * Shows the row's fields in the row's view and styles it; the fields that the view showed for
     * another row, and this row lacks, are emptied.
     */
    public void bindViewHolder(View itemView, int position) {
        JSONObject row = getDataByPosition(position);
        if (row == null || itemView == null) return;
        JSONArray bindings = extractor.getBindings(row);
        Set<String> fields = new HashSet<>();
        if (bindings != null && bindings.length() > 0) {
            for (int i = 0; i < bindings.length(); i++) {
                JSONObject binding = bindings.optJSONObject(i);
                if (binding != null && binding.optString("field").length() > 0) fields.add(binding.optString("field"));
            }
        } else {
            for (Iterator<String> keys = row.keys(); keys.hasNext(); ) fields.add(keys.next());
        }
        Object shown = itemView.getTag(R.id.bound_fields);
        if (shown instanceof Set) {
            for (Object field : (Set<?>) shown) if (!fields.contains(field)) bind(itemView.findViewWithTag(field), "");
        }
        itemView.setTag(R.id.bound_fields, fields);
        for (String field : fields) bind(itemView.findViewWithTag(field), row.optString(field));
        JSONObject styles = rules != null ? rules : extractor.getStyles(row);
        if (styles != null) {
            for (Iterator<String> keys = styles.keys(); keys.hasNext(); ) {
                String key = keys.next();
                MIAStyler.bindStyle(context, key.equals("#") ? itemView : itemView.findViewWithTag(key), styles.optJSONObject(key));
            }
        }
    }

    private void bind(View view, String value) {
        if (view instanceof TextView) {
            ((TextView) view).setText(value);
        } else if (view instanceof ImageView) {
            if (value.startsWith("http://") || value.startsWith("https://")) {
                Glide.with(view.getContext()).load(value).into((ImageView) view);
            } else {
                ((ImageView) view).setImageDrawable(BitmapLoader.getImage(value, view.getContext()));
            }
        }
    }

    /**
     * The view that the view model with this uid makes of the row's view, or null.
     */
    public View createViewModel(View itemView, MIADispatcher dispatcher, String uid) {
        Object view = dispatcher.dispatchMessage(uid, new MessageModel(null, itemView, "createViewModel"), MIADispatcher.Options.FORCE_ARRIVAL);
        return view instanceof View ? (View) view : null;
    }

    /**
     * Lets the view model with this uid show the row at position in its view.
     */
    public void bindViewModel(int position, View itemView, MIADispatcher dispatcher, String uid) {
        JSONObject row = getDataByPosition(position);
        if (row != null) {
            dispatcher.dispatchMessage(uid, new MessageModel(row, itemView, "bindViewModel"), MIADispatcher.Options.FORCE_ARRIVAL);
        }
    }
}
