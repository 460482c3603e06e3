/*
 * Mutable result of an existence check: a flag and a size, where the size stays -1 when the
 * one-argument constructor is used.
 */
package kafka.tier.store;

/**
 * Whether an object exists in the object store and, when it does, its size in bytes.
 */
public class TierObjectAttribute {
    public boolean exist;
    public long size = -1L;

    public TierObjectAttribute(boolean exist) {
        this.exist = exist;
    }

    public TierObjectAttribute(boolean exist, long size) {
        this.exist = exist;
        this.size = size;
    }

    @Override
    public String toString() {
        return "TierObjectAttribute(exist=" + exist + ", size=" + size + ")";
    }
}
