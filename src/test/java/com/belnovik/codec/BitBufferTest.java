package com.belnovik.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.*;

public class BitBufferTest {

	@Test
	public void wrapsABufferAndRejectsABadOffsetLimitOrSize() {
		BitBuffer bits = BitBuffer.newInstance(Unpooled.wrappedBuffer(new byte[3]));
		assertEquals(24, bits.readableBits());
		assertEquals(0, bits.writableBits());
		assertEquals(26, BitBuffer.newInstance(Unpooled.wrappedBuffer(new byte[4]), 3, 5).readableBits());
		for (int[] bad : new int[][] {{-1, 8}, {8, 8}, {0, 0}, {0, 9}}) {
			try {
				BitBuffer.newInstance(Unpooled.buffer(1), bad[0], bad[1]);
				fail(Arrays.toString(bad));
			} catch (IllegalArgumentException expected) {
			}
		}
		// 256 views of one MiB: one byte more than MAX_BYTES
		final byte[][] arrays = new byte[256][];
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
		assertSame(bits, bits.retain().retain(2).touch().touch("hint"));
		assertEquals(4, bits.refCnt());
		assertFalse(bits.release(2));
		assertFalse(bits.release());
		assertTrue(bits.release());
		assertEquals(0, buf.refCnt());
		assertNull(bits.content());
		final BitBuffer next = BitBuffer.newInstance(Unpooled.buffer(4));
		assertSame(bits, next);
		final ByteBuf kept = next.content();
		next.recycle();
		assertEquals(1, kept.refCnt());
		assertSame(next, BitBuffer.newInstance(kept));
	}
}
