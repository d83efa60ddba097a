package com.belnovik.codec;

/**
 * Objects that read and write themselves through a BitBuffer.
 */
public interface BitPackable {
	/**
	 * Reads this object from the buffer.
	 * @param buffer
	 */
	void get(final BitBuffer buffer);

	/**
	 * Writes this object to the buffer.
	 * @param buffer
	 */
	void put(final BitBuffer buffer);
}
