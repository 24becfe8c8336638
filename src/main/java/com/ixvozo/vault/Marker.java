/*
 * Empty final class with no members; it cannot be subclassed.
 */
package com.ixvozo.vault;

public final class Marker {
}
