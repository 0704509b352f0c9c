/*
 * Runs a TLS client for a device that exchanges varint-length-prefixed protobuf messages, encoded
 * by msg and varint and decoded by Packet. The constructor presents the Identity key and
 * certificate as client credentials and pins the server by a SHA-256 fingerprint of its public
 * key. Pairing calls begin, then finish with the code the device shows. A remote session calls
 * ready, which pumps incoming messages, answering configuration and ping requests, until field 40
 * arrives; key, text and launch then send commands. send is synchronized so concurrent writers
 * never interleave frames; pump writes ime and field, and text reads them.
 */
package dev.jalledor.pebble;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.HashMap;
import java.util.Map;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

final class Link implements Closeable {
	static byte[] varint(int v) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		// Emits 7 bits at a time, low bits first, with the high bit marking more to come: 300
		// becomes 0xAC 0x02. The unsigned shift makes a negative value take five bytes instead of
		// looping forever.
		while ((v & ~127) != 0) { o.write(v | 128); v >>>= 7; }
		o.write(v); return o.toByteArray();
	}
	// Encodes alternating field numbers and values as protobuf: Integer as varint, String/byte[] as length-delimited.
	static byte[] msg(Object... a) {
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		for (int i = 0; i < a.length; i += 2) {
			Object v = a[i + 1]; boolean n = v instanceof Integer;
			// Tag is field number times 8 plus wire type, 0 for varint and 2 for length-delimited;
			// field 2 with a string gives 0x12. Arguments must come in pairs, and values other
			// than Integer, String or byte[] fail the cast.
			byte[] b; byte[] t = varint((Integer)a[i] * 8 + (n ? 0 : 2)); o.write(t, 0, t.length);
			if (n) b = varint((Integer)v);
			else if (v instanceof String) b = ((String)v).getBytes(StandardCharsets.UTF_8);
			else b = (byte[])v;
			if (!n) { byte[] l = varint(b.length); o.write(l, 0, l.length); }
			o.write(b, 0, b.length);
		}
		return o.toByteArray();
	}
	static int read(InputStream i) throws IOException {
		int v = 0;
		// Accepts at most five bytes; a fifth byte with its continuation bit set throws.
		for (int s = 0; s < 35; s += 7) {
			int b = i.read(); if (b < 0) throw new EOFException();
			v |= (b & 127) << s; if (b < 128) return v;
		}
		throw new IOException("varint");
	}
	// Reads a 64-bit varint, keeping only the low 32 bits.
	static int number(InputStream i) throws IOException {
		int v = 0;
		for (int s = 0; s < 70; s += 7) {
			int b = i.read(); if (b < 0) throw new EOFException();
			// Bits at or beyond position 32 are dropped, so negative ints sent as ten-byte varints
			// still decode correctly.
			if (s < 32) v |= (b & 127) << s;
			if (b < 128) return v;
		}
		throw new IOException("varint64");
	}
	static byte[] block(InputStream i) throws IOException {
		// A varint beyond int range can come out negative, so both bounds are checked; the cap is
		// 1 MiB.
		int n = read(i); if (n < 0 || n > 1048576) throw new IOException("length");
		byte[] b = new byte[n]; new DataInputStream(i).readFully(b); return b;
	}
	final SSLSocket socket; final String pin; final X509Certificate cert;
	/**
	 * features starts as a fixed bitmask that pump narrows to the bits the device also offers.
	 */
	volatile int ime, field; int features = 7 | 1<<5 | 1<<6 | 1<<9; volatile boolean closed;
	Link(String host, int port, PrivateKey key, X509Certificate certificate, String expected) throws Exception {
		cert = certificate;
		SSLContext context = SSLContext.getInstance("TLS");
		X509KeyManager km = new X509KeyManager() {
			public PrivateKey getPrivateKey(String a) { return key; }
			public String[] getClientAliases(String a, Principal[] b) { return new String[]{"pebble"}; }
			public String chooseClientAlias(String[] a, Principal[] b, Socket c) { return "pebble"; }
			public String[] getServerAliases(String a, Principal[] b) { return null; }
			public String chooseServerAlias(String a, Principal[] b, Socket c) { return null; }
			public X509Certificate[] getCertificateChain(String a) { return new X509Certificate[]{certificate}; }
		};
		X509TrustManager tm = new X509TrustManager() {
			public void checkClientTrusted(X509Certificate[] c, String a) { throw new UnsupportedOperationException(); }
			// Without a pinned fingerprint any certificate is accepted; pairing then verifies it via the code.
			public void checkServerTrusted(X509Certificate[] c, String a) throws CertificateException {
				if (expected != null && !expected.equals(fingerprint(c[0])))
					throw new CertificateException("TV changed");
			}
			public X509Certificate[] getAcceptedIssuers() { return new X509Certificate[0]; }
		};
		// Port 6466 refuses to connect without a pinned fingerprint, before any socket opens.
		if (port == 6466 && expected == null) throw new SecurityException();
		context.init(new KeyManager[]{km}, new TrustManager[]{tm}, null);
		Socket raw = new Socket();
		try {
			raw.connect(new InetSocketAddress(host, port), 6500);
			raw.setKeepAlive(true);
			raw.setSoTimeout(9500);
			// The layered SSL socket owns raw and closes it on close; if wrapping fails, raw is
			// closed here instead.
			socket = (SSLSocket)context.getSocketFactory().createSocket(raw, host, port, true);
		} catch (Exception e) { raw.close(); throw e; }
		try {
			// This 9000 ms read timeout stays until ready raises it to 120000 ms.
			socket.setSoTimeout(9000); socket.setTcpNoDelay(true);
			socket.setEnabledProtocols(new String[]{"TLSv1.2"});
			socket.startHandshake();
			// pin records the server fingerprint even on an unpinned connection.
			pin = fingerprint((X509Certificate)socket.getSession().getPeerCertificates()[0]);
			if (expected != null && !expected.equals(pin)) throw new SecurityException();
		} catch (Exception e) { close(); throw e; }
	}
	/**
	 * The hex string drops leading zeros, so it can be shorter than 64 characters; comparisons
	 * stay consistent because both sides come from this method.
	 */
	static String fingerprint(X509Certificate c) {
		try { return new BigInteger(1,
			MessageDigest.getInstance("SHA-256").digest(c.getPublicKey().getEncoded())).toString(16); }
		catch (Exception e) { throw new IllegalStateException(e); }
	}
	@Override public void close() { closed = true; try { socket.close(); } catch (Exception e) {} }
	synchronized void send(byte[] b) throws IOException {
		OutputStream o = socket.getOutputStream();
		o.write(varint(b.length)); o.write(b); o.flush();
	}
	Packet recv() throws IOException { return new Packet(block(socket.getInputStream())); }
	void exchange(int type, byte[] body, int expected) throws IOException {
		// Every pairing message carries field 1 = 2 and status 200; the reply must echo status 200
		// and contain the expected field, else pairing stops.
		send(msg(1, 2, 2, 200, type, body)); Packet p = recv();
		if (p.num(2) != 200 || !p.has(expected)) throw new IOException("Pairing rejected");
	}
	void begin() throws IOException {
		exchange(10, msg(1, "atvremote", 2, "Pebble"), 11);
		// The same encoding message is sent in both the options and configuration steps.
		byte[] enc = msg(1, 3, 2, 6); exchange(20, msg(1, enc, 3, 1), 20);
		exchange(30, msg(1, enc, 2, 1), 31);
	}
	static void add(MessageDigest d, BigInteger v) {
		// toByteArray adds a sign byte when the top bit is set; dropping it hashes only the
		// magnitude, e.g. 257 bytes become 256 for a 2048-bit modulus.
		byte[] b = v.toByteArray(); int o = b[0] == 0 ? 1 : 0; d.update(b, o, b.length - o);
	}
	boolean finish(String code) throws Exception {
		if (!code.matches("[0-9a-fA-F]{6}")) return false;
		MessageDigest d = MessageDigest.getInstance("SHA-256");
		// Client certificate first, then the server's: modulus then exponent for each.
		for (Certificate c : new Certificate[]{cert, socket.getSession().getPeerCertificates()[0]}) {
			RSAPublicKey k = (RSAPublicKey)c.getPublicKey();
			add(d, k.getModulus()); add(d, k.getPublicExponent());
		}
		// Code A1B2C3 hashes bytes 0xB2 and 0xC3, then requires the hash to start with 0xA1. A
		// mismatch returns false with nothing sent.
		int v = Integer.parseInt(code, 16); d.update((byte)(v >> 8)); d.update((byte)v);
		byte[] h = d.digest();
		// The first code byte must match the first hash byte.
		if ((h[0] & 0xff) != v >> 16) return false;
		exchange(40, msg(1, h), 41); return true;
	}
	static class Packet {
		Map<Integer, Object> map = new HashMap<>();
		Packet(byte[] data) throws IOException {
			ByteArrayInputStream i = new ByteArrayInputStream(data);
			while (i.available() > 0) {
				int x = read(i);
				// Wire type 0 stores an int and 2 stores bytes; fixed-size types are skipped, and
				// group types throw. A repeated field keeps only its last value.
				switch (x & 7) {
				case 0: map.put(x >>> 3, number(i)); break;
				case 1: i.skip(8); break;
				case 2: map.put(x >>> 3, block(i)); break;
				case 5: i.skip(4); break;
				default: throw new IOException("wire");
			}}
		}
		/**
		 * Missing or non-varint fields read as 0, and sub gives an empty packet, so chained
		 * lookups never hit null.
		 */
		int num(int f) { Object v = map.get(f); return v instanceof Integer ? (Integer)v : 0; }
		boolean has(int f) { return map.containsKey(f); }
		Packet sub(int f) throws IOException {
			Object v = map.get(f); return new Packet(v instanceof byte[] ? (byte[])v : new byte[0]);
		}
	}
	boolean pump() throws IOException {
		Packet p = recv();
		if (p.has(1)) {
			features &= p.sub(1).num(1);
			// Replies with the agreed feature bits and fixed client details.
			send(msg(1, msg(1, features, 2, msg(3, 1, 4, "1", 5, "atvremote", 6, "1.0.0"))));
		}
		if (p.has(2)) send(msg(2, msg(1, features)));
		// Answers a ping by sending its value back under field 9.
		if (p.has(8)) send(msg(9, msg(1, p.sub(8).num(1))));
		if (p.has(20)) {
			ime = p.sub(20).sub(1).num(1); field = p.sub(20).sub(2).num(1);
		}
		if (p.has(21)) { ime = p.sub(21).num(1); field = p.sub(21).num(2); }
		if (p.has(22)) field = p.sub(22).sub(2).num(1);
		// True only when the packet has field 40, which ends ready.
		return p.has(40);
	}
	void ready() throws IOException {
		// Reads at most 60 packets; a read timing out throws before this limit.
		for (int i = 0; i < 60; i++) if (pump()) { socket.setSoTimeout(120000); return; }
		throw new IOException();
	}
	void key(int code) throws IOException { send(msg(10, msg(1, code, 2, 3))); }
	void text(String value) throws IOException {
		// Uses the current ime and field from pump; value.length() counts UTF-16 units.
		send(msg(21, msg(1, ime, 2, field, 3,
			msg(1, 1, 2, msg(1, value.length(), 2, value.length(), 3, value)))));
	}
	void launch(String appName) throws IOException {
		// Only the exact name in the comparison picks the first package; any other value, null
		// included, picks the second.
		String app = "Netflix".equals(appName) ? "com.netflix.ninja" : "com.google.android.youtube.tv";
		send(msg(90, msg(1, "market://launch?id=" + app)));
	}
}
