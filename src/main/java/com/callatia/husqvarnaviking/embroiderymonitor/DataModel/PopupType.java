/*
 * Popup kinds a Machine carries alongside its availability flag.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel;

public enum PopupType {

    CAMERA,
    IMAGE_SUCCESS,
    IMAGE_FAILED,
    NON_COMPAT_HOOP,
    NON_COMPAT_MACHINE
}
