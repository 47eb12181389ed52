/*
 * Configures the shared MIAAttendancesService with an endpoint, method and headers taken from
 * component args, and pushes attendance objects to it when r_register_attendance fires. onCreate
 * reads the settings, then declares the component ready at once if the service runs, or after a
 * start attempt if not. onComponentsReady applies the settings to the service.
 * onRegisterAttendance fires begin and then registered or error.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.api.content.ApiUtils;
import com.zentetix.miacore.attendances.MIAAttendancesService;
import com.zentetix.miacore.attendances.listeners.RegistrationPushListener;
import com.zentetix.miacore.attendances.listeners.ServiceStartedListener;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

@Receptors(
        @Receptor({"r_register_attendance", "onRegisterAttendance"})
)
@Signals({
        @Signal({"s_registered", "registered"}),
        @Signal({"s_begin", "begin"}),
        @Signal({"s_error", "error"})
})
public class MIAAttendanceRegistrar extends MIABaseComponent {

    private String scheme;
    private String host;
    private String method;
    private String path;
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
        path = "/v3/attendance";
        headers = new JSONObject();

        // A missing args object throws inside each try, leaving that setting's default in place.
        try {
            this.scheme = this.getComponent().optJSONObject("args").optString("scheme", this.scheme);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.host = this.getComponent().optJSONObject("args").optString("host", this.host);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.method = this.getComponent().optJSONObject("args").optString("method", this.method);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            this.path = this.getComponent().optJSONObject("args").optString("basePath", this.path);
        }
        catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Headers are resolved through ApiUtils.squidResolve once, here at creation; if that
            // or the args lookup throws, the empty default object is kept.
            this.headers = ApiUtils.squidResolve(this.getContext(), this.getComponent().optJSONObject("args").optJSONObject("headers"));
        }
        catch (Exception e) {
            e.printStackTrace();
        }


        setRetainInstance(true);

        // Readiness waits for the service to be running, but a failed start also reports ready, so
        // onComponentsReady may then find no service and skip configuration.
        if (MIAAttendancesService.isServiceRunning())
            this.componentIsReady();
        else {
            MIAAttendancesService.startService(MIABundle.getInstance().getApplicationContext(), new ServiceStartedListener() {
                @Override
                public void onStartSuccess() {
                    componentIsReady();
                }

                @Override
                public void onStartError() {
                componentIsReady();
                }
            });
        }
    }


    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        return null;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();

        // The endpoint is scheme, then "://", then host and path, with no query, for example https
        // plus the host plus /v3/attendance; the service is configured only if it exists at this
        // moment.
        if( MIAAttendancesService.getService() != null ) {
            final String endpoint = scheme.concat("://").concat(host).concat(path);
            MIAAttendancesService.getService().setEndpoint(endpoint);
            MIAAttendancesService.getService().setMethod(method);
            MIAAttendancesService.getService().setHeaders(headers);
        }

    }




	// begin is fired before the service is checked, so listeners see begin ahead of either
	// outcome.
	private void onRegisterAttendance(Object object)	{
        fireSignal("begin", null);

        // The pushed object itself is the payload of both registered and error.
        // Without a running service, "error" follows "begin" at once.
        if( MIAAttendancesService.getService() != null ) {
            MIAAttendancesService.getService().push(object, new RegistrationPushListener() {
                @Override
                public void onPushedCorrectly() {
                    fireSignal("registered", object);
                }

                @Override
                public void onPushedWithError() {
                    fireSignal("error", object);
                }
            });
        }
        else fireSignal("error", object);


    }
}
