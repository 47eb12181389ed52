/*
 * Relays state changes of the attendances service to other components as junction signals, with no
 * UI of its own. Once every component is ready it registers itself as a state listener on the
 * service, if a service exists. Each state change is posted to the UI thread and fired as a signal
 * named by the state's lower-cased name, so a state named RUNNING fires "running". The listener is
 * removed in onDestroy.
 */
package com.zentetix.miacore.components.attendances;

import android.os.Bundle;
import android.support.annotation.Nullable;

import com.zentetix.miacore.attendances.MIAAttendancesService;
import com.zentetix.miacore.attendances.data.ServiceInfo;
import com.zentetix.miacore.attendances.listeners.StateChangedListener;
import com.zentetix.miacore.components.base.MIABaseComponent;
import com.zentetix.miacore.junctions.Signal;
import com.zentetix.miacore.junctions.Signals;

/**
 * Each signal's second value is the name fireSignal looks up, case-insensitively, and it must
 * equal a lower-cased state name for that state to reach any receptor.
 */
@Signals({@Signal({"s_idle", "idle"}), @Signal({"s_running", "running"}), @Signal({"s_stopped", "stopped"}), @Signal({"s_paused", "paused"}), @Signal({"s_fatal", "fatal"})})
public class MIAAttendanceTicketSync extends MIABaseComponent implements StateChangedListener {
    @Override
    public boolean hasUI() {
        return false;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps this fragment instance, and so its registration as a listener, across
        // configuration changes.
        setRetainInstance(true);

        // With no view to wait for, readiness is reported straight away.
        componentIsReady();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (MIAAttendancesService.getService() != null) MIAAttendancesService.getService().removeStateListener(this);
    }

    @Override
    public Object onMessageReceived(String uid, String name, Object message) {
        return null;
    }

    @Override
    public void onComponentsReady() {
        super.onComponentsReady();

        // Listening starts only once all components are ready, and stops in onDestroy; without a
        // running service there is nothing to listen to.
        if (MIAAttendancesService.getService() != null) MIAAttendancesService.getService().addStateListener(this);
    }

    @Override
    public void onChanged(final ServiceInfo.State state) {
        try {
            // Nothing is posted once the host activity is gone or finishing, so such state changes
            // are dropped.
            if (getActivity() != null && !getActivity().isFinishing()) {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        fireSignal(state.name().toLowerCase(), null);
                    }
                });
            }
        } catch (Throwable t) {
            // Any failure is printed and swallowed, so the service's notifying code never sees an
            // exception from this listener.
            t.printStackTrace();
        }
    }
}
