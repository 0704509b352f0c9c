/*
 * Checks that Identity writes its key and self-signed certificate to a tv-client-v2 file in the
 * given folder and reads the same pair back. It also checks that the file is refused when its
 * leading size int is 0 or 8193, and that der builds tag-length-value bytes in both the short and
 * the long length form.
 */
package dev.jalledor.pebble;

import static org.junit.jupiter.api.Assertions.*;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class IdentityTest {
	@Test void persistsSelfSignedIdentity(@TempDir File dir) throws Exception {
		Identity a = new Identity(dir);
		assertTrue(new File(dir, "tv-client-v2").isFile());
		// A second Identity on the same folder must load the file rather than make a new pair, so
		// key and certificate compare equal.
		Identity b = new Identity(dir);
		assertEquals(a.key, b.key);
		assertEquals(a.cert, b.cert);
		// Issuer equal to subject, and a signature that verifies with the certificate's own public
		// key, together show it is self-signed.
		assertEquals(a.cert.getIssuerX500Principal(), a.cert.getSubjectX500Principal());
		a.cert.verify(a.cert.getPublicKey());
		// Equal moduli tie the private key to the certificate's public key.
		assertEquals(((RSAPrivateKey)a.key).getModulus(), ((RSAPublicKey)a.cert.getPublicKey()).getModulus());
	}

	@Test void rejectsDamagedFile(@TempDir File dir) throws Exception {
		// Each file holds only a four-byte big-endian size, first 0 and then 8193, with nothing
		// after it.
		for (int n : new int[]{0, 8193}) {
			try (DataOutputStream o = new DataOutputStream(new FileOutputStream(new File(dir, "tv-client-v2")))) {
				o.writeInt(n);
			}
			assertEquals("identity size", assertThrows(IOException.class, () -> new Identity(dir)).getMessage());
		}
	}

	@Test void encodesDerLengths() throws IOException {
		// Lengths under 128 take one byte, 200 takes 0x81 and then one byte, and 300 takes 0x82
		// and then 0x01 0x2C, since 300 = 1 * 256 + 44.
		assertArrayEquals(new byte[]{4, 1, 9}, Identity.der(4, new byte[]{9}));
		assertArrayEquals(new byte[]{4, (byte)0x81, (byte)200}, Arrays.copyOf(Identity.der(4, new byte[200]), 3));
		assertArrayEquals(new byte[]{4, (byte)0x82, 1, 0x2C}, Arrays.copyOf(Identity.der(4, new byte[300]), 4));
	}
}
