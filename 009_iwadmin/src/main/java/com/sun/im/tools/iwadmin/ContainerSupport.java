/*
 * Common base for container handlers. It resolves the destination path, the library directory and
 * the admin password from parsed command-line options and a properties map, turns configured
 * command templates into shell commands, and writes short-lived password files. The public
 * generate resolves a destination and builds the war, in-process for httpbind or through a
 * configured command for other webapps; subclasses call the protected generate, execute,
 * getPassword and generatePasswordFile from deploy and undeploy. A password is kept per instance
 * and also in a static map keyed by id, so a later handler asking with the same id is not prompted
 * again.
 */
package com.sun.im.tools.iwadmin;

import com.sun.im.tools.cli.CliResult;
import com.sun.im.tools.cli.CliUtil;
import com.sun.im.tools.cli.Option;
import com.sun.im.util.HTTPBindWarGenerator;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This abstract class supports generate/deploy/undeploy commands for a webapp container.
 *
 */
public abstract class ContainerSupport  {
    protected final boolean verbose;

    /**
     * Once set, getPassword returns this value whatever prompt or id it is given.
     */
    private String password = null;

    /**
     * Static, so it is shared by all instances in the JVM; a Hashtable, so access is synchronized.
     * Holds only passwords typed at the console prompt, keyed by the password id, such as an admin
     * host id.
     */
    private static Map<String, String> cachedPasswords
            = new Hashtable<String, String>();

    protected ResourceBundle resourceBundle = null;

    public ContainerSupport(ResourceBundle resources, boolean verbose) {
        this.verbose = verbose;
        this.resourceBundle = resources;
    }

    public abstract int undeploy(Properties props, CliResult result,
     String webapp);

    public abstract int deploy(Properties props, CliResult result,
     String webapp);

    /**
     * Returns the first parameter of the libdir option. If the option is absent it prints an error
     * and exits the JVM with status 1.
     */
    protected String getLibDir(CliResult result) {
        Option libDirOption = CliUtil.getOption(result, "libdir");

        if (null == libDirOption) {
            System.err.println(CliUtil.getI18NMessage(resourceBundle,
                                         "LibDirNotFound",
                                         "Lib dir not specified.",
                                          null));
            System.exit(1);
        }
        return (String) libDirOption.getParams().get(0);
    }

    /**
     * Entry point for the generate command. The destination is taken from -d or from the webapp's
     * DEF_DESTINATION key, and the method returns 1 when neither is set.
     */
    public int generate(Properties props, CliResult result,  String webapp) {
        String destination = findDestination(props, result, webapp);

        List dest = CliUtil.getOptionParams(result, "destination");

        destination = findDestination(props, result, webapp);
        if (null == destination) {
            System.err.println(CliUtil.getI18NMessage(
                                    resourceBundle,
                                    "WebappGenerationFailed",
                                    "Webapp generation for {0} failed.",
                                    new Object[] { webapp }));

            if (this.verbose)
                System.out.println("Destination not specified");
            return 1;
        }
        return generate(props, webapp, destination, getLibDir(result));
    }

    /**
     * Final, so every subclass builds the war the same way. Returns 1 when the generation settings
     * are missing or the in-process generator throws IOException; otherwise it returns the
     * generation command's exit code.
     */
    protected final int generate(Properties props, String webapp,
                    String destination, String libDir) {

        Map  generateCommands = getGenerateCommand(props, webapp);
        if (null == generateCommands) {
            // Deploy cmd not configured. Log msg and return;
            System.err.println(CliUtil.getI18NMessage(resourceBundle,
                                         "WebappGenerationFailed",
                                         "Webapp generation for {0} failed.",
                                          new Object[] { webapp }));
            if (this.verbose)
                System.out.println("deploy command not found in properties");
            return 1;

        }
        int retval = 0;
        // httpbind is built in-process from its config file and context root. Every other webapp
        // runs WAR_GENERATE_COMMAND with the destination as {0}.
        if (webapp.equals("httpbind")) {
            String configFile = (String) generateCommands.get("GENERATE_CONFIG_FILE");
            String contextRoot = (String) generateCommands.get("GENERATE_CONTEXT_ROOT");
            HTTPBindWarGenerator generator = new HTTPBindWarGenerator(configFile,
                                                         contextRoot);
            try {
                generator.generate(new File(destination), new File(libDir));
            } catch(IOException ioEx) {
                System.err.println(CliUtil.getI18NMessage(resourceBundle,
                                         "WebappGenerationFailed",
                                         "Webapp generation for {0} failed.",
                                          new Object[] { webapp }));
                retval = 1;
            }
        }
        else {
            retval = execute((String) generateCommands.get("WAR_GENERATE_COMMAND"),
                                        new Object[] { destination });
            if (0 != retval ) {
                System.err.println(CliUtil.getI18NMessage(resourceBundle,
                                     "WebappGenerationFailed",
                                     "Webapp generation for {0} failed.",
                                      new Object[] { webapp }));
            }
        }
        return retval;
    }

