/*
 * Runs Pebble.main end to end against the Tv process launched from stubs/Tv.java and reads what
 * that process prints through a queue. user.home points at a temporary folder so the saved pin
 * lands there. The tests run in order and share state. The first pairs and leaves the pin file,
 * the second relies on that file to skip pairing, and the third opens the remote port directly.
 */
package dev.jalledor.pebble;

import static org.junit.jupiter.api.Assertions.*;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLHandshakeException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.junit.jupiter.api.io.TempDir;

// Runs the program against the TV stand-in, whose printed lines show what reached it.
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PebbleTest {
	@TempDir static File home;
	static Process tv;
	/**
	 * The reader thread adds each printed line. expect removes lines as it looks, so a line
	 * skipped while waiting for one prefix is gone for later calls.
	 */
	static final BlockingQueue<String> shown = new LinkedBlockingQueue<>();
	static final String[] HOST = {"127.0.0.1"};

	@BeforeAll static void start() throws Exception {
		System.setProperty("user.home", home.getPath());
		// The script path is relative, so the tests must run from the project root.
		tv = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/Tv.java").redirectErrorStream(true).start();
		Thread t = new Thread(() -> {
			try (BufferedReader r = new BufferedReader(new InputStreamReader(tv.getInputStream(), StandardCharsets.UTF_8))) {
				for (String l; (l = r.readLine()) != null;) shown.add(l);
			} catch (Exception e) {}
		});
		t.setDaemon(true); t.start();
		expect("listening");
	}

	@AfterAll static void stop() { tv.destroy(); }

	static String expect(String prefix) throws InterruptedException {
		// Discards lines until one starts with the prefix; 30 seconds with no new line fails the
		// test.
		for (String l; (l = shown.poll(30, TimeUnit.SECONDS)) != null;) if (l.startsWith(prefix)) return l;
		return fail("the TV showed no " + prefix);
	}

	static void type(OutputStream o, String line) throws Exception {
		o.write((line + "\n").getBytes(StandardCharsets.UTF_8)); o.flush();
	}

	@Test @Order(1) void pairsAfterAWrongCode() throws Exception {
		// main reads codes and commands from System.in, so the test feeds a pipe while main runs
		// on its own thread.
		PipedOutputStream typed = new PipedOutputStream(); System.setIn(new PipedInputStream(typed));
		FutureTask<Void> run = new FutureTask<>(() -> { Pebble.main(HOST); return null; });
		new Thread(run).start();
		// The printed line is "code" followed by six hex digits; substring(5) drops the word and
		// the space.
		String code = expect("code ").substring(5);
		// The same last two bytes with another first byte miss the hash, so finish refuses the code unsent.
		type(typed, String.format("%02X", Integer.parseInt(code.substring(0, 2), 16) ^ 1) + code.substring(2));
		type(typed, code);
		expect("paired");
		expect("session started");
		type(typed, "quit");
		// Waits for main to return after quit; get rethrows any exception main threw.
		run.get(20, TimeUnit.SECONDS);
		// The pin is saved under the host name inside .pebble.
		assertTrue(new File(home, ".pebble/127.0.0.1").isFile());
	}

	// Were it to pair again, these lines would be read as codes and no command would arrive.
	@Test @Order(2) void sessionReusesPinAndSendsCommands() throws Exception {
		System.setIn(new ByteArrayInputStream("key 24\ntext hi there\nlaunch Netflix\nquit\n".getBytes(StandardCharsets.UTF_8)));
		Pebble.main(HOST);
		assertEquals("key 24", expect("key "));
		assertEquals("text hi there (counters match)", expect("text "));
		assertEquals("launch market://launch?id=com.netflix.ninja", expect("launch "));
	}

	@Test @Order(3) void remotePortNeedsMatchingPin(@TempDir File dir) throws Exception {
		Identity id = new Identity(dir);
		// With a null pin the remote port gives SecurityException, and with a pin that matches no
		// certificate the TLS handshake fails.
		assertThrows(SecurityException.class, () -> new Link(HOST[0], 6466, id.key, id.cert, null));
		assertThrows(SSLHandshakeException.class, () -> new Link(HOST[0], 6466, id.key, id.cert, "0"));
	}
}
