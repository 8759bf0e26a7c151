/*
 * Carries out webapp undeploy and deploy for one container flavour, and answers whether a command
 * can run. It looks up per-webapp command templates in the properties through DeployUtil.getKey
 * and runs them with the inherited execute. Deploy first resolves a destination path, generates
 * the webapp archive there, runs the deploy template with that path and then deletes the file.
 * Each operation returns 0 for success, and otherwise 1 or the failing command's code, printing a
 * localised failure line to standard error and extra detail only when verbose is set.
 */
package com.sun.im.tools.iwadmin;

import com.sun.im.tools.cli.CliResult;
import com.sun.im.tools.cli.CliUtil;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

public class WS6Support extends ContainerSupport {
    
    public WS6Support(ResourceBundle resourceBundle,
            boolean verbose) {
        super(resourceBundle, verbose);
    }
    
    /**
     * Returns 1 without running anything when the webapp has no UNDEPLOY_COMMAND. Otherwise the
     * template runs with an empty argument array, so it gets no placeholder values.
     */
    public int undeploy(Properties props, CliResult command,
            String webapp) {
        
        String undeployCommand = DeployUtil.getKey(props, webapp, "UNDEPLOY_COMMAND");
        if(null == undeployCommand) {
            System.err.println(CliUtil.getI18NMessage(resourceBundle, IWAdminConstants.UNDEPLOY_FAILED, IWAdminConstants.UNDEPLOY_FAILED_MESSAGE, new Object[] {webapp}));
            if(verbose) {
                System.out.println("Missing commands from property file");
            }
            return 1;
        }
        
        return execute(undeployCommand, new Object[] {});
    }
    
    public int deploy(Properties props, CliResult command,
            String webapp) {
        
        // A null destination stops deploy before anything is generated.
        String destination = findDestination(props, command, webapp);
        if(null == destination) {
            System.err.println(CliUtil.getI18NMessage(resourceBundle, IWAdminConstants.DEPLOY_FAILED, IWAdminConstants.DEPLOY_FAILED_MESSAGE, new Object[] {webapp}));
            if(verbose) {
                System.out.println("Destination unknown");
            }
            return 1;
        }
        
        // Any nonzero result from generate ends deploy with 1. The try below is entered only after
        // generation succeeds, so every later return, including the missing-command one, deletes
        // the generated file.
        if(0 != generate(props, webapp, destination, getLibDir(command))) {
            return 1;
        }
        
        try {
            String deployCommand = DeployUtil.getKey(props, webapp, "DEPLOY_COMMAND");
            if(null == deployCommand) {
                System.err.println(
                        CliUtil.getI18NMessage(resourceBundle,
                        IWAdminConstants.DEPLOY_FAILED,
                        IWAdminConstants.DEPLOY_FAILED_MESSAGE,
                        new Object[]{webapp}));
                if(verbose) {
                    System.out.println("Missing commands from property file");
                }
                return 1;
            }
            // The destination path is argument {0} of the deploy template, and the command's own
            // return code is passed back unchanged.
            int retval = execute(deployCommand, new Object[] {destination});
            if(0 != retval) {
                System.err.println(
                        CliUtil.getI18NMessage(resourceBundle,
                        IWAdminConstants.DEPLOY_FAILED,
                        IWAdminConstants.DEPLOY_FAILED_MESSAGE,
                        new Object[]{webapp}));
            }
            return retval;
        } finally {
            File destinationFile = new File(destination);
            // A failed delete is reported only under verbose and never changes the return value.
            boolean deleted = destinationFile.delete();
            if(!deleted && verbose) {
                System.out.println(
                "Could not delete generated webapp file : " +
                destinationFile);
            }
        }
    }
    
    /**
     * Checks, without side effects, whether the properties can carry out a command. Undeploy needs
     * UNDEPLOY_COMMAND, deploy needs both generate support and DEPLOY_COMMAND, and generate needs
     * generate support alone. Any other word, such as list or redeploy, reaches the
     * IllegalArgumentException.
     */
    public boolean isAppCommandSupported(Map props, String command,
            String webapp) {
        if(command.equals(IWAdminConstants.UNDEPLOY_COMMAND)) {
            String undeployCommand = DeployUtil.getKey(props, webapp, "UNDEPLOY_COMMAND");
            if(null == undeployCommand) {
                return false;
            } else {
                return true;
            }
        } else if(command.equals(IWAdminConstants.DEPLOY_COMMAND)) {
            if(!isAppGenerateSupported(props, webapp)) {
                return false;
            }
            
            String deployCommand = DeployUtil.getKey(props, webapp, "DEPLOY_COMMAND");
            if(null == deployCommand) {
                return false;
            } else {
                return true;
            }
        } else if(command.equals(IWAdminConstants.GENERATE_COMMAND)) {
            if(!isAppGenerateSupported(props, webapp)) {
                return false;
            } else {
                return true;
            }
        }
        throw new IllegalArgumentException("Unsupported command : " + command);
    }
}
