/*
 * Looks up a human-readable description for an error object and emits it as a signal. The
 * component is declared to receive "error.decode" through onDecode and to emit "error.did_decode"
 * via onDidDecode. onCreate loads a map from the component's "args.decoding_map" once, and
 * onDecode reads it on every request. Each key of the map is a domain whose object maps error
 * codes to descriptions.
 */
package com.zentetix.miacore.components;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import java.util.Iterator;

import org.json.JSONObject;

@Receptors({@Receptor({"error.decode", "onDecode"})})
@Signals({@Signal({"error.did_decode", "onDidDecode"})})
public class MIAErrorDecoder extends MIABaseComponent {

	private JSONObject decoding_map;

	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the fragment, and the loaded decoding_map with it, across configuration changes.
		setRetainInstance(true);

		try {
			// If "args" is absent, optJSONObject returns null and the chained call throws, so the
			// catch leaves an empty map.
			decoding_map = getComponent().optJSONObject("args").optJSONObject("decoding_map");
		} catch (Exception e) {
			decoding_map = new JSONObject();
		}
		// Covers the case where "args" exists but has no "decoding_map" object.
		if (decoding_map == null) {
			decoding_map = new JSONObject();
		}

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

	/////////////////// INSIDE ///////////////////

	private void onDecode(Object object) {

		if (object != null && object instanceof JSONObject) {
			JSONObject request_result = ((JSONObject) object);

			// get the code and strip a trailing ".0" (e.g. "5.0" becomes "5")
			String code = "default";
			// optString returns "" for a missing key, so a missing or empty code keeps the value
			// "default".
			if (request_result.optString("code") != null && request_result.optString("code").length() > 0) {
				code = request_result.optString("code");

			}

			// For example, "404.0" is parsed to 404.0f and cast, giving "404".
			if (code.endsWith(".0"))
				code = "" + (int) Float.parseFloat(code);

			// for each domain (e.g. mia.errordomain.http_request, etc.) in the map  ...
            for(Iterator<String> errordomain_keys = decoding_map.keys(); errordomain_keys.hasNext();) {
				String errordomain_key = errordomain_keys.next();
				// Values that are not JSON objects are skipped.
				JSONObject errordomain = decoding_map.optJSONObject(errordomain_key);
				if (errordomain != null) {

					// ... go through all the possible codes/keys ...
					for (Iterator<String> code_keys = errordomain.keys(); code_keys.hasNext(); ) {
						String code_key = code_keys.next();
						String error_description = errordomain.optString(code_key, "");

						// ... and find our code
						if (code.equalsIgnoreCase(code_key)) {
							fireSignal("onDidDecode", error_description);
							return;
						}
					}
				}
			}

			// if we failed to find the specific error - fall back to the default error description
			try {
				// Only the http_request domain's "default" is used here; if that domain is absent,
				// the NullPointerException is caught and no signal is fired.
				JSONObject errordomain = decoding_map.optJSONObject("mia.errordomain.http_request");
				fireSignal("onDidDecode", errordomain.optString("default"));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

}
