package com.zentetix.miacore.attendances.listeners;

import com.zentetix.miacore.attendances.data.ServiceInfo;

/**
 * Hears the attendance service's sync state: the current one when added, then each change.
 */
public interface StateChangedListener {
    void onChanged(ServiceInfo.State state);
}
