/*
 * Holds a chain of LockFreeNode segments and always works on the one stored in _cur$volatile,
 * which it reads and swaps through Unsafe at CUR_OFFSET. addTask, close and removeFirstOrNull
 * share one loop. Each reads the current node and tries the operation on it. When the node reports
 * it can no longer serve the request, the loop swings the field to next() and retries. getSize
 * reads only the current node's packed state word. The constructor installs a first node built
 * with arguments 8 and false, so the field is never null after construction.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicReferenceFieldUpdater;

import sun.misc.Unsafe;

public class ConcurrentTaskQueue {
    public static final AtomicReferenceFieldUpdater CUR_UPDATER = AtomicReferenceFieldUpdater.newUpdater(
            ConcurrentTaskQueue.class, Object.class, "_cur$volatile");
    public static final long CUR_OFFSET;
    
    private volatile Object _cur$volatile;

    static {
        try {
            // The offset is resolved once. rethrow lets any reflection failure leave the static
            // block unwrapped, and using it in a throw statement tells the compiler that
            // CUR_OFFSET is always assigned.
            CUR_OFFSET = UnsafeHolder.UNSAFE.objectFieldOffset(ConcurrentTaskQueue.class.getDeclaredField("_cur$volatile"));
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }

    public ConcurrentTaskQueue() {
        this._cur$volatile = new LockFreeNode(8, false);
    }

    public final boolean addTask(Runnable runnable) {
        while (true) {
            Object updater = CUR_UPDATER;
            updater.getClass();
            Unsafe unsafe = UnsafeHolder.UNSAFE;
            long offset = CUR_OFFSET;
            LockFreeNode lockFreeNode = (LockFreeNode) unsafe.getObjectVolatile(this, offset);
            // Result codes: 0 means the task was added and 2 makes addTask return false. 1 moves
            // the queue to the successor node, and any other value retries from a fresh read of
            // the field.
            int result = lockFreeNode.add(runnable);
            if (result == 0) {
                return true;
            }
            if (result != 1) {
                if (result != 2) {
                    continue;
                }
                return false;
            }
            LockFreeNode next = lockFreeNode.next();
            Unsafe casUnsafe;
            // The CAS is repeated only while it fails and the field still holds the old node. If
            // another thread has already advanced the field, this thread stops here and rereads on
            // the next outer pass.
            do {
                casUnsafe = UnsafeHolder.UNSAFE;
            } while (!casUnsafe.compareAndSwapObject(this, CUR_OFFSET, lockFreeNode, next)
                    && casUnsafe.getObjectVolatile(this, offset) == lockFreeNode);
        }
    }

    public final void close() {
        while (true) {
            Object updater = CUR_UPDATER;
            updater.getClass();
            Unsafe unsafe = UnsafeHolder.UNSAFE;
            long offset = CUR_OFFSET;
            LockFreeNode lockFreeNode = (LockFreeNode) unsafe.getObjectVolatile(this, offset);
            // A false result means this node cannot take the close, so the close is carried on to
            // the successor node.
            if (lockFreeNode.close()) {
                return;
            }
            LockFreeNode next = lockFreeNode.next();
            Unsafe casUnsafe;
            do {
                casUnsafe = UnsafeHolder.UNSAFE;
            } while (!casUnsafe.compareAndSwapObject(this, CUR_OFFSET, lockFreeNode, next)
                    && casUnsafe.getObjectVolatile(this, offset) == lockFreeNode);
        }
    }

    public final int getSize() {
        CUR_UPDATER.getClass();
        LockFreeNode lockFreeNode = (LockFreeNode) UnsafeHolder.UNSAFE.getObjectVolatile(this, CUR_OFFSET);
        lockFreeNode.getClass();
        // Subtraction binds tighter than &, so the 30-bit mask applies to tail minus head, which
        // keeps the count right across wrap-around. For example, tail 1 and head 0x3fffffff give 1
        // - 1073741823 = -1073741822, which masks to 2.
        long state = LockFreeNode.STATE.get(lockFreeNode);
        // Tail index sits in bits 30-59 of the state, head index in bits 0-29
        return 0x3fffffff & (int) ((state & 0xfffffffc0000000L) >> 30) - (int) (0x3fffffffL & state);
    }

    public final Object removeFirstOrNull() {
        while (true) {
            Object updater = CUR_UPDATER;
            updater.getClass();
            Unsafe unsafe = UnsafeHolder.UNSAFE;
            long offset = CUR_OFFSET;
            LockFreeNode lockFreeNode = (LockFreeNode) unsafe.getObjectVolatile(this, offset);
            Object first = lockFreeNode.removeFirst();
            // Any value other than the FROZEN sentinel, including null, is returned directly.
            // FROZEN moves the queue on to the successor node.
            if (first != LockFreeNode.FROZEN) {
                return first;
            }
            LockFreeNode next = lockFreeNode.next();
            Unsafe casUnsafe;
            do {
                casUnsafe = UnsafeHolder.UNSAFE;
            } while (!casUnsafe.compareAndSwapObject(this, CUR_OFFSET, lockFreeNode, next)
                    && casUnsafe.getObjectVolatile(this, offset) == lockFreeNode);
        }
    }

    /**
     * Throws th as an unchecked type through an unchecked generic cast, so checked exceptions pass
     * through without wrapping. It never returns normally.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
}
