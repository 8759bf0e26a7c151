/*
 * Performs undeploy and deploy for a container that takes an admin password, and then applies the
 * configuration with a second command. Both operations read the admin host id and get the password
 * through the inherited getPassword, which receives a prompt built from that id. The password is
 * written as "wadm_password=" followed by the password into a file from generatePasswordFile, and
 * that file is passed to the configured command. Only when that command returns 0 does
 * deployConfig run WS7_DEPLOY_CONFIG_COMMAND with the same file. Password files and the generated
 * archive are deleted in finally blocks.
 */
package com.sun.im.tools.iwadmin;

import com.sun.im.tools.cli.CliResult;
import com.sun.im.tools.cli.CliUtil;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

public class WS7Support extends ContainerSupport {
    
    /**
     * This text goes into the password file ahead of the password, so the file content is this
     * prefix followed directly by the password.
     */
    public static final String WS7SERVER_PASSWORD_PREFIX = "wadm_password=";
    
    public WS7Support(ResourceBundle resourceBundle,
            boolean verbose) {
        super(resourceBundle, verbose);
    }
    
    /**
     * Runs the config step with the password file's absolute path as argument {0}. The key is
     * looked up without a null test; isAppCommandSupported treats a missing key as unsupported for
     * both undeploy and deploy.
     */
    private int deployConfig(Properties props, String webapp,
            File tempFile) {
        String deployConfigCommand = DeployUtil.getKey(props, webapp, "WS7_DEPLOY_CONFIG_COMMAND");
        return execute(deployConfigCommand, new Object[] {tempFile.getAbsolutePath()});
    }
    
    public int undeploy(Properties props, CliResult command,
            String webapp) {
        
        // The password is obtained before the undeploy template is looked up. The admin host id
        // fills the prompt and is also passed as getPassword's third argument.
        String adminHostId = DeployUtil.getKey(props, webapp, "ADMIN_HOST_ID");
        String prompt = CliUtil.getI18NMessage(resourceBundle, IWAdminConstants.ADMIN_PASSWORD_PROMPT, IWAdminConstants.ADMIN_PASSWORD_PROMPT_MESAGE, new Object[] {adminHostId});
        String password = getPassword(command, prompt, adminHostId);
        
        String undeployCommand = DeployUtil.getKey(props, webapp, "UNDEPLOY_COMMAND");
        if(null == undeployCommand) {
            System.err.println(CliUtil.getI18NMessage(resourceBundle, IWAdminConstants.UNDEPLOY_FAILED, IWAdminConstants.UNDEPLOY_FAILED_MESSAGE, new Object[] {webapp}));
            if(verbose) {
                System.out.println("Missing commands from property file");
            }
            return 1;
        }
        
        // A null file means no password file was produced, and undeploy then fails with 1 before
        // any command runs.
        File passwordFile = generatePasswordFile(WS7SERVER_PASSWORD_PREFIX + password);
        if(null == passwordFile) {
            System.err.println(CliUtil.getI18NMessage(resourceBundle, IWAdminConstants.UNDEPLOY_FAILED, IWAdminConstants.UNDEPLOY_FAILED_MESSAGE, new Object[] {webapp}));
            if(verbose) {
                System.out.println("Cannot generate password file ...");
            }
            return 1;
        }
        
        try {
            // Here the File object itself is argument {0}, whereas deployConfig passes the file's
            // absolute path string.
            int retval = execute(undeployCommand, new Object[] {passwordFile});
            // The config step runs only after a successful undeploy. A failure in either step
            // prints one failure message and returns that step's code.
            if(0 == retval) {
                retval = deployConfig(props, webapp, passwordFile);
            }
            if(0 != retval) {
                System.err.println(CliUtil.getI18NMessage(resourceBundle, IWAdminConstants.UNDEPLOY_FAILED, IWAdminConstants.UNDEPLOY_FAILED_MESSAGE, new Object[] {webapp}));
            }
            return retval;
        } finally {
            // Deletion is attempted on every exit once the file exists, including when a command
            // fails or throws. A failed delete is reported only under verbose.
            boolean deleted = passwordFile.delete();
            if(!deleted && verbose) {
                System.out.println("Could not delete password file : " +
                        passwordFile.getAbsolutePath());
            }
        }
    }
    
