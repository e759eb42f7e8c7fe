/*
 * Product brand, chosen by Machine.setBrand from substrings of the product identifier.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel;

public enum Brand {
    HV, PFAFF, OTHER
}
