package com.hp.ecs.ssh;

import static org.junit.Assert.*;

import java.io.File;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.security.PublicKey;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import org.apache.sshd.common.config.keys.PublicKeyEntry;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.forward.AcceptAllForwardingFilter;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.server.shell.ProcessShellCommandFactory;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Runs each job of SecureShellClient against an SSH server (sshd-core) started on 127.0.0.1. */
public class SecureShellClientTest {
	private static final String USER = "tester";
	private static final String PWD = "secret";

	@ClassRule
	public static TemporaryFolder home = new TemporaryFolder();
	private static SshServer sshd;
	private static ServerSocket echo;

	@BeforeClass
	public static void startServers() throws Exception {
		sshd = SshServer.setUpDefaultServer();
		sshd.setHost("127.0.0.1");
		// Port 0 lets the system pick an unused port; the tests read the real one back through
		// getPort after start.
		sshd.setPort(0);
		SimpleGeneratorHostKeyProvider keys = new SimpleGeneratorHostKeyProvider(home.newFile("hostkey").toPath());
		keys.setAlgorithm("EC");
		sshd.setKeyPairProvider(keys);
		sshd.setPasswordAuthenticator((user, pwd, session) -> USER.equals(user) && PWD.equals(pwd));
		sshd.setCommandFactory(ProcessShellCommandFactory.INSTANCE);
		sshd.setForwardingFilter(AcceptAllForwardingFilter.INSTANCE);
		sshd.start();

		// The first generated host key pair supplies the public key; the "[host]:port key" line is
		// the known_hosts form for a non-default port.
		PublicKey key = keys.loadKeys(null).iterator().next().getPublic();
		File sshDir = home.newFolder(".ssh");
		Files.write(new File(sshDir, "known_hosts").toPath(), Collections.singletonList(
				"[localhost]:" + sshd.getPort() + " " + PublicKeyEntry.toString(key)));
		// Redirects user.home to the temporary folder holding .ssh/known_hosts; the host-check
		// case in logsInAndRunsACommand relies on only [localhost]:PORT being listed there.
		System.setProperty("user.home", home.getRoot().getPath());

		// the destination of the forwards: answers each byte with the next one
		echo = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		// Serves one connection at a time, replying to its first byte with that byte plus one;
		// exceptions are swallowed so the loop rechecks isClosed, which ends it once stopServers
		// closes the socket.
		inThread(() -> {
			while (!echo.isClosed()) {
				try (Socket s = echo.accept()) {
					s.getOutputStream().write(s.getInputStream().read() + 1);
				} catch (Exception e) {
				}
			}
		});
	}

	@AfterClass
	public static void stopServers() throws Exception {
		// Closing echo makes its pending accept throw, letting the echo thread leave its loop.
		echo.close();
		sshd.stop(true);
	}

	/**
	 * Sends 41 and returns the reply; 42 shows the byte reached the echo server and came back
	 * through the forward.
	 */
	private static int roundTrip(String host, int port) throws Exception {
		try (Socket s = new Socket(host, port)) {
			s.getOutputStream().write(41);
			return s.getInputStream().read();
		}
	}

	/**
	 * Binds port 0, reads the assigned port and releases it, giving a forward a source port not in
	 * use at that moment.
	 */
	private static int freePort() throws Exception {
		try (ServerSocket s = new ServerSocket(0)) {
			return s.getLocalPort();
		}
	}

	private static SecureShellClient login() throws SecureShellClientException {
		return new SecureShellClient("localhost", sshd.getPort(), USER, PWD);
	}

	private static Thread inThread(Runnable job) {
		Thread t = new Thread(job);
		t.start();
		return t;
	}

	/**
	 * Checks the condition up to 100 times, 50 ms apart (about 5 seconds), then asserts it, so a
	 * slow server gets time without hanging the test.
	 */
	private static void await(BooleanSupplier done) throws Exception {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
		}
		assertTrue(done.getAsBoolean());
	}

	@Test
	public void logsInAndRunsACommand() throws Exception {
		SecureShellClient client = login();
		assertEquals("hello\n", client.execCMD("echo hello"));
		assertTrue(Inspector.getSECURESHELLCLIENTS().contains(client));
		client.disconnectSSHClient();

		try {
			new SecureShellClient("localhost", sshd.getPort(), USER, "wrong");
			fail("a wrong password logged in");
		} catch (SecureShellClientException expected) {
		}
		// the failed login leaves no connection open
		await(() -> sshd.getActiveSessions().isEmpty());
		try {
			// known_hosts holds the key for [localhost]:PORT only
			new SecureShellClient("127.0.0.1", sshd.getPort(), USER, PWD);
			fail("a host not in known_hosts was accepted");
		} catch (SecureShellClientException expected) {
		}
	}

	@Test
	public void disconnectEndsTheConnection() throws Exception {
		SecureShellClient client = login();
		client.disconnectSSHClient();
		try {
			client.execCMD("echo hello");
			fail("a command ran after disconnect");
		} catch (SecureShellClientException e) {
			assertEquals("The connection lost", e.getMessage());
		}
	}

	@Test
	public void localForwardCarriesAConnection() throws Exception {
		SecureShellClient client = login();
		int srcPort = freePort();
		Thread t = inThread(() -> {
			try {
				client.localForward("127.0.0.1", srcPort, "127.0.0.1", echo.getLocalPort());
			} catch (SecureShellClientException e) {
			}
		});
		// Waits for the status "1" before connecting, so the round trip does not race the
		// forward's listener.
		await(() -> "1".equals(client.isLocalForwardStart));
		assertEquals(42, roundTrip("127.0.0.1", srcPort));
		// The thread is interrupted and the client's serverSocket is closed; the join then checks
		// that localForward returned within 5 seconds.
		t.interrupt();
		client.closeServerSocket(client.serverSocket);
		t.join(5000);
		assertFalse(t.isAlive());

		try {
			// Echo's own port is already bound, so using it as the source must fail and leave the
			// status at "-1".
			client.localForward("127.0.0.1", echo.getLocalPort(), "127.0.0.1", echo.getLocalPort());
			fail("a forward started on a port already bound");
		} catch (SecureShellClientException expected) {
			assertEquals("-1", client.isLocalForwardStart);
		}
	}

	@Test
	public void remoteForwardListensOnTheSourceAddress() throws Exception {
		SecureShellClient client = login();
		int srcPort = freePort();
		Thread t = inThread(() -> {
			try {
				client.remoteForward("127.0.0.1", srcPort, "127.0.0.1", echo.getLocalPort());
			} catch (SecureShellClientException e) {
			}
		});
		await(() -> "1".equals(client.isRemoteForwardStart));
		assertEquals(42, roundTrip("127.0.0.1", srcPort));
		try {
			// Connecting through another loopback address must be refused, showing the forward
			// listens only on the source address it was given.
			roundTrip("127.0.0.2", srcPort);
			fail("the server listened beyond the source address");
		} catch (ConnectException expected) {
		}
		// Disconnecting must end the remoteForward call, which the join and isAlive check confirm.
		client.disconnectSSHClient();
		t.join(5000);
		assertFalse(t.isAlive());

		SecureShellClient refused = login();
		try {
			refused.remoteForward("127.0.0.1", echo.getLocalPort(), "127.0.0.1", echo.getLocalPort());
			fail("a forward started on a port already bound");
		} catch (SecureShellClientException expected) {
			assertEquals("-1", refused.isRemoteForwardStart);
		}
	}
}
