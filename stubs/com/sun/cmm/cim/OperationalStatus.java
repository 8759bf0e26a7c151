// Stand-in for the monitoring framework's common model: the operational status of an element.
package com.sun.cmm.cim;

public enum OperationalStatus {
    OK, STARTING, STOPPING, STOPPED
}
