package com.belnovik.codec;

import io.netty.buffer.ByteBuf;

import java.io.IOException;

public abstract class ByteSizedBitPackable extends IdentifiableBitPackable {

	/**
	 * -1 means nothing pending; otherwise the bytes still owed after get() or put() on the
	 * BitBuffer, handed over by the ByteBuf methods.
	 */
	private long byteCounter = -1;

	public abstract long size();

	protected abstract void setupSize();

	public final long remaining() {
		return byteCounter;
	}

	@Override
	public void get(final BitBuffer buffer) {

		if (byteCounter != -1)
			throw new IllegalStateException("Bytes pending.");

		final int remained = buffer.readableBytes();
		if (!follows(buffer))
			throw new RuntimeException("Not following.");
		// Subtracts what follows() consumed, e.g. size 10 with a 2-byte header read leaves 8
		// pending.
		byteCounter = size() + buffer.readableBytes() - remained;
		if (byteCounter < 0)
			throw new RuntimeException("Size underflow.");

		if (byteCounter != 0) {
			final int remained2 = buffer.readableBytes();

			getRest(buffer);

			// not certain that we got exactly the same bytes in that method
			byteCounter -= remained2 - buffer.readableBytes();
			if (byteCounter < 0)
				throw new RuntimeException("Size underflow.");
		}

		// A counter of 0 is stored as -1 so the ByteBuf methods report nothing pending.
		if (byteCounter == 0)
			byteCounter = -1;
	}

	/**
	 * A get() call by an owning object.
	 * @param in
	 * @return
	 */
	public int get(ByteBuf in) {

		// not started
		if (byteCounter == -1)
			return -1;

		// use 'writeIndex' as max limit
		in.markWriterIndex();
		// Caps the visible bytes to those still pending, e.g. 100 readable with 30 pending shows
		// 30; the writer index is restored below.
		if (in.readableBytes() > byteCounter) {
			in.writerIndex(in.readerIndex() + (int) byteCounter);
		}

		// update bytes pending
		final int read = in.readableBytes();
		byteCounter -= read;
		assert (byteCounter >= 0) : "Unexpected byte count after read: " + byteCounter;

		// update flag
		if (byteCounter == 0)
			byteCounter = -1;

		// process bytes (ignore read bytes)
		getMore(in);
		// getMore() must consume every visible byte.
		if (in.readableBytes() > 0)
			throw new RuntimeException("Partial processing in getMore()");
		in.resetWriterIndex();

		return read;
	}

	/**
	 * By default, doesn't read anything. The reader index is set to the writer index.
	 * @param buffer
	 */
	protected void getMore(ByteBuf buffer) {
		buffer.readerIndex(buffer.writerIndex());
	}

	@Override
	public void put(BitBuffer buffer) {

		if (byteCounter != -1)
			throw new IllegalStateException("Bytes pending.");

		// Runs first because size() is read below.
		setupSize();
		final int remained = buffer.writableBytes();

		// make sure header is added
		signal(buffer);
		// Subtracts what signal() wrote.
		byteCounter = size() + buffer.writableBytes() - remained;
		if (byteCounter < 0)
			throw new RuntimeException("Size overflow.");

		if (byteCounter != 0) {
			final int remained2 = buffer.writableBytes();

			putRest(buffer);

			// not certain that we put exactly the same bytes in that method
			byteCounter -= remained2 - buffer.writableBytes();
			if (byteCounter < 0)
				throw new RuntimeException("Size overflow.");
		}

		if (byteCounter == 0)
			byteCounter = -1;
	}

	/**
	 * A put() call by an owning object.
	 * @param in - writer index denotes readable
	 * @param out
	 * @return
	 */
	public int put(final ByteBuf in, final ByteBuf out) throws IOException {

		// not started
		if (byteCounter == -1)
			return -1;

		// not room for the rest of this
		if (in.readableBytes() > byteCounter)
			throw new IOException("Size overflow");

		// process bytes (ignore written bytes)
		in.markReaderIndex();
		putMore(in);
		if (in.readableBytes() > 0)
			throw new RuntimeException("Partial processing in putMore()");
		// Reset so the same bytes putMore() saw are copied to out.
		in.resetReaderIndex();
		final int written = in.readableBytes();
		out.writeBytes(in);

		// update bytes pending
		byteCounter -= written;
		assert (byteCounter >= 0) : "Unexpected byte count after read: " + byteCounter;

		// update flag
		if (byteCounter == 0)
			byteCounter = -1;

		return written;
	}

	protected void putMore(ByteBuf buffer) {
		buffer.readerIndex(buffer.writerIndex());
	}

}
