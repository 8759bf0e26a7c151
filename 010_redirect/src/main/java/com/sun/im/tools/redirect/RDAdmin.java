/*
 * Command-line front end that parses the arguments into one command plus options, checks that the
 * command has the values it needs, and rebuilds them as a flat list of short flags. The list
 * starts with the command and -c with the config file, then adds command-specific flags, then -v
 * and -d when given. generate passes the list to RedirectTableGenerator.main; every other known
 * command passes it to JDBMDBCLI.main. Missing input or an unknown command prints a localized
 * message and exits with status 1.
 */
package com.sun.im.tools.redirect;

import com.sun.im.tools.cli.CliParser;
import com.sun.im.tools.cli.CliResult;
import com.sun.im.tools.cli.CliUtil;
import com.sun.im.tools.cli.Option;

import java.io.PrintStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class RDAdmin implements RDAdminConstants {

    /**
     * Prints the usage text looked up by COMMAND_USAGE, with COMMAND_USAGE_MESSAGE as the default
     * text.
     */
    private static void printUsage(PrintStream out,
                                   ResourceBundle resources) {
        System.out.println(
            CliUtil.getI18NMessage(
                resources, COMMAND_USAGE, COMMAND_USAGE_MESSAGE, null));
    }

    public static void main(String[] args) {

        ResourceBundle resources = null;
        // A missing rdadmin bundle leaves resources null and is not an error; the later message
        // calls still receive it.
        try {
            resources = ResourceBundle.getBundle("rdadmin");
        } catch (MissingResourceException mrEx) {
        }
        // Setup the commands
        List commands = new LinkedList();
        commands.add(IMPORT_COMMAND);
        commands.add(EXPORT_COMMAND);
        commands.add(PUT_COMMAND);
        commands.add(DELETE_COMMAND);
        commands.add(GET_COMMAND);
        commands.add(GENERATE_COMMAND);


        // Setup the options
        List options = new LinkedList();
        // The last argument is 1 for options whose value is later read with getParams().get(0),
        // and 0 for the verbose and host flags, which are only tested for presence.
        options.add(new Option(CONFIG_FILE_OPTION,
                               CONFIG_FILE_SHORT,
                               CONFIG_FILE_LONG, 
                               1));        
        options.add(new Option(FILE_OPTION, FILE_SHORT, FILE_LONG, 1));
        options.add(new Option(DATABASE_OPTION,
                               DATABASE_SHORT,
                               DATABASE_LONG, 
                               1));
        options.add(new Option(VERBOSE_OPTION, VERBOSE_SHORT, VERBOSE_LONG, 0));
        options.add(new Option(UID_OPTION, UID_SHORT, UID_LONG, 1));
        options.add(new Option(PARTITIONID_OPTION, PARTITIONID_SHORT,
                               PARTITIONID_LONG, 1));
        options.add(new Option(HOST_OPTION, HOST_SHORT, HOST_LONG, 0));
        CliParser parser = new CliParser(commands, options);
        CliResult result = null;
        try {
            // Parser errors print their message and exit with status 1, so result is non-null
            // after this block.
            result = parser.process(args);
        } catch (IllegalArgumentException iaEx) {
            System.out.println(
                CliUtil.getExceptionMessage(resources, iaEx.getMessage()));
            System.exit(1);
        }

        boolean generate_flag = false;
        String command = result.getCommand();
        // No command prints usage and exits with status 0.
        if (null == command) {
            printUsage(System.out, resources);
            System.exit(0);
        }

        boolean verbose = (null != CliUtil.getOption(result, VERBOSE_OPTION));

        // Test for config file
        Option configOption = CliUtil.getOption(result, CONFIG_FILE_OPTION);
        // Every command needs a config file; it is forwarded as -c right after the command.
        if (null == configOption) {
            System.err.println(
                CliUtil.getI18NMessage(
                    resources, NO_CONFIG_FILE, NO_CONFIG_FILE_MESSAGE,
                    new Object[0]));
            System.exit(1);
        }
        String configFile = (String)configOption.getParams().get(0);

        handleUserId(configFile);

        // Example: put with uid u1, partition p2 and verbose yields [put, -c, the config path, -u,
        // u1, -p, p2, -v].
        List params = new ArrayList();
        params.add(command);
        params.add("-c");
        params.add(configFile);

        if (command.equals(IMPORT_COMMAND)) {
            // Test for input file
            Option fileOption = CliUtil.getOption(result, FILE_OPTION);
            if (null == fileOption) {
                System.err.println(
                    CliUtil.getI18NMessage(
                        resources, NO_INPUT_FILE, NO_INPUT_FILE_MESSAGE,
                        new Object[0]));
                System.exit(1);
            } else {
                params.add("-f");
                params.add(fileOption.getParams().get(0));
            }
        } else if (command.equals(EXPORT_COMMAND)) {
            // Optional output file
            Option fileOption = CliUtil.getOption(result, FILE_OPTION);
            if (null != fileOption) {
                params.add("-f");
                params.add(fileOption.getParams().get(0));
            }
            if (null != CliUtil.getOption(result, HOST_OPTION)) {
                params.add("-h");
            }
        } else if (command.equals(PUT_COMMAND)) {
            Option uidOption = CliUtil.getOption(result, UID_OPTION);
            Option partitionOption = CliUtil.getOption(result, PARTITIONID_OPTION);
            // System.exit does not return, so a missing uid stops here before the partition check
            // and before uidOption is read.
            if (null == uidOption) {
                System.err.println(
                    CliUtil.getI18NMessage(resources, NO_UID, NO_UID_MESSAGE,
                        new Object[0]));
                System.exit(1);
            }
            if (null == partitionOption) {
                System.err.println(
                    CliUtil.getI18NMessage(resources, NO_PARTITIONID, NO_PARTITIONID_MESSAGE,
                        new Object[0]));
                System.exit(1);
            } else {
                params.add("-u");
                params.add(uidOption.getParams().get(0));
                params.add("-p");
                params.add(partitionOption.getParams().get(0));
            }
        } else if (command.equals(DELETE_COMMAND)) {
            Option uidOption = CliUtil.getOption(result, UID_OPTION);
            if (null == uidOption) {
                System.err.println(
                    CliUtil.getI18NMessage(resources, NO_UID, NO_UID_MESSAGE,
                        new Object[0]));
                System.exit(1);
            } else {
                params.add("-u");
                params.add(uidOption.getParams().get(0));
            }
        } else if (command.equals(GET_COMMAND)) {
            Option uidOption = CliUtil.getOption(result, UID_OPTION);
            if (null == uidOption) {
                System.err.println(
                    CliUtil.getI18NMessage(resources, NO_UID, NO_UID_MESSAGE,
                        new Object[0]));
                System.exit(1);
            } else {
                params.add("-u");
                params.add(uidOption.getParams().get(0));
            }
        	if (null != CliUtil.getOption(result, HOST_OPTION)) {
                params.add("-h");
            }
        } else if (command.equals(GENERATE_COMMAND)) {
        	// generate adds no command-specific flags; only -c, -v and -d reach the generator.
        	generate_flag = true;
        } else {
            System.err.println(
                CliUtil.getI18NMessage(
                    resources, UNKNOWN_COMMAND, UNKNOWN_COMMAND_MESSAGE,
                    new Object [] {command}));
            System.exit(1);
        }
        if (verbose) {
            params.add("-v");
        }

        Option dbOption = CliUtil.getOption(result, DATABASE_OPTION);
        if (null != dbOption) {
            params.add("-d");
            params.add(dbOption.getParams().get(0));
        }

        if (verbose) {
            System.out.println("Dispatching to JDBMDBCLI with params : " +
				params);
        }
        if (generate_flag) {
	        try {
	        	// Any exception from the generator exits with status 1, printing the stack trace
	        	// only in verbose mode.
	        	RedirectTableGenerator.main((String [])params.toArray(new String[0]));
	        } catch (Exception ex) {
	        	if (verbose) {
	        		System.out.println("generate threw exception :");
	        		ex.printStackTrace();
	        	}
	            System.exit(1);
	        }
        } else {
        	// Exceptions from JDBMDBCLI.main are not caught here, so they propagate out of main
        	// instead of reaching the exit with status 0.
        	JDBMDBCLI.main((String[])params.toArray(new String[0]));
        }
        System.exit(0);
    }

    // Intentionally does nothing.
    private static void handleUserId(String configFile) {
    }
}
