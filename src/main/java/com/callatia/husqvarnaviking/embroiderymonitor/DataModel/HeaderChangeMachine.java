/*
 * Mutable holder for a single header string, set through the constructor or the setter; the
 * no-argument form leaves it null.
 */
package com.callatia.husqvarnaviking.embroiderymonitor.DataModel;

public class HeaderChangeMachine {
    private String header;

    public HeaderChangeMachine(){}

    public HeaderChangeMachine(String header){ setHeaderChangeMachine(header); }

    public String getHeaderChangeMachine() {return header;}

    public void setHeaderChangeMachine(String headerChangeMachine) {this.header = headerChangeMachine; }
}
