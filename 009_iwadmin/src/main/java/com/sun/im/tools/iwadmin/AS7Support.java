/*
 * Deploys and undeploys a webapp by running two configured command templates per operation, each
 * given a temporary file that holds the admin password. Both operations read the admin host id,
 * get a password through the inherited getPassword, look up a pair of commands keyed by webapp
 * name, and write the password into a temp file that a finally block deletes. Deploy first
 * generates the war at a destination path, then runs the link and deploy commands, and afterwards
 * deletes the generated file. isAppCommandSupported repeats the same lookups so callers can check
 * the configuration without running anything.
 */
package com.sun.im.tools.iwadmin;

import com.sun.im.tools.cli.CliResult;
import com.sun.im.tools.cli.CliUtil;

import java.io.File;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This class supports deploy/undeploy commands for Sun Java System AS 7.x
 *
 */
public class AS7Support extends ContainerSupport {
    /**
     * Written before the password so the temp file holds one KEY=value line, e.g.
     * AS_ADMIN_PASSWORD=secret followed by a newline.
     */
    public static final String APPSERVER_PASSWORD_PREFIX = "AS_ADMIN_PASSWORD=";

    public AS7Support(ResourceBundle resources, boolean verbose) {
        super (resources, verbose);
    }

    /**
     * Runs the unlink command and then the undeploy command. Returns 0 only when both exit with 0,
     * and 1 in every other case, including a missing command key or a password file that could not
     * be written.
     */
    public int undeploy(Properties props, CliResult result, String webapp) {
        String adminHostId = DeployUtil.getKey(props,webapp, "ADMIN_HOST_ID");
        String prompt = CliUtil.getI18NMessage(resourceBundle,
                                "AdminPasswordPrompt",
                                "Enter the admin password for {0}> ",
                                new Object[] { adminHostId }) ;
        // getPassword returns a password this instance already holds, a single --password
        // parameter, or a value cached for the same admin host id, and prompts on the console only
        // when none of these exists.
        String password = getPassword(result, prompt, adminHostId);

        String removeAppLinkCommand = DeployUtil.getKey(props,webapp,
                                                      "AS7_APP_UNLINK_COMMAND");
        String undeployCommand = DeployUtil.getKey(props,webapp,
                                                      "UNDEPLOY_COMMAND");
        // Both property keys must be present, e.g. im_AS7_APP_UNLINK_COMMAND and
        // im_UNDEPLOY_COMMAND for webapp im. If either is missing the method returns before any
        // temp file is created.
        if (null == undeployCommand || null == removeAppLinkCommand) {
            // Undeploy cmd not configured. Log msg and return;
            System.err.println(CliUtil.getI18NMessage(resourceBundle,
                                         "UndeployFailed",
                                         "Webapp undeploy for {0} failed.",
                                          new Object[] { webapp }));
            if (this.verbose)
                System.out.println("Missing commands from property file");
            return 1;
        }
		// The commands get the file as MessageFormat argument {0}, not the password itself, so the
		// command string that verbose mode prints does not contain the password.
		File passwordFile = generatePasswordFile(
		                        APPSERVER_PASSWORD_PREFIX + password);
		if (null == passwordFile) {
			// Cannot generate password file, signal error..
			System.err.println(CliUtil.getI18NMessage(resourceBundle,
                         "UndeployFailed",
                         "Webapp undeploy for {0} failed.",
                          new Object[] { webapp }));
			if (this.verbose)
			    System.out.println("Cannot generate password file ...");
			return 1;				
		}
		// The try/finally removes the password file whether the commands succeed, fail or throw.
		try {		    
            // The undeploy command runs even if unlink fails. For example, unlink exit 2 and
            // undeploy exit 0 still give a return value of 1.
            int retval1 = execute(removeAppLinkCommand,
                                    new Object[] { passwordFile });
            int retval2 = execute(undeployCommand,
                                    new Object[] { passwordFile });
            int retval = ((0 != retval1) || (0 != retval2)) ? 1 : 0;

			if (0 != retval ) {
			  System.err.println(CliUtil.getI18NMessage(resourceBundle,
                             "UndeployFailed",
                             "Webapp undeploy for {0} failed.",
                              new Object[] { webapp }));
			}			
            return retval;
        } finally {
            // A failed delete is reported only in verbose mode and does not change the return
            // value.
            boolean deleted = passwordFile.delete();
            if (!deleted && verbose)
                System.out.println("Could not delete password file : " +
                     passwordFile.getAbsolutePath());
        }
    }

