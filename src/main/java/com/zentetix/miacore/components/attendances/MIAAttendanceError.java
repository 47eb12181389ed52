/*
 * Turns an attendance service error object received on r_decode into one of six signals. Each
 * signal carries a JSON object with a fixed domain string and a numeric code stored as a string.
 * The component has no UI and reports itself ready at creation, since it needs no setup before
 * decoding.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.attendances.errors.AttendancesServiceBadCredentialsError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceInvalidDataError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNetworkUnreachableError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceNotFoundError;
import com.zentetix.miacore.attendances.errors.AttendancesServiceUnauthorizedError;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Receptor;
import com.zentetix.miacore.junctions.Receptors;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

import org.json.JSONObject;

/**
 * The second entry of each pair is the name used in code: the receptor routes to onDecode, and
 * fireSignal uses notAuthorized, notFound and the other second entries.
 */
@Receptors(
        @Receptor({"r_decode", "onDecode"})
)
@Signals({
        @Signal({"s_not_authorized", "notAuthorized"}),
        @Signal({"s_not_found", "notFound"}),
        @Signal({"s_bad_credentials", "badCredentials"}),
        @Signal({"s_network_unreachable", "networkUnreachable"}),
        @Signal({"s_invalid_data", "invalidData"}),
        @Signal({"s_generic", "genericError"})
})
public class MIAAttendanceError extends MIABaseComponent {

    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)   {
        super.onCreate(savedInstanceState);
        // Retaining the instance keeps the component alive across configuration changes.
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


    // The instanceof checks run in order and the first match decides; each branch fills the same
    // jsonObject and fires one signal. For example, an AttendancesServiceNotFoundError yields
    // notFound with code "995".
    private void onDecode(Object object)    {

        JSONObject jsonObject = new JSONObject();

        try {

            if (object != null && object instanceof AttendancesServiceUnauthorizedError)	{

                jsonObject.put("domain", "kMIAAttendancesServiceErrorDomain");
                jsonObject.put("code", "996");
                fireSignal("notAuthorized", jsonObject);

            }

            else

            if (object != null && object instanceof AttendancesServiceNotFoundError)	{

                jsonObject.put("domain", "kMIAAttendancesServiceErrorDomain");
                jsonObject.put("code", "995");
                fireSignal("notFound", jsonObject);

            }

            else

            if (object != null && object instanceof AttendancesServiceBadCredentialsError)	{

                jsonObject.put("domain", "kMIAAttendancesServiceErrorDomain");
                jsonObject.put("code", "994");
                fireSignal("badCredentials", jsonObject);

            }

            else

            if (object != null && object instanceof AttendancesServiceNetworkUnreachableError)	{

                jsonObject.put("domain", "kMIAAttendancesServiceErrorDomain");
                jsonObject.put("code", "997");
                fireSignal("networkUnreachable", jsonObject);

            }

            else

            if (object != null && object instanceof AttendancesServiceInvalidDataError)	{

                jsonObject.put("domain", "kMIAAttendancesServiceErrorDomain");
                jsonObject.put("code", "998");
                fireSignal("invalidData", jsonObject);

            }

            else	{

                jsonObject.put("domain", "kMIAAttendancesServiceErrorDomain");
                jsonObject.put("code", "999");
                fireSignal("genericError", jsonObject);

            }
        }
        catch (Exception e)	{
            // A failure while building or firing is only printed; if put fails first, no signal is
            // fired.
            e.printStackTrace();
        }
    }
}
