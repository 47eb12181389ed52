package com.zentetix.miacore.attendances.listeners;

/**
 * Hears how a pushed registration went: taken by the server (or, offline, queued for a ticket the
 * service knows), or refused.
 */
public interface RegistrationPushListener {
    void onPushedCorrectly();

    void onPushedWithError();
}
