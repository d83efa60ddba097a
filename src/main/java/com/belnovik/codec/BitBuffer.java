package com.belnovik.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import io.netty.util.Recycler;

import java.nio.ByteOrder;

public class BitBuffer extends PooledByteBufHolder<BitBuffer> {

	public static final int MAX_WIDTH = 32;
	/**
	 * Largest byte count whose bit count still fits an int: 0xfffffff * 8 = 2147483640.
	 */
	public static final int MAX_BYTES = 0xfffffff;

	/**
	 * Entry n has the n low bits set, e.g. BIT_MASKS[5] = 0x1f. The table is built by doubling
	 * because (1 << 32) - 1 gives 0 in Java, while entry 32 must be all ones (-1).
	 */
	private static final int[] BIT_MASKS = new int[MAX_WIDTH+1];
	static {
		BIT_MASKS[0] = 0;
		BIT_MASKS[1] = 1;
		for (int i=2; i<BIT_MASKS.length; ++i)
			BIT_MASKS[i] = (BIT_MASKS[i-1]<<1) | BIT_MASKS[i-1];
	}

	private static final byte MSB_FIRST = 0; // order
	private static final byte LSB_FIRST = 1; // order

	private static final Recycler<BitBuffer> RECYCLER = new Recycler<BitBuffer>() {
		@Override
		protected BitBuffer newObject(Handle<BitBuffer> handle) {
			return new BitBuffer(handle);
		}
	};

	private int bitOffset;
	private int bitLimit;

	private byte order;
	private int readBitIdx;
	private int writeBitIdx;

	// markers
	private int readBitMark;
	private int writeBitMark;

	private int readable;
	private int writable;

	private BitBuffer(Recycler.Handle<BitBuffer> handle) {
		super(RECYCLER, handle);
	}

	/**
	 * Wraps a buffer using all bits of every byte.
	 * @param buffer
	 * @return
	 */
	public static BitBuffer newInstance(final ByteBuf buffer) {
		return newInstance(buffer, 0, 8);
	}

	/**
	 * Wraps a buffer where the first byte starts at bitOffset and
	 * the last byte only uses bitLimit bits.
	 *
	 * @param buffer
	 * @param bitOffset
	 * @param bitLimit
	 * @return
	 */
	public static BitBuffer newInstance(final ByteBuf buffer, final int bitOffset, final int bitLimit) {
		if (buffer.readableBytes() > MAX_BYTES)
			throw new IllegalArgumentException("Invalid byte capacity.");
		if (bitOffset < 0 || bitOffset >= 8)
			throw new IllegalArgumentException("Invalid bit offset.");
		if (bitLimit < 1 || bitLimit > 8)
			throw new IllegalArgumentException("Invalid bit limit.");
		final BitBuffer bitBuffer = newInstance(RECYCLER, buffer);
		bitBuffer.order(buffer.order());
		bitBuffer.bitOffset = bitOffset;
		bitBuffer.bitLimit = bitLimit;
		bitBuffer.readBitIdx = bitOffset;
		bitBuffer.writeBitIdx = bitOffset;
		// E.g. 4 readable bytes, offset 3, limit 5: 32 - 3 - 3 = 26 bits.
		bitBuffer.readable = buffer.isReadable() ? buffer.readableBytes()*8 - bitOffset - (8-bitLimit) : 0;
		bitBuffer.writable = buffer.writableBytes()*8 - bitOffset - (8-bitLimit);
		return bitBuffer;
	}

	/**
	 * Returns a cleared duplicate sharing the underlying content.
	 * @return
	 */
	public ByteBuf getBuffer() {
		final ByteBuf result = buffer.duplicate();
		result.clear();
		return result;
	}

	@Override
	protected BitBuffer copyTo(BitBuffer newSelf) {
		newSelf.order = order;
		newSelf.bitOffset = bitOffset;
		newSelf.bitLimit = bitLimit;
		newSelf.readBitIdx = readBitIdx;
		newSelf.readBitMark = readBitMark;
		newSelf.writeBitMark = writeBitMark;
		// A copy() holds the readable bytes only: no room, so no partial byte at its writer index.
		newSelf.writeBitIdx = newSelf.buffer.isWritable() ? writeBitIdx : 0;
		newSelf.readable = readable - writeBitIdx + newSelf.writeBitIdx;
		newSelf.writable = newSelf.buffer.writableBytes()*8 - newSelf.writeBitIdx - (8-bitLimit);
		return newSelf;
	}

