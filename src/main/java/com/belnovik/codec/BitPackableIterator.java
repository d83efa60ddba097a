package com.belnovik.codec;

/**
 * Walks through consecutive byte-sized packables in a buffer, limited by a content size.
 */
public class BitPackableIterator<T extends ByteSizedBitPackable> {

	private BitBuffer buffer;
	private long contentSize;
	/**
	 * -1 means no size known; set only by a true follows() and reset by skip().
	 */
	private long nextSize = -1;

	public void setup(BitBuffer buffer, long contentSize) {
		this.buffer = buffer;
		this.contentSize = contentSize;
	}

	/**
	 * Checks whether the given object follows and determines the next size for 'skip()'.
	 *
	 * @return
	 */
	public boolean follows(T checkObject) {
		if (contentSize <= 0)
			return false;
		// Mark and reset keep the check from consuming anything.
		buffer.markReaderIndex();
		boolean follows = checkObject.follows(buffer);
		buffer.resetReaderIndex();
		nextSize = (follows ? checkObject.size() : -1L);
		if (follows && nextSize < 0)
			throw new RuntimeException("Negative size: " + nextSize);
		return follows;
	}

	/**
	 * Greedy consumption.
	 *
	 * @return
	 */
	public <T extends ByteSizedBitPackable> T get(T target) {
		target.get(buffer);
		// Once contentSize reaches 0 or less, follows() returns false.
		contentSize -= target.size();
		return target;
	}

	/**
	 * Effectively call skipBytes() on buffer. Next size should be determined with 'follows().'
	 */
	public void skip() {
		if (nextSize > Integer.MAX_VALUE)
			throw new UnsupportedOperationException("Cannot remove, too large: " + nextSize);
		if (nextSize == -1)
			throw new IllegalStateException("get() not called or returned false.");
		// readAlign(int) rejects 0, so a zero-size object cannot be skipped.
		buffer.readAlign((int) nextSize);
		contentSize -= nextSize;
		nextSize = -1;
	}

}
