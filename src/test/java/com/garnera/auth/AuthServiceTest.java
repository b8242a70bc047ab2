/*
 * Exercises AuthService end to end by pairing a dnsmasq process, which serves one TXT record of
 * listed domains, with a group file of name:x:gid:members lines. Each test writes the group file
 * and starts dnsmasq through start, then builds a fresh AuthService and checks validateAppStart
 * and getPopupMessage. The class-wide port and dns.server property are fixed once before any test
 * runs, and stopDns ends dnsmasq after each test.
 */
package com.garnera.auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Runs AuthService as a client application does, against dnsmasq on a free loopback
 * port and the AAA stand-in, which reads the group file named by AAA_GROUP_FILE.
 */
public class AuthServiceTest {

    /**
     * TXT record "addn" with texts OTHER.EXAMPLE and the user's own DNS domain, so the user's
     * domain counts as listed.
     */
    private static final String LISTED = "addn,OTHER.EXAMPLE," + System.getenv("USERDNSDOMAIN");
    private static final String USER = System.getProperty("user.name");

    private static int port;

    private Process dns;

    @BeforeClass
    public static void pointDnsAtLoopback() throws IOException {
        // Binding port 0 makes the system pick a free UDP port; the socket closes so dnsmasq can
        // bind that port.
        try (DatagramSocket socket = new DatagramSocket(0, InetAddress.getLoopbackAddress())) {
            port = socket.getLocalPort();
        }
        System.setProperty("dns.server", "127.0.0.1:" + port);
    }

    private void start(String txtRecord, String groups) throws IOException {
        // The group file is rewritten before dnsmasq starts, so the service sees only this test's
        // groups.
        Files.writeString(Paths.get(System.getenv("AAA_GROUP_FILE")), groups);
        dns = new ProcessBuilder("dnsmasq", "-k", "--log-facility=-", "--port=" + port,
                "--listen-address=127.0.0.1", "--bind-interfaces", "--no-resolv", "--no-hosts",
                "--conf-file=/dev/null", "--pid-file=", "--txt-record=" + txtRecord).start();
        // -k keeps dnsmasq in the foreground and --log-facility=- sends its log to stderr, so
        // blocking for the first byte waits until it listens.
        dns.getErrorStream().read(); // dnsmasq logs once it listens
    }

    @After
    public void stopDns() throws InterruptedException {
        // Every test must call start first, or dns is null here; waiting for exit frees the port
        // for the next test.
        dns.destroy();
        dns.waitFor();
    }

    @Test
    public void userInAppGroupIsAllowed() throws IOException {
        start(LISTED, "app1:x:100:nobody," + USER + "\n");
        AuthService auth = new AuthService();
        assertTrue(auth.validateAppStart("app1"));
        assertNull(auth.getPopupMessage());
    }

    @Test
    public void userOnlyInAllAppIsAllowed() throws IOException {
        start(LISTED, "app1:x:100:nobody\nall_app:x:101:" + USER + "\n");
        assertTrue(new AuthService().validateAppStart("app1"));
    }

    @Test
    public void userInNeitherGroupIsRefusedUntilTheNextAllowedCheck() throws IOException {
        // The user is only in app2, and all_app has no members, so app1 is refused.
        start(LISTED, "app1:x:100:nobody\nall_app:x:101:\napp2:x:102:" + USER + "\n");
        AuthService auth = new AuthService();
        assertFalse(auth.validateAppStart("app1"));
        assertEquals("The user does not have permissions to run the application.", auth.getPopupMessage());
        assertTrue(auth.validateAppStart("app2"));
        assertNull(auth.getPopupMessage());
    }

    @Test
    public void missingAaaLibraryRefusesInListedDomain() throws IOException {
        start(LISTED, "app1:x:100:" + USER + "\n");
        Path lib = Paths.get(System.getProperty("java.library.path"), System.mapLibraryName("aaaLibWrapper"));
        Path moved = lib.resolveSibling("moved.so");
        // Moving the native library away makes it impossible to load for this test.
        Files.move(lib, moved);
        try {
            AuthService auth = new AuthService();
            assertFalse(auth.validateAppStart("app1"));
            assertTrue(auth.getPopupMessage().startsWith("Application is missing"));
        } finally {
            // Restoring in finally keeps the library in place for the tests that follow.
            Files.move(moved, lib);
        }
    }

    @Test
    public void unlistedDomainIsAllowedWithoutGroupCheck() throws IOException {
        // Only OTHER.EXAMPLE is listed, so the user's domain is unlisted and the empty group file
        // is never consulted.
        start("addn,OTHER.EXAMPLE", "");
        AuthService auth = new AuthService();
        assertTrue(auth.validateAppStart("app1"));
        assertNull(auth.getPopupMessage());
    }
}
