/*
 * Publishes the XMPP server as a CIB product and keeps its per-instance application objects
 * current from discovery notifications. start creates the product, then subscribes this module to
 * the discovery service MBean for notifications whose type begins with the product name; stop
 * removes that subscription, forgets known instances and removes the product. Each notification
 * carries an MfDiscoveryInfo. handleNotification compares its timestamp with the one last recorded
 * for that instance in the instances map to tell a re-send from a restart, then builds a provider
 * handler, an application and a fixed set of services. Failures in start, stop and
 * handleNotification are logged rather than thrown.
 */
package com.meltatra.im.server.cacao;

import com.sun.cacao.DeploymentDescriptor;
import com.sun.cacao.Module;
import com.sun.mfwk.cib.CIBApplication;
import com.sun.mfwk.cib.CIBProduct;
import com.sun.mfwk.cib.sdk.util.CIBMBeansFactory;
import com.sun.mfwk.discovery.MfDiscoveryInfo;
import com.sun.mfwk.util.log.MfLogService;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.management.Notification;
import javax.management.NotificationFilterSupport;
import javax.management.NotificationListener;
import javax.management.ObjectName;

/**
 * <P>
 * Creates the CIB product for XMPP and, on discovery notifications,
 * registers the application instance and its services.
 * </P>
 */
public class XMPPServerModule extends Module implements NotificationListener {

    private CIBProduct cp = null;

    private static final String prodName = "XMPP";

    private static Logger logger = MfLogService.getLogger(prodName);

    private CIBMBeansFactory cibFactory = null;
    /**
     * Maps each product instance name to the timestamp, as a Long, of the discovery message that
     * last registered it; handleNotification reads and updates it, and stop empties it.
     */
    private Map instances;

    /**
     * The factory is built against this module and shared by start, stop and handleNotification;
     * the instance map starts empty.
     */
    public XMPPServerModule(DeploymentDescriptor da) {
        super(da);
        instances = new HashMap ();
        cibFactory = new CIBMBeansFactory(this);
    }

    /**
     * Explicitly starts up the application.
     */
    protected void start() {

        // NotificationFilterSupport.enableType matches by prefix, so only notifications whose type
        // starts with "XMPP" reach handleNotification.
        NotificationFilterSupport myFilter = new NotificationFilterSupport();
        try {
            // create a product.
            cp = cibFactory.createCIBProduct(
                                    prodName, // name of product
                                    "v1.1", // version
                                    "none", // UUID
                                    0, // objectid
                                    "Sun Microsystems" // vendor info
                                    );
            // -------------------------------------
            // add listener to the discoveryService
            // -------------------------------------
            myFilter.enableType(prodName);
            
            // Listener registration has its own try, so a missing discovery service is only logged
            // and the product stays. If product creation throws, the outer catch skips the
            // registration entirely.
            try {
                    ObjectName discoveryServiceObjectName =
                        new ObjectName("com.sun.mfwk.mfwk_module:type=" +
                                       "mfDiscoveryService,name=" + "mfDiscoveryService");

                    getMbs().addNotificationListener(discoveryServiceObjectName,
                                                     this,
                                                     myFilter,
                                                     null);

            } catch (Exception me) {
                logger.warning("cannot succeed in adding listener on  : "
                               + me.getMessage());
            }
        } catch (Throwable e) {
            logger.warning("Caught Exception during creation of CIB Product : " +
                           e.toString());
        }
    }

    protected void stop() {

        try {
            // This ObjectName must be the same one used in start, or the removal cannot find the
            // listener.
            getMbs().removeNotificationListener(
                new ObjectName("com.sun.mfwk.mfwk_module:type=" +
                               "mfDiscoveryService,name=" + "mfDiscoveryService"),
                this);
        } catch (Exception me) {
            logger.warning("cannot succeed in removing listener : "
                           + me.getMessage());
        }
        // With the map cleared, a later start treats every instance it hears about as new.
        instances.clear();

        try {
            cibFactory.removeCIBProduct(prodName);                
        }catch(Throwable e) {
            logger.warning("Caught Exception during removal of CIB objects : " +
                                e.toString() +
                                " message : " + e.getMessage());
            e.printStackTrace();
        }
    }
    
    public void handleNotification(Notification notification, Object handback) {
        try {
            String type = notification.getType();

            logger.info("handling notification; type=" + type);

            MfDiscoveryInfo receivedMsg =
                (MfDiscoveryInfo )notification.getUserData();

            // A negative timestamp leaves the date out of the log line.
            String logTimeStamp = (receivedMsg.getTimeStamp() > -1)?(", ProductTimeStamp Date: " + (new Date(receivedMsg.getTimeStamp())).toString()):"";
            
            logger.info("Notification: " + "Product: " + receivedMsg.getProduct() +
                       ", ApplicationInstance: " + receivedMsg.getProductInstance() +
                       ", ProductUri: " + receivedMsg.getUri() + ", userData: " +
                       receivedMsg.getUserData() + logTimeStamp);

            // For example, an instance registered at 1000 and notified again at 1000 or earlier is
            // a re-send and ignored. If it is notified at 2000, that counts as a restart: its old
            // CIB application is removed and then rebuilt below.
            if (instances.containsKey(receivedMsg.getProductInstance())) {
                Long lastStart = (Long)instances.get(receivedMsg.getProductInstance());
                Long startDate = new Long(receivedMsg.getTimeStamp());
                if (lastStart.longValue() >= startDate.longValue()) {
                    logger.finest("This is a re-send of discovery " +
                                  "message of an already registered appl - " +
                                  "nothing to do");
                    return;
                } else {
                    logger.info("This is a restart of instance " +
                                receivedMsg.getProductInstance());
                    instances.remove(receivedMsg.getProductInstance());
                    cibFactory.removeCIBApplication(receivedMsg.getProductInstance());
                }
            }  

            // The timestamp is recorded before any CIB objects are created. If creation below
            // throws, a later message with the same timestamp is still treated as a re-send.
            instances.put(receivedMsg.getProductInstance(),
                          new Long(receivedMsg.getTimeStamp()));

            // The provider handler is created from the full discovery info before the application
            // that uses the instance name.
            cibFactory.createCIBProviderHandler(receivedMsg);

            //Create the Appl
            CIBApplication appl1 =
                cibFactory.newCIBApplication(receivedMsg.getProductInstance(),true,
                                              true, false);

            //create the services
            String [] services = {  "auth",
                                    "message",
                                    "presence",
                                    "presence-probe",
                                    "presence-subscribe",
                                    "presence-unsubscribe",
                                    "presence-authorize",
                                    "roster-get",
                                    "roster-set",
                                    "privacy-get",
                                    "privacy-set",
                                    "private-get",
                                    "private-set",
                                    "search",
                                    "disco",
                                    "muc-message",
                                    "muc-presence",
                                    "muc-admin",
                                    "iq-other"};

            // Creates one application service per name, nineteen in all, each attached to appl1.
            for (int i = 0; i < services.length; i++){
                cibFactory.newCIBApplicationService(services[i], 
                                                    appl1, true,true,false);
            }
        } catch (Exception m) {
            // Any exception is logged at INFO and the notification is dropped. This includes the
            // ClassCastException thrown when the user data is not an MfDiscoveryInfo.
            logger.log(Level.INFO, "Error while handling notification", m);
            m.printStackTrace();
        }
    }
}
