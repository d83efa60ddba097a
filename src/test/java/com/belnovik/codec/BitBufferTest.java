/*
 * Exercises BitBuffer, a bit-level reader and writer over a Netty ByteBuf, by building instances
 * with newInstance and checking their bit counts, bit values and exceptions. The reference-count
 * test expects a released instance to come back from the next newInstance, so instances are pooled
 * across calls. Field values come from field(width), which reseeds per width so that the write and
 * read loops produce the same numbers without storing them. The last test runs the endless main
 * self-check and stops it from inside System.out.
 */
package com.belnovik.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.Test;

import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Random;

import static org.junit.Assert.*;

public class BitBufferTest {

	@Test
	public void wrapsABufferAndRejectsABadOffsetLimitOrSize() {
		BitBuffer bits = BitBuffer.newInstance(Unpooled.wrappedBuffer(new byte[3]));
		assertEquals(24, bits.readableBits());
		assertEquals(0, bits.writableBits());
		// The offset drops 3 leading bits and a limit of 5 keeps 5 bits of the last byte, so 32 -
		// 3 - 3 = 26.
		assertEquals(26, BitBuffer.newInstance(Unpooled.wrappedBuffer(new byte[4]), 3, 5).readableBits());
		// Offsets outside 0..7 and limits outside 1..8 must be refused.
		for (int[] bad : new int[][] {{-1, 8}, {8, 8}, {0, 0}, {0, 9}}) {
			try {
				BitBuffer.newInstance(Unpooled.buffer(1), bad[0], bad[1]);
				fail(Arrays.toString(bad));
			} catch (IllegalArgumentException expected) {
			}
		}
		// 256 views of one MiB: one byte more than MAX_BYTES
		final byte[][] arrays = new byte[256][];
		// Arrays.fill puts the same array in every slot, so only one MiB is allocated while the
		// composite still spans 256 MiB.
		Arrays.fill(arrays, new byte[1 << 20]);
		try {
			BitBuffer.newInstance(Unpooled.wrappedBuffer(arrays.length, arrays));
			fail();
		} catch (IllegalArgumentException expected) {
			assertEquals("Invalid byte capacity.", expected.getMessage());
		}
	}

	@Test
	public void goesBackToThePoolWhenItsContentIsReleased() {
		final ByteBuf buf = Unpooled.buffer(4);
		final BitBuffer bits = BitBuffer.newInstance(buf);
		assertSame(buf, bits.content());
		// retain() and retain(2) raise the count from 1 to 4, and touch returns the same instance
		// for chaining.
		assertSame(bits, bits.retain().retain(2).touch().touch("hint"));
		assertEquals(4, bits.refCnt());
		assertFalse(bits.release(2));
		assertFalse(bits.release());
		// The last release frees the buffer, detaches it and returns this BitBuffer to the pool,
		// where the next newInstance picks it up.
		assertTrue(bits.release());
		assertEquals(0, buf.refCnt());
		assertNull(bits.content());
		final BitBuffer next = BitBuffer.newInstance(Unpooled.buffer(4));
		assertSame(bits, next);
		final ByteBuf kept = next.content();
		// recycle returns the instance to the pool without releasing its buffer, so kept still
		// holds its single reference.
		next.recycle();
		assertEquals(1, kept.refCnt());
		assertSame(next, BitBuffer.newInstance(kept));
	}

	private static int field(int width) {
		// Seeding with the width makes each width's value repeatable; the unsigned shift keeps
		// only the top width bits, and width 32 keeps the whole int, possibly negative.
		return new Random(width).nextInt() >>> (32 - width);
	}