    public int deploy(Properties props, CliResult command,
            String webapp) {
        
        String destination = findDestination(props, command, webapp);
        if(null == destination) {
            System.err.println(CliUtil.getI18NMessage(resourceBundle, IWAdminConstants.DEPLOY_FAILED, IWAdminConstants.DEPLOY_FAILED_MESSAGE, new Object[] {webapp}));
            if(verbose) {
                System.out.println("Destination unknown");
            }
            return 1;
        }
        
        // Generation happens before any password prompt, so a failed generate ends deploy without
        // asking for credentials.
        if(0 != generate(props, webapp, destination, getLibDir(command))) {
            return 1;
        }
        
        // In the outer try, every exit from here deletes the generated archive, including the
        // early returns for a missing DEPLOY_COMMAND or password file. The inner try deletes the
        // password file first.
        try {
            String adminHostId = DeployUtil.getKey(props, webapp, "ADMIN_HOST_ID");
            String prompt = CliUtil.getI18NMessage(resourceBundle, IWAdminConstants.ADMIN_PASSWORD_PROMPT, IWAdminConstants.ADMIN_PASSWORD_PROMPT_MESAGE, new Object[] {adminHostId});
            String password = getPassword(command, prompt, adminHostId);
            
            String deployCommand = DeployUtil.getKey(props, webapp, "DEPLOY_COMMAND");
            if(null == deployCommand) {
                System.err.println(CliUtil.getI18NMessage(resourceBundle, IWAdminConstants.DEPLOY_FAILED, IWAdminConstants.DEPLOY_FAILED_MESSAGE, new Object[] {webapp}));
                if(verbose) {
                    System.out.println("Missing commands from property file");
                }
                return 1;
            }
            File passwordFile = generatePasswordFile(WS7SERVER_PASSWORD_PREFIX +
                    password);
            if(null == passwordFile) {
                System.err.println(CliUtil.getI18NMessage(resourceBundle, IWAdminConstants.DEPLOY_FAILED, IWAdminConstants.DEPLOY_FAILED_MESSAGE, new Object[] {webapp}));
                if(verbose) {
                    System.out.println("Cannot generate password file ...");
                }
                return 1;
            }
            
            try {
                // In the deploy template, {0} is the password file and {1} is the generated
                // archive path.
                int retval = execute(deployCommand, new Object[]{passwordFile, destination});
                if(0 == retval) {
                    retval = deployConfig(props, webapp, passwordFile);
                }
                if(0 != retval) {
                    System.err.println(CliUtil.getI18NMessage(resourceBundle, IWAdminConstants.DEPLOY_FAILED, IWAdminConstants.DEPLOY_FAILED_MESSAGE, new Object[]{webapp}));
                }
                return retval;
            } finally {
                boolean deleted = passwordFile.delete();
                if(!deleted && verbose) {
                    System.out.println("Could not delete password file : " +
                            passwordFile.getAbsolutePath());
                }
            }
        } finally {
            File destinationFile = new File(destination);
            boolean deleted = destinationFile.delete();
            if(!deleted && verbose) {
                System.out.println(
                "Could not delete generated webapp file : " +
                destinationFile);
            }
        }
    }
    
    /**
     * Works like WS6Support's check, except that undeploy and deploy each also need
     * WS7_DEPLOY_CONFIG_COMMAND, because both run deployConfig after the main command. Generate
     * needs only generate support, and any other command word throws IllegalArgumentException.
     */
    public boolean isAppCommandSupported(Map props, String command,
            String webapp) {
        if(command.equals(IWAdminConstants.UNDEPLOY_COMMAND)) {
            String undeployCommand = DeployUtil.getKey(props, webapp, "UNDEPLOY_COMMAND");
            if(null == undeployCommand) {
                return false;
            }
            
            String deployConfigCommand = DeployUtil.getKey(props, webapp, "WS7_DEPLOY_CONFIG_COMMAND");
            if(null == deployConfigCommand) {
                return false;
            }
            
            return true;
            
        } else if(command.equals(IWAdminConstants.DEPLOY_COMMAND)) {
            if(!isAppGenerateSupported(props, webapp)) {
                return false;
            }
            
            String deployCommand = DeployUtil.getKey(props, webapp, "DEPLOY_COMMAND");
            if(null == deployCommand) {
                return false;
            }
            
            String deployConfigCommand = DeployUtil.getKey(props, webapp, "WS7_DEPLOY_CONFIG_COMMAND");
            if(null == deployConfigCommand) {
                return false;
            }
            
            return true;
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
