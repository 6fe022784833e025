/*
 * Reads a packed index resource into a table of numbered entries, then builds, shares and frees
 * the objects made from those entries on demand. The constructor parses the index into byte
 * headers and per-handle arrays. Each collect or collectRoots call then runs retain to mark the
 * roots and their dependencies into one ordered load list. It then runs sweep, which frees entries
 * left with no count, places release markers, and reads each run of needed bytes from numbered
 * data files into a shared buffer for loadRange and createObject to turn into objects. unreference
 * puts entries whose count reaches zero on a zero list, which the next sweep frees. All state is
 * static, so constructing an instance only sets it up.
 */
package unnamed;

import java.io.IOException;
import java.io.InputStream;

public final class Registry extends PooledObject {
    /**
     * These are defaults. The constructor replaces the two paths and the two capacities with
     * ConfigLoader.constants entries 0 to 3 when those are set, and each path gains a leading
     * slash.
     */
    private static String resourcePath = "/res";
    private static String dataPath = "/data";
    /**
     * Size of the index byte array. After parsing it is cut down to the bytes actually written.
     */
    private static int indexCapacity = 65536;
    /**
     * Size of the shared read buffer. After parsing it grows to the largest non-inline entry, so
     * any single entry fits.
     */
    private static int dataCapacity = 32768;
    /**
     * Length of the three blob-table arrays. allocHandle doubles it when the free list reaches the
     * last slot.
     */
    private static int handleCount = 64;
    /**
     * Holds the headers of all entries and the data of inline entries. A group slot takes 6 bytes
     * and a member takes 7; getType through getOffset and getAuxLow/getAuxHigh read the fields.
     */
    private static byte[] index;
    private static byte[] buffer;
    /**
     * Entry count read from the first block. It sizes the per-handle arrays, and because it is one
     * past the last valid handle it also marks the end of the zero list in links.
     */
    private static int sentinel;
    /**
     * The built object for each handle, or an Integer blob handle for non-inline type 9 entries.
     * It is null while the entry is not built.
     */
    public static Object[] objects;
    /**
     * A positive value counts deep references. A negative value means the entry sits on the zero
     * list and holds minus its predecessor there, or minus sentinel at the head.
     */
    private static short[] refCounts;
    /**
     * Position of each handle's header in index, read as unsigned 16-bit. Handles no group covers
     * keep 0 and so share handle 0's type-0 header.
     */
    private static short[] offsets;
    /**
     * Ends of the list of entries whose count dropped to zero. Forward links run through links,
     * and back links through refCounts.
     */
    private static int zeroHead;
    private static int zeroTail;
    /**
     * Start of the load list during sweep. Each flush moves it to the first node not yet built.
     */
    private static int listHead;
    /**
     * Last node of the load list. Its links value is 0, just like an unlisted entry, so retain
     * compares against it to tell the two apart.
     */
    private static int pendingTail;
    /**
     * Next pointer for both lists. In the load list a positive value is the next entry, a negative
     * value -h is a release marker for h, and 0 ends the list. While retain builds the list,
     * links[0] holds its head.
     */
    private static short[] links;
    /**
     * Has three uses. During retain it is the list position an entry's insertion walk starts from.
     * After propagate it is the entry an uncounted object must outlive. For a release marker -h,
     * backLinks[h] is the node that follows the marker.
     */
    private static short[] backLinks;
    /**
     * Blob table: a byte array and start offset per blob handle, plus a singly linked free list
     * through nextFree with freeHandle as its head.
     */
    private static byte[][] handleData;
    private static int[] handleParam;
    private static int[] nextFree;
    private static int freeHandle;
    /**
     * The first-member field of group slot 2, read once parsing ends.
     */
    static int rootHandle;
    /**
     * Reused scratch space for decoding two-byte text, grown when a longer string arrives.
     */
    private static char[] charBuffer;
    /**
     * Number of data files. chunkOffsets holds chunkTotal+1 ascending global offsets, and the file
     * named dataPath plus k covers offsets from chunkOffsets[k] up to chunkOffsets[k+1].
     */
    private static int chunkTotal;
    private static int[] chunkOffsets;
    /**
     * The data file now open in dataStream, and the global offset of its next unread byte.
     */
    private static int chunkIndex;
    private static InputStream dataStream;
    private static int streamPos;

