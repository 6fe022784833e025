/*
 * Manages three slot pools for the interpreter, for field cells, pooled objects and arrays, each
 * with a free list and an allocated list threaded through Slot.next, and reclaims slots by mark
 * and sweep. allocateCell and allocateArray take a free slot; when the pool is exhausted they
 * collect first and then grow it by 64. collectGarbage marks what is reachable from the slots of
 * script.instanceClasses, the call frames and the locals. It uses releaseCell and releaseArray,
 * which set mark to -1, and passes objects to Interpreter.release. It then walks each allocated
 * list, freeing unmarked slots and clearing the mark on survivors.
 */
package unnamed;

public final class Heap {
    public Script script;
    public Slot[] refEntries;
    /**
     * Field values of each cell, null for a slot that holds no cell; the whole array is replaced
     * when the cell pool grows.
     */
    int[][] refFields;
    private int refCapacity;
    private int refFree;
    /**
     * Head of the allocated-cell list; the list ends at slot 0, whose null refFields entry stops
     * the sweep's walk.
     */
    private int[] refHeads;
    public Slot[] objEntries;
    public PooledObject[] objects;
    public int objCapacity;
    public int objFree;
    public int[] objHeads;
    public Slot[] arrEntries;
    Object[] arrays;
    private int arrCapacity;
    private int arrFree;
    private int[] arrHeads;
    /**
     * Free list of released cells with no fields, which keep their empty array so allocateCell can
     * hand them out again.
     */
    private int[] sizeHeads;
    private short gcCounter = 0;
    /**
     * Set by every allocation and cleared by collectGarbage, which does nothing while it is false.
     */
    public boolean dirty = false;

    /**
     * Each pool starts with 64 slots chained i to i+1 as its free list, with the last slot left
     * null as the end and the free pointer at 1. The cell and array pools therefore never hand out
     * slot 0, and 62 of their slots are usable.
     */
    Heap(int i, int j, int k) {
        refCapacity = 64;
        refFree = 1;
        refEntries = new Slot[64];
        for (int i1 = refCapacity - 2; i1 >= 0; i1--) {
            refEntries[i1] = new Slot();
            refEntries[i1].next = i1 + 1;
        }

        // Slot 0 stands for the null cell; marking it in advance makes releaseCell(0) return at
        // once.
        refEntries[0].mark = -1;
        refEntries[refCapacity - 1] = null;
        refFields = new int[refCapacity][];
        sizeHeads = new int[1];
        for (int i1 = 0; i1 >= 0; i1--)
            sizeHeads[0] = 0;

        refHeads = new int[32];
        objCapacity = 64;
        objFree = 1;
        objEntries = new Slot[64];
        for (int i1 = objCapacity - 2; i1 >= 0; i1--) {
            objEntries[i1] = new Slot();
            objEntries[i1].next = i1 + 1;
        }

        objEntries[objCapacity - 1] = null;
        objects = new PooledObject[objCapacity];
        objHeads = new int[32];
        arrCapacity = 64;
        arrFree = 1;
        arrEntries = new Slot[64];
        for (int i1 = arrCapacity - 2; i1 >= 0; i1--) {
            arrEntries[i1] = new Slot();
            arrEntries[i1].next = i1 + 1;
        }

        arrEntries[arrCapacity - 1] = null;
        arrays = new Object[arrCapacity];
        arrHeads = new int[32];
    }

    /**
     * Returns the index of a cell of type b with i fields, linked onto the allocated list with
     * mark 0 and no owner.
     */
    public final int allocateCell(byte b, int i) {
        dirty = true;
        int j;
        // sizeHeads has one entry, so only cells with 0 fields are recycled this way, and only
        // while that list is non-empty; all other requests take a fresh slot.
        if (i <= 0 && sizeHeads[i] != 0) {
            j = sizeHeads[i];
            sizeHeads[i] =
                    refEntries[j].next;
            for (int k = i - 1; k >= 0; k--)
                refFields[j][k] = 0;

        } else {
            // refEntries[refFree] is null only at the end of the free list, meaning no free slot
            // is left.
            if (refEntries[refFree] == null) {
                collectGarbage();
                // still no free slot after collecting: grow the pool by 64
                if (refEntries[refFree] == null) {
                    // From 64 to 128: slots 0 to 62 are copied, the old null end at 63 becomes the
                    // first free slot, 63 to 126 are chained, and 127 is the new end.
                    int newCapacity = refCapacity + 64;
                    Slot[] entries = new Slot[newCapacity];
                    for (int l1 = refCapacity - 2; l1 >= 0; l1--)
                        entries[l1] = refEntries[l1];

                    for (int l1 = refCapacity - 1; l1 < newCapacity - 1; l1++) {
                        entries[l1] = new Slot();
                        entries[l1].next = l1 + 1;
                    }

                    entries[newCapacity - 1] = null;
                    refEntries = entries;
                    int[][] fields = new int[newCapacity][];
                    System.arraycopy(refFields, 0, fields, 0, refCapacity - 1);
                    refFields = fields;
                    // The script holds its own reference to this array, so it must follow the
                    // replacement.
                    script.refFields = refFields;
                    refFree = refCapacity - 1;
                    refCapacity = newCapacity;
                }
            }

            refFields[refFree] = new int[i];
            j = refFree;
            refFree = refEntries[refFree].next;
        }
        refEntries[j].typeId = b;
        refEntries[j].mark = 0;
        // Pushes the cell onto the allocated list that the sweep walks.
        refEntries[j].next = refHeads[0];
        refEntries[j].owner = null;
        refHeads[0] = j;
        return j;
    }

