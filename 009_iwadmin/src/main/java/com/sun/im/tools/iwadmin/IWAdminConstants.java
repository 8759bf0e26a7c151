/*
 * Holds the admin tool's shared strings: command words, command-line option spellings, and pairs
 * of resource-bundle keys with English message text. The support classes pass a key and its
 * _MESSAGE twin together to CliUtil.getI18NMessage, with an argument array that fills placeholders
 * such as {0}, so each pair must change together. The usage text is built from the option and
 * command constants, so renaming one of them also changes the help output.
 */
package com.sun.im.tools.iwadmin;

public interface IWAdminConstants {
    
    /**
     * Command words are matched with equals against the parsed command; the support classes'
     * isAppCommandSupported handles deploy, undeploy and generate and throws for any other word.
     */
    public static final String DEPLOY_COMMAND = "deploy";
    public static final String REDEPLOY_COMMAND = "redeploy";
    public static final String UNDEPLOY_COMMAND = "undeploy";
    public static final String GENERATE_COMMAND = "generate";
    public static final String LIST_COMMAND = "list";
    
    /**
     * Per the usage text, this webapp name applies a command to every supported webapp instead of
     * just one.
     */
    public static final String ALL_WEBAPP = "all";
    
    /**
     * Each key constant names a resource-bundle entry, and the _MESSAGE constant beside it is the
     * English text handed over with it. The {0} placeholder is filled from the argument array,
     * here with the command name.
     */
    public static final String NO_COMMAND_PARAMS = "NoCommandParams";
    public static final String NO_COMMAND_PARAMS_MESSAGE =
            "No arguments to command : {0} specified.";
    
    public static final String INVALID_WEBAPP = "InvalidWebapp";
    public static final String INVALID_WEBAPP_MESSAGE =
            "Webapp specified \"{0}\" is not valid.";
    
    public static final String LIST_HEADER = "ListHeader";
    public static final String LIST_HEADER_MESSAGE =
            "Supported webapps :";
    
    public static final String LIST_NONE = "ListNone";
    public static final String LIST_NONE_MESSAGE =
            "No supported webapps configured.";
    
    public static final String CONFIG_FILE_NOT_FOUND = "ConfigFileNotFound";
    public static final String CONFIG_FILE_NOT_FOUND_MESSAGE =
            "Config file not specified or accessible : {0}.";
    
    public static final String LIB_DIR_NOT_FOUND = "LibDirNotFound";
    public static final String LIB_DIR_NOT_FOUND_MESSAGE =
            "Lib dir not specified.";
    
    /**
     * Each option has a bare name, a one-dash short form and a long form made by prefixing two
     * dashes, so the long form here is "--configfile".
     */
    public static final String CONFIG_FILE_OPTION = "configfile";
    public static final String CONFIG_FILE_SHORT = "-c";
    public static final String CONFIG_FILE_LONG = "--" + CONFIG_FILE_OPTION;
    
    public static final String LIB_DIR_OPTION = "libdir";
    public static final String LIB_DIR_SHORT = "-l";
    public static final String LIB_DIR_LONG = "--" + LIB_DIR_OPTION;
    
    public static final String FORCE_CONTINUE_OPTION = "force";
    public static final String FORCE_CONTINUE_SHORT = "-f";
    public static final String FORCE_CONTINUE_LONG = "--" + FORCE_CONTINUE_OPTION;
    
    /**
     * The password option has only the long form "--password"; no short constant exists for it.
     */
    public static final String PASSWORD_OPTION = "password";
    public static final String PASSWORD_LONG = "--" + PASSWORD_OPTION;
    
    public static final String VERBOSE_OPTION = "verbose";
    public static final String VERBOSE_SHORT = "-v";
    public static final String VERBOSE_LONG = "--" + VERBOSE_OPTION;
    
    public static final String DESTINATION_FILE_OPTION = "destination";
    public static final String DESTINATION_FILE_SHORT = "-d";
    public static final String DESTINATION_FILE_LONG = "--" + DESTINATION_FILE_OPTION;
    
    /**
     * This text is evaluated once, when the interface is initialised. It lists only the verbose,
     * force and destination options, and it writes the app names "im" and "httpbind" literally
     * next to ALL_WEBAPP.
     */
    public static final String COMMAND_USAGE = "Usage";
    public static final String COMMAND_USAGE_MESSAGE =
            "Usage : BASEDIR/SUNWiim/sbin/iwadmin [options] command [command params]\n" +
            "\nOptions supported -\n" +
            VERBOSE_LONG + " | " + VERBOSE_SHORT + " : " + "\n" +
            "    " + "Prints copious traces to standard out.\n" +
            FORCE_CONTINUE_LONG + " | " + FORCE_CONTINUE_SHORT + " : " + "\n" +
            "    " + "Force continue to next webapp even when first one fails.\n" +
            DESTINATION_FILE_LONG + " | " + DESTINATION_FILE_SHORT + " : " + "\n" +
            "    " + "Specifies the destination war file name for 'generate' command below.\n" +
            "\nCommands supported (with relevent command params) -\n" +
            REDEPLOY_COMMAND + " <app name>\n" +
            UNDEPLOY_COMMAND + " <app name>\n" +
            DEPLOY_COMMAND + " <app name>\n" +
            GENERATE_COMMAND + " <app name>\n" +
            LIST_COMMAND + "\n" +
            "app name is one of : " + "im" + "," +
            "httpbind" + "," + ALL_WEBAPP + "\n" +
            "depending on whether you want to exeute the command on client resources\n" +
            "or httpbind gateway or on all supported webapps\n";
    
    public static final String GENERATE_FAILED = "WebappGenerationFailed";
    public static final String GENERATE_FAILED_MESSAGE =
            "Webapp generation for {0} failed.";
    
    /**
     * The prompt ends with "> " and no newline. WS7Support fills {0} with the admin host id it
     * reads from the properties.
     */
    public static final String ADMIN_PASSWORD_PROMPT = "AdminPasswordPrompt";
    public static final String ADMIN_PASSWORD_PROMPT_MESAGE =
            "Enter the admin password for {0}> ";
    
    public static final String UNDEPLOY_FAILED = "UndeployFailed";
    public static final String UNDEPLOY_FAILED_MESSAGE =
            "Webapp undeploy for {0} failed.";
    
    public static final String DEPLOY_FAILED = "DeployFailed";
    public static final String DEPLOY_FAILED_MESSAGE =
            "Webapp deploy for {0} failed.";
    
    public static final String DEPLOY_SUCESSFULL = "DeploySuccess";
    public static final String DEPLOY_SUCESSFULL_MESSAGE =
            "Webapp {0} deployed successfully.";
    
    public static final String UNDEPLOY_SUCESSFULL = "UndeploySuccess";
    public static final String UNDEPLOY_SUCESSFULL_MESSAGE =
            "Webapp {0} undeployed successfully.";
    
    public static final String GENERATE_SUCESSFULL = "GenerateSuccess";
    public static final String GENERATE_SUCESSFULL_MESSAGE =
            "Webapp {0} generated successfully.";
    
    /**
     * This message is for a destination that is given explicitly but then ignored; {0} is filled
     * by the caller.
     */
    public static final String IGNORING_DESTINATION_IN_ALL = "IgnoreDestInAll";
    public static final String IGNORING_DESTINATION_IN_ALL_MESSAGE =
            "Ignoring explict destination specified for {0}.";
    
}