	public ByteOrder order() {
		return buffer.order();
	}

	public BitBuffer order(ByteOrder byteOrder) {
		if (ByteOrder.BIG_ENDIAN.equals(byteOrder))
			order = MSB_FIRST;
		else if (ByteOrder.LITTLE_ENDIAN.equals(byteOrder))
			order = LSB_FIRST;
		else
			throw new IllegalArgumentException("Unexpected byte order.");
		buffer = buffer.order(byteOrder);
		return this;
	}

	public BitBuffer clear() {
		buffer.clear();
		readBitIdx = bitOffset;
		writeBitIdx = bitOffset;
		readable = 0;
		writable = buffer.writableBytes()*8 - writeBitIdx - (8-bitLimit);
		return this;
	}

	public BitBuffer markReaderIndex() {
		buffer.markReaderIndex();
		readBitMark = readBitIdx;
		return this;
	}

	public BitBuffer markWriterIndex() {
		buffer.markWriterIndex();
		writeBitMark = writeBitIdx;
		return this;
	}

	public BitBuffer resetReaderIndex() throws IndexOutOfBoundsException {
		buffer.resetReaderIndex();
		readBitIdx = readBitMark;
		// The bits of the partially written byte sit at the writer index, outside
		// buffer.readableBytes(), so writeBitIdx is added back.
		readable = buffer.readableBytes()*8 - readBitIdx + writeBitIdx - (8-bitLimit);
		return this;
	}

	public BitBuffer resetWriterIndex() throws IndexOutOfBoundsException {
		buffer.resetWriterIndex();
		writeBitIdx = writeBitMark;
		writable = buffer.writableBytes()*8 - writeBitIdx - (8-bitLimit);
		readable = buffer.readableBytes()*8 - readBitIdx + writeBitIdx - (8-bitLimit);
		return this;
	}

	/**
	 * Skip the remaining bits of the current byte.
	 *
	 * @return
	 */
	public BitBuffer readAlign() throws IllegalStateException {

		if (bitOffset != 0 || bitLimit != 8)
			throw new UnsupportedOperationException("Not yet implemented with respect to offset & limit.");

		// Special case for initialisation and zero rewind
		if (buffer.readableBytes() == 0 && readBitIdx != 0)
			throw new IllegalStateException("Align not possible.");

		// Nothing to do if at byte boundary, or set at end of read buffer
		if (readBitIdx != 0 && readBitIdx != 8) {
			// E.g. at readBitIdx 3, readable drops by 5. Index 8 marks the byte as used up; the
			// reader index is not moved here.
			readable -= 8 - readBitIdx;
			readBitIdx = 8;
		}
		return this;
	}

	// consider handling offset & limit
	public BitBuffer writeAlign() throws IllegalStateException {

		if (bitOffset != 0 || bitLimit != 8)
			throw new UnsupportedOperationException("Not yet implemented with respect to offset & limit.");

		// Special case for initialisation and zero rewind
		if (buffer.writableBytes() == 0 && writeBitIdx != 0)
			throw new IllegalStateException("Align not possible.");

		// Nothing to do if at byte boundary, or set at end of write buffer
		if (writeBitIdx != 0 && writeBitIdx != 8) {
			// The unused bits of the current byte are given up, e.g. at writeBitIdx 3 writable
			// drops by 5, and readable grows by 5, as readAlign() charges them.
			writable -= 8 - writeBitIdx;
			readable += 8 - writeBitIdx;
			writeBitIdx = 0;
			// keep the partially written byte
			buffer.writerIndex(buffer.writerIndex() + 1);
		}
		return this;
	}

	/**
	 * Jump ahead in bytes, then readAlign().
	 *
	 * @param bytes
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public BitBuffer readAlign(final int bytes) throws IndexOutOfBoundsException {
		if (bytes < 1)
			throw new IllegalArgumentException("Illegal byte count: " + bytes);
		buffer.readerIndex(buffer.readerIndex() + bytes);
		readAlign();
		// The skipped bytes are charged here, after readAlign() charged the rest of the partial
		// byte.
		readable -= bytes*8;
		return this;
	}

	/**
	 * Jump ahead in bytes, then writeAlign().
	 *
	 * @param bytes
	 * @return
	 * @throws IndexOutOfBoundsException
	 */
	public BitBuffer writeAlign(final int bytes) throws IndexOutOfBoundsException {
		if (bytes < 1)
			throw new IllegalArgumentException("Illegal byte count: " + bytes);
		buffer.writerIndex(buffer.writerIndex() + bytes);
		writeAlign();
		writable -= bytes*8;
		readable += bytes*8;
		return this;
	}

