package com.zentetix.miacore.logger;

/**
 * The channels a log line can be sent on.
 */
public enum Channel {
    DEBUG
}
