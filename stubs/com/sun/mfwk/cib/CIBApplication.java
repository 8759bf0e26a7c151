// Stand-in for the monitoring framework: an application instance of a product in the container's
// information base (an MBean made by com.sun.mfwk.cib.sdk.util.CIBMBeansFactory).
package com.sun.mfwk.cib;

public interface CIBApplication {
}
