/*
 * Loads or creates a persistent client identity: an RSA private key plus a self-signed X.509
 * certificate, both kept in one file under the given directory. On first use the constructor
 * builds the certificate by hand with der, signs it, writes the file under a temporary name and
 * atomically moves it into place, so the final name only ever holds a complete file. Every
 * construction then reads the file back, so both fields always come from disk, and checks the
 * certificate against its own public key.
 */
package dev.jalledor.pebble;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.security.auth.x500.X500Principal;

final class Identity {
	final PrivateKey key; final X509Certificate cert;
	// Minimal DER TLV encoder: tag, length (short or long form), concatenated values.
	static byte[] der(int t, byte[]... vs) throws IOException {
		ByteArrayOutputStream o = new ByteArrayOutputStream(); int n = 0;
		for (byte[] v : vs) n += v.length;
		// Lengths under 128 take one byte; 128 to 255 take 0x81 and one byte; larger ones take
		// 0x82 and two bytes, e.g. 300 gives 0x82 0x01 0x2C, since write keeps only the low 8
		// bits.
		o.write(t); if (n >= 256) { o.write(0x82); o.write(n >>> 8); }
		else if (n >= 128) o.write(0x81); o.write(n);
		for (byte[] v : vs) o.write(v); return o.toByteArray();
	}
	/**
	 * Tag 0x17 is the DER UTCTime type, holding the string's ASCII bytes.
	 */
	static byte[] date(String v) throws IOException {
		return der(0x17, v.getBytes(StandardCharsets.US_ASCII));
	}
	Identity(File dir) throws Exception {
		File f = new File(dir, "tv-client-v2");
		if (!f.exists()) {
			// Generate a key pair and a self-signed X.509 v3 certificate, stored as key length, PKCS#8 key, certificate.
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			g.initialize(2048); KeyPair p = g.generateKeyPair();
			byte[] a = der(0x30, der(6, new byte[]{42, -122, 72, -122, -9, 13, 1, 1, 11}), der(5));
			byte[] n = new X500Principal("CN=Pebble").getEncoded();
			// Fields follow the TBSCertificate order: explicit version, serial, algorithm, issuer,
			// validity, subject and the public key. Issuer and subject are the same name, which
			// makes it self-signed.
			byte[] c = der(0x30, der(0xa0, der(2, new byte[]{2})),
				der(2, new BigInteger(120, new SecureRandom()).setBit(119).toByteArray()),
				a, n, der(0x30, date("200101000000Z"), date("491231235959Z")), n, p.getPublic().getEncoded());
			Signature s = Signature.getInstance("SHA256withRSA");
			s.initSign(p.getPrivate()); s.update(c);
			// Wraps the signed body, the algorithm again and a BIT STRING whose leading zero byte
			// means no unused bits.
			c = der(0x30, c, a, der(3, new byte[]{0}, s.sign())); File t = new File(dir, "tv-client.tmp");
			try (DataOutputStream o = new DataOutputStream(new FileOutputStream(t))) {
				// The file holds a 4-byte key length, the PKCS#8 key bytes, then the DER
				// certificate to end of file.
				byte[] k = p.getPrivate().getEncoded(); o.writeInt(k.length); o.write(k); o.write(c);
			}
			Files.move(t.toPath(), f.toPath(), StandardCopyOption.ATOMIC_MOVE);
		}
		try (DataInputStream i = new DataInputStream(new FileInputStream(f))) {
			// Bounds the length before allocating, so a damaged file cannot request a huge array.
			int n = i.readInt(); if (n < 1 || n > 8192) throw new IOException("identity size");
			byte[] b = new byte[n]; i.readFully(b);
			key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(b));
			cert = (X509Certificate)CertificateFactory.getInstance("X.509").generateCertificate(i);
			cert.verify(cert.getPublicKey());
		}
	}
}
