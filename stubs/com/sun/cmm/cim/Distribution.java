// Stand-in for the monitoring framework's common model: how an application system is spread.
package com.sun.cmm.cim;

public enum Distribution {
    LOCAL
}
