/*
 * Hoop categories that Hoop.extractExtraInfo derives from letters in the size part of the type
 * code.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel;

public enum HoopFormat {
    TEXTURE,
    METAL,
    DIAMETER,
    ENDLESS,
    NORMAL
}