	@Test(timeout = 10000)
	public void roundTripsFieldsOfEveryWidthInEachOrder() {
		for (ByteOrder order : new ByteOrder[] {ByteOrder.BIG_ENDIAN, ByteOrder.LITTLE_ENDIAN}) {
			assertEquals(order.toString(), 0x1a5, BitBuffer.newInstance(Unpooled.buffer(2)).order(order).write(0x1a5, 9).read(9));
			// 1 + 2 + ... + 32 = 528 bits, exactly 66 bytes, so the writes fill the buffer.
			final BitBuffer bits = BitBuffer.newInstance(Unpooled.buffer(66, 66)).order(order);
			assertEquals(order, bits.order());
			for (int width = 1; width <= 32; ++width)
				bits.write(field(width), width);
			assertEquals(0, bits.writableBits());
			for (int width = 1; width <= 32; ++width)
				assertEquals(order + " " + width, field(width), bits.read(width));
			bits.clear();
			for (int width = 32; width >= 1; --width)
				assertEquals(order + " " + width, field(width), bits.write(field(width), width).read(width));
			assertEquals(0, bits.readableBits());
		}
		final BitBuffer msb = BitBuffer.newInstance(Unpooled.buffer(1, 1)).write(5, 3).write(0x1f, 5);
		// Big-endian packs from the high bit: 101 then 11111 gives 1011 1111 = 0xbf.
		assertEquals((byte) 0xbf, msb.content().getByte(0));
		final BitBuffer lsb = BitBuffer.newInstance(Unpooled.buffer(1, 1)).order(ByteOrder.LITTLE_ENDIAN).write(5, 3).write(0x1f, 5);
		// Little-endian packs from the low bit: 5 sits in bits 0-2 and 0x1f in bits 3-7, giving
		// 1111 1101 = 0xfd.
		assertEquals((byte) 0xfd, lsb.content().getByte(0));
	}

