/*
 * Builds a titled block of collapsible text from the mia_expandable_label layout. onCreateView
 * reads the title, the expand and collapse labels and the collapsed height from the component's
 * "args", then configures the widget. Body text arrives later through the "r_body_text" receptor
 * in onBodyText. That method uses expandableTextView, so it depends on onCreateView having run
 * first.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zentetix.miacore.R;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.widgets.MIAExpandableTextView;

@Receptors({@Receptor({"r_body_text", "onBodyText"})})
public class MIAExpandableLabel extends MIABaseComponent {

	private String title_text = "";
	private String body_text = "";
	private String expand_text = "";
	private String compress_text = "";
	// This value is kept when "compact_height" is missing or unparsable, which gives 5 collapsed
	// lines.
	private int compact_height = 100;

	private LinearLayout root;
	private TextView title;
	private MIAExpandableTextView expandableTextView;

	@Override
	public boolean hasUI() {
		return true;
	}

	@Override
	@Nullable
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// inflate & cache
		root = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.mia_expandable_label, container, false);
		title = (TextView) root.findViewById(R.id.title_text);
		expandableTextView = (MIAExpandableTextView) root.findViewById(R.id.expand_text_view);

		// capture base attributes
		try {
			// optString yields "" for a missing key, so "title" is used only when "args" itself is
			// null and the call throws.
			title_text = getComponent().optJSONObject("args").optString("title_text");
		} catch (Exception e) {
			title_text = "title";
		}

		try {
			expand_text = getComponent().optJSONObject("args").optString("expand_text");
		} catch (Exception e) {
			expand_text = "expand";
		}

		try {
			compress_text = getComponent().optJSONObject("args").optString("compress_text");
		} catch (Exception e) {
			compress_text = "collapse";
		}

		try {
			// Fractional values are truncated, so "120.5" becomes 120; an empty string throws
			// NumberFormatException and keeps the previous value.
			compact_height = (int) Float.parseFloat(getComponent().optJSONObject("args").optString("compact_height"));
		} catch (Exception e) {
			e.printStackTrace();
		}

		title.setText(title_text);
		// Integer division at 20 height units per line turns 100 into 5 lines and 30 into 1;
		// anything below 20 gives 0.
		expandableTextView.setMaxCollapsedLines(compact_height/20);
		expandableTextView.setCollapseActionText(compress_text);
		expandableTextView.setExpandActionText(expand_text);
		// This fixed text stays visible until onBodyText supplies a body.
		expandableTextView.setText("Lorem ipsum dolor sit amet, consectetur adipiscing elit, sed do eiusmod tempor incididunt ut labore et dolore magna aliqua. Ut enim ad minim veniam, quis nostrud exercitation ullamco laboris nisi ut aliquip ex ea commodo consequat. Duis aute irure dolor in reprehenderit in voluptate velit esse cillum dolore eu fugiat nulla pariatur. Excepteur sint occaecat cupidatat non proident, sunt in culpa qui officia deserunt mollit anim id est laborum.");

		// apply this component's style
		styleComponent(root);

		return root;
	}


	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Readiness is reported only after the view and its cached widgets exist.
		componentIsReady();
	}


	@Override
	public void onComponentsReady() {
		super.onComponentsReady();
	}

	@Override
	@Nullable
	public Object onMessageReceived(String sender, String user_info_message, Object user_info) {
		return null;
	}

	private void onBodyText(Object object) {
		// A null or non-String payload clears the body instead of keeping the old text.
		if (object != null && object instanceof String) {
			expandableTextView.setText(object.toString());
		} else {
			expandableTextView.setText("");
		}

		// Called after every text change, so the widget's expand or collapse button is updated for
		// the new body.
		expandableTextView.updateButtonState();
	}
}