    /**
     * Finds a destination, generates the war there, runs the link and deploy commands with the
     * password file, and deletes the generated war on every path that reaches the outer try.
     * Returns 0 on success and 1 on any failure.
     */
    public int deploy(Properties props, CliResult result, String webapp) {
        String destination = findDestination(props, result, webapp);
        if (null == destination) {
            System.err.println(CliUtil.getI18NMessage(
                                  resourceBundle,
                                  "DeployFailed",
                                  "Webapp deploy for {0} failed.",
                                  new Object[] { webapp }));

            if (this.verbose)
                System.out.println("Destination unknown");
            return 1;
        }
        // Generation runs before the password is requested, so a generation failure returns 1
        // without a prompt. It also runs before the outer try, so on this path the destination
        // file is not deleted here.
        if (0 != generate(props, webapp, destination, getLibDir(result)))
            return 1;

        // The outer finally deletes the generated war even on the early returns for missing
        // commands or an unwritable password file.
        try {
            String adminHostId = DeployUtil.getKey(props,webapp, "ADMIN_HOST_ID");
            String prompt = CliUtil.getI18NMessage(resourceBundle,
                                "AdminPasswordPrompt",
                                "Enter the admin password for {0}> ",
                                new Object[] { adminHostId }) ;
            String password = getPassword(result, prompt, adminHostId);
            String createAppLinkCommand = DeployUtil.getKey(props,webapp,
                                                      "AS7_APP_LINK_COMMAND");
            String deployCommand = DeployUtil.getKey(props,webapp,
                                                      "DEPLOY_COMMAND");

            if (null == deployCommand || null == createAppLinkCommand) {
                // Deploy cmd not configured. Log msg and return;
                System.err.println(CliUtil.getI18NMessage(resourceBundle,
                                             "DeployFailed",
                                             "Webapp deploy for {0} failed.",
                                              new Object[] { webapp }));
                if (this.verbose)
                    System.out.println("Missing commands from property file");

                return 1;
            }

            File passwordFile = generatePasswordFile(
                    APPSERVER_PASSWORD_PREFIX + password);
            if (null == passwordFile) {
                // Cannot generate password file, signal error..
                System.err.println(CliUtil.getI18NMessage(resourceBundle,
                             "DeployFailed",
                             "Webapp deploy for {0} failed.",
                              new Object[] { webapp }));
                if (this.verbose)
                    System.out.println("Cannot generate password file ...");
                return 1;
            }
            try {
                int retval1 = execute(createAppLinkCommand,
                                        new Object[] { passwordFile });
                // The deploy template gets the password file as {0} and the generated war path as
                // {1}.
                int retval2 = execute(deployCommand,
                                        new Object[] { passwordFile, destination });
                int retval = ((0 != retval1) || (0 != retval2)) ? 1 : 0;

                if (0 != retval ) {
                  System.err.println(CliUtil.getI18NMessage(resourceBundle,
                                     "DeployFailed",
                                     "Webapp deploy for {0} failed.",
                                      new Object[] { webapp }));
                }
                return retval;
            }
            finally {
                boolean deleted = passwordFile.delete();
                if (!deleted && verbose)
                    System.out.println("Could not delete password file : " +
                         passwordFile.getAbsolutePath());
            }
        } finally {
            // Runs after the inner finally, so the password file is removed before the war file.
            File destinationFile = new File(destination);

            boolean deleted = destinationFile.delete();
            if (!deleted && verbose)
                System.out.println("Could not delete generated webapp file : " +
                     destinationFile);
        }
    }

    /**
     * undeploy needs both the unlink and undeploy commands. deploy also needs the generation
     * settings checked by isAppGenerateSupported. generate needs only those settings. Any other
     * command string throws IllegalArgumentException.
     */
    public boolean isAppCommandSupported(Map props, String command,
                    String webapp) {
        if (command.equals("undeploy")) {

            String removeAppLinkCommand = DeployUtil.getKey(props,webapp,
                                                          "AS7_APP_UNLINK_COMMAND");
            String undeployCommand = DeployUtil.getKey(props,webapp,
                                                          "UNDEPLOY_COMMAND");
            if (null != undeployCommand && null != removeAppLinkCommand)
                return true;
            return false;
        }

        if (command.equals("deploy")) {

            if (!isAppGenerateSupported(props, webapp))
                return false;

            String createAppLinkCommand = DeployUtil.getKey(props,webapp,
                                                      "AS7_APP_LINK_COMMAND");

            String deployCommand = DeployUtil.getKey(props,webapp,
                                                          "DEPLOY_COMMAND");
            if (null != deployCommand && null != createAppLinkCommand)
                return true;
            return false;
        }
        if (command.equals("generate")) {
                      if (!isAppGenerateSupported(props, webapp))
                          return false;
                          return true;
        }
        throw new IllegalArgumentException("Unsupported command : " +
                    command);

    }


}
