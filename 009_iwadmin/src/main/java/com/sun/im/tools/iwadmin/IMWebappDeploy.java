/*
 * Command-line entry point. It parses options and a command, loads the properties file named by
 * --configfile, and sends redeploy, undeploy, deploy, generate or list to a container handler
 * chosen from each webapp's CONTAINER_TYPE property. main checks the command and its single webapp
 * argument, then calls processCommand once, or for "all" once for im and once for httpbind. The
 * resulting code becomes the process exit status through System.exit, and many error paths exit
 * the JVM directly instead of returning.
 */
package com.sun.im.tools.iwadmin;

import com.sun.im.tools.cli.CliParser;
import com.sun.im.tools.cli.CliResult;
import com.sun.im.tools.cli.CliUtil;
import com.sun.im.tools.cli.Option;
import com.sun.im.util.ContainerConstants;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * This class is a facade to the deployment of all (significant) IM artifacts
 * to the Sun Java System Web Server and Sun Java System Application Server
 * containers.
 *
 * Execute the command without any arguments to view the list of options
 * supported. At the minimum, a config file needs to be specified.
 *
 */
public class IMWebappDeploy implements IWAdminConstants {
    /**
     * Maps each accepted webapp argument to its canonical name. The lookup in main does not
     * lowercase the argument, so it must match a key exactly.
     */
    private static final Map suportedWebApps = new HashMap();
    static {
        suportedWebApps.put("all".toLowerCase(), "all");
        suportedWebApps.put("im".toLowerCase(), "im");
        suportedWebApps.put("httpbind".toLowerCase(), "httpbind");
    }

    private static void printUsage(PrintStream out,
                    ResourceBundle resources) {
        System.out.println(CliUtil.getI18NMessage(resources,
                                        "Usage",
                                        "Usage : BASEDIR/SUNWiim/sbin/iwadmin [options] command [command params]\n\n" +
                                        "Options supported -\n" +
                                        "--verbose | -v : \n" +
                                        "    Prints copious traces to standard out.\n" +
                                        "--force | -f : \n" +
                                        "    Force continue to next webapp even when first one fails.\n" +
                                        "--destination | -d : \n" +
                                        "    Specifies the destination war file name for 'generate' command below.\n\n" +
                                        "Commands supported (with relevent command params) -\n" +
                                        "redeploy <app name>\nundeploy <app name>\ndeploy <app name>\ngenerate <app name>\nlist\n"
                                        + "app name is one of : im,httpbind,all\n" +
                                        "depending on whether you want to exeute the command on client resources\n" +
                                        "or httpbind gateway or on all supported webapps\n"
                                        ,null));
    }

