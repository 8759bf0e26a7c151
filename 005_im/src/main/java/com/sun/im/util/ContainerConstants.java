package com.sun.im.util;

/**
 * Interface defining the constants for specifying the Application Server Types
 */
public interface ContainerConstants {
    /**
     * Container type codes. The negative value marks the error case and lies outside the positive
     * codes.
     */
    public static final int ERROR_CONTAINER = -1;
    public static final int WEBSERVER_6 = 1;
    public static final int WEBSERVER_7 = 2;
    public static final int APPSERVER_7_COMPAT = 3;


    // These values have defined to be filled for container.properties
    public static final String CONTAINER_TYPE = "CONTAINER_TYPE";
    //parameter to imadmin deploy/undeploy imwebapp
    public static final String DEPLOY_COMMAND = "DEPLOY_COMMAND";
    /**
     * The AS7 link and unlink keys sit beside the deploy and undeploy keys as separate property
     * names.
     */
    public static final String AS7_APP_LINK_COMMAND = "AS7_APP_LINK_COMMAND";
    public static final String UNDEPLOY_COMMAND = "UNDEPLOY_COMMAND";
    public static final String AS7_APP_UNLINK_COMMAND = "AS7_APP_UNLINK_COMMAND";
    //parameter to imadmin deploy subsequent configuration for webserver 7 imwebapp
    public static final String WS7_DEPLOY_CONFIG_COMMAND = "WS7_DEPLOY_CONFIG_COMMAND";
    // admin host id property name
    public static final String ADMIN_HOST_ID = "ADMIN_HOST_ID";
    // default destination property name
    public static final String DEFAULT_DESTINATION = "DEF_DESTINATION";

    // These values are required to be filled in container.properties
    // only if the value is filled from PreInstall
    public static final String WAR_GENERATE_COMMAND = "WAR_GENERATE_COMMAND";
    public static final String GENERATE_CONFIG_FILE = "GENERATE_CONFIG_FILE";
    public static final String GENERATE_CONTEXT_ROOT = "GENERATE_CONTEXT_ROOT";
    
    // These values are the same for all cases
    public static final String WEBAPP_ADMIN_COMMAND = "iwadmin";
    /**
     * Fixed web application names. HTTPBIND_WEBAPP equals the base name of the httpbind.war built
     * by HTTPBindWarGenerator.
     */
    public static final String CLIENT_RSC_WEBAPP = "im";
    public static final String HTTPBIND_WEBAPP = "httpbind";

    public static final String WEBAPP_CONFIG_PROPERTIES = "imwebapp.properties";

}
