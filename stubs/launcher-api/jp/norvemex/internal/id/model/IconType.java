/*
 * Stand-in for the device's launcher API (jp.norvemex.internal.id), a part of the device firmware that
 * cannot be had here; it is not a rebuild of it. Only the members the app calls.
 */
package jp.norvemex.internal.id.model;

public enum IconType {
    BITMAP, RESOURCE
}
