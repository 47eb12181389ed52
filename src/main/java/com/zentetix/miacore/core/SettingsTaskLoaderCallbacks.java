package com.zentetix.miacore.core;

/**
 * Told on the main thread once the settings are in place (IPConstants, SettingsManager).
 */
public interface SettingsTaskLoaderCallbacks {
    void onSettingsTaskLoaded();
}
