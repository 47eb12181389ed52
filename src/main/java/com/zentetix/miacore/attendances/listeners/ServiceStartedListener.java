package com.zentetix.miacore.attendances.listeners;

/**
 * Hears whether the attendance service started.
 */
public interface ServiceStartedListener {
    void onStartSuccess();

    void onStartError();
}
