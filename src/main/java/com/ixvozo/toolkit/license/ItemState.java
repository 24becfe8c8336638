package com.ixvozo.toolkit.license;

/**
 * Per-feature visibility derived from edition, validity and default edition.
 */
public enum ItemState {
    Hidden, // not available in edition (full, advanced) or at all
    Disabled, // not available due to payment (full, advanced editions)
    Active // available to use
}
