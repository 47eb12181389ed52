package com.zentetix.miacore.attendances.data;

/**
 * Whether an attendance request asks for a list (ALL) or for one item or a search (SINGLE).
 */
public enum Quantity {
    ALL,
    SINGLE
}
