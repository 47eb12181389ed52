/*
 * Fetches attendance events from a configurable HTTP endpoint when r_get receives a value.
 * onCreate fills scheme, host, method, path, start, limit and headers from defaults, overridden by
 * the component's args. onGet then builds the URL, fires willBegin, calls MIAAttendancesService
 * and reports result or error, each followed by didEnd.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.api.content.ApiUtils;
import com.zentetix.miacore.api.content.Method;
import com.zentetix.miacore.api.core.Response;
import com.zentetix.miacore.attendances.MIAAttendancesService;
import com.zentetix.miacore.attendances.data.AttendanceData;
import com.zentetix.miacore.attendances.data.Quantity;
import com.zentetix.miacore.attendances.data.Type;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors(
        @Receptor({"r_get", "onGet"})
)
@Signals({
        @Signal({"s_will_begin", "willBegin"}),
        @Signal({"s_did_end", "didEnd"}),
        @Signal({"s_result", "result"}),
        @Signal({"s_err", "error"})
})
public class MIAAttendanceEvents extends MIABaseComponent {

	private String scheme;
	private String host;
	private String method;
	private String path;
	private String start;
	private String limit;
	private JSONObject headers;


	@Override
	public boolean hasUI() {
		return false;
	}

	@Override
	public void onCreate(@Nullable Bundle savedInstanceState)   {
		super.onCreate(savedInstanceState);

		scheme = "https";
		host = "api.vendor.example";
		method = "GET";
		path = "/v3/events";
		start = "0";
		limit = "0";
		headers = new JSONObject();

		try {
			// Each setting has its own try, so a missing args object throws a caught exception and
			// keeps only that setting's default, without skipping the others.
			this.scheme = this.getComponent().optJSONObject("args").optString("scheme", this.scheme);
		}
		catch (Exception e)	{
			e.printStackTrace();
		}

		try {
			this.host = this.getComponent().optJSONObject("args").optString("host", this.host);
		}
		catch (Exception e)	{
			e.printStackTrace();
		}

		try {
			this.method = this.getComponent().optJSONObject("args").optString("method", this.method);
		}
		catch (Exception e)	{
			e.printStackTrace();
		}

		try	{
			this.path = this.getComponent().optJSONObject("args").optString("basePath", this.path);
		}
		catch (Exception e)	{
			e.printStackTrace();
		}

		try	{
			this.start = this.getComponent().optJSONObject("args").optString("start", this.start);
		}
		catch (Exception e)	{
			e.printStackTrace();
		}

		try	{
			this.limit = this.getComponent().optJSONObject("args").optString("limit", this.limit);
		}
		catch (Exception e)	{
			e.printStackTrace();
		}

		try {
			// Unlike the string settings, a missing headers entry replaces the empty default with
			// null, since optJSONObject is given no fallback here.
			this.headers = this.getComponent().optJSONObject("args").optJSONObject("headers");
		}
		catch(Exception e) {
			e.printStackTrace();
		}

		setRetainInstance(true);
		componentIsReady();
	}

	@Override
	public void onComponentsReady() {
		super.onComponentsReady();


	}

	@Override
	public Object onMessageReceived(String uid, String name, Object message) {
		return null;
	}


	private void onGet(Object object)	{

		String url     = this.scheme.concat("://").concat(this.host).concat(this.path);

		// With no object, start and limit are appended as query parameters, joined by "?" or "&"
		// depending on the path: the default path gives /v3/events?start=0&limit=0. With an
		// object, its text becomes one more path segment, so 42 gives /v3/events/42 with no paging
		// parameters.
		if (object == null)	{
			url  = url.concat(!this.path.contains("?") ? "?" : (!this.path.endsWith("?") ? "&" : "")).concat("start=" + this.start + "&limit=" + this.limit);
		}
		else	{
			url = url.concat("/" + object);
		}

		// The configured method is matched against Method names ignoring case; with no match,
		// method stays null and is passed on as is.
		Method method  = null;
		for (Method m : Method.values())    {
			if (m.name().equalsIgnoreCase(this.method))
				method = m;
		}

		this.fireSignal("willBegin", null);
		// A null object requests Quantity.ALL; anything else requests Quantity.SINGLE and passes
		// the object's string form along. Headers are resolved again on every call.
		MIAAttendancesService.getService().call(
				new AttendanceData(Type.EVENTS, object == null ? Quantity.ALL : Quantity.SINGLE, object == null ? null : String.valueOf(object), null, null),
				method,
                null,
				url,
				ApiUtils.squidResolve(this.getContext(), this.headers),
				null,
				null,
				new Response() {
					@Override
					public void onSuccess(Object object) {
						fireSignal("result", object);
						fireSignal("didEnd", null);
					}

					@Override
					public void onError(Object object) {
						fireSignal("error", object);
						fireSignal("didEnd", null);
					}
				}
		);
	}
}
