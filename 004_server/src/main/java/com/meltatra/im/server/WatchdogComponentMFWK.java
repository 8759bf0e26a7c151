/*
 * Decides whether the monitored server is operational by asking its management interface over JMX,
 * on top of the cycle handling inherited from WatchdogComponent. Each check takes a port number
 * from the port file through the inherited getPid and connects with JMXMP to that port on the
 * local host name. It then reads the OperationalState attribute of the MfStatus bean in the
 * MfInstrum domain. The result is stored in the shared _operational flag and returned. The flag is
 * true only for a state of 1 or 2; every failure leaves it false.
 */
package com.meltatra.im.server;

import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;

import javax.management.MBeanRegistrationException;
import javax.management.MBeanServerConnection;
import javax.management.MalformedObjectNameException;
import javax.management.ObjectName;
import javax.management.ReflectionException;
import javax.management.remote.JMXConnector;
import javax.management.remote.JMXConnectorFactory;
import javax.management.remote.JMXServiceURL;

class WatchdogComponentMFWK extends WatchdogComponent
{
    /**
     * Path of the file the JMX port is read from on each check.
     */
    private String _portFileName;

    WatchdogComponentMFWK(String configFile, String pidFileName, String module, 
                          String portFileName, Integer numberOfCycles)
    {
        super(configFile, pidFileName, module, numberOfCycles);
        _portFileName = portFileName;
    }

    WatchdogComponentMFWK(String configFile, String pidFileName, String module, 
                          String portFileName)
    {
        // Passes null for numberOfCycles and leaves the superclass to treat that case.
        this(configFile, pidFileName, module, portFileName, null);
    }

    protected boolean checkOperational() 
    {
        // Cleared first so that every early exit or caught exception reports not operational.
        _operational = false;
		Log.debug("mfwk.checkOperational starting" );
	    try {
			int port =  getPid(_portFileName) ;
			// A port of 0 means no usable port was found, so no connection is tried and the check
			// fails with a warning.
			if( port != 0 ) {
				JMXServiceURL url  = new JMXServiceURL( 
					new StringBuffer( "service:jmx:jmxmp://" ).append(
						InetAddress.getLocalHost().getHostName()).append(":").append( port ).toString() ) ;
					JMXConnector jmxc = JMXConnectorFactory.connect( url, null ) ;
					// The finally block closes the connector even when a lookup or attribute read
					// throws.
					try {
					MBeanServerConnection mbsc = jmxc.getMBeanServerConnection() ;
					mbsc.getDefaultDomain() ;
					String domains[] = mbsc.getDomains() ;
					int status = -1;
					// Keeps the index of the last domain equal to MfInstrum; if there is none,
					// status stays -1 and the check fails without a log message.
					for( int i=0; i<domains.length; i++ )
						{
						if( domains[i].equals( "MfInstrum" ) ){
								status = i;
						}
					}
					if( status >= 0 ) {
						ObjectName oldMBeanName = new ObjectName( new StringBuffer().append(domains[status]).append(":type=MfStatus").toString());
						Object operationalState =  mbsc.getAttribute( oldMBeanName, "OperationalState");
						Log.debug("OperationalState["+ oldMBeanName  + "]=" + operationalState );
						// A value whose text is not a whole number throws NumberFormatException,
						// which the catch-all below logs, leaving the result false.
						long currOpsState = Long.parseLong(operationalState.toString().trim());
						if ((currOpsState == 1 ) || (currOpsState == 2)){
 							_operational = true ;
						} else  {
							Log.info("Server is not operational: OperationalState[" + oldMBeanName + "]=" +
							operationalState );
						}
					}
					} finally {
						jmxc.close() ;
					}
			} else {
		         Log.warning("JMX port is 0 in " + _portFileName );
			}
		}  catch (MalformedURLException urle) {
	          Log.printStackTrace(urle);
        } catch (IOException ioe) {
					Log.printStackTrace(ioe);
		} catch (MalformedObjectNameException mone)  {
		  		Log.printStackTrace(mone);
		} catch (ReflectionException re) {
					Log.printStackTrace(re);
        } catch (MBeanRegistrationException rege) {
					Log.printStackTrace(rege);
		} catch (Exception mbe) {
				 Log.printStackTrace(mbe);
		} 
		return _operational;
    }
}
