/*
 * Wraps references into the interpreter heap as pooled handles and converts between handles and
 * pool or heap indices. box and boxOf keep one handle per heap slot by storing it as the slot's
 * owner and reusing it afterwards. unbox checks kind and subtype before giving back the heap
 * index. resolve turns a handle into the stored object or array, and reset releases the entry when
 * the handle's pool slot is reset.
 */
package unnamed;

/**
 * A handle to a cell, object or array slot of the interpreter heap. kind 16 is a cell, 48 an
 * object, 64 an array; reset releases the referenced entry by kind.
 */
public final class ValueHandle extends PooledObject {
    public byte kind;
    public byte subtype;
    private int index;

    protected final void reset() {
        if (this.kind == 48) {
            Interpreter.release(Interpreter.state.objects[this.index]);
        } else if (this.kind == 16) {
            Interpreter.state.heap.releaseCell(this.index);
        } else if (this.kind == 64) {
            Interpreter.state.heap.releaseArray(this.index);
        }
    }

    private ValueHandle(byte kind, byte subtype, int index) {
        super((byte) 0);
        this.kind = kind;
        this.index = index;
        this.subtype = subtype;
    }

    /**
     * Returns the pool index of the handle for a heap entry. An object entry with subtype 0 and a
     * nonzero index is itself a ValueHandle, so its own pool index is returned. Otherwise kind
     * must be 16, 48 or 64 so a slot is found, and the slot's handle is created on first use.
     */
    public static int box(byte kind, byte subtype, int index) {
        if (kind == 48 && subtype == 0 && index != 0) {
            return ((ValueHandle) Interpreter.state.objects[index]).poolIndex;
        }
        Slot s = null;
        if (kind == 16) {
            s = Interpreter.state.heap.refEntries[index];
        } else if (kind == 48) {
            s = Interpreter.state.heap.objEntries[index];
        } else if (kind == 64) {
            s = Interpreter.state.heap.arrEntries[index];
        }
        if (s.owner == null) {
            s.owner = new ValueHandle(kind, subtype, index);
        }
        return ((PooledObject) s.owner).poolIndex;
    }

    /**
     * Returns 0 for null and v's pool index for object subtype 0. A kind mismatch or a failed
     * subtype check prints the error and returns -1.
     */
    public static int unbox(byte kind, byte subtype, ValueHandle v) {
        if (v == null) {
            return 0;
        }
        if (kind == 48 && subtype == 0) {
            return v.poolIndex;
        }
        try {
            if (kind != v.kind) {
                throw new Exception("com.ama.dotama.services.Object implementation: ilegal unboxing");
            }
            // Kinds below 16 return the index unchecked, and index 0 counts as null, returning 0
            // before any subtype check.
            if ((kind & -16) == 0) {
                return v.index;
            }
            if (v.index == 0) {
                return 0;
            }
            if (kind == 16) {
                if (!Interpreter.state.isSubclass(v.subtype, subtype)) {
                    throw new Exception("com.ama.dotama.services.Object implementation: ilegal unboxing");
                }
            } else if (kind == 48) {
                if (!Interpreter.isCompatible(v.subtype, subtype)) {
                    throw new Exception("com.ama.dotama.services.Object implementation: ilegal unboxing");
                }
            } else if (kind == 64 && !Interpreter.state.isAssignable(v.subtype, subtype)) {
                throw new Exception("com.ama.dotama.services.Object implementation: ilegal unboxing");
            }
            return v.index;
        } catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }

    public static boolean same(ValueHandle v1, ValueHandle v2) {
        // Equal by identity, or by matching index, kind and subtype.
        return (v1 == v2) || (v1 != null && v2 != null && v1.index == v2.index && v1.kind == v2.kind && v1.subtype == v2.subtype);
    }

    public static Object resolve(ValueHandle v) {
        if (v == null || v.kind != 48) {
            if (v == null || v.kind != 64) {
                return null;
            }
            return Interpreter.state.arrays[v.index];
        }
        return Interpreter.state.objects[v.index];
    }

    public static ValueHandle boxOf(byte kind, byte subtype, PooledObject v1) {
        // A null object gets a new handle with index 0 on each call. Otherwise the handle cached
        // on the slot at the object's pool index is reused, so an existing owner keeps the subtype
        // it was created with.
        if (v1 == null) {
            return new ValueHandle((byte) 48, subtype, 0);
        }
        Slot s = Interpreter.state.heap.objEntries[v1.poolIndex];
        if (s.owner == null) {
            s.owner = new ValueHandle((byte) 48, subtype, v1.poolIndex);
        }
        return (ValueHandle) s.owner;
    }
}