	public int readableBits() {
		return readable;
	}

	public int writableBits() {
		return writable;
	}

	// a partially consumed byte is not counted
	public int readableBytes() {
		if (bitOffset != 0 || bitLimit != 8)
			throw new UnsupportedOperationException("Not yet implemented with respect to offset & limit.");
		return buffer.readableBytes() - ((readBitIdx != 0) ? 1 : 0);
	}

	public int writableBytes() {
		if (bitOffset != 0 || bitLimit != 8)
			throw new UnsupportedOperationException("Not yet implemented with respect to offset & limit.");
		// The partial byte at the writer index counts as writable in the ByteBuf but already holds
		// written bits.
		return buffer.writableBytes() - ((writeBitIdx != 0) ? 1 : 0);
	}

	/**
	 * Returned values do not preserve sign.
	 *
	 * @param bits (1-32)
	 * @return
	 * @throws IllegalArgumentException
	 */
	public int read(final int bits) throws IllegalArgumentException, IndexOutOfBoundsException {
		if (bits < 1 || bits > MAX_WIDTH)
			throw new IllegalArgumentException("Invalid bit-width specified: " + bits);
		if (bits > readable)
			throw new IndexOutOfBoundsException();
		// readAlign() leaves readBitIdx at 8 on a used up byte; the reader moves on from it here.
		if (readBitIdx == 8) {
			buffer.readerIndex(buffer.readerIndex() + 1);
			readBitIdx = 0;
		}
		assert (readBitIdx >= 0) & (readBitIdx < 8) : readBitIdx;
		final int result;
		switch (order) {
			case MSB_FIRST:
				result = readMSB(bits);
				break;
			case LSB_FIRST:
				result = readLSB(bits);
				break;
			default:
				throw new RuntimeException("Unexpected order.");
		}
		readable -= bits;
		return result;
	}

	private int readMSB(int bits) throws IndexOutOfBoundsException {
		int result = 0;
		final int mask = BIT_MASKS[bits];
		// read the first byte
		int readerIndex = this.buffer.readerIndex();
		byte curByte = this.buffer.getByte(readerIndex);
		// Each pass takes what is left of the current byte. E.g. 10 bits at readBitIdx 3: the low
		// 5 bits of the byte shift left by 5 into result bits 9..5, then the next byte's top 5
		// bits come in by a right shift of 3. The reader index moves on past each used up byte; the
		// next byte, perhaps the partial one at the writer index, is loaded only if bits remain.
		while (bits > 0) {
			// take the rest of the byte?
			if (bits > 8 - readBitIdx) {
				// this cut off bits to apply within the byte
				result |= ((curByte << (bits-8+readBitIdx)) & BIT_MASKS[bits]);
				bits -= 8 - readBitIdx;
				readBitIdx = 8;
			// just take portion of the byte
			} else {
				// (curByte & 0xff) converts the byte to an 'unsigned' byte
				result |= ((curByte & 0xff) >>> (8 - bits - readBitIdx));
				readBitIdx += bits;
				// loop breaker
				bits = 0;
			}
			// if ended current byte
			if (readBitIdx == 8) {
				// forward current byte pointer; read() checked readable
				this.buffer.readerIndex(++readerIndex);
				if (bits > 0)
					curByte = this.buffer.getByte(readerIndex);
				readBitIdx = 0;
			}
		}
		// Removes bits above the requested width, including earlier-consumed high bits left by the
		// right shift and the sign bits of curByte.
		return (result & mask);
	}

