/*
 * Exposes this IM server instance to a JMX-based management framework and mirrors its lifecycle
 * there as operational status. The constructor builds a managed element server, initializes it
 * with configuration and a product context, and starts it. It then creates an application system
 * element with a statistical runtime overview, and createServices hangs one service element and
 * one stats element per monitored service under that system, recording both in managedElementMap.
 * Only after that does it publish. Later, the lifecycle methods write status onto the stored
 * elements, and getService pairs a service element with its stats element by name.
 */
package com.meltatra.im.server;

import com.sun.cmm.cim.Distribution;
import com.sun.cmm.cim.OperationalStatus;
import com.sun.mfwk.instrum.me.CMM_ApplicationSystemInstrum;
import com.sun.mfwk.instrum.me.CMM_ServiceInstrum;
import com.sun.mfwk.instrum.me.statistics.CMM_ServiceStatsInstrum;
import com.sun.mfwk.instrum.me.statistics.CMM_StatisticalRuntimeOverviewInstrum;
import com.sun.mfwk.instrum.relations.MfRelationInstrum;
import com.sun.mfwk.instrum.server.MfManagedElementInfo;
import com.sun.mfwk.instrum.server.MfManagedElementServer;
import com.sun.mfwk.instrum.server.MfManagedElementServerFactory;
import com.sun.mfwk.instrum.server.MfManagedElementType;
import com.sun.mfwk.instrum.server.MfRelationInfo;
import com.sun.mfwk.instrum.server.MfRelationType;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Properties;

/**
 * Keeps every managed element it creates in managedElementMap, so later status updates and lookups
 * reach the same objects that were published.
 */
public class MonitorImpl implements MonitorInterface {

	/**
	 * These public static fields are mutable but are read only while the constructor builds its
	 * context, so changing them later does not affect an instance that already exists.
	 */
	public static String PRODUCT_CODE_NAME	= "im";
	public static String PRODUCT_NAME		= "Java System Instant Messaging";
	/**
	 * Used as ProductCollectionId unless the constructor receives a non-null instanceDir.
	 */
	private String PRODUCT_COLLECTIONID	= "/opt/SUNWiim";
	/**
	 * Holds the node name; it becomes both the ProductPrefix in the context and the name of the
	 * application system element.
	 */
	private String SERVER_APPLI_NAME		= null;
	/**
	 * Stays null if construction fails before the system element exists; the lifecycle methods
	 * dereference it inside try blocks, so a null only produces a logged stack trace.
	 */
	private	CMM_ApplicationSystemInstrum	 serverSystem	= null;
	private MfManagedElementServer mfMEServer;
	/**
	 * Keys are MonitorElementName constants and the same constants with "_stats" appended, giving
	 * at most 36 entries for the 18 services; that stays under the resize threshold of 48 (64 ×
	 * 0.75).
	 */
	private HashMap managedElementMap = new HashMap(64);

	/**
	 * As NMS.initMonitor creates it: the instance is named after the server's domain.
	 */
	public MonitorImpl(String instanceDir) {
		// The same name fills both the domain and the node-name arguments, so the node's own name
		// becomes the application system name.
		this(instanceDir, NMS.getName(), NMS.getName());
	}

