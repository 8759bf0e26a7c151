// Stand-in for the monitoring framework: its status class, which the server and the watchdog
// look for to tell whether the framework is installed.
package com.sun.mfwk.util.instrum;

public class MfStatus {
}