    public Registry() {
        super((byte) 6);
        String resPath = (String) ConfigLoader.constants[0];
        if (resPath != null) resourcePath = new StringBuffer().append("/").append(resPath).toString();
        String dPath = (String) ConfigLoader.constants[1];
        if (dPath != null) dataPath = new StringBuffer().append("/").append(dPath).toString();
        Integer n = (Integer) ConfigLoader.constants[2];
        if (n != null) indexCapacity = n.intValue();
        n = (Integer) ConfigLoader.constants[3];
        if (n != null) dataCapacity = n.intValue();

        // When the index resource is missing, none of the tables are built.
        InputStream resourceStream = Registry.class.getResourceAsStream(resourcePath);
        if (resourceStream != null) {
            charBuffer = new char[32];
            resize(2, indexCapacity, false);
            // Tracks the largest non-inline entry so the buffer can be grown afterwards to hold
            // any single one.
            int maxObjSize = dataCapacity;
            resize(3, dataCapacity, false);
            initHandles();
            int indexPos = 0;
            // Any read or parse failure ends parsing silently. The tables keep what was built so
            // far, and the index trim and buffer growth below are skipped.
            try {
                int type;
                // each block: type byte, 32-bit little-endian length, payload
                while ((type = resourceStream.read()) != -1) {
                    // readChunk fills buffer with the first part of the payload and returns how
                    // many payload bytes are still in the stream. bufPos restarts at 0 for every
                    // block.
                    int remaining = readChunk(resourceStream, (resourceStream.read() & 0xff) | (resourceStream.read() & 0xff) << 8 | (resourceStream.read() & 0xff) << 16 | (resourceStream.read() & 0xff) << 24, 0);
                    int bufPos = 0;
                    switch (type) {
                        case 1:
                            // Type 1 block layout: one skipped byte, a 16-bit entry count, an
                            // 8-bit file count, then file count plus one 24-bit offsets.
                            bufPos++;
                            sentinel = (buffer[1] & 0xff) | (buffer[2] & 0xff) << 8;
                            resize(4, sentinel, false);
                            objects = new Object[sentinel];
                            refCounts = new short[sentinel];
                            offsets = new short[sentinel];
                            // Handle 0 gets a header of type 0. retain, propagate and unreference
                            // therefore ignore it, and 0 can serve as the list terminator.
                            offsets[0] = (short) indexPos;
                            index[indexPos] = 0;
                            indexPos = 6;
                            // slots 1..15 are group entries holding their first member and member count
                            for (int i = 1; i <= 15; i++) {
                                offsets[i] = (short) indexPos;
                                index[indexPos] = -1;
                                indexPos += 6;
                            }
                            // Example: a file count of 2 reads three offsets from buffer bytes 4
                            // to 12. These give the starts of data files 0 and 1 and the end of
                            // file 1.
                            chunkTotal = buffer[3] & 0xff;
                            bufPos += 3;
                            chunkOffsets = new int[chunkTotal + 1];
                            for (int i = 0; i <= chunkTotal; i++) {
                                chunkOffsets[i] = (buffer[bufPos] & 0xff) | (buffer[bufPos + 1] & 0xff) << 8 | (buffer[bufPos + 2] & 0xff) << 16;
                                bufPos += 3;
                            }
                            break;
                        case 2:
                            // A type 2 block describes one group. It holds the group number, the
                            // flags, an optional shared 16-bit size (flag 4), an optional 24-bit
                            // start in the data files (when flag 1 is clear), the first member and
                            // member count, then the members.
                            int group = buffer[bufPos++];
                            // The flags are stored in the group slot and copied into every member
                            // header, so all members of a group share them.
                            int flags = index[offsets[group] + 1] = buffer[bufPos++];
                            int entrySize = 0;
                            if ((flags & 4) != 0) {
                                entrySize = (buffer[bufPos] & 0xff) | (buffer[bufPos + 1] & 0xff) << 8;
                                bufPos += 2;
                            }
                            int start = 0;
                            if ((flags & 1) == 0) {
                                start = (buffer[bufPos] & 0xff) | (buffer[bufPos + 1] & 0xff) << 8 | (buffer[bufPos + 2] & 0xff) << 16;
                                bufPos += 3;
                            }
                            // Group slot bytes 2-3 receive the first member and bytes 4-5 the
                            // count; getAuxLow and getAuxHigh read them back.
                            index[offsets[group] + 2] = buffer[bufPos];
                            index[offsets[group] + 2 + 1] = buffer[bufPos + 1];
                            int entryIndex = (buffer[bufPos] & 0xff) | (buffer[bufPos + 1] & 0xff) << 8;
                            bufPos += 2;
                            index[offsets[group] + 4] = buffer[bufPos];
                            index[offsets[group] + 4 + 1] = buffer[bufPos + 1];
                            int entryCount = (buffer[bufPos] & 0xff) | (buffer[bufPos + 1] & 0xff) << 8;
                            int endIndex = entryIndex + entryCount;
                            bufPos += 2;
                            // Each member gets a 7-byte header. It holds the group number as its
                            // type, the flags, a 16-bit ref when flag 8 or 16 is set, and a 24-bit
                            // data offset.
                            while (entryIndex < endIndex) {
                                offsets[entryIndex] = (short) indexPos;
                                index[indexPos] = (byte) group;
                                index[indexPos + 1] = (byte) flags;
                                if ((flags & 24) != 0) {
                                    index[indexPos + 2] = buffer[bufPos];
                                    index[indexPos + 2 + 1] = buffer[bufPos + 1];
                                    bufPos += 2;
                                }
                                // Without flag 4, each member carries its own 16-bit size.
                                if ((flags & 4) == 0) {
                                    entrySize = (buffer[bufPos] & 0xff) | (buffer[bufPos + 1] & 0xff) << 8;
                                    bufPos += 2;
                                }
                                int fieldPos = indexPos + 4;
                                if ((flags & 1) == 0) {
                                    index[fieldPos] = (byte) start;
                                    index[fieldPos + 1] = (byte) (start >> 8);
                                    index[fieldPos + 2] = (byte) (start >> 16);
                                    // Non-inline members sit back to back, so a member's size is
                                    // the next member's offset minus its own. For example, start
                                    // 1000 with sizes 40 and 60 gives offsets 1000 and 1040 and a
                                    // terminator at 1100.
                                    start += entrySize;
                                    if (entrySize > maxObjSize) maxObjSize = entrySize;
                                }
                                indexPos += 7;
                                if ((flags & 1) != 0) {
                                    // inline entry: its data is stored in the index right after the header
                                    index[fieldPos] = (byte) indexPos;
                                    index[fieldPos + 1] = (byte) (indexPos >> 8);
                                    index[fieldPos + 2] = (byte) (indexPos >> 16);
                                    // If the buffer cannot hold this member's data plus 4 more
                                    // bytes, readChunk moves the unread tail from bufPos to the
                                    // front of buffer and refills the rest from the stream.
                                    if (remaining > 0 && bufPos + entrySize + 4 > dataCapacity) {
                                        remaining = readChunk(resourceStream, remaining, dataCapacity - bufPos);
                                        bufPos = 0;
                                    }
                                    System.arraycopy(buffer, bufPos, index, indexPos, entrySize);
                                    indexPos += entrySize;
                                    bufPos += entrySize;
                                }
                                ++entryIndex;
                            }
                            // Terminator header after the last member, so getSize of the last
                            // member has a following offset; an inline one points past its own
                            // header, as a member's data offset would.
                            offsets[endIndex] = (short) indexPos;
                            index[indexPos] = (byte) group;
                            index[indexPos + 1] = (byte) flags;
                            if ((flags & 1) == 0) {
                                index[indexPos + 4] = (byte) start;
                                index[indexPos + 4 + 1] = (byte) (start >> 8);
                                index[indexPos + 4 + 2] = (byte) (start >> 16);
                                indexPos += 7;
                            } else {
                                index[indexPos + 4] = (byte) (indexPos + 7);
                                index[indexPos + 4 + 1] = (byte) (indexPos + 7 >> 8);
                                index[indexPos + 4 + 2] = (byte) (indexPos + 7 >> 16);
                                indexPos += 7;
                            }
                    }
                }
                resourceStream.close();
                // The index is trimmed to the bytes actually written. resize without keep returns
                // a fresh array, so the old contents are copied back by hand.
                if (indexPos < indexCapacity) {
                    byte[] oldIndex = index;
                    indexCapacity = indexPos;
                    resize(2, indexCapacity, false);
                    System.arraycopy(oldIndex, 0, index, 0, indexCapacity);
                }
                // Growing the buffer here lets sweep read any single non-inline entry in one
                // piece.
                if (maxObjSize > dataCapacity) {
                    dataCapacity = maxObjSize;
                    resize(3, dataCapacity, false);
                }
            } catch (Throwable e) {
            }
            // The first-member field of group slot 2.
            rootHandle = getAuxLow(2);
        }
        // Set before the first sweep, whose heap collection keeps the engine's cache.
        GameEngine.cache = this;
        // Handle 11 is a group slot, so this retains and builds every member of group 11 in one
        // pass.
        collect(11);
    }

