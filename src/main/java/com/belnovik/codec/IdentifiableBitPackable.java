package com.belnovik.codec;

/** For {@link BitPackable} objects that may be preceded by an identifying signal.
 * This class will def the {@link BitPackable#put(BitBuffer)} to {@link #signal(BitBuffer)}
 * and then {@link #putRest(BitBuffer)}. And the {@link BitPackable#get(BitBuffer)} will first
 * check {@link #follows(BitBuffer)} before running {@link #getRest(BitBuffer)}. Handy for
 * alternative packet types, for example.
 */
public abstract class IdentifiableBitPackable implements BitPackable
{
    @Override
    public void get(BitBuffer buffer) {
        // Decoding is refused unless the signal is recognised. Whether follows consumes the signal
        // is up to the subclass.
        if ( ! follows(buffer)) throw new RuntimeException("Not following.");
        getRest(buffer);
    }

    protected abstract void getRest(BitBuffer buffer);

    public abstract boolean follows(BitBuffer buffer);

    @Override
    public void put(BitBuffer buffer) {
        // The signal is written first, so follows sees it before the rest when reading.
        signal(buffer);
        putRest(buffer);
    }

    protected abstract void putRest(BitBuffer buffer);

    public abstract void signal(BitBuffer buffer);
}
