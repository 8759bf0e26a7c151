/*
 * Reads settings from a flat properties map in which each webapp's keys are prefixed with its name
 * and an underscore, and turns the container type setting into an int.
 */
package com.sun.im.tools.iwadmin;

import com.sun.im.util.ContainerConstants;

import java.util.Map;

/**
 * Helpers for looking up per-webapp deployment settings.
 *
 */
public class DeployUtil {
    /**
     * Uses longOption only when shortOption has no value.
     */
    public static String getOptionValue(Map options, String shortOption,
                    String longOption) {
        String val = (String) options.get(shortOption);
        if (null == val)
            val = (String) options.get(longOption);
        return val;
    }

    /**
     * For example, webapp im and key DEPLOY_COMMAND read the property im_DEPLOY_COMMAND. def is
     * returned only when that key is missing.
     */
    public static String getKey(Map props, String webapp, String key, String def) {
        String retval = (String) props.get(webapp + "_" + key);
        return ((null != retval) ? retval : def);
    }

    public static String getKey(Map props, String webapp, String key) {
        return getKey(props, webapp, key, null);
    }

    /**
     * A missing value, or one that is not an integer after trimming whitespace, gives
     * ContainerConstants.ERROR_CONTAINER.
     */
    public static int getContainerType(Map props, String webapp) {
        String val = DeployUtil.getKey(props, webapp, "CONTAINER_TYPE");

        if (null == val)
            return ContainerConstants.ERROR_CONTAINER;

        try {
            return Integer.parseInt(val.trim());
        } catch (NumberFormatException nfEx) {
            return ContainerConstants.ERROR_CONTAINER;
        }
    }

}