    /**
     * Refills buffer from the block payload and returns the payload bytes left unread. A positive
     * offset first moves the last offset bytes of buffer to the front, so data not yet consumed
     * stays in order. With dataCapacity 32768: remaining 50000 and offset 0 reads 32768 bytes and
     * returns 17232. Then remaining 17232 and offset 100 keeps 100 tail bytes, reads 17232 and
     * returns 0.
     */
    private static int readChunk(InputStream inputStream, int remaining, int offset) throws IOException {
        int pos = 0;
        if (offset > 0) {
            System.arraycopy(buffer, dataCapacity - offset, buffer, 0, offset);
            pos = offset;
        } else {
            offset = 0;
        }
        // The loop below repeats read until the limit is reached, because InputStream.read may
        // return fewer bytes than asked for.
        int limit = remaining < dataCapacity - offset ? remaining + offset : dataCapacity;
        while ((pos += inputStream.read(buffer, pos, limit - pos)) < limit);
        return remaining - limit + offset;
    }

    /**
     * Byte 0 of the header: the group number for members, -1 for group slots, and 0 for handle 0
     * and any handle whose offset stayed 0.
     */
    private static int getType(int handle) {
        return index[offsets[handle] & 0xffff];
    }

    /**
     * The size comes from the next handle's offset; the constructor's terminator header supplies
     * this for the last member. For inline entries the next 7-byte header lies between the two
     * data starts, so data at 107 and next data at 119 give 119-107-7 = 5.
     */
    private static int getSize(int handle) {
        return (getFlags(handle) & 1) != 0 ? getOffset(handle + 1) - getOffset(handle) - 7 : getOffset(handle + 1) - getOffset(handle);
    }

    private static int getFlags(int handle) {
        return index[(offsets[handle] & 0xffff) + 1];
    }

    /**
     * Unsigned 16-bit handle stored in bytes 2-3 of a member header.
     */
    private static int getRef(int handle) {
        int slot = (offsets[handle] & 0xffff) + 2;
        return (index[slot] & 0xff) | (index[slot + 1] & 0xff) << 8;
    }

