/*
 * Base for objects tracked by the interpreter heap. The constructor takes a free slot, collecting
 * garbage or growing the tables by 64 when none is left, stores the object and its kind there, and
 * records the slot index in poolIndex.
 */
package unnamed;

public class PooledObject {
    public short poolIndex;

    protected void reset() {}

    public PooledObject(byte kind) {
        // Marks the heap as changed before a slot is taken.
        Interpreter.state.heap.dirty = true;
        Heap heap = Interpreter.state.heap;
        int idx;

        // acquire a free slot, collecting garbage or growing the pool when none is left
        if (heap.objEntries[heap.objFree] == null) {
            // Free slots are chained through Slot.next from objFree; a null entry at objFree means
            // none are left.
            heap.collectGarbage();

            if (heap.objEntries[heap.objFree] == null) {
                int growBy = 64;
                int newCap = heap.objCapacity + growBy;

                Slot[] newEntries = new Slot[newCap];
                // The old last slot, at capacity - 1, is the null end of the chain, so it becomes
                // a new linked slot. Example: growing from 64 to 128 creates slots 63 to 126,
                // leaves 127 null, and sets objFree to 63.
                for (int j = heap.objCapacity - 2; j >= 0; j--) {
                    newEntries[j] = heap.objEntries[j];
                }
                for (int j = heap.objCapacity - 1; j < newCap - 1; j++) {
                    newEntries[j] = new Slot();
                    newEntries[j].next = j + 1;
                }
                newEntries[newCap - 1] = null;
                heap.objEntries = newEntries;

                PooledObject[] newObjects = new PooledObject[newCap];
                System.arraycopy(heap.objects, 0, newObjects, 0, heap.objCapacity - 1);
                heap.objects = newObjects;
                heap.script.objects = heap.objects;

                heap.objFree = heap.objCapacity - 1;
                heap.objCapacity = newCap;
            }
        }

        idx = heap.objFree;
        heap.objFree = heap.objEntries[heap.objFree].next;

        // store object
        heap.objects[idx] = this;

        // populate meta
        heap.objEntries[idx].typeId = kind;
        heap.objEntries[idx].mark = 0;

        // link kind chain
        heap.objEntries[idx].next = heap.objHeads[0];
        heap.objEntries[idx].owner = null;
        // Every new slot is pushed onto the chain at objHeads[0], whatever its kind.
        heap.objHeads[0] = idx;

        poolIndex = (short) idx;
    }
}
