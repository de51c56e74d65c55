/*
 * Tests run appl.GUpdater end to end as separate java processes, each working in a fresh temporary
 * folder and resolving service host names through a hosts file that points them at a local server
 * started once for the whole class. Helpers start the child with the test class path and the
 * current hosts file, then either collect all output after it exits or read lines until a marker
 * has appeared a set number of times and kill it, for runs that would keep looping. Configs are
 * copies of the shipped GUpdater.xml with the rate and password swapped in, and each printed DNS
 * ENTRY block is picked out by site type. The last test checks SiteMgr directly in this JVM.
 */
package appl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import mdl.Site;
import mdl.SiteMgr;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Runs the program as its users do, in a child java process, against the stand-in servers of stubs/.
 */
public class GUpdaterTest {

    /**
     * The JDK running the tests also runs the server and every child, so all share one Java
     * version.
     */
    private static final String JAVA = Path.of(System.getProperty("java.home"), "bin", "java").toString();
    /**
     * Absolute because children run with the temporary folder as working directory, where a
     * relative path would not resolve.
     */
    private static final String HOSTS = new File("stubs/hosts").getAbsolutePath();
    private static Process standIn;
    /**
     * JUnit builds a new instance per test, so a test may swap this for its later start calls and
     * others still begin with the shipped file.
     */
    private String hosts = HOSTS;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @BeforeClass
    public static void startStandIn() throws Exception {
        // Output is discarded so the server never blocks on a full pipe that nobody reads.
        standIn = new ProcessBuilder(JAVA, "stubs/StandInServer.java", "stubs/accounts")
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        // Polls up to 300 times at 100 ms, about 30 seconds, for port 80 to accept; the loop ends
        // either way, so the assertion below catches a server that exited.
        for (int i = 0; i < 300; i++) {
            try (Socket socket = new Socket("127.0.0.1", 80)) {
                break;
            } catch (IOException e) {
                Thread.sleep(100);
            }
        }
        assertTrue("the stand-in could not start", standIn.isAlive());
    }

    @AfterClass
    public static void stopStandIn() {
        standIn.destroyForcibly();
    }

    private Process start(String... args) throws IOException {
        // The system property makes the child resolve host names from this file instead of the
        // system resolver.
        List<String> command = new ArrayList<>(List.of(JAVA, "-Djdk.net.hosts.file=" + hosts,
                "-cp", System.getProperty("java.class.path"), "appl.GUpdater"));
        command.addAll(List.of(args));
        // The temporary folder as working directory makes the default config name and relative -p
        // paths resolve there; stderr is merged so messages on either stream are checked.
        return new ProcessBuilder(command).directory(tmp.getRoot()).redirectErrorStream(true).start();
    }

    // Runs the program to its end and returns what it printed.
    private String run(String... args) throws Exception {
        Process process = start(args);
        // Reading to end of stream before waitFor keeps the child from blocking on a full output
        // pipe.
        String output = new String(process.getInputStream().readAllBytes());
        process.waitFor();
        return output;
    }