	@Test
	public void refusesABadWidthAndTooFewBits() {
		// Seven of eight bits are written, leaving one writable and seven readable bits for the
		// bounds checks below.
		final BitBuffer bits = BitBuffer.newInstance(Unpooled.buffer(1, 1)).write(3, 7);
		for (int width : new int[] {0, 33}) {
			try {
				bits.write(0, width);
				fail();
			} catch (IllegalArgumentException expected) {
			}
			try {
				bits.read(width);
				fail();
			} catch (IllegalArgumentException expected) {
			}
		}
		try {
			// Two bits exceed the single writable bit.
			bits.write(0, 2);
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
		try {
			// Eight bits exceed the seven readable ones.
			bits.read(8);
			fail();
		} catch (IndexOutOfBoundsException expected) {
		}
	}

	@Test
	public void readsAndWritesBitsByteArraysAndByteBufs() {
		final BitBuffer bits = BitBuffer.newInstance(Unpooled.buffer(4, 4));
		// The leading bit shifts the three bytes off byte boundaries, so the array is written and
		// read unaligned.
		bits.write(true).write(new byte[] {1, 2, (byte) 0xff});
		assertTrue(bits.read());
		final byte[] dst = new byte[3];
		bits.read(dst);
		assertArrayEquals(new byte[] {1, 2, (byte) 0xff}, dst);
		bits.clear().write(Unpooled.wrappedBuffer(new byte[] {0x12, 0x34, 0x56}));
		final ByteBuf two = Unpooled.buffer(2, 2);
		// Reading into a ByteBuf fills its two writable bytes and leaves the third source byte, 8
		// bits, behind.
		bits.read(two);
		assertEquals(0x1234, two.readShort());
		assertEquals(8, bits.readableBits());
	}

	@Test
	public void alignsAndSkipsWholeBytes() {
		final BitBuffer wrapped = BitBuffer.newInstance(Unpooled.wrappedBuffer(new byte[] {(byte) 0xa5, 0x5a, (byte) 0xff}));
		// 0xa5 is 1010 0101, so three bits read 101 = 5; the 21 bits left count as 2 whole bytes.
		assertEquals(5, wrapped.read(3));
		assertEquals(2, wrapped.readableBytes());
		assertEquals(0x5a, wrapped.readAlign().read(8));

		final BitBuffer bits = BitBuffer.newInstance(Unpooled.buffer(6, 6));
		bits.write(5, 3);
		// 3 of 48 bits used leaves 45, which counts as 5 whole bytes.
		assertEquals(5, bits.writableBytes());
		// writeAlign pads to byte 1, which 0xab fills; writeAlign(2) then moves the writer from
		// byte 2 to byte 4, so 0xcd lands in byte 4 and one of six bytes stays writable.
		bits.writeAlign().write(0xab, 8).writeAlign(2).write(0xcd, 8);
		assertEquals(1, bits.writableBytes());
		assertEquals(5, bits.readableBytes());
		assertEquals(5, bits.read(3));
		assertEquals(0xab, bits.readAlign().read(8));
		assertEquals(0xcd, bits.readAlign(2).read(8));
		try {
			bits.readAlign(0);
			fail();
		} catch (IllegalArgumentException expected) {
		}
	}

	@Test
	public void marksResetsAndClears() {
		final BitBuffer bits = BitBuffer.newInstance(Unpooled.buffer(4, 4));
		bits.write(0xab, 8);
		assertEquals(0xab, bits.read(8));
		// Resetting to the mark lets 0x12 overwrite 0xef, so only 0xcd and 0x12 are readable.
		bits.write(0xcd, 8).markWriterIndex().write(0xef, 8).resetWriterIndex().write(0x12, 8);
		assertEquals(16, bits.readableBits());
		bits.markReaderIndex();
		assertEquals(0xcd, bits.read(8));
		assertEquals(0x12, bits.read(8));
		bits.resetReaderIndex();
		assertEquals(0xcd12, bits.read(16));
		assertEquals(0, bits.readableBits());
		assertEquals((byte) 0xab, bits.getBuffer().getByte(0));
		assertEquals(0, bits.getBuffer().readableBytes());

		final BitBuffer lsb = BitBuffer.newInstance(Unpooled.buffer(1, 1)).order(ByteOrder.LITTLE_ENDIAN);
		// The rewrite after the reset clears the five bits set before it, so writes replace
		// existing bits rather than combine with them.
		lsb.write(0, 3).markWriterIndex().write(0x1f, 5).resetWriterIndex().write(0, 5);
		assertEquals(0, lsb.read(8));

		final BitBuffer limited = BitBuffer.newInstance(Unpooled.buffer(2, 2), 3, 5);
		assertEquals(10, limited.writableBits());
		assertEquals(0x2ab, limited.write(0x2ab, 10).read(10));
		// clear goes back to the offset and limit, not to the whole buffer.
		assertEquals(10, limited.clear().writableBits());
		assertEquals(0, limited.readableBits());
	}

	@Test
	public void copiesAndDuplicatesReadTheSameBits() {
		final BitBuffer bits = BitBuffer.newInstance(Unpooled.buffer(4, 4)).order(ByteOrder.LITTLE_ENDIAN);
		bits.write(0x5, 3).write(0xaa, 8);
		// The duplicate has its own indices over the same bits, so reading it leaves the reader of
		// bits where it was.
		final BitBuffer duplicate = bits.duplicate();
		assertEquals(11, duplicate.readableBits());
		assertEquals(bits.writableBits(), duplicate.writableBits());
		assertEquals(0x5, duplicate.read(3));
		assertEquals(0xaa, duplicate.read(8));
		assertEquals(0x5, bits.read(3));
		// the partial byte stays behind: 5 bits of the first byte are left to read
		final BitBuffer partial = bits.copy();
		assertEquals(5, partial.readableBits());
		// In little-endian order the first byte holds 5 in bits 0-2 and, above it, the low five
		// bits of 0xaa, 01010 = 0xa.
		assertEquals(0xa, partial.read(5));

		final BitBuffer whole = BitBuffer.newInstance(Unpooled.buffer(4, 4)).write(0xaabb, 16);
		final BitBuffer copy = whole.copy();
		assertNotSame(whole, copy);
		assertEquals(16, copy.readableBits());
		assertEquals(0, copy.writableBits());
		assertEquals(0xaabb, copy.read(16));
	}

	/** Stops the self-check, which runs on for ever, once it has printed the given line. */
	private static class Stop extends RuntimeException {
	}

	@Test(timeout = 60000)
	public void mainChecksEveryValuePastSeventeenBits() {
		final PrintStream out = System.out;
		final StringBuilder line = new StringBuilder();
		// Collects each printed line and throws Stop once the line for 65537, the first value that
		// needs 17 bits, is complete; other lines are discarded.
		System.setOut(new PrintStream(new OutputStream() {
			@Override
			public void write(int b) {
				if (b != '\n') {
					line.append((char) b);
				} else if (line.toString().startsWith("[65537:17] - ")) {
					throw new Stop();
				} else {
					line.setLength(0);
				}
			}
		}));
		try {
			BitBuffer.main();
			// main only leaves through an exception, so a normal return is a failure.
			fail();
		} catch (Stop expected) {
		} finally {
			// Restored in finally so later tests print normally even when Stop or an assertion
			// escapes.
			System.setOut(out);
		}
	}
}