    /**
     * The 24-bit data position. For non-inline entries it is a global offset into the data files;
     * for inline ones it is a position inside index.
     */
    private static int getOffset(int handle) {
        int slot = (offsets[handle] & 0xffff) + 4;
        return (index[slot] & 0xff) | (index[slot + 1] & 0xff) << 8 | (index[slot + 2] & 0xff) << 16;
    }

    /**
     * Reads exactly count bytes from dataStream into the start of target. It advances streamPos so
     * it stays equal to the global offset of the next unread byte.
     */
    private static void readStream(byte[] target, int offset, int count) throws IOException {
        int pos = 0;
        int limit = count;
        while ((pos += dataStream.read(target, pos, limit - pos)) < limit);
        streamPos += count;
    }

    /**
     * Reads a group slot's first member (here) or member count (getAuxHigh). offsets is not
     * masked, because all group slots sit within the first 96 bytes of index.
     */
    private static int getAuxLow(int handle) {
        int slot = offsets[handle] + 2;
        return (index[slot] & 0xff) | (index[slot + 1] & 0xff) << 8;
    }

    private static int getAuxHigh(int handle) {
        int slot = offsets[handle] + 4;
        return (index[slot] & 0xff) | (index[slot + 1] & 0xff) << 8;
    }

    /**
     * Marks handle as needed for this pass and, if its object is not built yet, links it into the
     * load list. Group slots and lists pass the call to every member. Entries with flag 8 or 16
     * retain their ref first. deep adds one to the count of each plain entry reached. A
     * flag-8-only ref of an owner still to be built is retained without counting. owner is the
     * entry whose build needs this one.
     */
    private static void retain(int handle, int owner, boolean deep) {
        int type = getType(handle);
        if (type == 0) return;
        if (refCounts[handle] < 0) {
            // take the entry out of the zero-reference list
            if (handle == zeroHead) {
                if (handle == zeroTail) {
                    zeroTail = 0;
                    zeroHead = 0;
                } else {
                    zeroHead = links[handle];
                }
            } else if (handle == zeroTail) {
                // Removing the tail: its back link in refCounts is the predecessor, which becomes
                // the new tail.
                zeroTail = -refCounts[handle];
                links[zeroTail] = (short) sentinel;
            } else {
                // Removing a middle entry: the predecessor is spliced to the successor, and the
                // successor takes over this entry's back link.
                links[-refCounts[handle]] = links[handle];
                refCounts[links[handle]] = refCounts[handle];
            }
            // Cleared so that the links==0 test below treats the entry as not yet listed.
            links[handle] = 0;
            refCounts[handle] = 0;
        }
        int flags = getFlags(handle);
        // An entry is unvisited when links is 0 and it is not the list tail. Entries with flag 8
        // or 16 get sentinel in links before recursing; plain entries overwrite it when they are
        // linked in.
        if (links[handle] == 0 && handle != pendingTail) {
            if ((flags & 0x18) != 0) {
                links[handle] = (short) sentinel;
                if (type != -1 && type != 6) {
                    if ((flags & 0x10) != 0) {
                        retain(getRef(handle), handle, deep);
                    } else if (objects[handle] == null) {
                        retain(getRef(handle), handle, false);
                    }
                } else if (type == 6) {
                    // A group slot holds its first member where a ref would be; only a list has one.
                    retain(getRef(handle), owner, deep);
                }
            }
            if (type == -1) {
                int member = getAuxLow(handle);
                int end = member + getAuxHigh(handle);
                for (; member < end; member++) {
                    retain(member, owner, deep);
                }
            } else if (type == 6) {
                int pos = getOffset(handle);
                int end = pos + (((index[pos] & 0xff) | (index[pos + 1] & 0xff) << 8) << 1) + 2;
                pos += 2;
                for (; pos < end; pos += 2) {
                    retain((index[pos] & 0xff) | (index[pos + 1] & 0xff) << 8, owner, deep);
                }
            } else {
                // An entry already built only takes the count, since it needs no loading.
                if (deep) ++refCounts[handle];
                if (objects[handle] != null) return;
                // The insertion walk starts at backLinks[handle], where 0 means the head in
                // links[0]. Non-inline entries are kept in ascending handle order among
                // themselves, skipping over inline ones. Inline entries go into the leading run
                // before the first non-inline entry.
                short prev = backLinks[handle];
                if ((flags & 1) == 0) {
                    for (; links[prev] != 0; prev = links[prev]) {
                        if ((getFlags(links[prev]) & 1) == 0) {
                            if (handle <= links[prev]) break;
                            backLinks[handle] = links[prev];
                        }
                    }
                } else {
                    while (links[prev] != 0 && handle > links[prev] && (getFlags(links[prev]) & 1) != 0) {
                        prev = links[prev];
                    }
                }
                // Example: with list 3 -> 8 (both non-inline) and handle 5 starting from 0, the
                // walk stops before 8, giving 3 -> 5 -> 8.
                links[handle] = links[prev];
                // Appending at the end records the new tail.
                if (links[handle] == 0) pendingTail = handle;
                if (prev == 0) {
                    links[listHead] = (short) handle;
                } else {
                    links[prev] = (short) handle;
                }
                // After this, a non-inline entry's backLinks points at itself, so an owner that
                // starts its walk there lands after it.
                if ((flags & 1) == 0 && handle > backLinks[handle]) {
                    backLinks[handle] = (short) handle;
                }
            }
        } else if (deep) {
            // Revisit within a pass: plain entries only add the count and follow a counted ref,
            // while group slots and lists pass the count on to their members.
            if (type == -1) {
                int member = getAuxLow(handle);
                int end = member + getAuxHigh(handle);
                for (; member < end; member++) {
                    retain(member, owner, deep);
                }
            } else if (type == 6) {
                int pos = getOffset(handle);
                int end = pos + (((index[pos] & 0xff) | (index[pos + 1] & 0xff) << 8) << 1) + 2;
                pos += 2;
                for (; pos < end; pos += 2) {
                    retain((index[pos] & 0xff) | (index[pos + 1] & 0xff) << 8, owner, deep);
                }
            } else {
                ++refCounts[handle];
                if ((flags & 0x10) != 0) {
                    retain(getRef(handle), handle, deep);
                }
            }
        }
        // While both still need building, the owner's walk start is raised to the dependency's, so
        // the owner is inserted after it.
        if (objects[handle] == null && objects[owner] == null && owner != 0 && backLinks[handle] > backLinks[owner]) {
            backLinks[owner] = backLinks[handle];
        }
    }

