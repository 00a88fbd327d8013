/*
 * A bounded ring buffer used as one segment of a growing queue, with both indices and two flags
 * packed into one state word. When add finds the ring full it freezes the ring; after that, add
 * returns 1 and removeFirst returns FROZEN, and the caller moves on through next, which copies the
 * live items into a ring of twice the capacity. Every public method is synchronized, so all
 * updates to state happen under the monitor.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicLongFieldUpdater;

/**
 * One ring of a task queue. Its state holds the head index (bits 0-29), the tail index (bits
 * 30-59), frozen (bit 60) and closed (bit 61). A full ring freezes and its items move to the next.
 */
public final class LockFreeNode {
    public static final AtomicLongFieldUpdater<LockFreeNode> STATE = AtomicLongFieldUpdater.newUpdater(LockFreeNode.class, "state");
    /** What {@link #removeFirst} gives once the ring is frozen. */
    public static final Object FROZEN = new Object();
    /**
     * A 30-bit mask, so each index can hold values from 0 to 1073741823.
     */
    private static final long MASK = 0x3fffffffL;
    private static final long FROZEN_BIT = 1L << 60;
    private static final long CLOSED_BIT = 1L << 61;

    private volatile long state;
    private final int capacity;
    private final boolean singleConsumer;
    private final Object[] items;
    private LockFreeNode next;

    public LockFreeNode(int capacity, boolean singleConsumer) {
        this.capacity = capacity;
        this.singleConsumer = singleConsumer;
        this.items = new Object[capacity];
    }

    private long head() {
        return state & MASK;
    }

    private long tail() {
        return (state >> 30) & MASK;
    }

    private void setIndices(long head, long tail) {
        // Replaces both indices while keeping the frozen and closed bits.
        STATE.set(this, (state & (FROZEN_BIT | CLOSED_BIT)) | ((tail & MASK) << 30) | (head & MASK));
    }

    /** 0 added, 1 frozen (add to the next ring), 2 closed. */
    public synchronized int add(Object item) {
        if ((state & CLOSED_BIT) != 0) {
            return 2;
        }
        if ((state & FROZEN_BIT) != 0) {
            return 1;
        }
        long head = head();
        long tail = tail();
        // Indices only grow, and an item's slot is its index modulo capacity. For example, with
        // capacity 4, head 2 and tail 6, the ring is full, so it freezes instead of overwriting
        // slot 2.
        if (tail - head == capacity) {
            STATE.set(this, state | FROZEN_BIT);
            return 1;
        }
        items[(int) (tail % capacity)] = item;
        setIndices(head, tail + 1);
        return 0;
    }

    /** The first item, null when empty, or FROZEN. */
    public synchronized Object removeFirst() {
        if ((state & FROZEN_BIT) != 0) {
            return FROZEN;
        }
        long head = head();
        if (head == tail()) {
            // head equal to tail means the ring is empty, which returns null, distinct from
            // FROZEN.
            return null;
        }
        int index = (int) (head % capacity);
        Object item = items[index];
        // The slot is cleared so the ring no longer keeps the removed item reachable.
        items[index] = null;
        setIndices(head + 1, tail());
        return item;
    }

    /** True once closed; false when frozen, as the next ring must be closed instead. */
    public synchronized boolean close() {
        if ((state & FROZEN_BIT) != 0) {
            return false;
        }
        STATE.set(this, state | CLOSED_BIT);
        return true;
    }

    /** Freezes this ring and gives the one that holds its items from now on. */
    public synchronized LockFreeNode next() {
        STATE.set(this, state | FROZEN_BIT);
        if (next == null) {
            // Built only on the first call; later calls return the same successor. Doubling the
            // capacity means, for example, that a full 4-item ring fits in 8 slots, so these adds
            // cannot freeze the new ring.
            next = new LockFreeNode(capacity * 2, singleConsumer);
            for (long index = head(); index < tail(); index++) {
                next.add(items[(int) (index % capacity)]);
            }
            // The closed state is carried over, so the successor refuses new items too.
            if ((state & CLOSED_BIT) != 0) {
                next.close();
            }
        }
        return next;
    }
}