	private int readLSB(int bits) throws IndexOutOfBoundsException {
		int result = 0;
		int shift = 0;
		final int mask = BIT_MASKS[bits];
		int readerIndex = this.buffer.readerIndex();
		byte curByte = this.buffer.getByte(readerIndex);
		// Bits come from the low end of each byte, each byte's bits placed above those already
		// taken. E.g. 10 bits at readBitIdx 3: byte bits 7..3 become result 4..0, then next byte
		// bits 4..0 become 9..5.
		while (bits > 0) {
			// guaranteed to add bits that won't overlap previous bits
			result |= ((curByte & 0xff) >>> readBitIdx) << shift;
			// will we take the whole byte?
			if (bits >= 8 - readBitIdx) {
				shift += 8 - readBitIdx;
				bits -= 8 - readBitIdx;
				readBitIdx = 8;
			// or only a part of it?
			} else {
				readBitIdx += bits;
				// loop breaker
				bits = 0;
			}
			// if ended current byte
			if (readBitIdx == 8) {
				this.buffer.readerIndex(++readerIndex);
				if (bits > 0)
					curByte = this.buffer.getByte(readerIndex);
				readBitIdx = 0;
			}
		}
		// Drops the unrequested high bits of the last byte.
		return (result & mask);
	}

	public BitBuffer write(int value, int bits) throws IllegalArgumentException, IndexOutOfBoundsException {
		if (bits < 1 || bits > MAX_WIDTH)
			throw new IllegalArgumentException("Invalid bit-width specified: " + bits);
		if (writable < bits)
			throw new IndexOutOfBoundsException();
		assert (writeBitIdx >= 0) & (writeBitIdx < 8) : writeBitIdx;

		switch (order) {
			case MSB_FIRST:
				writeMSB(value, bits);
				break;
			case LSB_FIRST:
				writeLSB(value, bits);
				break;
			default:
				throw new RuntimeException("Unexpected order.");
		}

		// readable grows with every write, so written bits can be read back from the same
		// instance.
		writable -= bits;
		readable += bits;

		return this;
	}

	/**
	 * Unlike write(), this checks neither width nor space and does not update readable or
	 * writable; bits must be 1 to 32.
	 */
	public void writeMSB(int value, int bits) throws IndexOutOfBoundsException {

		// remove unwanted parts
		value &= BIT_MASKS[bits];

		// read the first byte
		int writerIndex = this.buffer.writerIndex();
		// The byte is loaded because bits before writeBitIdx belong to earlier writes; only the
		// target bits are cleared before OR-ing. Since value is masked to its width, value >>>
		// (bits - remaining) leaves just the top bits that fit this byte.
		byte curByte = this.buffer.getByte(writerIndex);
		while (bits > 0) {
			// take the rest of the byte?
			if (bits > 8 - writeBitIdx) {

				// clear current bits where we will write only
				curByte &= ~BIT_MASKS[8 - writeBitIdx];
				// this cut off bits to apply within the byte
				curByte |= (value >>> (bits-8+writeBitIdx));

				bits -= 8 - writeBitIdx;
				writeBitIdx = 8;

			// just take portion of the byte
			} else {
				// clear all bits where we will write only
				curByte &= ~(BIT_MASKS[bits] << (8 - bits-writeBitIdx));
				curByte |= (value & BIT_MASKS[bits]) << (8 - bits - writeBitIdx);

				writeBitIdx += bits;

				// loop breaker
				bits = 0;
			}

			// if ended current byte
			if (writeBitIdx == 8) {

				// make sure we insert the byte
				this.buffer.writerIndex(writerIndex);
				// A full byte advances the writer index; the next byte is loaded only if bits
				// remain.
				writerIndex = this.buffer.writeByte(curByte).writerIndex();
				if (bits > 0)
					curByte = this.buffer.getByte(writerIndex);

				// continue in next byte
				writeBitIdx = 0;
			}
		}

		// store the partial byte without advancing the writer index
		if (writeBitIdx > 0)
			this.buffer.writerIndex(writerIndex).writeByte(curByte).writerIndex(writerIndex);
	}