    /**
     * Runs after marking, over every listed entry, to decide when uncounted entries can be
     * released. An entry with count 0 gets in backLinks the entry that needed it (root), or itself
     * when root is 0; counted entries get 0. An owner not yet built passes itself as root to its
     * ref, while group slots and lists pass their own root through.
     */
    private static void propagate(int handle, int root) {
        if (handle == 0) return;
        int type = getType(handle);
        if (type == 0) return;
        int flags = getFlags(handle);
        if ((flags & 24) != 0) {
            if (type != -1 && type != 6) {
                if (objects[handle] == null && root == 0) {
                    propagate(getRef(handle), handle);
                }
            } else {
                propagate(getRef(handle), root);
            }
        }
        if (type == -1) {
            int member = getAuxLow(handle);
            int end = member + getAuxHigh(handle);
            for (; member < end; member++) {
                propagate(member, root);
            }
            return;
        }
        if (type == 6) {
            int pos = getOffset(handle);
            int end = pos + (((index[pos] & 0xff) | (index[pos + 1] & 0xff) << 8) << 1) + 2;
            pos += 2;
            for (; pos < end; pos += 2) {
                propagate((index[pos] & 0xff) | (index[pos + 1] & 0xff) << 8, root);
            }
            return;
        }
        if (refCounts[handle] == 0) {
            backLinks[handle] = root == 0 ? (short) handle : (short) root;
        } else {
            backLinks[handle] = 0;
        }
    }

    /**
     * A negative handle yields null instead of an array index error.
     */
    public static Object getObject(int handle) {
        return handle < 0 ? null : objects[handle];
    }

    /**
     * Starts a pass with an empty load list, counts and marks handle plus everything it depends
     * on, then sweeps.
     */
    public static void collect(int handle) {
        listHead = pendingTail = 0;
        retain(handle, 0, true);
        sweep();
    }

    /**
     * Same as collect but for several roots, so all their loads share one sweep.
     */
    public static void collectRoots(int[] handles) {
        listHead = pendingTail = 0;
        for (int i = 0; i < handles.length; ++i) {
            retain(handles[i], 0, true);
        }
        sweep();
    }