    /**
     * Exits with 0 for usage and list, 1 for parse errors, missing arguments, unknown webapps and
     * config file problems, and otherwise with the code from processCommand.
     */
    public static void main(String[] args) {
        ResourceBundle resources = null;

        try {
            // If the iwadmin bundle is missing, resources stays null and that null is passed to
            // every message lookup.
            resources = ResourceBundle.getBundle("iwadmin");
        } catch (MissingResourceException mrEx) {
            resources = null;
        }

        List commands = new LinkedList();
        commands.add("redeploy");
        commands.add("undeploy");
        commands.add("deploy");
        commands.add("generate");
        commands.add("list");

        List options = new LinkedList();
        options.add(new Option("configfile", "-c", "--configfile", 1));
        options.add(new Option("libdir", "-l", "--libdir", 1));
        options.add(new Option("force", "-f", "--force", 0));
        options.add(new Option("verbose", "-v", "--verbose", 0));
        options.add(new Option("destination", "-d", "--destination", 1));
        options.add(new Option("password", null, "--password", 1));

        CliParser parser = new CliParser(commands, options);

        CliResult result = null;
        try {
            result = parser.process(args);
        } catch (IllegalArgumentException iaEx) {
            System.out.println(CliUtil.getExceptionMessage(resources, iaEx.getMessage()));
            System.exit(1);
        }

        String command = result.getCommand();
        if (null == command) {
            printUsage(System.out, resources);
            System.exit(0);
        }

        List commandParams = result.getCommandParams();
        boolean verbose = (null != CliUtil.getOption(result, "verbose"));

        // list takes no webapp argument and exits before the argument-count check.
        if (command.equals("list")) {
            Properties props = loadConfigFile(resources, result, verbose);
            listSupportedWebapps(props, resources, result, verbose);
            System.exit(0);
        }

        // Every other command needs exactly one argument: "deploy im" is accepted, "deploy im
        // httpbind" is rejected.
        if (null == commandParams || 1 != commandParams.size()) {
            System.err.println(CliUtil.getI18NMessage(resources,
                                         "NoCommandParams",
                                         "No arguments to command : {0} specified.",
                                          new Object[] { command }) );
            System.exit(1);
        }

        String webapp = (String) commandParams.get(0);

        // Map webapp to its canonical name ...
        String webappType = (String) suportedWebApps.get(webapp);
        // An unknown webapp exits with 1 before the config file is read.
        if (null == webappType) {
            System.err.println(CliUtil.getI18NMessage(resources,
                                         "InvalidWebapp",
                                         "Webapp specified \"{0}\" is not valid.",
                                         new Object[] { webapp }));
            System.exit(1);
        }

        Properties props = loadConfigFile(resources, result, verbose);
        // For all, an explicit -d is removed from the parsed options, so each webapp falls back to
        // its own DEF_DESTINATION instead of both using one path.
        if (webapp.equals("all")) {
            Option dest = CliUtil.getOption(result, "destination");
            if (null != dest) {
                System.out.println(CliUtil.getI18NMessage(resources,
                                         "IgnoreDestInAll",
                                         "Ignoring explict destination specified for {0}.",
                                         new Object[] { command }));
                result.getOptions().remove(dest);
            }

            int rval1 = processCommand(props, resources, result, command, "im", verbose);
            // Without -f, a failure on im exits with its code and httpbind is skipped. With -f,
            // httpbind still runs and a non-zero im code wins the exit status: im 1 and httpbind 0
            // exit with 1.
            if (0 != rval1 && null == CliUtil.getOption(result, "force")) {
                System.exit(rval1);
            }

            int rval2 = processCommand(props, resources, result, command, "httpbind", verbose);
            System.exit(0 != rval1 ? rval1 : rval2);
        }
        else System.exit(processCommand(props, resources, result, command, webappType,verbose));
    }

    /**
     * Commands are matched case-insensitively. For redeploy, undeploy runs first and deploy runs
     * even if it failed; retval then holds deploy's code. Returns 1 when no handler exists for the
     * webapp's container type.
     */
    private static int processCommand(Properties props, ResourceBundle resourceBundle,
                    CliResult result, String command, String webapp, boolean verbose) {
        ContainerSupport containerSupport = getContainerSupport(props, resourceBundle, webapp, verbose);
        if (null == containerSupport) {
            if (verbose) System.out.println("Container not specified for : " + webapp);
            return 1;
        }

        int retval = 0;
        if (command.equalsIgnoreCase("redeploy") || command.equalsIgnoreCase("undeploy")) {
            // First undeploy ...
            retval = containerSupport.undeploy(props, result, webapp);
            if (0 == retval ) {
                System.out.println(CliUtil.getI18NMessage(resourceBundle,
                                    "UndeploySuccess",
                                    "Webapp {0} undeployed successfully.",
                                    new Object[] {webapp}));
            }
        }

        if (command.equalsIgnoreCase("redeploy") || command.equalsIgnoreCase("deploy")) {
            retval = containerSupport.deploy(props, result, webapp);
            if (0 == retval) {
                System.out.println(CliUtil.getI18NMessage(resourceBundle,
                                    "DeploySuccess",
                                    "Webapp {0} deployed successfully.",
                                    new Object[] {webapp}));
            }
        }

        if (command.equalsIgnoreCase("generate")) {
            retval = containerSupport.generate(props, result, webapp);
            if (0 == retval) {
                System.out.println(CliUtil.getI18NMessage(resourceBundle,
                                    "GenerateSuccess",
                                    "Webapp {0} generated successfully.",
                                    new Object[] {webapp}));
            }
        }

        return retval;
    }

