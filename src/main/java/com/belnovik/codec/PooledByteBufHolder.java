package com.belnovik.codec;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufHolder;
import io.netty.util.Recycler;

import java.nio.ByteOrder;

/** Utility for creating pooled {@link ByteBufHolder}s up, where you need to
 * deal with a {@link ByteBuf} as a wrapper.
 */
public abstract class PooledByteBufHolder<T extends PooledByteBufHolder> implements ByteBufHolder
{
    /**
     * Kept so copies and duplicates come from the same pool as this instance.
     */
    private final Recycler<T> recycler;
    private final Recycler.Handle<PooledByteBufHolder<T>> handle;

    protected ByteBuf buffer;

    protected PooledByteBufHolder(Recycler<T> recycler, Recycler.Handle<? extends PooledByteBufHolder<T>> handle) {
        this.recycler = recycler;
        this.handle = (Recycler.Handle<PooledByteBufHolder<T>>) handle;
    }

    /** Implementations should be declared as:
     * {@code public static MoodStringPacket newInstance(ByteBufAllocator alloc, int min, int max) {}}
     * {@code return newInstance(RECYCLER, alloc, min, max);}
     * Then use {@code MoodStringPacket.newInstance(...)} to get pooled not fresh instances.
     */
    protected static <H extends PooledByteBufHolder> H newInstance(Recycler<H> recycler, ByteBufAllocator alloc, int minCapacity, int maxCapacity) {
        return newInstance(recycler, alloc.buffer(minCapacity, maxCapacity));
    }

    /** The same as the one above except for the byte order.*/
    protected static <H extends PooledByteBufHolder> H newInstance(Recycler<H> recycler, ByteBufAllocator alloc, int minCapacity, int maxCapacity, ByteOrder order) {
        return newInstance(recycler, alloc.buffer(minCapacity, maxCapacity).order(order));
    }

    /** The same as two above but with a single capacity.*/
    protected static <H extends PooledByteBufHolder> H newInstance(Recycler<H> recycler, ByteBufAllocator alloc, int capacity) {
        return newInstance(recycler, alloc.buffer(capacity));
    }

    /** Will return a pooled instance wrapping the given buffer, without allocating a new one.
     * The instance keeps its {@code Recycler} handle to recycle itself. */
    protected static <H extends PooledByteBufHolder> H newInstance(Recycler<H> recycler, ByteBuf buffer) {
        // The instance may be a recycled one. Only buffer is reset here, so other fields hold
        // earlier values until set.
        final H instance = recycler.get();
        instance.buffer = buffer;
        return instance;
    }

    /** From {@link ByteBufHolder} interface.
     * Once the content is released through this holder down to a zero reference count,
     * the whole packet gets recycled so a new instance may be retrieved from the recycler.*/
    public ByteBuf content() {
        return buffer;
    }

    @Override
    public T copy() {
        return copyTo(newInstance(recycler, buffer.copy()));
    }

    @Override
    public T duplicate() {
        // The duplicate shares this buffer's memory and reference count, so releasing either
        // holder counts against both.
        return copyTo(newInstance(recycler, buffer.duplicate()));
    }

    @Override
    public int refCnt() {
        return buffer.refCnt();
    }

    @Override
    public T retain() {
        buffer.retain();
        return (T) this;
    }

    @Override
    public T retain(int increment) {
        buffer.retain(increment);
        return (T) this;
    }

    @Override
    public T touch() {
        buffer.touch();
        return (T) this;
    }

    @Override
    public T touch(Object hint) {
        buffer.touch(hint);
        return (T) this;
    }

    @Override
    public boolean release() {
        return release(1);
    }

    @Override
    public boolean release(int decrement) {
        // The holder goes back to the pool only once the content is fully released.
        if (buffer.release(decrement)) {
            if (buffer.refCnt() == 0) recycle();
            return true;
        } else return false;
    }
    /**
     * Use this instead of {@code release(int)} or {@code release(s)},
     * if you don't want to keep the recycled instance but discard it,
     * regardless of the buffer content's reference count.
     */
    public void recycle() {
        // Does not release the buffer. Calls that use the buffer fail until newInstance sets a new
        // one.
        buffer = null;
        handle.recycle(this);
    }

    /** Set the attributes of newSelf, from this instance. */
    protected T copyTo(T newSelf) {
        // Copies nothing by default. Subclasses override this to carry their own state into the
        // new instance.
        return newSelf;
    }
}