    /**
     * Finishes a pass. It frees the zero list, lets the engine collect garbage, computes release
     * points, then reads and builds the listed entries in runs that fit the buffer. Any exception
     * is swallowed and stops the pass.
     */
    private static void sweep() {
        try {
            // links[0] holds the head of the list built by retain
            listHead = links[0];
            links[0] = 0;
            // The zero list ends at sentinel, so an empty list starts there and is skipped.
            // Entries still on it were not retained again after their count hit zero. Their
            // objects are dropped, and non-inline type 9 entries return their blob handles.
            int ptr = zeroHead != 0 ? zeroHead : sentinel;
            while (ptr != sentinel) {
                if ((getFlags(ptr) & 1) == 0 && getType(ptr) == 9) {
                    freeHandle((Integer) objects[ptr]);
                }
                objects[ptr] = null;
                short next = links[ptr];
                links[ptr] = 0;
                refCounts[ptr] = 0;
                ptr = next;
            }
            // Runs after the dropped objects are unlinked and before any new ones are built.
            if (GameEngine.instance != null) {
                GameEngine.collectGarbage();
            }
            // No markers exist yet, so following plain links visits every listed entry.
            for (ptr = listHead; ptr != 0; ptr = links[ptr]) {
                propagate(ptr, 0);
            }
            // insert release markers (negative entries) after the last user of each unreferenced object
            int node = listHead;
            while (node != 0) {
                if (node > 0) {
                    // Only uncounted entries get a marker. It goes after backLinks[node], skipping
                    // markers already placed there, and backLinks[node] then holds the node that
                    // followed. Example: with 5 needed only by 7 and list 5 -> 7 -> 9, the chain
                    // becomes 5 -> 7 -> -5 -> 9.
                    if (refCounts[node] == 0) {
                        short last = backLinks[node];
                        short current;
                        for (current = links[last]; current < 0; current = backLinks[-last]) {
                            last = current;
                        }
                        if (last < 0) {
                            backLinks[-last] = (short) (-node);
                        } else {
                            links[last] = (short) (-node);
                        }
                        backLinks[node] = current;
                    }
                    node = links[node];
                    continue;
                }
                // A marker is followed through the backLinks of its released entry.
                node = backLinks[-node];
            }
            // Load loop state: loading is set once a run has a start, overflow is set when the
            // next entry would pass chunkEnd, and segStart..segEnd is the global byte range to
            // read.
            int cursor = listHead;
            int loading = 0;
            int overflow = 0;
            int segStart = -1;
            int segEnd = -1;
            int chunkEnd = -1;
            while (cursor != 0) {
                if (cursor > 0) {
                    // Only non-inline entries with data extend a run; inline and empty entries are
                    // built without reading.
                    if ((getFlags(cursor) & 1) == 0 && getSize(cursor) > 0) {
                        if (loading == 0) {
                            int start = segStart = getOffset(cursor);
                            // When a run opens, the splash overlay is drawn once if it is enabled
                            // and not yet shown.
                            if (ByteUtils.splashEnabled && !MainCanvas.overlayVisible) {
                                MainCanvas.overlayVisible = true;
                                MainCanvas.idle = false;
                                MainCanvas.instance.renderFrame(null);
                                MainCanvas.instance.flushGraphics();
                            }
                            int chunk;
                            // Finds the first file whose start is past start, then steps back one.
                            // A result of chunk 0 or beyond the last file means start lies outside
                            // all files, and the stream is left unchanged.
                            for (chunk = 0; chunk <= chunkTotal && start >= chunkOffsets[chunk]; ++chunk);
                            if (chunk != 0 && chunk <= chunkTotal) {
                                boolean reopen = true;
                                int skip = start - chunkOffsets[--chunk];
                                if (dataStream != null) {
                                    // An open stream on the same file that has not yet passed
                                    // start is reused by skipping forward. Otherwise it is closed
                                    // and the file is reopened at its first byte.
                                    if (chunkIndex == chunk && streamPos <= start) {
                                        reopen = false;
                                        skip = start - streamPos;
                                    }
                                } else {
                                    reopen = false;
                                }
                                if (reopen) {
                                    dataStream.close();
                                    dataStream = null;
                                }
                                if (dataStream == null) {
                                    chunkIndex = chunk;
                                    dataStream = Registry.class.getResourceAsStream(new StringBuffer().append(dataPath).append(chunkIndex).toString());
                                    streamPos = chunkOffsets[chunkIndex];
                                }
                                // Skipping works by reading into buffer in pieces of at most
                                // dataCapacity bytes.
                                if (skip != 0) {
                                    int skipped = 0;
                                    while ((skipped += dataStream.read(buffer, 0, skip - skipped < dataCapacity ? skip - skipped : dataCapacity)) < skip);
                                    streamPos += skip;
                                }
                            }
                            // When the rest of the file fits in the buffer, chunkEnd caps the run
                            // at the file's end. For example, a run starting at 5000 in a file
                            // ending at 9000 gets chunkEnd 9000.
                            int available = chunkOffsets[chunkIndex + 1] - streamPos;
                            if (available <= dataCapacity) {
                                chunkEnd = segStart + available;
                            }
                            segEnd = getOffset(cursor + 1);
                            loading = 1;
                        } else {
                            // Later entries extend the run to their end, unless that passes
                            // chunkEnd, which forces a flush before this entry.
                            int next = getOffset(cursor + 1);
                            if (next > chunkEnd) {
                                overflow = 1;
                            } else {
                                segEnd = next;
                            }
                        }
                    }
                    // The last listed node ends the loop, unless an overflow still has to be
                    // flushed.
                    if (links[cursor] == 0 && overflow == 0) cursor = 0;
                } else if (backLinks[-cursor] == 0) {
                    // A marker with nothing after it also ends the list.
                    cursor = 0;
                }
                if (overflow == 0 && cursor != 0) {
                    cursor = cursor > 0 ? links[cursor] : backLinks[-cursor];
                    continue;
                }
                // Flush: read the run into the front of buffer, close the stream, and build every
                // node from listHead up to (not including) cursor. The loop then continues from
                // cursor, which opens a new run if it overflowed.
                if (loading != 0) {
                    readStream(buffer, 0, segEnd - segStart);
                }
                if (dataStream != null) {
                    dataStream.close();
                }
                dataStream = null;
                loadRange(listHead, cursor, segStart);
                listHead = cursor;
                overflow = 0;
                loading = 0;
            }
        } catch (Throwable e) {
        }
        // The zero list was emptied at the start, so its ends are reset here, even after a
        // failure.
        zeroTail = 0;
        zeroHead = 0;
    }

