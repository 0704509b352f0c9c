/*
 * Exercises Link's wire helpers without a network: varint and msg encoding, the read, number and
 * block decoders on short byte streams, and Packet's field lookup.
 */
package dev.jalledor.pebble;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.IOException;

import org.junit.jupiter.api.Test;

class LinkTest {
	/**
	 * Takes ints so that bytes above 127 can be written as 0xFE or 255 without casts.
	 */
	static ByteArrayInputStream in(int... b) {
		byte[] a = new byte[b.length];
		for (int i = 0; i < b.length; i++) a[i] = (byte)b[i];
		return new ByteArrayInputStream(a);
	}

	@Test void encodes() {
		// 300 is 2 * 128 + 44, so the low seven bits 44 go first with the high bit set (0xAC),
		// then 2.
		assertArrayEquals(new byte[]{(byte)0xAC, 2}, Link.varint(300));
		// Five bytes hold 35 bits, so -1 is encoded as a 32-bit pattern rather than a
		// sign-extended 64-bit one, which would take ten.
		assertEquals(5, Link.varint(-1).length);
		// Tag 2 << 3 | 2 = 0x12 marks the length-delimited string, then 3 << 3 = 0x18 the varint.
		assertArrayEquals(new byte[]{0x12, 2, 'h', 'i', 0x18, 7}, Link.msg(2, "hi", 3, 7));
	}

	@Test void decodesVarints() throws IOException {
		// Six bytes that all carry a continuation bit are more than read accepts.
		assertThrows(IOException.class, () -> Link.read(in(255, 255, 255, 255, 255, 1)));
		// 0xFE, eight 255s and 1 form the 64-bit pattern of -2.
		assertEquals(-2, Link.number(in(0xFE, 255, 255, 255, 255, 255, 255, 255, 255, 1)));
		// A declared length of 1 MiB plus one is over the cap.
		assertThrows(IOException.class, () -> Link.block(in(0x81, 0x80, 0x40)));
	}

	@Test void parsesPackets() throws IOException {
		// Field 1 fixed64, field 2 fixed32, then field 3 = 5.
		Link.Packet p = new Link.Packet(new byte[]{9, 1, 2, 3, 4, 5, 6, 7, 8, 0x15, 1, 2, 3, 4, 0x18, 5});
		assertEquals(5, p.num(3));
		// Fixed64 and fixed32 fields are skipped, not stored, so has is false for them.
		assertFalse(p.has(1) || p.has(2));
		// An absent field reads as 0, and an absent sub-message as an empty one.
		assertEquals(0, p.num(4));
		assertTrue(p.sub(4).map.isEmpty());
		// 0x0B is field 1 with wire type 3, which Packet refuses.
		assertThrows(IOException.class, () -> new Link.Packet(new byte[]{0x0B}));
	}
}