	/**
	 * Every step runs inside one try block, so an exception partway through leaves the instance
	 * partly built: fields set before the failure keep their values and later ones stay at their
	 * defaults.
	 */
	public MonitorImpl(String instanceDir, String defaultDomain, String nodeName) {

		// A null instanceDir keeps the default collection id.
		if (instanceDir != null)
			PRODUCT_COLLECTIONID = instanceDir;

		// The service name will be the node name
		SERVER_APPLI_NAME = nodeName;

		Log.info("[Monitor] initializing instance " + SERVER_APPLI_NAME);

		try {
			// The server returned here must be initialized and then started, in that order, before
			// any element can be created on it.
			mfMEServer = MfManagedElementServerFactory.makeManagedElementServer();
			Properties configProperties = new Properties();

			// The HTML adaptor is switched off while a port value is still supplied for it.
			configProperties.setProperty("ENABLE_HTML_ADAPTOR", "false");
			configProperties.setProperty("HTML_ADAPTOR_PORT", "3839");
			configProperties.setProperty("ENABLE_LOGGING", "true");
			// The private connector is a JMX service URL that uses the JMXMP protocol, bound to
			// localhost on port 2828.
			configProperties.setProperty("PrivateConnectorServerUrl", "service:jmx:jmxmp://localhost:2828");
			
			// This context tells the server which product the elements belong to; with the short
			// constructor, the prefix is the name returned by NMS.getName().
			Hashtable context = new Hashtable();
			context.put("ProductPrefix", SERVER_APPLI_NAME );
			context.put("ProductCodeName", PRODUCT_CODE_NAME );
			context.put("ProductName", PRODUCT_NAME );
			context.put("ProductCollectionId", PRODUCT_COLLECTIONID );
			// Initialization uses both the properties and the context, and must complete before
			// start is called.
			mfMEServer.initialize(configProperties, context);

			mfMEServer.start();

			/*
			 * Create the MfManagedElementInfo and the MfRelationInfo, they will be
			 * re-used to create System Resources and Statistical Overviews
			 ********************************************************************/
			MfManagedElementInfo meInfo = mfMEServer.makeManagedElementInfo();
			// The type and name are overwritten on these info objects before each create call, so
			// one pair can describe several different elements in turn.
			MfRelationInfo relInfo = mfMEServer.makeRelationInfo();


                	/*
                	* create a CMM_ApplicationSystem and a Statistical Runtime Overview object
                	************************************************************************/
                	meInfo.setType(MfManagedElementType.CMM_APPLICATION_SYSTEM);
                	meInfo.setName(SERVER_APPLI_NAME);
                	// The element is created directly on the server with no relation, and acts as
                	// the root that every service below attaches to.
                	serverSystem = (CMM_ApplicationSystemInstrum)mfMEServer.createManagedElement(meInfo);

                	meInfo.setType(MfManagedElementType.CMM_STATISTICAL_RUNTIME_OVERVIEW);
                	meInfo.setName("OverviewStats");
                	relInfo.setType(MfRelationType.CMM_ASSOCIATED_APPSYSTEM_OVERVIEW_STATISTICS);
                	// A single call creates the overview element and links it to the system; the
                	// new element is then read back as the relation's destination.
                	MfRelationInstrum relSysOverviewStats = mfMEServer.createRelationToNewManagedElement(serverSystem,
                  											relInfo,
                                                                  			meInfo);
                	CMM_StatisticalRuntimeOverviewInstrum sysOverviewStats =
                                               (CMM_StatisticalRuntimeOverviewInstrum)relSysOverviewStats.getDestination();

                	// Creating the services before publish means the published tree already
                	// contains every service and stats element.
                	createServices();
			mfMEServer.publish();

			// These descriptive attributes are set on the system element after publication.
			serverSystem.setDistribution(Distribution.LOCAL);
			serverSystem.setCaption("IM Server Instance");
			serverSystem.setDescription("IM Server Instance");
			serverSystem.setElementName("Server");
		} catch (Exception e) {
			// The failure is only logged and the constructor returns normally, so callers cannot
			// tell that construction failed.
			Log.printStackTrace(e);
		}
	}