    /**
     * Builds or releases each node of the chain from start up to end. segOffset is the global
     * offset now at the front of buffer, so non-inline data lies at its offset minus segOffset,
     * while inline data is read from index. Each built node's links is cleared, leaving it
     * unlisted for the next pass.
     */
    private static void loadRange(int start, int end, int segOffset) {
        int cur = start;
        while (cur != end) {
            if (cur > 0) {
                int type = getType(cur);
                int flags = getFlags(cur);
                int link = links[cur];
                if ((flags & 1) == 0) {
                    int dataOff = getOffset(cur) - segOffset;
                    // If a type 9 blob's release marker comes within this same range, the blob is
                    // released before buffer is refilled, so its handle can point straight into
                    // buffer. Otherwise its bytes are copied so they outlive the next read.
                    if (type == 9) {
                        int scan = cur;
                        while (scan != end) {
                            if (scan > 0) {
                                scan = links[scan];
                            } else if (scan == -cur) {
                                break;
                            } else {
                                scan = backLinks[-scan];
                            }
                        }
                        if (scan == -cur) {
                            objects[cur] = new Integer(allocHandle(buffer, dataOff));
                        } else {
                            int size = getSize(cur);
                            byte[] copy = new byte[size];
                            System.arraycopy(buffer, dataOff, copy, 0, size);
                            objects[cur] = new Integer(allocHandle(copy, 0));
                        }
                    } else {
                        objects[cur] = createObject(cur, buffer, dataOff);
                    }
                } else {
                    objects[cur] = createObject(cur, index, getOffset(cur));
                }
                links[cur] = 0;
                cur = link;
            } else {
                // release marker: the object is no longer needed
                int ref = -cur;
                int flags = getFlags(ref);
                if ((flags & 1) == 0 && getType(ref) == 9) {
                    freeHandle((Integer) objects[ref]);
                }
                objects[ref] = null;
                // The node after a marker is kept in the released entry's backLinks; clearing it
                // resets that entry for the next pass.
                cur = backLinks[ref];
                backLinks[ref] = 0;
            }
        }
    }

    /**
     * Drops one deep count from each plain entry reached, through group slots, lists and counted
     * refs. An entry already at 0 or on the zero list is left alone. When a count reaches 0, the
     * entry is appended to the zero list, with sentinel as its next link and minus its predecessor
     * in refCounts. Its object stays until the next sweep, and a retain before then takes it back
     * off.
     */
    public static void unreference(int handle) {
        int type = getType(handle);
        if (type == 0) return;
        if (type == -1) {
            int member = getAuxLow(handle);
            int end = member + getAuxHigh(handle);
            for (; member < end; member++) {
                unreference(member);
            }
        } else if (type == 6) {
            int pos = getOffset(handle);
            int end = pos + (((index[pos] & 0xff) | (index[pos + 1] & 0xff) << 8) << 1) + 2;
            pos += 2;
            for (; pos < end; pos += 2) {
                unreference((index[pos] & 0xff) | (index[pos + 1] & 0xff) << 8);
            }
        } else {
            if (refCounts[handle] <= 0) return;
            int references = --refCounts[handle];
            if (references == 0) {
                if (zeroHead == 0) {
                    zeroHead = zeroTail = handle;
                    links[handle] = (short) sentinel;
                    refCounts[handle] = (short) (-sentinel);
                } else {
                    links[zeroTail] = (short) handle;
                    links[handle] = (short) sentinel;
                    refCounts[handle] = (short) (-zeroTail);
                    zeroTail = handle;
                }
            }
            if ((getFlags(handle) & 0x10) != 0) {
                unreference(getRef(handle));
            }
        }
    }

    public static void unreferenceAll(int[] handles) {
        for (int i = 0; i < handles.length; ++i) {
            unreference(handles[i]);
        }
    }

    /**
     * Allocates the blob table and chains every slot into the free list, with slot i pointing to
     * i+1 and slot 0 as the head.
     */
    private static void initHandles() {
        resize(5, handleCount, false);
        freeHandle = 0;
        for (int i = 0; i < handleCount; ++i) {
            nextFree[i] = i + 1;
        }
    }

    /**
     * Takes the free-list head for (data, offset) and returns its number. When the head is the
     * last slot, the table is doubled first and the new slots are chained on. Example: with 64
     * slots and head 63, the table becomes 128 and slots 63 to 127 each point to the next.
     */
    private static int allocHandle(byte[] data, int offset) {
        int allocated = freeHandle;
        if (freeHandle == handleData.length - 1) {
            resize(5, handleData.length << 1, true);
            for (int i = freeHandle; i < handleData.length; ++i) {
                nextFree[i] = i + 1;
            }
        }
        handleData[freeHandle] = data;
        handleParam[freeHandle] = offset;
        freeHandle = nextFree[freeHandle];
        return allocated;
    }

    /**
     * Puts handle back on the free list just behind the current head, not in front of it. The head
     * keeps its slot and the freed handle is handed out right after it.
     */
    private static void freeHandle(int handle) {
        handleData[handle] = null;
        nextFree[handle] = nextFree[freeHandle];
        nextFree[freeHandle] = handle;
    }