    /**
     * Marks a cell reachable (mark -1) and then, recursively, whatever its fields refer to. A cell
     * that is already marked returns at once, which also ends cycles, and a cell with an owner
     * marks that object's slot as well.
     */
    public final void releaseCell(int cell) {
        if (refEntries[cell].mark == -1)
            return;
        refEntries[cell].mark = -1;
        if (refEntries[cell].owner != null)
            objEntries[((PooledObject) refEntries[cell].owner).poolIndex].mark = -1;
        FontData type;
        // Field slots from width down to 1 are scanned, each described by the kind byte one
        // position lower in the type's pixels; slot 0 is not scanned, and zero values are null
        // references.
        for (int i2 = (type = script.instanceClasses
                [refEntries[cell].typeId]).width; i2 != 0; i2--) {
            if (refFields[cell][i2] != 0)
                if (type.pixels[i2 - 1] == 16)
                    releaseCell(refFields[cell][i2]);
                else if (type.pixels[i2 - 1] == 64)
                    releaseArray(refFields[cell][i2]);
                else if (type.pixels[i2 - 1] == 48)
                    Interpreter.release(objects[refFields
                            [cell][i2]]);
        }

    }

    /**
     * Registers obj in the array pool and returns its index; a null obj maps to index 0 without
     * taking a slot or setting dirty.
     */
    public final int allocateArray(byte b, Object obj) {
        if (obj == null)
            return 0;
        dirty = true;
        if (arrEntries[arrFree] == null) {
            collectGarbage();
            // still no free slot after collecting: grow the pool by 64
            if (arrEntries[arrFree] == null) {
                // Grows the pool as allocateCell does, then re-points script.arrays at the new
                // table.
                int newCapacity = arrCapacity + 64;
                Slot[] entries = new Slot[newCapacity];
                for (int k1 = arrCapacity - 2; k1 >= 0; k1--)
                    entries[k1] = arrEntries[k1];

                for (int k1 = arrCapacity - 1; k1 < newCapacity - 1; k1++) {
                    entries[k1] = new Slot();
                    entries[k1].next = k1 + 1;
                }

                entries[newCapacity - 1] = null;
                arrEntries = entries;
                Object[] newArrays = new Object[newCapacity];
                System.arraycopy(arrays, 0,
                        newArrays, 0, arrCapacity - 1);
                arrays = newArrays;
                script.arrays = arrays;
                arrFree = arrCapacity - 1;
                arrCapacity = newCapacity;
            }
        }
        int j = arrFree;
        arrays[j] = obj;
        arrFree =
                arrEntries[arrFree].next;
        arrEntries[j].typeId = b;
        arrEntries[j].mark = 0;
        arrEntries[j].next = arrHeads[0];
        arrEntries[j].owner = null;
        arrHeads[0] = j;
        return j;
    }

    /**
     * Marks an array reachable, then its elements by type. An array of more than one dimension
     * holds indexes of sub-arrays, kind 16 holds cell indexes and kind 48 object indexes; other
     * kinds are not scanned.
     */
    public final void releaseArray(int obj) {
        if (arrEntries[obj].mark == -1)
            return;
        arrEntries[obj].mark = -1;
        if (arrEntries[obj].owner != null)
            objEntries[((PooledObject)
                    arrEntries[obj].owner).poolIndex].mark = -1;
        TypeSpec type;
        if ((type = script.typeSpecs[arrEntries[obj].typeId]).dims > 1) {
            int[] elements;
            if ((elements = (int[]) arrays[obj]) != null) {
                for (int i1 = elements.length - 1; i1 >= 0; i1--)
                    releaseArray(elements[i1]);
            }
            return;
        }
        if (type.kind == 16) {
            int[] elements;
            if ((elements = (int[]) arrays[obj]) != null) {
                for (int i1 = elements.length - 1; i1 >= 0; i1--)
                    releaseCell(elements[i1]);
            }
            return;
        }
        int[] elements;
        if (type.kind == 48 && (elements = (int[]) arrays[obj]) != null) {
            for (int i1 = elements.length - 1; i1 >= 0; i1--)
                Interpreter.release(objects[elements[i1]]);
        }
    }

