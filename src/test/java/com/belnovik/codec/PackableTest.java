/*
 * Drives the BitPackable contract through two small types: Flag, a 2-bit signal then a 6-bit
 * value, and Blob, a byte-sized record whose payload may run past what the BitBuffer carries. put
 * writes the signal and then the rest, and get checks follows before reading the rest. For Blob,
 * bytes not held inline must pass through the ByteBuf calls before another put or get is allowed.
 * The iterator test packs two Blobs and a stray byte and walks them within a byte budget.
 */
package com.belnovik.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import org.junit.Test;

import java.io.IOException;

import static org.junit.Assert.*;

public class PackableTest {

	/** A 2-bit signal 0b10, then a 6-bit value. */
	static class Flag extends IdentifiableBitPackable {
		int value;

		public boolean follows(BitBuffer buffer) { return buffer.read(2) == 2; }
		public void signal(BitBuffer buffer) { buffer.write(2, 2); }
		protected void getRest(BitBuffer buffer) { value = buffer.read(6); }
		protected void putRest(BitBuffer buffer) { buffer.write(value, 6); }
	}

	/** A type byte 7, a length byte, then the payload, of which at most 'held' bytes go through the BitBuffer. */
	static class Blob extends ByteSizedBitPackable {
		int length;
		/**
		 * Caps how many payload bytes follows() allots to inline; the remainder arrives through
		 * getMore.
		 */
		int held = Integer.MAX_VALUE;
		byte[] inline = new byte[0];
		final ByteBuf more = Unpooled.buffer();

		public long size() { return 2 + length; }
		protected void setupSize() { }
		public void signal(BitBuffer buffer) { buffer.write(7, 8); }
		protected void putRest(BitBuffer buffer) { buffer.write(length, 8).write(inline); }
		public boolean follows(BitBuffer buffer) {
			if (buffer.read(8) != 7)
				return false;
			length = buffer.read(8);
			inline = new byte[Math.min(length, held)];
			return true;
		}
		protected void getRest(BitBuffer buffer) { buffer.read(inline); }
		protected void getMore(ByteBuf in) { more.writeBytes(in); }
	}

	static Blob blob(int length, int... inline) {
		final Blob blob = new Blob();
		blob.length = length;
		blob.inline = new byte[inline.length];
		for (int i = 0; i < inline.length; ++i)
			blob.inline[i] = (byte) inline[i];
		return blob;
	}

	@Test
	public void identifiablePutsTheSignalFirstAndRefusesWhatDoesNotFollow() {
		final BitBuffer bits = BitBuffer.newInstance(Unpooled.buffer(1, 1));
		final Flag out = new Flag();
		out.value = 0x2a;
		out.put(bits);
		// The 10 signal then 101010 gives 1010 1010 = 0xaa.
		assertEquals((byte) 0xaa, bits.content().getByte(0));
		final Flag in = new Flag();
		in.get(bits);
		assertEquals(0x2a, in.value);
		try {
			// 0x6a begins with 01, not the 10 signal, so get refuses it.
			in.get(BitBuffer.newInstance(Unpooled.wrappedBuffer(new byte[] {0x6a})));
			fail();
		} catch (RuntimeException expected) {
			assertEquals("Not following.", expected.getMessage());
		}
	}

	@Test
	public void byteSizedHandsTheRestOfALongerBodyOnThroughByteBufs() throws IOException {
		final BitBuffer bits = BitBuffer.newInstance(Unpooled.buffer(8, 8));
		final Blob out = blob(5, 1, 2);
		out.put(bits);
		// The size is 2 + 5 = 7 and four bytes went into the BitBuffer, so 3 remain.
		assertEquals(3, out.remaining());
		try {
			out.put(bits);
			fail();
		} catch (IllegalStateException expected) {
			assertEquals("Bytes pending.", expected.getMessage());
		}
		final ByteBuf rest = Unpooled.buffer();
		try {
			// Four bytes are more than the three pending, so this put fails, and rest stays empty,
			// as the later read of exactly 3, 4, 5 shows.
			out.put(Unpooled.wrappedBuffer(new byte[4]), rest);
			fail();
		} catch (IOException expected) {
		}
		assertEquals(3, out.put(Unpooled.wrappedBuffer(new byte[] {3, 4, 5}), rest));
		assertEquals(-1, out.remaining());
		assertEquals(-1, out.put(Unpooled.wrappedBuffer(new byte[1]), rest));
		// Only the type, the length and the two inline bytes reach the BitBuffer; the other three
		// went to rest.
		assertEquals(4, bits.readableBytes());

		final Blob in = new Blob();
		// Only two payload bytes are read inline, leaving three for get(ByteBuf).
		in.held = 2;
		in.get(bits);
		assertArrayEquals(new byte[] {1, 2}, in.inline);
		assertEquals(3, in.remaining());
		try {
			in.get(bits);
			fail();
		} catch (IllegalStateException expected) {
			assertEquals("Bytes pending.", expected.getMessage());
		}
		rest.writeByte(9);
		// Only the three pending bytes reach getMore; the trailing 9 stays in rest.
		assertEquals(3, in.get(rest));
		assertArrayEquals(new byte[] {3, 4, 5}, ByteBufUtil.getBytes(in.more));
		assertEquals(1, rest.readableBytes());
		assertEquals(-1, in.get(rest));

		try {
			// Length 1 with two inline bytes writes 4 bytes against a size of 3.
			blob(1, 1, 2).put(BitBuffer.newInstance(Unpooled.buffer(8, 8)));
			fail();
		} catch (RuntimeException expected) {
			assertEquals("Size overflow.", expected.getMessage());
		}
	}

	@Test
	public void iteratorPeeksGetsAndSkipsWithinTheContentSize() {
		final BitBuffer bits = BitBuffer.newInstance(Unpooled.buffer(16, 16));
		blob(2, 'a', 'b').put(bits);
		blob(3, 'x', 'y', 'z').put(bits);
		bits.write(0x09, 8);
		final BitPackableIterator<Blob> it = new BitPackableIterator<>();
		final Blob probe = new Blob();
		// The Blobs take 4 + 5 bytes and the stray 0x09 one more, 10 bytes in all.
		it.setup(bits, 10);
		try {
			// skip is refused before follows has found an element.
			it.skip();
			fail();
		} catch (IllegalStateException expected) {
		}
		assertTrue(it.follows(probe));
		// follows only peeks: a second call still sees the first Blob, and no bits are consumed.
		assertTrue(it.follows(probe));
		assertEquals(80, bits.readableBits());
		assertArrayEquals("ab".getBytes(), it.get(new Blob()).inline);
		assertTrue(it.follows(probe));
		// skip passes over the whole second Blob, five bytes.
		it.skip();
		// 0x09 is not the type byte 7, so nothing follows and its eight bits stay readable.
		assertFalse(it.follows(probe));
		assertEquals(8, bits.readableBits());
		assertEquals(0x09, bits.read(8));

		it.setup(bits, 0);
		// With a content size of zero nothing follows.
		assertFalse(it.follows(probe));
	}
}