	public void writeLSB(int value, int bits) throws IndexOutOfBoundsException {

		// remove unwanted parts
		value &= BIT_MASKS[bits];

		int shift = 0;

		// read the first byte
		int writerIndex = this.buffer.writerIndex();
		byte curByte;
		if (writeBitIdx > 0) {
			// Bits from writeBitIdx up may be left from before a resetWriterIndex(); clear them.
			curByte = (byte) (this.buffer.getByte(writerIndex) & BIT_MASKS[writeBitIdx]);
		} else {
			curByte = 0;
			// A fresh byte is zeroed because this method only ORs bits in and never clears old
			// contents.
			this.buffer.setByte(writerIndex, 0);
		}
		// Value bits beyond the current byte are cut off by the byte narrowing of |= and are
		// written into the next byte once shift has grown.
		while (bits > 0) {
			// guaranteed to add bits that won't overwrite previous bits
			curByte |= (value >>> shift) << writeBitIdx;

			// will we take the whole byte?
			if (bits >= 8 - writeBitIdx) {

				shift += 8 - writeBitIdx;

				bits -= 8 - writeBitIdx;
				writeBitIdx = 8;

			// just take portion of the byte
			} else {
				writeBitIdx += bits;
				// loop breaker
				bits = 0;
			}

			// if ended current byte
			if (writeBitIdx == 8) {

				// make sure we insert the byte
				this.buffer.writerIndex(writerIndex);
				// The next byte is zeroed only if bits remain for it.
				writerIndex = this.buffer.writeByte(curByte).writerIndex();
				if (bits > 0) {
					curByte = 0;
					this.buffer.setByte(writerIndex, 0);
				}

				// continue in next byte
				writeBitIdx = 0;
			}
		}

		// store the partial byte without advancing the writer index
		if (writeBitIdx > 0)
			this.buffer.writerIndex(writerIndex).writeByte(curByte).writerIndex(writerIndex);
	}

	public boolean read() throws IndexOutOfBoundsException {
		return (1 == read(1));
	}

	public BitBuffer write(boolean val) throws IndexOutOfBoundsException {
		write((val ? 1 : 0), 1);
		return this;
	}

	public BitBuffer read(byte[] dst) throws IndexOutOfBoundsException {
		for (int i=0; i<dst.length; ++i)
			dst[i] = (byte) read(8);
		return this;
	}

	public BitBuffer write(byte[] src) throws IndexOutOfBoundsException {
		for (int aSrc : src)
			write((aSrc & 0xff), 8); // unsigned ranging from 0-255
		return this;
	}

	/**
	 * Fills dst until its writableBytes() is 0; throws once fewer than 8 bits remain.
	 */
	public BitBuffer read(ByteBuf dst) throws IndexOutOfBoundsException {
		while (dst.writableBytes() > 0) {
			dst.writeByte(read(8));
		}
		return this;
	}

	public BitBuffer write(ByteBuf src) throws IndexOutOfBoundsException {
		while (src.readableBytes() > 0) {
			write((src.readByte() & 0xff), 8);
		}
		return this;
	}

	public static void main(final String... args) {
		ByteBuf byteBuf = Unpooled.buffer(4, 4);
		BitBuffer buffer = BitBuffer.newInstance(byteBuf);
		buffer.clear();
		buffer.write(false);
		buffer.write(0x15, 5);
		buffer.write(0x15, 5);
		buffer.write(0x15, 5);
		CodecUtils.printBufferHex(byteBuf.slice(0, 2));
		if (buffer.read())
			throw new RuntimeException("1st bit.");
		if (buffer.read(5) != 0x15)
			throw new RuntimeException("1st 5 bits.");
		if (buffer.read(5) != 0x15)
			throw new RuntimeException("2nd 5 bits.");
		if (buffer.read(5) != 0x15)
			throw new RuntimeException("3rd 5 bits.");

		buffer.clear();
		buffer.write(true);
		CodecUtils.printBufferHex(byteBuf.slice(0, 1), 4);
		if (buffer.read()==false)
			throw new RuntimeException("Failed at single bit.");

		buffer.clear();
		System.out.println("-----");

		// zero the buffer contents
		while (buffer.writableBytes() > 0)
			buffer.write(0, 8);
		buffer.clear();

		// Each i is written with exactly its bit length, e.g. i = 5 uses 3 bits, then read back
		// and compared.
		for (int i=2; i<Integer.MAX_VALUE; ++i) {

			int bits = 0;
			{
				int test = Integer.highestOneBit(i);
				while (test != 0) {
					test >>>= 1;
					++bits;
				}
			}

			buffer.write(i, bits);
			System.out.printf("[%d:%d] - ", i, bits);
			CodecUtils.printBufferHex(byteBuf, 4);

			int got = buffer.read(bits);
			if (got != i)
				throw new RuntimeException("Failed at: " + i + ", (" + bits + " bits).");
			buffer.clear();
		}
	}
}