	/**
	 * For each service name, this method creates a service element hosted by serverSystem and then
	 * a stats element attached to that service. It stores both in managedElementMap. The whole
	 * body is one try block, so an exception stops all remaining services while entries already
	 * stored stay in the map.
	 */
	private void createServices() {
        	//Create several services
        	MfManagedElementInfo meInfo;
        	MfRelationInfo relInfo;
        	MfManagedElementInfo statsMeInfo;
        	MfRelationInfo statsRelInfo;
        	MfRelationInstrum relSysService = null;
        	CMM_ServiceInstrum service = null;
        	MfRelationInstrum relServiceStats = null;
		
		try {
			// Four info objects are made once. Their types are fixed here and only their names
			// change from one service block to the next.
			meInfo = mfMEServer.makeManagedElementInfo();
			relInfo = mfMEServer.makeRelationInfo();
			statsMeInfo = mfMEServer.makeManagedElementInfo();
			statsRelInfo = mfMEServer.makeRelationInfo();
			meInfo.setType(MfManagedElementType.CMM_SERVICE);
        
			// CMM_HOSTED_SERVICE links each service to the application system.
			relInfo.setType(MfRelationType.CMM_HOSTED_SERVICE);

			statsMeInfo.setType(MfManagedElementType.CMM_SERVICE_STATS);
        
			// CMM_ELEMENT_STATISTICAL_DATA links each stats element to its own service, not to the
			// system.
			statsRelInfo.setType(MfRelationType.CMM_ELEMENT_STATISTICAL_DATA);

			/* 
			******************************
			*** AUTHENTICATION SERVICE ***
			******************************
			*/
			meInfo.setName(MonitorElementName.AUTHENTICATION_SERVICE);
			// The stats element's name and map key are both the service constant plus "_stats",
			// the same suffix that getService appends when it looks an entry up.
			statsMeInfo.setName(MonitorElementName.AUTHENTICATION_SERVICE + "_stats");

			// The service is created and linked to serverSystem in one call; a null serverSystem
			// makes this first call fail, so no service gets created.
			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			// The service goes into the map before its stats element exists, so a failure on the
			// next call leaves this key present while its "_stats" key is missing.
			managedElementMap.put(MonitorElementName.AUTHENTICATION_SERVICE, service);
			// The source here is the service just created, so this stats element hangs beneath it
			// rather than beneath the system.
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			// The stats element is stored as the relation's destination object; getService later
			// casts it to CMM_ServiceStatsInstrum.
			managedElementMap.put(MonitorElementName.AUTHENTICATION_SERVICE + "_stats", relServiceStats.getDestination());

			/* 
			*************************
			*** SEARCH SERVICE ***
			*************************
			*/
			meInfo.setName(MonitorElementName.SEARCH_SERVICE);
			// Each block below repeats the same four steps, changing only the service constant; a
			// new service needs a block here and a matching line in running().
			statsMeInfo.setName(MonitorElementName.SEARCH_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.SEARCH_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.SEARCH_SERVICE + "_stats", relServiceStats.getDestination()); 

			/* 
			************************
			*** DISCOVERY SERVICE***
			************************
			*/
			meInfo.setName(MonitorElementName.DISCOVERY_SERVICE);
			statsMeInfo.setName(MonitorElementName.DISCOVERY_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.DISCOVERY_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.DISCOVERY_SERVICE + "_stats", relServiceStats.getDestination()); 

			/* 
			************************
			*** MESSAGE SERVICE ***
			************************
			*/
			meInfo.setName(MonitorElementName.MESSAGE_SERVICE);
			statsMeInfo.setName(MonitorElementName.MESSAGE_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.MESSAGE_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.MESSAGE_SERVICE + "_stats", relServiceStats.getDestination()); 

			/* 
			*********************************
			*** PRESENCE UPDATE SERVICE ***
			*********************************
			*/
			meInfo.setName(MonitorElementName.PRESENCE_UPDATE_SERVICE);
			statsMeInfo.setName(MonitorElementName.PRESENCE_UPDATE_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.PRESENCE_UPDATE_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.PRESENCE_UPDATE_SERVICE + "_stats", relServiceStats.getDestination()); 
		
			/* 
			**************************************
			*** PRESENCE SUBSCRIPTION SERVICE ***
			**************************************
			*/
			meInfo.setName(MonitorElementName.PRESENCE_SUBSCRIPTION_SERVICE);
			statsMeInfo.setName(MonitorElementName.PRESENCE_SUBSCRIPTION_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.PRESENCE_SUBSCRIPTION_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.PRESENCE_SUBSCRIPTION_SERVICE + "_stats", relServiceStats.getDestination()); 
			
			/* 
			************************
			*** PRESENCE PROBE SERVICE ***
			************************
			*/
			meInfo.setName(MonitorElementName.PRESENCE_PROBE_SERVICE);
			statsMeInfo.setName(MonitorElementName.PRESENCE_PROBE_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.PRESENCE_PROBE_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.PRESENCE_PROBE_SERVICE + "_stats", relServiceStats.getDestination()); 

			/* 
			******************************************
			*** PRESENCE AUTHORIZATION SERVICE***
			******************************************
			*/
			meInfo.setName(MonitorElementName.PRESENCE_AUTHORIZATION_SERVICE);
			statsMeInfo.setName(MonitorElementName.PRESENCE_AUTHORIZATION_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.PRESENCE_AUTHORIZATION_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.PRESENCE_AUTHORIZATION_SERVICE + "_stats", relServiceStats.getDestination()); 
		
			/* 
			*************************************
			*** ROSTER RETRIEVAL SERVICE ***
			*************************************
			*/
			meInfo.setName(MonitorElementName.ROSTER_RETRIEVAL_SERVICE);
			statsMeInfo.setName(MonitorElementName.ROSTER_RETRIEVAL_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.ROSTER_RETRIEVAL_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.ROSTER_RETRIEVAL_SERVICE + "_stats", relServiceStats.getDestination()); 

			/* 
			***************************************
			*** ROSTER UPDATE SERVICE ***
			***************************************
			*/
			meInfo.setName(MonitorElementName.ROSTER_UPDATE_SERVICE);
			statsMeInfo.setName(MonitorElementName.ROSTER_UPDATE_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.ROSTER_UPDATE_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.ROSTER_UPDATE_SERVICE + "_stats", relServiceStats.getDestination());

			/* 
			*****************************************
			*** PRIVACY RETRIEVAL SERVICE ***
			*****************************************
			*/
			meInfo.setName(MonitorElementName.PRIVACY_RETRIEVAL_SERVICE);
			statsMeInfo.setName(MonitorElementName.PRIVACY_RETRIEVAL_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.PRIVACY_RETRIEVAL_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.PRIVACY_RETRIEVAL_SERVICE + "_stats", relServiceStats.getDestination()); 

			/* 
			*****************************************
			*** PRIVACY UPDATE SERVICE ***
			*****************************************
			*/
			meInfo.setName(MonitorElementName.PRIVACY_UPDATE_SERVICE);
			statsMeInfo.setName(MonitorElementName.PRIVACY_UPDATE_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.PRIVACY_UPDATE_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.PRIVACY_UPDATE_SERVICE + "_stats", relServiceStats.getDestination()); 

			/* 
			*********************************************
			*** PROPERTIES RETRIEVAL SERVICE ***
			*********************************************
			*/
			meInfo.setName(MonitorElementName.PROPERTIES_RETRIEVAL_SERVICE);
			statsMeInfo.setName(MonitorElementName.PROPERTIES_RETRIEVAL_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.PROPERTIES_RETRIEVAL_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.PROPERTIES_RETRIEVAL_SERVICE + "_stats", relServiceStats.getDestination()); 

			/* 
			*******************************************
			*** PROPERTIES UPDATE SERVICE ***
			*******************************************
			*/
			meInfo.setName(MonitorElementName.PROPERTIES_UPDATE_SERVICE);
			statsMeInfo.setName(MonitorElementName.PROPERTIES_UPDATE_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.PROPERTIES_UPDATE_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.PROPERTIES_UPDATE_SERVICE + "_stats", relServiceStats.getDestination()); 

			/* 
			******************************************
			*** CONFERENCE ADMINISTRATION SERVICE ***
			******************************************
			*/
			meInfo.setName(MonitorElementName.CONFERENCE_ADMIN_SERVICE);
			statsMeInfo.setName(MonitorElementName.CONFERENCE_ADMIN_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.CONFERENCE_ADMIN_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.CONFERENCE_ADMIN_SERVICE + "_stats", relServiceStats.getDestination()); 

			/* 
			*************************************************
			*** CONFERENCE MEMBERSHIP SERVICE ***
			*************************************************
			*/
			meInfo.setName(MonitorElementName.CONFERENCE_MEMBERSHIP_SERVICE);
			statsMeInfo.setName(MonitorElementName.CONFERENCE_MEMBERSHIP_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.CONFERENCE_MEMBERSHIP_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.CONFERENCE_MEMBERSHIP_SERVICE + "_stats", relServiceStats.getDestination()); 

			/* 
			*********************************************
			*** CONFERENCE MESSAGE SERVICE ***
			*********************************************
			*/
			meInfo.setName(MonitorElementName.CONFERENCE_MESSAGE_SERVICE);
			statsMeInfo.setName(MonitorElementName.CONFERENCE_MESSAGE_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.CONFERENCE_MESSAGE_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			managedElementMap.put(MonitorElementName.CONFERENCE_MESSAGE_SERVICE + "_stats", relServiceStats.getDestination()); 
			
			/* 
			*****************************
			*** REGISTRATION SERVICE ***
			*****************************
			*/
			meInfo.setName(MonitorElementName.REGISTRATION_SERVICE);
			statsMeInfo.setName(MonitorElementName.REGISTRATION_SERVICE + "_stats");

			relSysService = mfMEServer.createRelationToNewManagedElement(serverSystem, relInfo, meInfo);
			service = (CMM_ServiceInstrum)relSysService.getDestination();
			managedElementMap.put(MonitorElementName.REGISTRATION_SERVICE, service);
			relServiceStats = mfMEServer.createRelationToNewManagedElement(service,
					statsRelInfo,
					statsMeInfo);
			// The registration service is the last one created, so it is the first one to be
			// missing if an earlier block throws.
			managedElementMap.put(MonitorElementName.REGISTRATION_SERVICE + "_stats", relServiceStats.getDestination()); 
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}
    
	/**
	 * Replaces the system's status set with a set holding only STARTING; the service elements are
	 * left unchanged.
	 */
	public void starting() {
		Log.info("[Monitor] Setting operational status to STARTING");
		try {
			HashSet opStatus = new HashSet();
			opStatus.add(OperationalStatus.STARTING);
			serverSystem.setOperationalStatus(opStatus);
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Like starting(), this sets only the system element's status, here to STOPPING.
	 */
	public void stopping() {
		Log.info("[Monitor] Setting operational status to STOPPING");
		try {
			HashSet opStatus = new HashSet();
			opStatus.add(OperationalStatus.STOPPING);
			serverSystem.setOperationalStatus(opStatus);
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * The STOPPED status is written before the server is stopped, while the server is still
	 * running, so the update is made while it can still take effect.
	 */
	public void stopped() {
		Log.info("[Monitor] Setting operational status to STOPPED");
		try {
			HashSet opStatus = new HashSet();
			opStatus.add(OperationalStatus.STOPPED);
			serverSystem.setOperationalStatus(opStatus);
			mfMEServer.stop();
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Marks each of the 18 services OK and then the system. A map miss returns null, so the call
	 * on that entry throws; the catch then skips every later service and the system.
	 */
	public void running() {
		Log.info("[Monitor] Setting operational status to OK");
		try {
			HashSet opStatus = new HashSet();
			// One set instance is handed to every setOperationalStatus call below.
			opStatus.add(OperationalStatus.OK);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.AUTHENTICATION_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.SEARCH_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.DISCOVERY_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.MESSAGE_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.PRESENCE_UPDATE_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.PRESENCE_SUBSCRIPTION_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.PRESENCE_PROBE_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.PRESENCE_AUTHORIZATION_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.ROSTER_RETRIEVAL_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.ROSTER_UPDATE_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.PRIVACY_RETRIEVAL_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.PRIVACY_UPDATE_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.PROPERTIES_RETRIEVAL_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.PROPERTIES_UPDATE_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.CONFERENCE_ADMIN_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.CONFERENCE_MEMBERSHIP_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.CONFERENCE_MESSAGE_SERVICE)).setOperationalStatus(opStatus);
			((CMM_ServiceInstrum)managedElementMap.get(MonitorElementName.REGISTRATION_SERVICE)).setOperationalStatus(opStatus);
			// The system is set to OK only after all the services, so it reaches OK only if every
			// service update succeeded.
			serverSystem.setOperationalStatus(opStatus);
		} catch (Exception e) {
			Log.printStackTrace(e);
		}
	}

	/**
	 * Sleeps for t milliseconds; an interrupt ends the wait early and returns without rethrowing.
	 */
	private static void sleep(int t) {

		try {
			Thread.sleep(t);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Returns null for any name.
	 */
	public MonitorCache getCache(String name) {
		return null;
	}

	/**
	 * Returns null for any name, in the same way as getCache.
	 */
	public MonitorAccessPoint getAccessPoint(String name) {
		return null;
	}

	/**
	 * Performs the same lookup as getService and returns the resulting MonitorService as the
	 * transaction factory.
	 */
	public MonitorTransactionFactory getTransactionFactory(String name) {
		return getService(name);
	}

	/**
	 * A new wrapper is built on every call from the entries stored under name and name + "_stats".
	 * For example, a name of "X" reads keys "X" and "X_stats", and a key that is absent yields
	 * null for that argument.
	 */
	public MonitorService getService(String name) {
		return new MonitorService((CMM_ServiceInstrum)managedElementMap.get(name), (CMM_ServiceStatsInstrum)managedElementMap.get(name + "_stats"));
	}

}