    /**
     * -d is used only when it carries exactly one parameter. Otherwise the property
     * webapp_DEF_DESTINATION is used, and the result is null if neither is set.
     */
    protected String findDestination(Properties props, CliResult result,
                     String webapp) {
        List dest = CliUtil.getOptionParams(result, "destination");

        String destination = (null != dest && 1 == dest.size()) ?
                (String) dest.get(0) : null;
        if (null == destination)
            destination = DeployUtil.getKey(props, webapp,
                            "DEF_DESTINATION");
        return destination;
    }

    /**
     * MessageFormat replaces {0}, {1} and so on with the string forms of params, so literal braces
     * or single quotes in a template must be quoted. For example, "cmd --file {0}" with a File
     * becomes "cmd --file " followed by its path.
     */
    protected int execute(String commandTemplate, Object[] params) {
        String command = MessageFormat.format(commandTemplate, params);
        if (this.verbose)
            System.out.println("Executing : " + command);
        return CliUtil.executeCommand(command);
    }

    /**
     * Lookup order: the password already held by this instance, then a single --password
     * parameter, then the static cache for passwordId, then a console prompt. The typed answer is
     * cached when both it and the id are non-null.
     */
    protected String getPassword(CliResult result, String prompt,
                    String passwordId) {
        if (null != password )
            return password;

        List plist = CliUtil.getOptionParams(result, "password");
        password = (null != plist && 1 == plist.size()) ?
                            (String) plist.get(0) : null;
        if (null == password) {
            if (null != passwordId) {
                password = cachedPasswords.get(passwordId);
                if (null != password)
                    return password;
            }
            password = CliUtil.getPassword(prompt, verbose);
            if (null != password && null != passwordId) {
                cachedPasswords.put(passwordId, password);
            }
        }
        return password;
    }

    private static final String temp_file_prefix = ".password";
    private static final String temp_file_suffix = ".tmp";

    /**
     * Writes content plus a newline to a new file in the default temp directory and returns that
     * file; the caller is responsible for deleting it. On any IOException it returns null, after
     * deleting a partly written file.
     */
    protected File generatePasswordFile(String content) {
		boolean done = false;
		try {
			File tempFile = File.createTempFile(temp_file_prefix, temp_file_suffix);
			FileWriter fos = null;
			try {
				fos = new FileWriter(tempFile);
				fos.write(content);
				fos.write("\n");
				fos.flush();
				fos.close();
				return tempFile;
			} catch (IOException ioEx) {
				try {
					if (null != fos) fos.close();
				} catch (IOException ioEx1) {
					// Ignore ...
				}
				tempFile.delete();
				// Rethrown so the outer catch turns every failure, including one from
				// createTempFile, into a null return.
				throw ioEx;
			}
		}
		catch (IOException ex) {
			return null;
		}
	}

    public abstract boolean isAppCommandSupported(Map props, String command,
                    String webapp);

    protected boolean isAppGenerateSupported(Map props, String webapp) {
        return (null != getGenerateCommand(props, webapp));
    }

    /**
     * httpbind needs both GENERATE_CONFIG_FILE and GENERATE_CONTEXT_ROOT; other webapps need
     * WAR_GENERATE_COMMAND. The map keys drop the webapp prefix, e.g. property
     * httpbind_GENERATE_CONFIG_FILE becomes key GENERATE_CONFIG_FILE. An empty result is returned
     * as null.
     */
    protected Map getGenerateCommand(Map props, String webapp) {
        Map retval = new HashMap();

        if (webapp.equals("httpbind")) {
            String configFile = DeployUtil.getKey(props, webapp,
                                        "GENERATE_CONFIG_FILE");
            String contextRoot = DeployUtil.getKey(props, webapp,
                                                "GENERATE_CONTEXT_ROOT");

            if (null != configFile && null != contextRoot) {
                retval.put("GENERATE_CONFIG_FILE", configFile);
                retval.put("GENERATE_CONTEXT_ROOT", contextRoot);
            }

        }
        else {
            String warGen = DeployUtil.getKey(props, webapp,
                            "WAR_GENERATE_COMMAND");
            if (null != warGen)
                retval.put("WAR_GENERATE_COMMAND", warGen);
        }
        return (retval.size() > 0) ? retval : null;
    }
}