    /**
     * Prints the header once, before the first webapp that supports generate, deploy and undeploy,
     * then each such webapp. Prints only the "none" message when neither webapp qualifies.
     */
    private static void listSupportedWebapps(Properties props,
                    ResourceBundle resources, CliResult result, boolean verbose) {
        boolean webappsConfigured = false;

        if (listSupportedWebappsImpl(props, resources, result, "im", verbose)) {
            if (!webappsConfigured)
               System.out.println(CliUtil.getI18NMessage(resources,
                                "ListHeader", "Supported webapps :",null));
            webappsConfigured = true;
            System.out.println("im");
        }
        if (listSupportedWebappsImpl(props, resources, result, "httpbind", verbose)) {
            if (!webappsConfigured)
               System.out.println(CliUtil.getI18NMessage(resources,
                                "ListHeader", "Supported webapps :",null));

            webappsConfigured = true;
            System.out.println("httpbind");
        }
        if (!webappsConfigured)
           System.out.println(CliUtil.getI18NMessage(resources,
                            "ListNone", "No supported webapps configured.",null));
    }

    private static boolean listSupportedWebappsImpl(Properties props, ResourceBundle resourceBundle, CliResult result,
                    String webapp, boolean verbose) {
        ContainerSupport containerSupport = getContainerSupport(props, resourceBundle, webapp, verbose);
        if (null == containerSupport) {
            if (verbose) System.out.println("Container not specified for : " + webapp);
            return false;
        }

        // && stops early, so deploy and undeploy are checked only when generate is supported.
        return ( (containerSupport.isAppCommandSupported(props, "generate", webapp))
               && (containerSupport.isAppCommandSupported(props, "deploy", webapp))
                   && (containerSupport.isAppCommandSupported(props, "undeploy", webapp))
               );
    }

    /**
     * Creates a new handler on every call, so the per-instance password is not carried from one
     * webapp to the next; only the static cache keyed by password id is. A missing or unrecognised
     * type returns null.
     */
    private static ContainerSupport getContainerSupport(Properties props, ResourceBundle resourceBundle,
                    String webapp, boolean verbose) {
        final int container = DeployUtil.getContainerType(props, webapp);
        switch(container) {
            case ContainerConstants.WEBSERVER_6:
                return new WS6Support(resourceBundle, verbose);
            case ContainerConstants.WEBSERVER_7:
                return new WS7Support(resourceBundle, verbose);
            case ContainerConstants.APPSERVER_7_COMPAT:
                return new AS7Support(resourceBundle,verbose);
            default:
                if (verbose) System.out.println("Unknown container type : " + container + " \nProps : " + props);
                return null;
        }
    }

    /**
     * Exits with 1 if the option is absent or the file cannot be read. The option is removed from
     * the parsed result, so a second call in the same run would exit on the missing option.
     */
    private static Properties loadConfigFile(ResourceBundle resources, CliResult result, boolean verbose) {
        // Load the config file...
        Option configFileOption = CliUtil.getOption(result, "configfile");
        if (null == configFileOption) {
            System.err.println(CliUtil.getI18NMessage(resources,
                                         "ConfigFileNotFound",
                                         "Config file not specified or accessible : {0}.",
                                          new Object[] { ""}));
            System.exit(1);
        }

        result.getOptions().remove(configFileOption);

        // The first parameter is the path. A relative path is resolved against the working
        // directory.
        String file = (String) configFileOption.getParams().get(0);

        Properties props = new Properties();
        FileInputStream fis = null;
        try {
            fis = new FileInputStream(new File(file));
            // Properties.load reads key=value lines in ISO 8859-1. Keys must use the webapp_KEY
            // form that DeployUtil.getKey builds.
            props.load(fis);
        } catch (IOException ioEx) {
            System.err.println(CliUtil.getI18NMessage(resources,
                                         "ConfigFileNotFound",
                                         "Config file not specified or accessible : {0}.",
                                          new Object[] { file }));
            if (verbose) ioEx.printStackTrace();
            System.exit(1);
        } finally {
            if (null != fis) {
                try {
                    fis.close();
                } catch (IOException closeEx) {
                    // nothing to do
                }
            }
        }
        return props;
    }
}