    /**
     * Builds the object for one entry from its data bytes at offset, by type. Types 2 and 4 need
     * their ref to be a built blob whose objects slot holds a blob handle, and type 7 needs its
     * ref's object built. retain lists refs ahead of their owners for this reason.
     */
    private static Object createObject(int handle, byte[] data, int offset) {
        int type = getType(handle);
        int size = getSize(handle);
        switch (type) {
            case 1: {
                if (size == 0) return null;
                // Text layout: a width byte, a 16-bit length, then the text. Width 0 keeps single
                // bytes. Otherwise len counts bytes and each character is a little-endian 16-bit
                // unit, so len 10 gives 5 characters.
                byte charSize = data[offset];
                int len = (data[offset + 1] & 0xff) | data[offset + 2] << 8;
                if (charSize == 0) return new TextValue(data, offset + 3, len);
                int chars = len >> 1;
                if (chars > charBuffer.length) {
                    charBuffer = new char[chars];
                }
                offset += 3;
                for (int i = 0; i < chars; ++i) {
                    charBuffer[i] = (char) ((data[offset + (i << 1)] & 0xff) | data[offset + (i << 1) + 1] << 8);
                }
                return new TextValue(charBuffer, 0, chars);
            }
            case 2:
                if (size != 0 && getSize(getRef(handle)) != 0) {
                    // The blob handle stored for the ref selects the bytes and start in the blob
                    // table. The ref's size is the blob length, and this entry's first byte is
                    // passed along with it.
                    int param = (Integer) objects[getRef(handle)];
                    byte flag = data[offset];
                    Sprite2 sprite = new Sprite2(PngCodec.rebuildPng(handleData[param], handleParam[param], getSize(getRef(handle)), flag));
                    sprite.frames = PngCodec.readPalettes(handleData[param], handleParam[param], getSize(getRef(handle)));
                    return sprite;
                }
                return null;
            case 3:
                return size != 0 ? new Animation(data, offset) : null;
            case 4:
                if (size != 0 && getSize(getRef(handle)) != 0) {
                    int param = (Integer) objects[getRef(handle)];
                    byte flag = data[offset];
                    return PngCodec.decode(handleData[param], handleParam[param], getSize(getRef(handle)), flag);
                }
                return null;
            case 5: {
                if (size == 0) return null;
                // The first byte becomes the tag, and the remaining size-1 bytes are copied out of
                // the shared buffer.
                byte[] bytes = new byte[size - 1];
                System.arraycopy(data, offset + 1, bytes, 0, bytes.length);
                return new TypedBytes(bytes, data[offset]);
            }
            case 7:
                if (size != 0 && objects[getRef(handle)] != null) {
                    // The entry's first byte indexes the frames of the referenced Sprite2.
                    byte frame = data[offset];
                    Sprite2 base = (Sprite2) objects[getRef(handle)];
                    return new Sprite(base, base.frames[frame]);
                }
                return null;
            case 10: {
                if (size == 0) return null;
                // A full copy, since buffer is overwritten by the next read.
                byte[] bytes = new byte[size];
                System.arraycopy(data, offset, bytes, 0, bytes.length);
                return new TypedBytes(bytes, (byte) 0);
            }
            case 11:
                // Only hands the data to Animation.load; nothing is stored for this entry.
                Animation.load(data, offset);
                return null;
            default:
                return null;
        }
    }

    /**
     * Replaces one set of arrays with new ones of newSize and records the new capacity. Type 2 is
     * index, 3 is the buffer, 4 is links and backLinks, and 5 is the blob table. keep copies the
     * old contents, which must be no longer than newSize.
     */
    private static void resize(int type, int newSize, boolean keep) {
        switch (type) {
            case 2:
                byte[] bytes = new byte[newSize];
                if (keep) {
                    System.arraycopy(index, 0, bytes, 0, index.length);
                }
                index = bytes;
                indexCapacity = newSize;
                break;
            case 3:
                bytes = new byte[newSize];
                if (keep) {
                    System.arraycopy(buffer, 0, bytes, 0, buffer.length);
                }
                buffer = bytes;
                dataCapacity = newSize;
                break;
            case 4:
                short[] shorts = new short[newSize];
                if (keep) {
                    System.arraycopy(links, 0, shorts, 0, links.length);
                }
                links = shorts;
                shorts = new short[newSize];
                if (keep) {
                    System.arraycopy(backLinks, 0, shorts, 0, backLinks.length);
                }
                backLinks = shorts;
                break;
            case 5:
                byte[][] arrays = new byte[newSize][];
                if (keep) {
                    System.arraycopy(handleData, 0, arrays, 0, handleData.length);
                }
                handleData = arrays;
                int[] ints = new int[newSize];
                if (keep) {
                    System.arraycopy(handleParam, 0, ints, 0, handleParam.length);
                }
                handleParam = ints;
                ints = new int[newSize];
                if (keep) {
                    System.arraycopy(nextFree, 0, ints, 0, nextFree.length);
                }
                nextFree = ints;
                handleCount = newSize;
        }
    }

    /**
     * Drops every table and the zero list, and resets the Animation data and SoundManager.
     * Capacities, sentinel and the other list pointers keep their values. Only the constructor
     * allocates the tables again.
     */
    public static void clearAll() {
        index = buffer = null;
        objects = null;
        refCounts = null;
        offsets = null;
        links = backLinks = null;
        handleData = null;
        handleParam = null;
        nextFree = null;
        charBuffer = null;
        zeroHead = zeroTail = 0;
        Animation.data = null;
        Animation.offsets = null;
        SoundManager.reset();
    }
}
