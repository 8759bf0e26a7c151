/*
 * Runs IMWebappDeploy in a java process of its own, with target/classes on its class path. It is
 * fed copies of the sample properties files from 009_iwadmin/config whose target paths are
 * rewritten into a temporary folder. Each test checks the exit status and the combined output of
 * each run, along with the WAR files that appear in or vanish from the temporary webapps folder.
 * The relative paths it uses mean the tests must run with the project root as working directory.
 */
package com.sun.im.tools.iwadmin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipFile;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs iwadmin as the README does, in a JVM of its own, with the sample configurations. */
public class IMWebappDeployTest {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so nothing deployed in one
     * test is seen by another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Output of the latest iwadmin run, used as the message of most assertions so that a failure
     * shows what the tool printed.
     */
    private String output;

    /** The sample config of the container, pointed at a temporary webapps folder. */
    private File config(String container) throws Exception {
        String text = new String(Files.readAllBytes(new File("009_iwadmin/config/imwebapp-" + container + ".properties").toPath()));
        File conf = tmp.newFile(container + ".properties");
        // Only the three target paths are rewritten. The webapps folder is named here but not
        // created here.
        Files.write(conf.toPath(), text.replace("target/webapps", webapps().getPath())
                .replace("target/httpbind.war", new File(tmp.getRoot(), "httpbind.war").getPath())
                .replace("target/im.war", new File(tmp.getRoot(), "im.war").getPath()).getBytes());
        return conf;
    }

    private File webapps() {
        return new File(tmp.getRoot(), "webapps");
    }

    private int iwadmin(String... args) throws Exception {
        // The child runs on the same Java installation as the test, through java.home.
        List<String> cmd = new ArrayList<String>(Arrays.asList(
                new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", "target/classes", IMWebappDeploy.class.getName()));
        cmd.addAll(Arrays.asList(args));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        // Closing the child's input means a read from standard input gets end of stream instead of
        // waiting.
        p.getOutputStream().close();
        // All output is read before waitFor, so the child can't stall on a full pipe. Standard
        // error is merged into it by redirectErrorStream.
        output = new String(p.getInputStream().readAllBytes());
        return p.waitFor();
    }

    @Test
    public void listShowsTheConfiguredWebapps() throws Exception {
        assertEquals(0, iwadmin("-c", config("ws6").getPath(), "list"));
        // The names must come in this order, im then httpbind, one per line.
        assertTrue(output, output.contains("Supported webapps :\nim\nhttpbind"));
    }

    @Test
    public void generateBuildsTheHttpbindWar() throws Exception {
        File war = new File(tmp.getRoot(), "out.war");
        String conf = config("ws6").getPath();
        // Here -l names the folder the jars are taken from, and -d names the WAR to write.
        assertEquals(output, 0, iwadmin("-c", conf, "-l", "target/lib", "-d", war.getPath(), "generate", "httpbind"));
        try (ZipFile zip = new ZipFile(war)) {
            for (String jar : new String[] { "imnet.jar", "imservice.jar", "log4j.jar" }) {
                assertTrue(jar, zip.getEntry("WEB-INF/lib/" + jar) != null);
            }
            String webXml = new String(zip.getInputStream(zip.getEntry("WEB-INF/web.xml")).readAllBytes());
            assertTrue(webXml, webXml.contains("<param-value>006_http/config/httpbind.conf</param-value>"));
            // The generated web.xml must carry the httpbind configuration path and must not carry
            // the permission checker setting.
            assertFalse(webXml, webXml.contains("PERMISSION_CHECKER_LIB_PATH"));
            String sunWebXml = new String(zip.getInputStream(zip.getEntry("WEB-INF/sun-web.xml")).readAllBytes());
            assertTrue(sunWebXml, sunWebXml.contains("<context-root>/httpbind</context-root>"));
        }
        // a WAR that the jar tool cannot write is a failure
        File nowhere = new File(tmp.getRoot(), "missing/out.war");
        // The parent folder missing does not exist, so writing the WAR there fails and the tool
        // must exit with 1.
        assertEquals(output, 1, iwadmin("-c", conf, "-l", "target/lib", "-d", nowhere.getPath(), "generate", "httpbind"));
        assertTrue(output, output.contains("Webapp generation for httpbind failed."));
    }

    @Test
    public void deployAndUndeployOnEachContainer() throws Exception {
        for (String container : new String[] { "ws6", "ws7", "as7" }) {
            String conf = config(container).getPath();
            // The container name goes ahead of the output in the message, so a failure shows which
            // of the three configurations broke.
            assertEquals(container + output, 0, iwadmin("-c", conf, "-l", "target/lib", "--password", "secret", "deploy", "all"));
            assertTrue(container, new File(webapps(), "httpbind.war").isFile());
            assertTrue(container, new File(webapps(), "im.war").isFile());
            assertFalse("the generated WAR is removed", new File(tmp.getRoot(), "httpbind.war").exists());

            // Undeploy needs no -l, since it builds nothing.
            assertEquals(container + output, 0, iwadmin("-c", conf, "--password", "secret", "undeploy", "httpbind"));
            assertFalse(container, new File(webapps(), "httpbind.war").exists());
            assertEquals(container + output, 0, iwadmin("-c", conf, "--password", "secret", "undeploy", "im"));
            assertFalse(container, new File(webapps(), "im.war").exists());
        }
    }

    @Test
    public void redeployReplacesTheWebapp() throws Exception {
        String conf = config("ws7").getPath();
        assertEquals(output, 0, iwadmin("-c", conf, "-l", "target/lib", "--password", "secret", "deploy", "httpbind"));
        File deployed = new File(webapps(), "httpbind.war");
        assertTrue(deployed.setLastModified(0));
        assertEquals(output, 0, iwadmin("-c", conf, "-l", "target/lib", "--password", "secret", "redeploy", "httpbind"));
        assertTrue(output, output.contains("Webapp httpbind undeployed successfully.")
                && output.contains("Webapp httpbind deployed successfully."));
        assertTrue(deployed.lastModified() > 0);
    }

    @Test
    public void undeployOfAnAppNotDeployedFails() throws Exception {
        // Nothing is deployed in a fresh temporary folder, so undeploy must fail for both ws6, run
        // without a password, and as7.
        assertEquals(1, iwadmin("-c", config("ws6").getPath(), "undeploy", "httpbind"));
        assertFalse(output, output.contains("undeployed successfully"));
        assertEquals(1, iwadmin("-c", config("as7").getPath(), "--password", "secret", "undeploy", "httpbind"));
        assertFalse(output, output.contains("undeployed successfully"));
    }

    @Test
    public void aCommandWithoutConfigFileFails() throws Exception {
        // Without -c the tool has no configuration, so even list must fail.
        assertEquals(1, iwadmin("list"));
        assertTrue(output, output.contains("Config file not specified or accessible"));
    }
}
