/*
 * Stand-in for the TV: Pebble needs the device and these machines lack one. Started from the
 * project root with `java stubs/Tv.java`, it plays the TV's side of Link's messages on the
 * loopback address: pairing on 6467, the remote session on 6466. Its key and self-signed
 * certificate are made once with keytool and kept in stubs/tv.p12, so a saved pin stays valid.
 * Every line it prints comes from what the client sent.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

class Tv {
	static final char[] PASS = "stand-in".toCharArray();
	static final SecureRandom rnd = new SecureRandom();
	// Offers fewer bits than Link, so a reply that skips the AND shows.
	static final int FEATURES = 1 | 2 | 4 | 8 | 1 << 5 | 1 << 9;
	static X509Certificate own;

	interface Session { void run(SSLSocket s) throws Exception; }

	public static void main(String[] a) throws Exception {
		File f = new File("stubs/tv.p12");
		if (!f.exists() && new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
			"-keyalg", "RSA", "-keysize", "2048", "-alias", "tv", "-dname", "CN=TV stand-in", "-validity", "3650",
			"-storetype", "PKCS12", "-keystore", f.getPath(), "-storepass", new String(PASS))
			.inheritIO().start().waitFor() != 0) throw new IOException("keytool failed");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream i = new FileInputStream(f)) { ks.load(i, PASS); }
		own = (X509Certificate)ks.getCertificate("tv");
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASS);
		// Any client certificate is taken: pairing is what proves it.
		X509TrustManager any = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String t) {}
			public void checkServerTrusted(X509Certificate[] c, String t) {}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), new TrustManager[]{any}, null);
		SSLServerSocket pair = listen(ctx, 6467), remote = listen(ctx, 6466);
		new Thread(() -> serve(remote, Tv::remote)).start();
		System.out.println("listening on 6467 (pairing) and 6466 (remote)");
		serve(pair, Tv::pair);
	}

	static SSLServerSocket listen(SSLContext ctx, int port) throws IOException {
		// Both listeners bind only to the loopback address, so unlike a TV on the network this
		// answers just a HOST that resolves to this machine.
		SSLServerSocket s = (SSLServerSocket)ctx.getServerSocketFactory()
			.createServerSocket(port, 50, InetAddress.getLoopbackAddress());
		s.setNeedClientAuth(true); s.setEnabledProtocols(new String[]{"TLSv1.2"});
		return s;
	}

	// One connection after another; a failed one is reported and the next is taken.
	static void serve(SSLServerSocket server, Session session) {
		for (;;) {
			try (SSLSocket s = (SSLSocket)server.accept()) {
				s.startHandshake(); session.run(s);
			} catch (EOFException e) {
				System.out.println("closed " + server.getLocalPort());
			} catch (Exception e) {
				System.out.println("ended " + server.getLocalPort() + ": " + e);
			}
		}
	}

	static void pair(SSLSocket s) throws Exception {
		InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream();
		byte[] hash = null;
		for (;;) {
			Msg m = new Msg(frame(in));
			if (m.has(10)) ok(out, 11, new byte[0]);
			else if (m.has(20)) ok(out, 20, m.bytes(20));
			else if (m.has(30)) {
				ok(out, 31, new byte[0]);
				byte[] r = new byte[2]; rnd.nextBytes(r);
				MessageDigest d = MessageDigest.getInstance("SHA-256");
				for (X509Certificate c : new X509Certificate[]{(X509Certificate)s.getSession().getPeerCertificates()[0], own}) {
					RSAPublicKey k = (RSAPublicKey)c.getPublicKey();
					d.update(magnitude(k.getModulus())); d.update(magnitude(k.getPublicExponent()));
				}
				d.update(r); hash = d.digest();
				// The pairing code goes to standard output here, whereas the TV shows it on its
				// screen, which is where Pebble's prompt tells the user to read it.
				System.out.printf("code %02X%02X%02X%n", hash[0], r[0], r[1]);
			} else if (m.has(40) && Arrays.equals(m.sub(40).bytes(1), hash)) {
				ok(out, 41, new byte[0]); System.out.println("paired");
			} else {
				send(out, msg(1, 2, 2, 400)); System.out.println("rejected");
			}
		}
	}

	static byte[] magnitude(BigInteger v) {
		byte[] b = v.toByteArray();
		return b[0] == 0 ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	static void ok(OutputStream out, int field, byte[] body) throws IOException {
		send(out, msg(1, 2, 2, 200, field, body));
	}

	static void remote(SSLSocket s) throws Exception {
		InputStream in = s.getInputStream(); OutputStream out = s.getOutputStream();
		send(out, msg(1, msg(1, FEATURES, 2, msg(3, 1, 4, "1", 5, "TV stand-in", 6, "1.0"))));
		int got = new Msg(frame(in)).sub(1).num(1);
		if ((got & FEATURES) != got) throw new IOException("configure reply " + got + " is not within " + FEATURES);
		send(out, msg(2, msg(1, got)));
		if (!new Msg(frame(in)).has(2)) throw new IOException("no set-active reply");
		int n = rnd.nextInt(1000);
		send(out, msg(8, msg(1, n)));
		if (new Msg(frame(in)).sub(9).num(1) != n) throw new IOException("pong does not echo " + n);
		int ime = rnd.nextInt(1000) + 1, field = rnd.nextInt(1000) + 1;
		send(out, msg(21, msg(1, ime, 2, field)));
		send(out, msg(40, msg(1, 1)));
		System.out.println("session started, features " + got);
		Thread ping = new Thread(() -> {
			try { for (int i = 1; !s.isClosed(); i++) { Thread.sleep(3000); send(out, msg(8, msg(1, i))); } }
			catch (Exception e) {}
		});
		ping.setDaemon(true); ping.start();
		// Pongs, keys, text and launches are only printed. Nothing is pressed, typed or started as
		// it would be on the TV.
		for (;;) {
			Msg m = new Msg(frame(in));
			if (m.has(9)) System.out.println("pong " + m.sub(9).num(1));
			if (m.has(10)) System.out.println("key " + m.sub(10).num(1));
			if (m.has(21)) {
				Msg t = m.sub(21);
				boolean same = t.num(1) == ime && t.num(2) == field;
				System.out.println("text " + t.sub(3).sub(2).text(3) + (same ? " (counters match)" : " (counters differ)"));
			}
			if (m.has(90)) System.out.println("launch " + m.sub(90).text(1));
		}
	}

	static byte[] varint(long v) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (; (v & ~127L) != 0; v >>>= 7) o.write((int)(v & 127) | 128);
		o.write((int)v); return o.toByteArray();
	}

	// Pairs of field number and value: an Integer goes as a varint, a String or byte[] as bytes.
	static byte[] msg(Object... a) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < a.length; i += 2) {
			int f = (Integer)a[i]; Object v = a[i + 1];
			if (v instanceof Integer) { o.writeBytes(varint(f << 3)); o.writeBytes(varint((Integer)v)); continue; }
			byte[] b = v instanceof String ? ((String)v).getBytes(StandardCharsets.UTF_8) : (byte[])v;
			o.writeBytes(varint(f << 3 | 2)); o.writeBytes(varint(b.length)); o.writeBytes(b);
		}
		return o.toByteArray();
	}

	static synchronized void send(OutputStream out, byte[] b) throws IOException {
		out.write(varint(b.length)); out.write(b); out.flush();
	}

	static long varint(InputStream in) throws IOException {
		long v = 0;
		for (int s = 0; s < 64; s += 7) {
			int b = in.read(); if (b < 0) throw new EOFException();
			v |= (long)(b & 127) << s; if (b < 128) return v;
		}
		throw new IOException("varint");
	}

	static byte[] frame(InputStream in) throws IOException {
		byte[] b = new byte[(int)varint(in)]; new DataInputStream(in).readFully(b); return b;
	}

	// The fields of one message, the last value of each kept; only the wire types Link writes.
	static class Msg {
		final Map<Integer, Object> f = new HashMap<>();
		Msg(byte[] data) throws IOException {
			InputStream in = new ByteArrayInputStream(data);
			while (in.available() > 0) {
				long tag = varint(in);
				if ((tag & 7) == 0) f.put((int)(tag >>> 3), (int)varint(in));
				else if ((tag & 7) == 2) f.put((int)(tag >>> 3), frame(in));
				else throw new IOException("wire type " + (tag & 7));
			}
		}
		boolean has(int n) { return f.containsKey(n); }
		int num(int n) { return f.get(n) instanceof Integer ? (Integer)f.get(n) : 0; }
		byte[] bytes(int n) { return f.get(n) instanceof byte[] ? (byte[])f.get(n) : new byte[0]; }
		String text(int n) { return new String(bytes(n), StandardCharsets.UTF_8); }
		Msg sub(int n) throws IOException { return new Msg(bytes(n)); }
	}
}