    // Reads what the program prints until a line holding the text has come the given number of times, then ends it.
    private String readUntil(String text, int times, String... args) throws Exception {
        Process process = start(args);
        StringBuilder output = new StringBuilder();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()))) {
            String line;
            // Stops once the marker has counted down to zero or the stream ends; the test timeout
            // bounds a child that neither prints it nor exits.
            while (times > 0 && (line = reader.readLine()) != null) {
                output.append(line).append('\n');
                if (line.contains(text))
                    times--;
            }
        } finally {
            process.destroyForcibly();
        }
        return output.toString();
    }

    // Copies the shipped config into the temporary folder with the given refresh rate and passwords.
    private Path config(String name, String rate, String password) throws IOException {
        Path config = tmp.getRoot().toPath().resolve(name);
        // Only exact matches are replaced, and the password change applies to every site that uses
        // the shipped password.
        Files.writeString(config, Files.readString(Path.of("GUpdater.xml"))
                .replace("rate=\"600\"", "rate=\"" + rate + "\"").replace("password=\"secret\"", "password=\"" + password + "\""));
        return config;
    }

    // The DNS ENTRY block that the program printed for the site of this type.
    private static String entry(String output, String type) {
        // The trailing newline in the match keeps one type from matching another that merely
        // starts with it; no match gives "", so the caller's contains checks fail.
        for (String block : output.split("------------ DNS ENTRY ------------"))
            if (block.contains("Type : " + type + "\n"))
                return block;
        return "";
    }

    @Test(timeout = 60000)
    public void helpAndVersion() throws Exception {
        assertTrue(run("-h").startsWith("Usage: GUpdater [-p param file]\n"));
        assertEquals("GUpdater v1.0.0\n", run("--version"));
    }

    @Test(timeout = 60000)
    public void invalidOptionAndMissingArgument() throws Exception {
        String output = readUntil("needs an option", 1, "-x", "--param");
        assertEquals("The option 'x' is not valid\nArgument 'p' needs an option\n", output);
    }

    @Test(timeout = 60000)
    public void configNotWellFormed() throws Exception {
        Files.writeString(tmp.getRoot().toPath().resolve("bad.xml"), "<gupdater><sites>");
        assertTrue(readUntil("not well-formed", 1, "-p", "bad.xml").startsWith("bad.xml is not well-formed.\n"));
    }

    @Test(timeout = 60000)
    public void updatesEverySiteThenRepeatsWithSameAddress() throws Exception {
        // Written under the default name so run() with no arguments finds it; rate 0 makes a
        // single pass.
        Path config = config("GUpdater.xml", "0", "secret");

        String first = run(); // the default config file, run once at rate 0
        assertTrue(entry(first, "dtdns").contains("IPAddress : 127.0.0.1\n"));
        assertTrue(entry(first, "dtdns").contains("Message : Host myhost.dtdns.net now points to 127.0.0.1."));
        assertTrue(entry(first, "dyndns").contains("IPAddress : 127.0.0.1\n"));
        assertTrue(entry(first, "dyndns").contains("Message : good 127.0.0.1"));
        assertTrue(entry(first, "myip").contains("IPAddress : 127.0.0.1\n"));
        assertTrue(entry(first, "myip").contains("Message : The IP address has been updated successfully."));
        // The program writes the detected address back, which the later runs compare against.
        assertTrue(Files.readString(config).contains("<ip address=\"127.0.0.1\""));

        // In XML the attribute value reads as se&cr%et, so the password sent contains & and %.
        config("reserved.xml", "0", "se&amp;cr%et"); // reserved URL characters reach the service as they are
        String reserved = run("-p", "reserved.xml");
        assertTrue(entry(reserved, "dtdns").contains("IPAddress : 127.0.0.1\n"));
        assertTrue(entry(reserved, "myip").contains("IPAddress : 127.0.0.1\n"));

        String second = run("--param", "GUpdater.xml");
        assertTrue(second.endsWith(" - Same IP address...\n"));
        assertFalse(second.contains("DNS ENTRY"));

        // Only localhost resolves now, so the public-IP lookup fails and the stored address must
        // stay unchanged.
        hosts = Files.writeString(tmp.getRoot().toPath().resolve("hosts"), "127.0.0.1 localhost\n").toString();
        assertTrue(run("-p", "GUpdater.xml").endsWith(" - Same IP address...\n")); // the public-IP service can't be reached
        assertTrue(Files.readString(config).contains("<ip address=\"127.0.0.1\""));
        hosts = HOSTS;

        // With rate 1, two "Same IP" lines need at least one wait between passes, so at least
        // 1,000,000,000 ns must pass.
        Files.writeString(config, Files.readString(config).replace("rate=\"0\"", "rate=\"1\""));
        long begin = System.nanoTime();
        readUntil("Same IP address...", 2, "-p", "GUpdater.xml");
        assertTrue(System.nanoTime() - begin >= 1_000_000_000L);
    }

    @Test(timeout = 60000)
    public void wrongPasswordsAreRefused() throws Exception {
        config("wrong.xml", "0", "wrong");
        String output = run("-p", "wrong.xml");
        // A refused update leaves each site at its initial 0.0.0.0.
        assertTrue(entry(output, "dtdns").contains("IPAddress : 0.0.0.0\n"));
        assertTrue(entry(output, "dyndns").contains("Message : badauth"));
        assertTrue(entry(output, "dyndns").contains("IPAddress : 0.0.0.0\n"));
        assertTrue(entry(output, "myip").contains("Message : <TITLE>1012</TITLE>"));
        assertTrue(entry(output, "myip").contains("IPAddress : 0.0.0.0\n"));
    }

    @Test(timeout = 60000)
    public void deletedSiteIsNeitherUpdatedNorListed() {
        SiteMgr sitemgr = new SiteMgr();
        Site kept = new Site("myhost.dtdns.net", Constants.TYPE_DTDNS, "myhost", "secret");
        Site deleted = new Site("myhost.myip.us", Constants.TYPE_MYIP, "jane", "secret");
        sitemgr.add(kept);
        sitemgr.add(deleted);
        sitemgr.delete(deleted);

        sitemgr.update("127.0.0.1");
        assertEquals("127.0.0.1", kept.getIPAddress());
        assertEquals("0.0.0.0", deleted.getIPAddress());
        assertFalse(sitemgr.toString().contains("myip"));
    }
}
