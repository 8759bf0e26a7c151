// Stand-in for the monitoring framework's common model: the operational status of an element,
// with its number in the CIM model (the watchdog takes 1, Other, and 2, OK, as operational).
package com.sun.cmm.cim;

public enum OperationalStatus {
    OK(2), STARTING(8), STOPPING(9), STOPPED(10);

    private final int value;

    OperationalStatus(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
