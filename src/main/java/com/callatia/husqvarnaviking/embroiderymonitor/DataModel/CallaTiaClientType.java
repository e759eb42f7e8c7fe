/*
 * Client kinds, each tied to a hyphenated string; toString returns that string rather than the
 * constant name.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel;

public enum CallaTiaClientType {

    EMBROIDERY_SOFTWARE("embroidery-software"),
    EMBROIDERY_MACHINE("embroidery-machine"),
    SEWING_MACHINE("sewing-machine"),
    SEWING_AND_EMBROIDERY_MACHINE("sewing-and-embroidery-machine"),
    MACHINE("machine");
    private final String name;

    CallaTiaClientType(String s) {
        name = s;
    }

    /**
     * Compares against each constant's hyphenated text, so "sewing-machine" gives SEWING_MACHINE,
     * while "SEWING_MACHINE" or any unknown text falls back to MACHINE; a null name throws on the
     * equals call.
     */
    public static CallaTiaClientType getEnumFromString(String name) {
        for (int i = 0; i < CallaTiaClientType.values().length; i++) {
            CallaTiaClientType ct = CallaTiaClientType.values()[i];
            if (name.equals(ct.toString())) {
                return ct;
            }
        }
        return CallaTiaClientType.MACHINE;
    }

    public boolean equalsName(String otherName) {
        return name.equals(otherName);
    }

    public String toString() {
        return this.name;
    }

}