    public final void collectGarbage() {
        // Skips the whole pass when nothing has been allocated since the last collection.
        if (!dirty)
            return;
        FontData[] types;
        // Roots held by each entry of script.instanceClasses except index 0: height slots, with
        // their kinds in alpha and their values in offsets.
        for (int i = (types = script.instanceClasses).length - 1; i != 0; i--) {
            for (int i1 = types[i].height - 1; i1 >= 0; i1--) {
                byte b = types[i].alpha[i1];
                int i2 = types[i].offsets[i1];
                if (b == 16)
                    releaseCell(i2);
                else if (b == 48)
                    Interpreter.release(objects[i2]);
                else if (b == 64)
                    releaseArray(i2);
            }

        }

        // Frame roots: the kinds and values of each frame below frameDepth, skipping a frame that
        // lacks either array.
        for (int i = script.frameDepth - 1; i >= 0; i--) {
            byte[] kinds = script.frames[i].bytes;
            int[] refs = script.frames[i].values;
            if (kinds != null && refs != null) {
                for (int i1 = 0; i1 < kinds.length; i1++)
                    if (kinds[i1] == 16)
                        releaseCell(refs[i1]);
                    else if (kinds[i1] == 64)
                        releaseArray(refs[i1]);
                    else if (kinds[i1] == 48)
                        Interpreter.release(objects[refs[i1]]);

            }
        }

        // Local roots: the values in script.stack, typed by script.localTypes.
        for (int i = 0; i < script.localTypes.length; i++)
            if (script.localTypes[i] == 16)
                releaseCell(script.stack[i]);
            else if (script.localTypes[i] == 64)
                releaseArray(script.stack[i]);
            else if (script.localTypes[i] == 48)
                Interpreter.release(objects[script.stack[i]]);

        // Runs last in the mark phase, before any slot is freed.
        GameEngine.releaseAll();
        // sweep: unmarked slots go back to the free lists, marked ones are kept and unmarked
        int keptRefs = 0;
        int keptObjs = 0;
        int keptArrs = 0;
        // A single pass over list 0, the only allocated list in use.
        for (int j = 0; j <= 0; j++) {
            int nextRef;
            // The next link is read before the slot may be relinked onto a free list.
            for (int i1 = refHeads[j]; refFields[i1] != null; i1 = nextRef) {
                nextRef = refEntries[i1].next;
                if (refEntries[i1].mark != -1) {
                    int size;
                    // A freed cell with fields drops its array and rejoins the general free list;
                    // one with no fields keeps its empty array and goes onto sizeHeads[0].
                    if ((size = refFields[i1].length) > 0) {
                        refFields[i1] = null;
                        refEntries[i1].next =
                                refFree;
                        refFree = i1;
                    } else {
                        refEntries[i1].next = sizeHeads[size];
                        sizeHeads[size] = i1;
                    }
                } else {
                    // Survivors have their mark cleared for the next collection and are prepended
                    // to a new list that starts from 0, so slot 0 stays its end.
                    refEntries[i1].mark = 0;
                    refEntries[i1].next = keptRefs;
                    keptRefs = i1;
                }
            }

            refHeads[j] = 0;
            int nextObj;
            for (int i2 = objHeads[j]; objects[i2] != null; i2 = nextObj) {
                nextObj = objEntries[i2].next;
                if (objEntries[i2].mark != -1) {
                    // The freed object's poolIndex is reset to 0, the null slot.
                    objects[i2].poolIndex = 0;
                    objects[i2] = null;
                    objEntries[i2].next = objFree;
                    objFree = i2;
                } else {
                    objEntries[i2].mark = 0;
                    objEntries[i2].next = keptObjs;
                    keptObjs = i2;
                }
            }

            objHeads[j] = 0;
            int nextArr;
            for (int i3 = arrHeads[j]; arrays[i3] != null; i3 = nextArr) {
                nextArr = arrEntries[i3].next;
                if (arrEntries[i3].mark != -1) {
                    arrays[i3] = null;
                    arrEntries[i3].next = arrFree;
                    arrFree = i3;
                } else {
                    arrEntries[i3].mark = 0;
                    arrEntries[i3].next = keptArrs;
                    keptArrs = i3;
                }
            }

            arrHeads[j] = 0;
        }

        // The rebuilt lists hold only survivors, in reverse order of the walk.
        refHeads[0] = keptRefs;
        objHeads[0] = keptObjs;
        arrHeads[0] = keptArrs;
        gcCounter = 0;
        dirty = false;
    }

}
