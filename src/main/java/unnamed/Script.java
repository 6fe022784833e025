/*
 * Runs a register-based bytecode program: execute fetches one opcode byte at a time from the
 * current code stream and dispatches it, with ip always left on the last byte consumed. Loader
 * opcodes (1, 5, 6, 8, 100) build the signature, class, type-spec and constant tables that later
 * instructions index into. Call opcodes build a callee register array and pushFrame saves the
 * caller into a reused Snapshot stack, while OVER and ORFLAG pop it back. A saved ip below zero
 * makes execute return, which invokeCall uses to run delegates to completion one after another.
 * Registers hold only ints; localTypes tags 16, 48 and 64 route them to the heap's
 * refEntries/refFields, objEntries/objects and arrEntries/arrays, and every store of a reference
 * into a container lowers the stored value's level to the container's.
 */
package unnamed;

/**
 * The constructor assigns Interpreter.state, so creating another Script replaces the reference
 * left by any earlier instance.
 */
public final class Script {
    /**
     * Indexed by class type index and rebuilt by opcode 5; slot 0 is a root whose type is 0, which
     * ends the supertype walks in isSubclass and POINTER.
     */
    public FontData[] instanceClasses; // instance classes table
    /**
     * Filled by opcode 6 with the same record layout as instanceClasses, minus the supertype byte.
     */
    private FontData[] staticClasses; // static classes table
    /**
     * Slot 0 is a placeholder; other entries give kind (1 int, 2 boolean, 3 char, 4 byte, 5 short
     * in ANEW, or 16 and 48 for reference elements), elementType and dims.
     */
    public TypeSpec[] typeSpecs; // type metadata
    /**
     * Entry i lists the register types of signature i: slot 0 is 16 and slots 1..n come from the
     * decoded runs; entry 0 is an empty pad so stored indices start at 1.
     */
    private byte[][] signatures; // method signatures table
    public byte[] code; // current code stream
    /**
     * Its offset anchors relative jumps and its anchorX names the code stream reloaded when a
     * callee returns into it.
     */
    private AnimData method; // currently executing method
    /**
     * Parallel to stack: localTypes[r] is the type tag of register r from the method's signature,
     * and decides how SETT narrows, which table ISNULL probes and whether a store adjusts heap
     * levels.
     */
    public byte[] localTypes; // types of the current stack
    public int[] stack; // register file; only values (and not type info)
    /**
     * Snapshots are preallocated and reused: pushFrame writes caller state into frames[frameDepth]
     * and the return opcodes read it back and clear() it.
     */
    public Snapshot[] frames; // frame stack; push/pop operations here
    /**
     * Number of saved frames, which is also the index of the next free Snapshot.
     */
    public int frameDepth; // stack depth
    /**
     * Indexed by codeId; a method's anchorX selects its stream, so calls and returns switch code
     * by looking up this array.
     */
    public byte[][] codes; // code streams by id
    /**
     * Never assigned in this class, so it has to be set from outside before opcode 90 stamps it
     * into the entry method and opcode 91 releases that stream.
     */
    public int methodId;
    public Heap heap;
    /**
     * These three hold the same array objects the heap held at construction; tag 16 values index
     * refFields, tag 48 values index objects after masking to 16 bits, tag 64 values index arrays.
     */
    public int[][] refFields;
    public Object[] arrays;
    public Object[] objects;
    /**
     * Copied in by opcode 100 and read by opcode 103 and fillArray; offsets used by those are
     * relative to its start.
     */
    private byte[] dataBlock;
    /**
     * Set from the two bytes opcode 90 reads after its signature index.
     */
    public int entryClass;
    public int entryMethod;
    /**
     * opcode stays set for the whole instruction, which lets the shared CLIP/PROPSTAT case branch
     * on it; the scratch fields below only carry operands within one case.
     */
    private int opcode;
    private int typeTag;
    private int destReg;
    private int srcReg;
    private int regA;
    private int regB;
    private int regC;
    public int codeId;
    /**
     * ip points at the last byte consumed, not the next one: every read uses ++ip, so an ip of p
     * makes the next fetch read code[p + 1].
     */
    public int ip;

    /**
     * Table sizes here are only initial; opcodes 1, 5, 6 and 8 replace those tables with arrays
     * sized from the loaded program.
     */
    public Script() {
        this.heap = new Heap(64, 64, 64);
        // Gives the heap a back reference to this interpreter.
        this.heap.script = this;
        this.refFields = this.heap.refFields;
        this.arrays = this.heap.arrays;
        this.objects = this.heap.objects;
        this.typeSpecs = new TypeSpec[128];
        this.instanceClasses = new FontData[128];
        this.staticClasses = new FontData[128];
        this.frames = new Snapshot[64];
        // Fills every frame slot up front so pushFrame can reuse Snapshot objects instead of
        // allocating one per call.
        for (int i = this.frames.length - 1; i >= 0; i--) {
            this.frames[i] = new Snapshot();
        }
        Interpreter.state = this;
    }

    /**
     * Runs from byte startIp + 1 of stream codeId until an instruction returns: OVER or ORFLAG
     * finding a saved ip below zero, ORFLAG popping below the bottom frame, or EXITC, each
     * returning true. An unknown opcode prints a crash report and throws NullPointerException.
     */
    public final boolean execute(int codeId, int startIp) {
        this.codeId = codeId;
        this.ip = startIp;
        this.code = this.codes[this.codeId];
        do {
            // The opcode byte is signed, so byte values 128 to 255 arrive as negative numbers and
            // fall to the default case.
            this.opcode = this.code[++this.ip];

            switch (this.opcode) {

                case 1: // HELIX

                    // 2: skipped, 2: signature count
                    this.ip += 2;
                    // readUnsignedShort(ip += 2) advances past two bytes and reads them
                    // big-endian; bytes 0x00 0x03 give 3 signatures.
                    int signatureCount = this.readUnsignedShort(this.ip += 2);
                    // One extra slot so signature indices in the class records can start at 1.
                    this.signatures = new byte[signatureCount + 1][];
                    this.signatures[0] = new byte[0]; // pad
                    for (int i = 1; i <= signatureCount; i++) {

                        // 1: length
                        int length = this.code[++this.ip] & 0xFF;
                        // length counts the slots after the receiver; the +1 is slot 0, so a
                        // signature of length 3 gives a 4-register frame.
                        this.signatures[i] = new byte[length + 1];
                        // Slot 0 of every frame holds the receiver (see calleeFrame[0] below), so
                        // it is always typed 16.
                        this.signatures[i][0] = 16;

                        // Slots are filled from (type, run) pairs until the runs cover length;
                        // e.g. length 3 with pairs (1, 2) and (4, 1) yields [16, 1, 1, 4]. A run
                        // that overshoots length writes past the array and throws
                        // ArrayIndexOutOfBoundsException.
                        for (int j = 0; j < length; ) {

                            // 1: type
                            byte type = this.code[++this.ip];
                            // 1: run length
                            int runLength = this.code[++this.ip] & 0xFF;

                            // Fills slots j+1 through j+runLength, counting downward; slot j was
                            // set by the previous run or is slot 0.
                            for (int k = j + runLength; k > j; k--) {
                                this.signatures[i][k] = type;
                            }

                            j += runLength;
                        }
                    }

                    break;

                // Virtual call: the receiver's heap type, not the caller's view of it, chooses the
                // method, and findHandler walks up supertypes. If no class matches, callee is null
                // and the frameData access throws NullPointerException.
                case 2: // SPRITE

                    // 1: spriteId
                    byte spriteId = this.code[++this.ip];
                    // 1: offset
                    int offset = this.code[++this.ip] & 0xFF;

                    // look up the Type and its method
                    AnimData callee = this.findHandler(this.heap.refEntries[this.stack[offset]].typeId, spriteId);

                    // build the new frame
                    int[] calleeFrame = new int[callee.frameData.length];
                    // The receiver register's value goes into slot 0, matching the type 16 forced
                    // at signature slot 0.
                    calleeFrame[0] = this.stack[offset];
                    // One operand byte per frameMask entry: each names a caller register whose
                    // value lands in the callee slot the mask gives, so argument order follows
                    // frameMask, not slot order.
                    for (int i = 0; i < callee.frameMask.length; i++) {

                        // 1: argument
                        offset = this.code[++this.ip] & 0xFF;
                        calleeFrame[callee.frameMask[i]] = this.stack[offset];
                    }

                    // invoke id
                    this.pushFrame(calleeFrame, callee);
                    // pushFrame saved ip on the last argument byte, so when the callee's OVER
                    // reads one more byte as the return register, the caller continues just past
                    // it.
                    break;

                // Same frame building as SPRITE, but the search starts at the supertype of the
                // running method's class (method.anchorY holds that class's type index), so an
                // override in the receiver's own class is skipped.
                case 3: // CONSTR

                    // 1: spriteId
                    spriteId = this.code[++this.ip];
                    // 1: roleId
                    offset = this.code[++this.ip] & 0xFF;

                    // look up the method in the supertype of the current method's type
                    callee = this.findHandler(this.instanceClasses[this.method.anchorY].version, spriteId);

                    // build the new frame
                    calleeFrame = new int[callee.frameData.length];
                    calleeFrame[0] = this.stack[offset];
                    for (int i = 0; i < callee.frameMask.length; i++) {

                        // 1: argument
                        offset = this.code[++this.ip] & 0xFF;
                        calleeFrame[callee.frameMask[i]] = this.stack[offset];
                    }

                    // invoke id
                    this.pushFrame(calleeFrame, callee);
                    break;

                case 4: // PROPINST

                    // 1: class index
                    int classIndex = this.code[++this.ip] & 0xFF;
                    // 1: method index
                    int methodIndex = this.code[++this.ip] & 0xFF;

                    // look up the method by indices
                    callee = this.lookupMethod(classIndex, methodIndex);

                    // build the new frame
                    calleeFrame = new int[callee.frameData.length];
                    // No receiver: slot 0 keeps its zero, and arguments are placed by frameMask
                    // exactly as in SPRITE.
                    for (int i = 0; i < callee.frameMask.length; i++) {

                        // 1: argument
                        offset = this.code[++this.ip] & 0xFF;
                        calleeFrame[callee.frameMask[i]] = this.stack[offset];
                    }

                    // invoke id
                    this.pushFrame(calleeFrame, callee);
                    break;

                // Opcode 5 rebuilds instanceClasses and opcode 6 staticClasses from one record
                // format; only instance records carry a supertype byte, and only the instance
                // table starts with slot 0 marked initialized, so the merge loop below begins with
                // classes whose supertype is 0.
                case 5: // CLIP
                case 6: // PROPSTAT

                    // 2: skipped
                    this.ip += 2;

                    // 1: type count
                    int clazzCount = this.code[++this.ip] & 0xFF;

                    // setup; marks which classes already carry their supertype's data
                    boolean[] initialized = new boolean[clazzCount + 1];
                    FontData[] compositeClasses = null;
                    if (this.opcode == 5) {
                        this.instanceClasses = new FontData[clazzCount + 1];
                        // Slot 0 is the root with type 0; lookups that walk supertypes stop when
                        // they reach it.
                        this.instanceClasses[0] = new FontData();
                        this.instanceClasses[0].type = 0;
                        initialized[0] = true;
                        compositeClasses = this.instanceClasses;
                    }
                    if (this.opcode == 6) {
                        this.staticClasses = new FontData[clazzCount + 1];
                        this.staticClasses[0] = new FontData();
                        this.staticClasses[0].type = 0;
                        compositeClasses = this.staticClasses;
                    }

                    // parse
                    for (int i = 1; i <= clazzCount; i++) {
                        // Record layout in order: stream id, two skipped bytes, type index,
                        // supertype (opcode 5 only), header, static fields, indexed methods, data
                        // entries, virtual methods.
                        FontData clazz = new FontData();
                        // Copied into every method of this class as anchorX, which pushFrame uses
                        // to switch code streams.
                        clazz.ascent = (short) (this.code[++this.ip] & 0xFF); // 1: code stream id
                        this.ip += 2; // 2: skipped
                        clazz.type = this.code[++this.ip]; // 1: type index
                        if (this.opcode == 5) {
                            // 1: super type index
                            clazz.version = this.code[++this.ip];
                        }
                        clazz.descent = (short) (this.code[++this.ip] & 0xFF); // 1: header length
                        clazz.header = new byte[clazz.descent];
                        for (int j = 0; j < clazz.descent; j++) {
                            // 1: header entry
                            clazz.header[j] = this.code[++this.ip];
                        }
                        clazz.height = (short) (this.code[++this.ip] & 0xFF); // 1: static field count
                        clazz.alpha = new byte[clazz.height];
                        clazz.indexData = new byte[clazz.height];
                        // offsets holds the static field values read and written by opcodes 64 and
                        // 65, starting at zero; alpha and indexData keep the two descriptor bytes
                        // of each field.
                        clazz.offsets = new int[clazz.height];
                        for (int j = 0; j < clazz.height; j++) {
                            clazz.alpha[j] = this.code[++this.ip]; // 2: field header
                            clazz.indexData[j] = this.code[++this.ip];
                        }
                        clazz.count = (short) (this.code[++this.ip] & 0xFF); // 1: indexed method count
                        // Sized count + 1 and filled at the index given by each method's index
                        // byte, not in read order, so those bytes must stay within 0..count;
                        // lookupMethod indexes it directly.
                        clazz.subGlyphs = new AnimData[clazz.count + 1];
                        for (int j = 0; j < clazz.count; j++) {
                            AnimData sub = new AnimData();
                            // Each method records its stream (anchorX) and owning class type
                            // (anchorY); CONSTR relies on anchorY to find the supertype.
                            sub.anchorX = clazz.ascent;
                            sub.anchorY = clazz.type;
                            // 1: method index
                            int eventId = this.code[++this.ip] & 0xFF;
                            // offset is the method's first instruction byte within its stream;
                            // pushFrame starts at offset - 1 and relative jumps add to it.
                            sub.offset       = this.readUnsignedShort(this.ip += 2); // 2: body location
                            int sigIndex     = this.readUnsignedShort(this.ip += 2); // 2: body signature
                            // Shares the signature array rather than copying it; call opcodes size
                            // the callee frame from its length.
                            sub.frameData = this.signatures [ sigIndex ];
                            int argCount     = this.code[++this.ip] & 0xFF;       // 1: argument count
                            // frameMask[k] is the callee slot that receives the k-th argument
                            // operand of a call.
                            sub.frameMask = new byte[argCount];
                            for (int k = 0; k < argCount; k++) {
                                sub.frameMask[k] = this.code[++this.ip];           // 1: argument indices
                            }

                            // add the method to the Class
                            clazz.subGlyphs[eventId] = sub;
                        }
                        clazz.width = (short) (this.code[++this.ip] & 0xFF); // 1: DATA length
                        // pixels and palette hold one data-type byte and one variable index per
                        // instance data entry; NEW sizes objects from width, which after the merge
                        // below includes inherited entries.
                        clazz.pixels = new byte[clazz.width];
                        clazz.palette = new byte[clazz.width];
                        for (int j = 0; j < clazz.width; j++) {
                            clazz.pixels[j] = this.code[++this.ip];  // 2: DATA info: 1 - dataType id
                            clazz.palette[j] = this.code[++this.ip]; //            1 - variable index
                        }
                        clazz.kerning = (short) (this.code[++this.ip] & 0xFF); // 1: virtual method count
                        // Unlike subGlyphs, glyphs is kept in read order and searched by selector
                        // (mode) in findHandler, last entry first.
                        clazz.glyphs = new AnimData[clazz.kerning];
                        for (int j = 0; j < clazz.kerning; j++) {
                            AnimData sub = new AnimData();
                            sub.anchorX = clazz.ascent;
                            sub.anchorY = clazz.type;
                            // 1: method selector
                            sub.mode = this.code[++this.ip];
                            sub.offset = this.readUnsignedShort(this.ip += 2);   // 2: body location
                            int sigIndex = this.readUnsignedShort(this.ip += 2);  // 2: body signature
                            sub.frameData = this.signatures[sigIndex];
                            int argCount = this.code[++this.ip] & 0xFF;
                            sub.frameMask = new byte[argCount];
                            for (int k = 0; k < argCount; k++) {
                                sub.frameMask[k] = this.code[++this.ip];   // 1: argument indices
                            }

                            clazz.glyphs[j] = sub;
                        }

                        // Placed at its own type index, not at i; the merge loop reads slots
                        // 1..clazzCount, so the type indices must cover exactly that range or it
                        // hits a null entry.
                        compositeClasses[clazz.type & 0xFF] = clazz;
                    }

                    // repeat until no class can inherit its supertype's data anymore
                    boolean foundNonInit;
                    // Each pass merges at most one class and the break restarts the scan from 1,
                    // so chains resolve top-down: with class 2 under class 1 under root 0, the
                    // first pass merges 1 and the second merges 2 using 1's extended list. The
                    // loop ends on a pass that changes nothing, leaving classes with an unmerged
                    // supertype as they were.
                    do {
                        foundNonInit = false;
                        for (int i = 1; i <= clazzCount; i++) {
                            if (!initialized[i]) {
                                if (initialized[compositeClasses[i].version & 0xFF]) {
                                    // prepend the supertype's data entries to the subtype
                                    FontData superData = compositeClasses[compositeClasses[i].version & 0xFF];
                                    // Supertype entries come first so inherited entries keep their
                                    // supertype positions; e.g. a supertype with 3 entries and a
                                    // subclass with 2 gives width 5, with the subclass's own
                                    // entries at positions 3 and 4.
                                    byte[] newPixels = new byte[compositeClasses[i].width + superData.width];
                                    byte[] newPalette = new byte[newPixels.length];
                                    int k;
                                    for (k = superData.width - 1; k >= 0; k--) {
                                        newPixels[k] = superData.pixels[k];
                                        newPalette[k] = superData.palette[k];
                                    }
                                    for (k = newPixels.length - 1; k >= superData.width; k--) {
                                        newPixels[k] = compositeClasses[i].pixels[k - superData.width];
                                        newPalette[k] = compositeClasses[i].palette[k - superData.width];
                                    }
                                    compositeClasses[i].pixels = newPixels;
                                    compositeClasses[i].palette = newPalette;
                                    compositeClasses[i].width = (short) newPixels.length;
                                    foundNonInit = true;
                                    initialized[i] = true;
                                    break;
                                }
                            }
                        }
                    } while (foundNonInit);

                    break;

                case 8: // SPECTOR

                    // 2: skipped, 2: Type count
                    this.ip += 2;
                    // Two-byte type count; typeSpecs is replaced with count + 1 entries, slot 0
                    // being the placeholder set next.
                    clazzCount = this.readUnsignedShort(this.ip += 2);

                    this.typeSpecs = new TypeSpec[clazzCount + 1];
                    this.typeSpecs[0] = new TypeSpec();
                    this.typeSpecs[0].kind = 8;
                    this.typeSpecs[0].elementType = 0;

                    // parse
                    for (int i = 1; i <= clazzCount; i++) {
                        // Three bytes per entry, in index order starting at 1.
                        TypeSpec spec = new TypeSpec();
                        spec.kind = this.code[++this.ip]; // 1: kind
                        spec.elementType = this.code[++this.ip]; // 1: Base type
                        spec.dims = this.code[++this.ip]; // 1: Dimensions

                        this.typeSpecs[i] = spec;
                    }
                    break;

                // The value register is read from the callee's stack before the pop; the caller's
                // stream is reloaded before reading the return register byte, because that byte
                // sits in the caller's code right after its call operands.
                case 9: // OVER

                    // 1: value
                    offset = this.code[++this.ip] & 0xFF;

                    // set the return value and then pop the function off the stack
                    this.frameDepth--;
                    this.codeId = this.frames[this.frameDepth].head.anchorX;
                    this.code = this.codes[this.codeId];

                    this.ip = this.frames[this.frameDepth].size;
                    // A saved ip below zero marks a frame pushed by invokeCall; execute returns
                    // there so invokeCall can run the next delegate, the value is dropped, and the
                    // popped Snapshot is neither restored nor cleared.
                    if (this.ip < 0) {
                        // swallow the return value if we're exiting from an invoke()
                        return true;
                    }

                    // 1: return variable
                    int returnVar = this.code[++this.ip] & 0xFF;
                    // Writes into the caller's register array held by the Snapshot, before that
                    // array becomes this.stack again.
                    this.frames[this.frameDepth].values[returnVar] = this.stack[offset];

                    // switch to the original caller
                    this.stack = this.frames[this.frameDepth].values;
                    this.localTypes = this.frames[this.frameDepth].bytes;
                    this.method = this.frames[this.frameDepth].head;
                    // Drops the Snapshot's references so the next pushFrame can reuse the slot.
                    this.frames[this.frameDepth].clear();
                    break;

                // Same restore as OVER but without a return register byte. Returns true when the
                // pop leaves frameDepth below zero, as when the outermost method returns.
                case 10: // ORFLAG
                    // pop the function off the stack
                    this.frameDepth--;
                    if (this.frameDepth < 0) {
                        return true;
                    }
                    // A negative saved ip returns to invokeCall before any caller state is
                    // restored.
                    this.ip = this.frames[this.frameDepth].size;
                    if (this.ip < 0) {
                        return true;
                    }

                    this.codeId = this.frames[this.frameDepth].head.anchorX;
                    this.code = this.codes[this.codeId];
                    this.stack = this.frames[this.frameDepth].values;
                    this.localTypes = this.frames[this.frameDepth].bytes;
                    this.method = this.frames[this.frameDepth].head;
                    this.frames[this.frameDepth].clear();
                    break;

                // ADD, SUB and MULT wrap on int overflow, e.g. 2147483647 + 1 gives -2147483648.
                case 14: // ADD
                    // 1: dest variable
                    regA = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regB = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regC = this.code[++this.ip] & 0xFF;

                    this.stack[regA] = this.stack[regB] + this.stack[regC];
                    break;
                case 15: // SUB

                    // 1: dest variable
                    regA = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regB = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regC = this.code[++this.ip] & 0xFF;

                    this.stack[regA] = this.stack[regB] - this.stack[regC];
                    break;
                case 16: // MULT

                    // 1: dest variable
                    regA = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regB = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regC = this.code[++this.ip] & 0xFF;

                    this.stack[regA] = this.stack[regB] * this.stack[regC];
                    break;
                // Java remainder takes the dividend's sign: -7 % 3 is -1; a zero divisor throws
                // ArithmeticException.
                case 17: // REM

                    // 1: dest variable
                    regA = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regB = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regC = this.code[++this.ip] & 0xFF;

                    this.stack[regA] = this.stack[regB] % this.stack[regC];
                    break;
                // Truncates toward zero: -7 / 2 is -3; a zero divisor throws ArithmeticException.
                case 18: // DIV

                    // 1: dest variable
                    regA = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regB = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regC = this.code[++this.ip] & 0xFF;

                    this.stack[regA] = this.stack[regB] / this.stack[regC];
                    break;
                // INC and DEC change the register in place without narrowing by localTypes, so a
                // byte-typed register can leave the byte range.
                case 19: // INC

                    // 1: variable number
                    regA = this.code[++this.ip] & 0xFF;

                    this.stack[regA]++;
                    break;
                case 20: // DEC

                    // 1: variable number
                    regA = this.code[++this.ip] & 0xFF;

                    this.stack[regA]--;
                    break;
                case 21: // BWA

                    // 1: dest variable
                    regA = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regB = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regC = this.code[++this.ip] & 0xFF;

                    this.stack[regA] = this.stack[regB] & this.stack[regC];
                    break;
                case 22: // BWO

                    // 1: dest variable
                    regA = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regB = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regC = this.code[++this.ip] & 0xFF;

                    this.stack[regA] = this.stack[regB] | this.stack[regC];
                    break;
                case 23: // BWX

                    // 1: dest variable
                    regA = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regB = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regC = this.code[++this.ip] & 0xFF;

                    this.stack[regA] = this.stack[regB] ^ this.stack[regC];
                    break;
                // Bitwise complement, not logical negation: 0 becomes -1 and 1 becomes -2; BR_NOT
                // is the 0/1 form.
                case 24: // LNEG

                    // 1: dest variable
                    this.destReg = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    this.srcReg = this.code[++this.ip] & 0xFF;

                    this.stack[this.destReg] = ~this.stack[this.srcReg];
                    break;
                // Java uses only the low 5 bits of the shift count, so a count of 33 shifts by 1.
                case 25: // LSH

                    // 1: dest variable
                    regA = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regB = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regC = this.code[++this.ip] & 0xFF;

                    this.stack[regA] = this.stack[regB] << this.stack[regC];
                    break;
                // Sign-propagating: -8 >> 1 is -4.
                case 26: // ARSH

                    // 1: dest variable
                    regA = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regB = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regC = this.code[++this.ip] & 0xFF;

                    this.stack[regA] = this.stack[regB] >> this.stack[regC];
                    break;
                // Zero-filling: -8 >>> 28 is 15.
                case 27: // RSH

                    // 1: dest variable
                    regA = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regB = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    regC = this.code[++this.ip] & 0xFF;

                    this.stack[regA] = this.stack[regB] >>> this.stack[regC];
                    break;
                // Tests the bitwise AND of both values, so operands 1 and 2 give 0 although both
                // are non-zero; the result is 0 or 1.
                case 28: // BR_AND
                    // 1: dest
                    regA = (this.code[++this.ip] & 0xFF);
                    // 1: op1
                    regB = (this.code[++this.ip] & 0xFF);
                    // 1: op2

                    regC = (this.code[++this.ip] & 0xFF);

                    // (0 || >0): !=0
                    if ((this.stack[regB] & this.stack[regC]) != 0)
                        this.stack[regA] = 1;
                    else
                        this.stack[regA] = 0;
                    break;
                // Non-zero if either operand has any bit set; the result is 0 or 1.
                case 29: // BR_OR
                    // 1: dest
                    regA = (this.code[++this.ip] & 0xFF);
                    // 1: op1
                    regB = (this.code[++this.ip] & 0xFF);
                    // 1: op2
                    regC = (this.code[++this.ip] & 0xFF);

                    if ((this.stack[regB] | this.stack[regC]) != 0)
                        this.stack[regA] = 1;
                    else
                        this.stack[regA] = 0;
                    break;
                // Writes 1 only for a zero source; any non-zero value, negative ones included,
                // gives 0.
                case 31: // BR_NOT
                    // 1: dest
                    this.destReg = (this.code[++this.ip] & 0xFF);
                    // 1: op1
                    this.srcReg = (this.code[++this.ip] & 0xFF);

                    if (this.stack[this.srcReg] != 0)
                        this.stack[this.destReg] = 0;
                    else
                        this.stack[this.destReg] = 1;
                    break;
                // The IF_ opcodes do not branch: they store 1 or 0 in the destination, which JIT
                // or JIF then test. Comparisons are signed int.
                case 32: // IF_LT
                    // 1: dest
                    regA = (this.code[++this.ip] & 0xFF);
                    // 1: op1
                    regB = (this.code[++this.ip] & 0xFF);
                    // 1: op2
                    regC = (this.code[++this.ip] & 0xFF);

                    if (this.stack[regB] <  this.stack[regC])
                        this.stack[regA] = 1;
                    else
                        this.stack[regA] = 0;
                    break;
                case 33: // IF_GT
                    // 1: dest
                    regA = (this.code[++this.ip] & 0xFF);
                    // 1: op1
                    regB = (this.code[++this.ip] & 0xFF);
                    // 1: op2
                    regC = (this.code[++this.ip] & 0xFF);

                    if (this.stack[regB] >  this.stack[regC])
                        this.stack[regA] = 1;
                    else
                        this.stack[regA] = 0;
                    break;
                case 34: // IF_EQ
                    // 1: dest
                    regA = (this.code[++this.ip] & 0xFF);
                    // 1: op1
                    regB = (this.code[++this.ip] & 0xFF);
                    // 1: op2
                    regC = (this.code[++this.ip] & 0xFF);

                    if (this.stack[regB] ==  this.stack[regC])
                        this.stack[regA] = 1;
                    else
                        this.stack[regA] = 0;
                    break;
                case 35: // IF_NEQ
                    // 1: dest
                    regA = (this.code[++this.ip] & 0xFF);
                    // 1: op1
                    regB = (this.code[++this.ip] & 0xFF);
                    // 1: op2
                    regC = (this.code[++this.ip] & 0xFF);

                    if (this.stack[regB] !=  this.stack[regC])
                        this.stack[regA] = 1;
                    else
                        this.stack[regA] = 0;
                    break;
                case 36: // IF_LE
                    // 1: dest
                    regA = (this.code[++this.ip] & 0xFF);
                    // 1: op1
                    regB = (this.code[++this.ip] & 0xFF);
                    // 1: op2
                    regC = (this.code[++this.ip] & 0xFF);

                    if (this.stack[regB] <=  this.stack[regC])
                        this.stack[regA] = 1;
                    else
                        this.stack[regA] = 0;
                    break;
                case 37: // IF_GE
                    // 1: dest
                    regA = (this.code[++this.ip] & 0xFF);
                    // 1: op1
                    regB = (this.code[++this.ip] & 0xFF);
                    // 1: op2
                    regC = (this.code[++this.ip] & 0xFF);

                    if (this.stack[regB] >= this.stack[regC])
                        this.stack[regA] = 1;
                    else
                        this.stack[regA] = 0;
                    break;
                // Copies the raw value without narrowing; SETT is the narrowing form.
                case 38: // SET

                    // 1: dest variable
                    this.destReg = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    this.srcReg = this.code[++this.ip] & 0xFF;

                    this.stack[this.destReg] = this.stack[this.srcReg];
                    break;
                case 39: // SETT

                    // 1: dest variable
                    this.destReg = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    this.srcReg = this.code[++this.ip] & 0xFF;

                    // Narrows by the destination register's type: char keeps the low 16 bits
                    // (70000 becomes 4464), short and byte sign-extend (200 into a byte becomes
                    // -56). Destination types other than 1, 3, 4 and 5 leave the register
                    // unchanged.
                    switch (this.localTypes[this.destReg]) {

                        case 1:
                            this.stack[this.destReg] = this.stack[this.srcReg];
                            break;

                        case 3:
                            this.stack[this.destReg] = (char) this.stack[this.srcReg];
                            break;

                        case 5:
                            this.stack[this.destReg] = (short) this.stack[this.srcReg];
                            break;

                        case 4:
                            this.stack[this.destReg] = (byte) this.stack[this.srcReg];
                            break;

                    }
                    break;
                // The source register's type picks the table to probe: 16 refFields, 48 objects
                // (low 16 bits), 64 arrays. For any other type the destination keeps its old
                // value.
                case 40: // ISNULL

                    // 1: dest value
                    this.destReg = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    this.srcReg = this.code[++this.ip] & 0xFF;

                    if ( (this.localTypes[ this.srcReg ]) == 16 ) {
                        if ( this.refFields[this.stack[this.srcReg]] == null)
                            this.stack[this.destReg] = 1;
                        else
                            this.stack[this.destReg] = 0;
                    } else if ( (this.localTypes[ this.srcReg ]) == 48 ) {
                        if ( this.objects[this.stack[this.srcReg] & 0xFFFF] == null )
                            this.stack[this.destReg] = 1;
                        else
                            this.stack[this.destReg] = 0;
                    } else if ( (this.localTypes[ this.srcReg ]) == 64 )
                        if ( this.arrays[this.stack[this.srcReg]] == null)
                            this.stack[this.destReg] = 1;
                        else
                            this.stack[this.destReg] = 0;
                    break;
                // Mirror of ISNULL with 0 and 1 swapped, over the same three tables.
                case 41: // ISNOTNULL

                    // 1: dest value
                    this.destReg = this.code[++this.ip] & 0xFF;
                    // 1: src variable
                    this.srcReg = this.code[++this.ip] & 0xFF;

                    if ( (this.localTypes[ this.srcReg ]) == 16 ) {
                        if ( this.refFields[this.stack[this.srcReg]] == null)
                            this.stack[this.destReg] = 0;
                        else
                            this.stack[this.destReg] = 1;
                    } else if ( (this.localTypes[ this.srcReg ]) == 48 ) {
                        if ( this.objects[this.stack[this.srcReg] & 0xFFFF] == null)
                            this.stack[this.destReg] = 0;
                        else
                            this.stack[this.destReg] = 1;
                    } else if ( (this.localTypes[ this.srcReg ]) == 64 )
                        if ( this.arrays[this.stack[this.srcReg]] == null)
                            this.stack[this.destReg] = 0;
                        else
                            this.stack[this.destReg] = 1;
                    break;
                case 42: // JMP

                    // Two-byte big-endian offset relative to the running method's start: with
                    // method.offset 100 and destIp 5, ip becomes 104 and the next fetch reads byte
                    // 105.
                    int destIp = ((this.code[++this.ip] & 0xFF) << 8) | (this.code[++this.ip] & 0xFF);
                    this.ip = this.method.offset + destIp - 1;
                    break;

                // Absolute target in another stream; method and stack are left as they are, so
                // later relative jumps still count from the old method.offset.
                case 43: // JMPEXT

                    this.codeId = this.code[++this.ip] & 0xFF;
                    destIp = ((this.code[++this.ip] & 0xFF) << 8) | (this.code[++this.ip] & 0xFF);
                    this.code = this.codes[this.codeId];
                    this.ip = destIp - 1;
                    break;

                // All three operand bytes are read before the test, so a false test falls through
                // past them; the target is relative to method.offset as in JMP.
                case 44: // JIT
                    // 2: dest ip
                    destIp = ((this.code[++this.ip] & 0xFF) << 8) | (this.code[++this.ip] & 0xFF);
                    // 1: test variable
                    if ( this.stack[this.code[++this.ip] & 0xFF] != 0) this.ip = this.method.offset + destIp - 1;
                    break;

                // Jumps when the test register is zero.
                case 45: // JIF
                    // 2: dest ip
                    destIp = ((this.code[++this.ip] & 0xFF) << 8) | (this.code[++this.ip] & 0xFF);
                    // 1: test variable
                    if ( this.stack[this.code[++this.ip] & 0xFF] == 0) this.ip = this.method.offset + destIp - 1;
                    break;

                case 51: // ANEW
                    // 1: dest variable
                    this.destReg = (this.code[++this.ip] & 0xFF);
                    // 1: dataType index
                    int dataTypeTag = this.code[++this.ip];
                    // 1: size variable
                    int elemCount = this.stack[(this.code[++this.ip] & 0xFF)];

                    // The type byte may be negative; masking gives a 0..255 index while the raw
                    // byte goes to allocateArray.
                    TypeSpec arrayType = this.typeSpecs[dataTypeTag & 0xFF];

                    // Kinds 0..15 with at most one dimension get a Java array of the matching
                    // primitive type; reference kinds and every multi-dimensional spec get an
                    // int[] of heap indices, all starting at 0. A negative size throws
                    // NegativeArraySizeException, and primitive kinds outside 1..5 leave the
                    // register unchanged.
                    if ((arrayType.kind & ~0xF) == 0 &&
                            arrayType.dims <= 1) {

                        switch(arrayType.kind) {

                            case 2:
                                this.stack[this.destReg] = this.heap.allocateArray((byte) dataTypeTag, new boolean[elemCount]);
                                break;

                            case 1:
                                this.stack[this.destReg] = this.heap.allocateArray((byte) dataTypeTag, new int[elemCount]);
                                break;

                            case 3:
                                this.stack[this.destReg] = this.heap.allocateArray((byte) dataTypeTag, new char[elemCount]);
                                break;

                            case 5:
                                this.stack[this.destReg] = this.heap.allocateArray((byte) dataTypeTag, new short[elemCount]);
                                break;

                            case 4:
                                this.stack[this.destReg] = this.heap.allocateArray((byte) dataTypeTag, new byte[elemCount]);
                                break;

                            default:
                                break;
                        }

                    } else {
                        this.stack[this.destReg] = this.heap.allocateArray((byte) dataTypeTag, new int[elemCount]);
                    }
                    break;

                case 52: // AGET

                    // 1: dest variable
                    this.destReg = this.code[++this.ip] & 0xFF;
                    // 1: array variable pointer
                    int objectIndex = this.stack[this.code[++this.ip] & 0xFF];
                    // 1: array index variable
                    int elemIndex = this.stack[this.code[++this.ip] & 0xFF];
                    dataTypeTag = this.heap.arrEntries[objectIndex].typeId;

                    arrayType = this.typeSpecs[dataTypeTag];
                    // dims is the number of index operands: each dimension past the first follows
                    // one int[] level and reads the next index register. For a 2-D int array,
                    // objectIndex becomes outer[i] and then element [j] is read.
                    short arrayDepth = arrayType.dims;

                    while (arrayDepth > 1) {
                        objectIndex = ((int []) this.arrays[objectIndex])[elemIndex];
                        elemIndex = this.stack[this.code[++this.ip] & 0xFF];
                        arrayDepth--;
                    }

                    // The element kind comes from the outermost array's spec and the innermost
                    // Java array is cast to it; booleans come out as 1 or 0, reference kinds as
                    // the stored int.
                    switch(arrayType.kind) {

                        case 2:
                            this.stack[this.destReg] = ((boolean []) this.arrays[objectIndex])[elemIndex] ? 1 : 0;
                            break;

                        case 1:
                            this.stack[this.destReg] = ((int []) this.arrays[objectIndex])[elemIndex];
                            break;

                        case 3:
                            this.stack[this.destReg] = ((char []) this.arrays[objectIndex])[elemIndex];
                            break;

                        case 5:
                            this.stack[this.destReg] = ((short []) this.arrays[objectIndex])[elemIndex];
                            break;

                        case 4:
                            this.stack[this.destReg] = ((byte []) this.arrays[objectIndex])[elemIndex];
                            break;

                        default:
                            this.stack[this.destReg] = ((int [])  this.arrays[objectIndex])[elemIndex];
                    }
                    break;

                case 53: // AGET on int arrays with explicit depth
                    // 1: dest variable
                    this.destReg = this.code[++this.ip] & 0xFF;
                    // 1: array variable pointer
                    objectIndex = this.stack[this.code[++this.ip] & 0xFF];
                    // 1: dimension count
                    byte dimensions = this.code[++this.ip];
                    // 1: array index variable
                    elemIndex = this.stack[this.code[++this.ip] & 0xFF];
                    // Unlike AGET, the depth is an operand and every level, the last included, is
                    // read as int[], so the array's own type spec is never consulted.
                    for (; dimensions > 1; dimensions--) {
                        objectIndex = ((int []) this.arrays[objectIndex])[elemIndex];
                        elemIndex = this.stack[this.code[++this.ip] & 0xFF];
                    }
                    this.stack[this.destReg] = ((int []) this.arrays[objectIndex])[elemIndex];
                    break;

                case 54: // APUT
                    // 1: array variable pointer
                    objectIndex = this.stack[this.code[++this.ip] & 0xFF];
                    // 1: array index variable
                    elemIndex = this.stack[this.code[++this.ip] & 0xFF];
                    dataTypeTag = this.heap.arrEntries[objectIndex].typeId;

                    arrayType = this.typeSpecs[dataTypeTag];
                    // Same dimension walk as AGET; the value register comes after the last index
                    // register.
                    for (int depth = arrayType.dims; depth > 1; depth--) {
                        objectIndex = ((int []) this.arrays[objectIndex])[elemIndex];
                        elemIndex = this.stack[this.code[++this.ip] & 0xFF];
                    }
                    // 1: value variable
                    int value = this.stack[this.code[++this.ip] & 0xFF];

                    switch (arrayType.kind) {

                        case 1:
                            ((int []) this.arrays[objectIndex])[elemIndex] = value;
                            break;

                        case 2:
                            ((boolean []) this.arrays[objectIndex])[elemIndex] = value != 0;
                            break;

                        case 3:
                            ((char []) this.arrays[objectIndex])[elemIndex] = (char) value;
                            break;

                        case 4:
                            ((byte []) this.arrays[objectIndex])[elemIndex] = (byte) value;
                            break;

                        case 5:
                            ((short []) this.arrays[objectIndex])[elemIndex] = (short) value;
                            break;

                        default:
                            // reference arrays only accept compatible elements (or null)
                            boolean storable = true;
                            // Reference arrays store heap indices as ints after checking the
                            // element against arrayType.elementType; a value of 0 also passes.
                            if (arrayType.kind == 16) {
                                storable = this.isSubclass(this.heap.refEntries[value].typeId, arrayType.elementType) || value == 0;
                            } else if (arrayType.kind == 48) {
                                byte storedType = this.heap.objEntries[value].typeId;
                                storable = storedType == arrayType.elementType ||
                                        Interpreter.isCompatible(storedType, arrayType.elementType) || value == 0;
                            }
                            if (!storable) {
                                throw new ClassCastException();
                            }
                            // The stored value's level is lowered to the array's when the array's
                            // is smaller, never raised; FPUT and CPUT apply the same rule to
                            // object fields, and static stores set it to 0.
                            short arrayLevel = this.heap.arrEntries[objectIndex].level;
                            if (arrayType.kind == 16) {
                                if (arrayLevel < this.heap.refEntries[value].level) {
                                    this.heap.refEntries[value].level = arrayLevel;
                                }
                            } else if (arrayType.kind == 48 && arrayLevel < this.heap.objEntries[value].level) {
                                this.heap.objEntries[value].level = arrayLevel;
                            }
                            ((int []) this.arrays[objectIndex])[elemIndex] = value;
                            break;
                    }
                    break;

                case 55: // APUT on int arrays with explicit depth
                    // 1: array variable pointer
                    objectIndex = this.stack[this.code[++this.ip] & 0xFF];
                    // 1: dimension count
                    dimensions = this.code[++this.ip];
                    // 1: array index variable
                    elemIndex = this.stack[this.code[++this.ip] & 0xFF];
                    for (; dimensions > 1; dimensions--) {
                        objectIndex = ((int []) this.arrays[objectIndex])[elemIndex];
                        elemIndex = this.stack[this.code[++this.ip] & 0xFF];
                    }
                    // 1: value variable
                    value = this.stack[this.code[++this.ip] & 0xFF];
                    ((int []) this.arrays[objectIndex])[elemIndex] = value;
                    break;

                case 56: // ALEN

                    // 1: dest value
                    this.destReg = (this.code[++this.ip] & 0xFF);
                    // 1: src variable
                    this.srcReg = (this.code[++this.ip] & 0xFF);

                    dataTypeTag = this.heap.arrEntries[this.stack[this.srcReg]].typeId;

                    arrayType = this.typeSpecs[dataTypeTag];

                    // Length of the outermost array only; multi-dimensional and reference arrays
                    // are int[], so their length is read that way. A primitive kind outside 1..5
                    // throws NullPointerException.
                    if ((arrayType.kind & ~0xF) == 0 &&
                            arrayType.dims <= 1) {
                        switch(arrayType.kind) {

                            case 2:
                                this.stack[this.destReg] = ((boolean [])this.arrays[this.stack[this.srcReg]]).length;
                                break;

                            case 1:
                                this.stack[this.destReg] = ((int []) this.arrays[this.stack[this.srcReg]]).length;
                                break;

                            case 3:
                                this.stack[this.destReg] = ((char []) this.arrays[this.stack[this.srcReg]]).length;
                                break;

                            case 5:
                                this.stack[this.destReg] = ((short []) this.arrays[this.stack[this.srcReg]]).length;
                                break;

                            case 4:
                                this.stack[this.destReg] = ((byte []) this.arrays[this.stack[this.srcReg]]).length;
                                break;

                            default:
                                throw new NullPointerException();
                        }
                    } else {
                        this.stack[this.destReg] = ((int []) this.arrays[this.stack[this.srcReg]]).length;
                    }
                    break;

                // Array cast: passes when either spec is assignable to the other, so widening and
                // narrowing casts both copy the reference unchanged; otherwise ClassCastException.
                case 57: // NEWT
                    // 1: dest variable
                    this.destReg = (this.code[++this.ip] & 0xFF);
                    // 1: value
                    this.srcReg = (this.code[++this.ip] & 0xFF);
                    // 1: type index
                    dataTypeTag = this.code[++this.ip];
                    objectIndex = this.stack[this.srcReg];
                    byte actualType = this.heap.arrEntries[objectIndex].typeId;
                    if (this.isAssignable((byte) dataTypeTag, actualType) ||
                        this.isAssignable(actualType, (byte) dataTypeTag)) {
                        this.stack[this.destReg] = this.stack[this.srcReg];
                    } else {
                        throw new ClassCastException();
                    }
                    break;

                case 58: // NEWI

                    // 1: dest variable
                    this.destReg = (this.code[++this.ip] & 0xFF);
                    // 1: value
                    this.srcReg = (this.code[++this.ip] & 0xFF);
                    // 1: type index
                    dataTypeTag = this.code[++this.ip];
                    // Array instanceof with result 0 by default. A tag-48 register counts only
                    // when its entry has typeId 0 and holds a ValueHandle of kind 64; a tag-64
                    // register is checked through its array entry's typeId.
                    this.stack[this.destReg] = 0;
                    objectIndex = this.stack[this.srcReg];
                    if ( (this.localTypes[ this.srcReg ]) == 48) {
                        if (this.heap.objEntries[objectIndex].typeId != 0 ||
                                ((ValueHandle) this.objects[objectIndex & 0xFFFF]).kind != 64)
                            ;//no-op
                        else if (((ValueHandle) this.objects[objectIndex & 0xFFFF]).subtype == (byte) dataTypeTag)
                            this.stack[this.destReg] = 1;
                        else {
                            arrayType = this.typeSpecs[((ValueHandle) this.objects[objectIndex & 0xFFFF]).subtype];
                            // Without an exact match, both specs must have the same kind and
                            // related element types, through the class chain for kind 16 or
                            // Interpreter.isCompatible for kind 48; dims are not compared here.
                            if (arrayType.kind == this.typeSpecs[dataTypeTag & 0xFF].kind &&
                                    (arrayType.kind == 16 && this.isSubclass(arrayType.elementType, this.typeSpecs[dataTypeTag & 0xFF].elementType) ||
                                     arrayType.kind == 48 && Interpreter.isCompatible(arrayType.elementType, this.typeSpecs[dataTypeTag & 0xFF].elementType)))
                                this.stack[this.destReg] = 1;
                        }
                    } else if ( (this.localTypes[ this.srcReg ]) == 64) {
                        actualType = this.heap.arrEntries[objectIndex].typeId;
                        if (actualType == (byte) dataTypeTag)
                            this.stack[this.destReg] = 1;
                        else {
                            arrayType = this.typeSpecs[actualType];
                            if (arrayType.kind == this.typeSpecs[dataTypeTag & 0xFF].kind &&
                                    (arrayType.kind == 16 && this.isSubclass(arrayType.elementType, this.typeSpecs[dataTypeTag & 0xFF].elementType) ||
                                     arrayType.kind == 48 && Interpreter.isCompatible(arrayType.elementType, this.typeSpecs[dataTypeTag & 0xFF].elementType)))
                                this.stack[this.destReg] = 1;
                        }
                    }
                    break;

                // Allocates width + 1 cells, stores the class tag in cell 0, then calls the
                // constructor chosen by selector through findHandler on the new object's heap
                // type, with the new reference as receiver; the destination register already holds
                // the object when the constructor runs.
                case 61: // NEW

                    // 1: variable location
                    this.destReg = this.code[++this.ip] & 0xFF;
                    // 1: type index
                    byte classTag = this.code[++this.ip];
                    FontData newClass = this.instanceClasses[classTag & 0xFF];

                    // create the object reference
                    this.stack[this.destReg] = this.heap.allocateCell(classTag, newClass.width + 1);

                    // slot 0 of the object holds its class index
                    int cRef = this.stack[this.destReg];
                    this.refFields[cRef][ 0 ] = classTag;

                    // 1: constructor selector
                    byte selector = this.code[++this.ip];

                    // look up the method
                    callee = this.findHandler(this.heap.refEntries[this.stack[this.destReg]].typeId, selector);

                    // build the new frame
                    calleeFrame = new int[ callee.frameData.length ];
                    calleeFrame[ 0 ] = this.stack[this.destReg];

                    for (int i = 0; i < callee.frameMask.length; i++) {
                        // 1: argument
                        int argReg = this.code[++this.ip] & 0xFF;
                        calleeFrame[ callee.frameMask[i] ] = this.stack[ argReg ];
                    }

                    // invoke id
                    this.pushFrame(calleeFrame, callee);
                    break;

                case 62: // VECT

                    // 1: destination var
                    this.destReg = (this.code[++this.ip] & 0xFF);
                    // 1: object variable
                    this.srcReg = (this.code[++this.ip] & 0xFF);
                    // 1: field index
                    offset = (this.code[++this.ip] & 0xFF);
                    // perform the actual lookup
                    this.stack[this.destReg] = this.refFields[ this.stack[this.srcReg] ][offset];
                    // Raw read of cell offset with no narrowing or type check; offset 0 returns
                    // the class tag NEW stored there.
                    break;

                case 63: // FPUT
                    // 1: object var index
                    int objectReg = (this.code[++this.ip] & 0xFF);
                    // 1: element index
                    int fieldIndex = (this.code[++this.ip] & 0xFF);
                    // 1: value
                    this.srcReg = (this.code[++this.ip] & 0xFF);
                    this.refFields[this.stack[objectReg]][fieldIndex] = this.stack[this.srcReg];
                    // Only reference-typed sources (tags with bits above 0xF) take part in level
                    // tracking; primitive stores end after the write.
                    if (((this.localTypes[this.srcReg]) & ~0xF) != 0) {
                        Slot container = this.heap.refEntries[this.stack[objectReg]];
                        short containerLevel = container.level;
                        Slot valueSlot = null;
                        // A tag above 0xF other than 16, 48 or 64 leaves valueSlot null, and the
                        // level check then throws NullPointerException.
                        switch (this.localTypes[this.srcReg]) {
                            case 16:
                                valueSlot = this.heap.refEntries[this.stack[this.srcReg]];
                                break;
                            case 48:
                                valueSlot = this.heap.objEntries[this.stack[this.srcReg]];
                                break;
                            case 64:
                                valueSlot = this.heap.arrEntries[this.stack[this.srcReg]];
                                break;
                        }
                        if (containerLevel < valueSlot.level)
                            valueSlot.level = containerLevel;
                    }
                    break;

                case 64: // static field get
                    // 1: dest
                    destReg = ( this.code[++this.ip] & 0xFF);
                    // 1: class
                    FontData classPtr = this.instanceClasses[ this.code[++this.ip] & 0xFF ];
                    // 1: index
                    int variableId   = ( this.code[++this.ip] & 0xFF);
                    // Reads the class's offsets array, which holds its static field values; the
                    // class byte indexes instanceClasses.
                    this.stack[destReg] = classPtr.offsets[variableId];
                    break;

                case 65: // FIELDSTAT
                    // 1: class
                    classPtr = this.instanceClasses[ this.code[++this.ip] & 0xFF ];
                    // 1: index
                    variableId = ( this.code[++this.ip] & 0xFF);
                    // 1: source var id
                    srcReg = ( this.code[++this.ip] & 0xFF);
                    classPtr.offsets[variableId] = this.stack[srcReg];
                    // A reference stored into a static field gets level 0 outright, whatever its
                    // current level.
                    if (((this.localTypes[srcReg]) & ~0xF) != 0) {
                        switch (this.localTypes[srcReg]) {
                            case 16:
                                this.heap.refEntries[this.stack[srcReg]].level = 0;
                                break;
                            case 48:
                                this.heap.objEntries[this.stack[srcReg]].level = 0;
                                break;
                            case 64:
                                this.heap.arrEntries[this.stack[srcReg]].level = 0;
                                break;
                        }
                    }
                    break;

                case 66: // POINTER
                    // 1: dest gref
                    this.destReg = this.code[++this.ip] & 0xFF;
                    // 1: src var
                    this.srcReg = this.code[++this.ip] & 0xFF;
                    // 1: type index
                    typeTag = this.code[++this.ip];

                    // Succeeds at once when the target class has type 0 or the value is 0;
                    // otherwise walks up from the object's class through supertypes until one has
                    // the target type or the root is reached. E.g. an object of class 3 under
                    // class 2 cast to 2 checks 3, moves to 2 and matches.
                    boolean castOk = !(this.instanceClasses[typeTag & 0xFF].type != 0 &&
                            this.stack[this.srcReg] != 0);
                    // Evaluated even when castOk is already true, so refEntries is indexed with
                    // the value in every case.
                    classPtr = this.instanceClasses[ this.heap.refEntries[this.stack[this.srcReg]].typeId ];
                    while (!castOk && classPtr.type != 0) {
                        if (classPtr.type == (byte) typeTag) {
                            castOk = true;
                        } else {
                            classPtr = this.instanceClasses[classPtr.version & 0xFF];
                        }
                    }
                    if (castOk) {
                        this.stack[this.destReg] = this.stack[this.srcReg];
                    } else {
                        throw new ClassCastException();
                    }
                    break;

                case 67: // ISTYPE

                    // 1: dest opflag
                    this.destReg = (this.code[++this.ip] & 0xFF);
                    // 1: src gref
                    this.srcReg = (this.code[++this.ip] & 0xFF);
                    // 1: base type
                    typeTag = this.code[++this.ip];
                    // Result 0 by default. For tag 48 only a ValueHandle of kind 16 in an entry
                    // with typeId 0 is checked, by exact subtype; for tag 16 the exact type or any
                    // ancestor through isSubclass matches. Other tags give 0.
                    this.stack[this.destReg] = 0;
                    objectIndex = this.stack[this.srcReg];

                    if ( (this.localTypes[ this.srcReg ]) == 48) {
                        if (this.heap.objEntries[objectIndex].typeId != 0 ||
                                ((ValueHandle) this.objects[objectIndex & 0xFFFF]).kind != 16)
                            ;//no-op
                        else if (((ValueHandle) this.objects[objectIndex & 0xFFFF]).subtype == (byte) typeTag)
                            this.stack[this.destReg] = 1;
                    } else if ( (this.localTypes[ this.srcReg ]) == 16) {
                        if (this.heap.refEntries[objectIndex].typeId == (byte) typeTag)
                            this.stack[this.destReg] = 1;
                        else if (this.isSubclass( this.heap.refEntries[objectIndex].typeId, (byte) typeTag ))
                            this.stack[this.destReg] = 1;
                    }
                    break;

                case 76: // EQ_STR

                    // 1: dest opflag
                    regA = ( this.code[++this.ip] & 0xFF);
                    // 1: src gref
                    regB = ( this.code[++this.ip] & 0xFF);
                    // 1: src gref
                    regC = ( this.code[++this.ip] & 0xFF);
                    // Only the low 16 bits of the register select the slot in objects.
                    if (ValueHandle.same((ValueHandle) this.objects[this.stack[regB] & 0xFFFF],
                            (ValueHandle) this.objects[this.stack[regC] & 0xFFFF]))
                        this.stack[regA] = 1;
                    else
                        this.stack[regA] = 0;
                    break;

                case 77: // NEQ_STR
                    // 1: dest opflag
                    regA = ( this.code[++this.ip] & 0xFF);
                    // 1: src gref
                    regB = ( this.code[++this.ip] & 0xFF);
                    // 1: src gref
                    regC = ( this.code[++this.ip] & 0xFF);
                    if (!ValueHandle.same((ValueHandle) this.objects[this.stack[regB] & 0xFFFF],
                            (ValueHandle) this.objects[this.stack[regC] & 0xFFFF]))
                        this.stack[regA] = 1;
                    else
                        this.stack[regA] = 0;
                    break;

                case 78: // REFC
                    // 1: dest gref
                    this.destReg = (this.code[++this.ip] & 0xFF);
                    // 1: src
                    this.srcReg = (this.code[++this.ip] & 0xFF);
                    // The value's typeId comes from the table its tag selects and goes to
                    // ValueHandle.box with the tag and the raw index; tags other than 16, 48 and
                    // 64 pass typeId 0.
                    int cRef2 = this.stack[this.srcReg];
                    byte dataType = 0x00;
                    if (this.localTypes[this.srcReg] == 16) {
                        dataType = this.heap.refEntries[cRef2].typeId;
                    } else if (this.localTypes[this.srcReg] == 48) {
                        dataType = this.heap.objEntries[cRef2].typeId;
                    } else if (this.localTypes[this.srcReg] == 64) {
                        dataType = this.heap.arrEntries[cRef2].typeId;
                    }
                    this.stack[this.destReg] = ValueHandle.box(this.localTypes[this.srcReg],
                            dataType, cRef2);

                    break;

                case 79: // REFT
                    // 1: dest gref
                    this.destReg = (this.code[++this.ip] & 0xFF);
                    // 1: src gref
                    this.srcReg = (this.code[++this.ip] & 0xFF);
                    // 1: type #
                    int typeEnum = (this.code[++this.ip]);
                    // 1: return type
                    int returnTypeTag = (this.code[++this.ip]);
                    // Unboxes the ValueHandle at the source's low 16 bits, passing the expected
                    // type and result type bytes to ValueHandle.unbox.
                    this.stack[this.destReg] = ValueHandle.unbox((byte) typeEnum,
                            (byte) returnTypeTag,
                            (ValueHandle) this.objects[this.stack[this.srcReg] & 0xFFFF]);
                    break;

                case 80: // CNEW
                    this.destReg = ( this.code[++this.ip] & 0xFF);
                    // 1: src var
                    this.srcReg = ( this.code[++this.ip] & 0xFF);
                    // 1: src args
                    int srcReg2 = ( this.code[++this.ip] & 0xFF);
                    // CNEW, CFLD, CPUT, CINST and STYLIST pass register and operand numbers, not
                    // register values, to static Interpreter helpers.
                    Interpreter.createObject (this.destReg, this.srcReg, srcReg2);
                    break;
                case 81: // CFLD
                    // 1: dest var
                    this.destReg = ( this.code[++this.ip] & 0xFF);
                    // 1: class ptr
                    this.srcReg = ( this.code[++this.ip] & 0xFF);
                    // 1: field index
                    offset = ( this.code[++this.ip] & 0xFF);

                    Interpreter.getField( this.destReg, this.srcReg, offset);
                    break;
                case 82: // CPUT
                    this.destReg   = ( this.code[++this.ip] & 0xFF);
                    offset      = ( this.code[++this.ip] & 0xFF);
                    this.srcReg   = ( this.code[++this.ip] & 0xFF);
                    Interpreter.putField( this.destReg, offset, this.srcReg);
                    // After the helper stores the field, the FPUT level rule runs, with the
                    // container looked up in objEntries by the destination register's value.
                    if (((this.localTypes[this.srcReg]) & ~0xF) != 0) {
                        Slot container = this.heap.objEntries[this.stack[this.destReg]];
                        short containerLevel = container.level;
                        Slot valueSlot = null;
                        switch (this.localTypes[this.srcReg]) {
                            case 16:
                                valueSlot = this.heap.refEntries[this.stack[this.srcReg]];
                                break;
                            case 48:
                                valueSlot = this.heap.objEntries[this.stack[this.srcReg]];
                                break;
                            case 64:
                                valueSlot = this.heap.arrEntries[this.stack[this.srcReg]];
                                break;
                        }
                        if (containerLevel < valueSlot.level)
                            valueSlot.level = containerLevel;
                    }
                    break;
                case 83: // CINST
                    // 1: class ptr
                    this.srcReg = (this.code[++this.ip] & 0xFF);
                    // 1: method
                    methodIndex = this.code[++this.ip] & 0xFF;

                    Interpreter.invokeMethod ( this.srcReg, methodIndex );
                    break;

                case 84: // STYLIST
                    // 1: targetVar
                    int targetVar  = (this.code[ ++this.ip ] & 0xFF);
                    // 1: targetField
                    int targetField = ( this.code[++this.ip] & 0xFF);
                    // 1: sourceVar
                    int sourceVar = ( this.code[++this.ip] & 0xFF);
                    Interpreter.setStatic (targetVar, targetField, sourceVar);
                    // As in FIELDSTAT, a reference stored statically has its level set to 0.
                    if (((this.localTypes[sourceVar]) & ~0xF) != 0) {
                        switch (this.localTypes[sourceVar]) {
                            case 16:
                                this.heap.refEntries[this.stack[sourceVar]].level = 0;
                                break;
                            case 48:
                                this.heap.objEntries[this.stack[sourceVar]].level = 0;
                                break;
                            case 64:
                                this.heap.arrEntries[this.stack[sourceVar]].level = 0;
                                break;
                        }
                    }
                    break;

                case 85: // LDC
                    // 1: type id
                    int constType = ( this.code[++this.ip] & 0xFF);
                    // 1: const index
                    int cIndex = ( this.code[++this.ip] & 0xFF);
                    // 1: dest var
                    int destVar = ( this.code[++this.ip] & 0xFF);
                    // The operand order is type, constant index, then destination.
                    Interpreter.loadConstant (destVar, constType, cIndex);
                    break;

                case 86:
                    // Java evaluates the two arguments left to right, so the first operand byte
                    // becomes the first argument.
                    Interpreter.invoke(this.code[++this.ip] & 0xFF, this.code[++this.ip] & 0xFF);
                    break;

                case 87: // OBJC
                    // 1: dest opflag
                    this.destReg = (this.code[++this.ip] & 0xFF);
                    // 1: src gref
                    this.srcReg = (this.code[++this.ip] & 0xFF);
                    // 1: base type
                    byte castType = this.code[++this.ip];
                    actualType = this.heap.objEntries[this.stack[this.srcReg]].typeId;
                    // Cast within tag-48 types: passes on equal type ids or isCompatible in either
                    // direction, else ClassCastException; the value is copied unchanged.
                    if (castType == actualType ||
                            Interpreter.isCompatible(castType, actualType) ||
                            Interpreter.isCompatible(actualType, castType) )
                        this.stack[this.destReg] = this.stack[this.srcReg];
                    else throw new ClassCastException();
                    break;

                case 88: // OBJT
                    // 1: dest opflag
                    this.destReg = (this.code[++this.ip] & 0xFF);
                    // 1: src var
                    this.srcReg = (this.code[++this.ip] & 0xFF);
                    // 1: base type
                    byte testType = this.code[++this.ip];
                    // Only tag-48 registers can give 1: entries with non-zero typeId match exactly
                    // or through isCompatible, entries with typeId 0 match when they hold a
                    // ValueHandle of kind 48 with that subtype.
                    this.stack[this.destReg] = 0;
                    if ( (this.localTypes[ this.srcReg ]) == 48) {
                        objectIndex = this.stack[this.srcReg];
                        if (this.heap.objEntries[objectIndex].typeId != 0) {
                            if (this.heap.objEntries[objectIndex].typeId == testType )
                                this.stack[this.destReg] = 1;
                            else if (Interpreter.isCompatible(this.heap.objEntries[objectIndex].typeId, testType ))
                                this.stack[this.destReg] = 1;
                        } else {
                            if (((ValueHandle) this.objects[objectIndex & 0xFFFF]).kind == 48 &&
                                ((ValueHandle) this.objects[objectIndex & 0xFFFF]).subtype == testType )
                                this.stack[this.destReg] = 1;
                        }
                    }
                    break;

                case 90: // method entry
                    // 2: skipped, 2: signature index
                    this.ip += 2;
                    int signatureIndex = this.readUnsignedShort(this.ip += 2);
                    // 1 + 1: entry class and method
                    this.entryClass = this.code[++this.ip] & 0xFF;
                    this.entryMethod = this.code[++this.ip] & 0xFF;
                    this.method = new AnimData();
                    // The body starts right after these operands, so relative jumps in the entry
                    // method count from there.
                    this.method.offset = this.ip + 1;
                    // Returns into this method reload codes[methodId], so methodId must name the
                    // stream being executed.
                    this.method.anchorX = (short) this.methodId;
                    this.method.frameData = this.signatures[signatureIndex];
                    // localTypes is the signature array itself, not a copy, so it must only be
                    // read. stack starts all zero, one register per signature entry.
                    this.localTypes = this.signatures[signatureIndex];
                    this.stack = new int[this.localTypes.length];
                    break;

                case 91: // EXITC
                    // Drops the stream for methodId from codes and ends execute; a later call into
                    // that stream would find null.
                    this.codes[this.methodId] = null;
                    return true;

                case 100: // CONSTS
                    // 2: data block length
                    int dataBlockLength = this.readUnsignedShort(this.ip += 2);
                    this.dataBlock = new byte[dataBlockLength];
                    System.arraycopy(this.code, this.ip+1, this.dataBlock, 0, dataBlockLength);
                    this.ip += dataBlockLength;
                    break;

                case 102: // SET_CONST
                    destReg = this.code[++this.ip] & 0xFF;
                    // Immediate width follows the destination register's type: int reads 4 bytes
                    // signed big-endian, boolean 1 byte turned into 0/1, char and short 2 bytes
                    // unsigned (FF FF gives 65535 for both), byte 1 signed byte. Other types read
                    // no operand bytes.
                    typeTag = this.localTypes[destReg];
                    switch ( typeTag ) {

                        case 1:
                            this.stack[destReg] = this.readInt(this.ip += 4);
                            break;

                        case 2:
                            this.stack[destReg] = (this.code[++this.ip] != 0) ? 1 : 0;
                            break;

                        case 3:
                        case 5:
                            this.stack[destReg] = this.readUnsignedShort(this.ip += 2);
                            break;

                        case 4:
                            this.stack[destReg] = this.code[++this.ip];
                            break;

                        default:
                            break;
                    }
                    break;

                case 103: // ARRSTAT
                    // Skips one byte, then reads a data-block offset and a register. The tag byte
                    // at that offset picks the decoder: 48 reads a string starting one byte later,
                    // 64 builds an array whose type index is the next byte and whose contents
                    // start two bytes after the tag. CONSTS must have run first to set dataBlock.
                    this.ip++;
                    // 2: offset into the data block
                    offset = this.readUnsignedShort(this.ip += 2);
                    // 1: target variable
                    int varReg2 = this.code[++this.ip] & 0xFF;

                    switch(this.dataBlock[offset]) {

                        case 48:
                            Interpreter.readStringConstant(this.stack, varReg2, this.dataBlock, ++offset);
                            break;

                        case 64:
                            this.fillArray(this.stack, varReg2, this.dataBlock[offset+1], offset+2);
                            break;

                        default:
                            break;

                    }
                    break;

                default:
                    // The crash report is printed before the throw, so its frame trace shows the
                    // state at the failing instruction.
                    System.out.println("HOUSTON, we have a problem: instruction not implemented at ip " + this.ip);
                    this.printCrash();
                    throw new NullPointerException();
            }
        } while (true);
    }

    /**
     * Searches a class's virtual methods for the selector, last entry first, then moves to its
     * supertype until typeId is 0, returning null when no class in the chain matches. The subclass
     * is searched first, so its entry hides a supertype entry with the same selector.
     */
    public final AnimData findHandler(byte typeId, byte spriteId) {
        AnimData f = null;
        while (typeId != 0) {
            FontData t = this.instanceClasses[typeId & 0xFF];
            for (int i = t.kerning - 1; i >= 0; i--) {
                if (t.glyphs[i].mode == spriteId) {
                    f = t.glyphs[i];
                    break;
                }
            }
            if (f != null)
                return f;
            typeId = t.version;
        }
        return null;
    }

    public final AnimData lookupMethod(int typeId, int methodId) {
        // Direct index into the class's indexed methods with no inheritance; an index not filled
        // at load time yields null.
        return this.instanceClasses[typeId].subGlyphs[methodId];
    }

    /**
     * Saves the caller's method, types, registers and ip into the next Snapshot, installs the
     * callee's registers and types, and sets ip to offset - 1 so execute's next fetch reads the
     * method's first byte. Nothing runs here; execute simply continues in the new stream.
     */
    public final void pushFrame(int[] values, AnimData newMethodType) {
        // Grows by 32 when full, e.g. from 64 to 96, keeping existing Snapshots and adding fresh
        // ones from frameDepth up.
        if (this.frameDepth == this.frames.length) {
            int newLength = this.frameDepth + 32;
            Snapshot[] tempFrames = new Snapshot[newLength];
            for (int i = this.frameDepth - 1; i >= 0; i--) {
                tempFrames[i] = this.frames[i];
            }
            for (int i = newLength - 1; i >= this.frameDepth; i--) {
                tempFrames[i] = new Snapshot();
            }

            this.frames = tempFrames;
        }

        // save the caller's state
        Snapshot frame = this.frames[this.frameDepth];
        frame.head = this.method;
        frame.bytes = this.localTypes;
        frame.values = this.stack;
        // ip here is the call's last operand byte, which OVER uses to find the return register
        // byte.
        frame.size = this.ip;

        this.frameDepth++;

        this.method = newMethodType;
        this.stack = values;
        // The callee's localTypes is its signature array, shared with every other frame of that
        // method.
        this.localTypes = newMethodType.frameData;

        // switch to the new code stream
        this.codeId = newMethodType.anchorX;
        this.code = this.codes[this.codeId];
        this.ip = newMethodType.offset - 1;
    }

    /**
     * Runs each delegate in sb to completion, in order, through nested execute calls, then
     * restores the caller. If the fresh marker AnimData has offset 0, pushFrame leaves ip at -1,
     * each delegate frame saves that -1, and the delegate's OVER or ORFLAG returns from execute
     * instead of resuming caller code; printCrash reports offset-0 frames as event invocations.
     */
    public final void invokeCall(ScriptBlock sb) {
        // push a marker frame; returning into it ends each execute() below
        this.pushFrame(null, new AnimData());

        // loop through the delegates, invoking each one at a time
        for (int i = 0; i < sb.count; i++) {

            AnimData idTypeRef = sb.entries[i];
            int idInstance = sb.ids[i];

            // build the new frame
            int[] frame = new int[idTypeRef.frameData.length];
            // An id of 0 leaves slot 0 at zero, for delegates without a receiver.
            if (idInstance != 0) {
                frame[0] = idInstance;
            }

            // Copies sb.codeLength argument values into the slots named by each delegate's
            // frameMask; every delegate gets the same argument values.
            for (int j = sb.codeLength - 1; j >= 0; j--) {
                frame[idTypeRef.frameMask[j]] = sb.argValues[j];
            }

            // invoke id
            this.pushFrame(frame, idTypeRef);

            // run the delegate
            this.execute(this.method.anchorX, this.ip);
        }

        // pop the marker frame and restore the caller's state
        this.frameDepth--;
        // After the loop frameDepth points at the marker frame's Snapshot, which still holds the
        // state saved before the delegates ran.
        this.ip = this.frames[this.frameDepth].size;
        this.codeId = this.frames[this.frameDepth].head.anchorX;
        this.code = this.codes[this.codeId];
        this.stack = this.frames[this.frameDepth].values;
        this.localTypes = this.frames[this.frameDepth].bytes;
        this.method = this.frames[this.frameDepth].head;
        this.frames[this.frameDepth].clear();
    }

    /**
     * True when ancestor's class has type 0, or when walking child's chain, child included,
     * reaches a class whose type equals ancestor's; false once the chain reaches type 0. E.g.
     * child 3 under 2 under 0 with ancestor 2: 3 does not match, child becomes 2, which does.
     */
    public final boolean isSubclass(byte child, byte ancestor) {
        boolean foundMatch = (this.instanceClasses[ancestor & 0xFF].type == 0);
        byte ancestorType = this.instanceClasses[ancestor & 0xFF].type;

        while (!foundMatch && this.instanceClasses[child & 0xFF].type != 0) {
            if (this.instanceClasses[child & 0xFF].type == ancestorType)
                foundMatch = true;
            else
                child = this.instanceClasses[child & 0xFF].version;
        }
        return foundMatch;
    }

    /**
     * Only specs with equal dims and kind can match. Kinds 16 and 48 then compare their element
     * class or pool kind; primitive kinds match.
     */
    public final boolean isAssignable(byte sub, byte super_) {
        TypeSpec superT = this.typeSpecs[super_ & 0xFF];
        TypeSpec subT = this.typeSpecs[sub & 0xFF];
        if (subT.dims == superT.dims &&
                subT.kind == superT.kind) {
            // sub and super_ are reused to hold the element types once kind and dims agree.
            super_ = superT.elementType;
            sub = subT.elementType;
            if (subT.kind == 16) {
                return this.isSubclass(sub, super_);
            } else if (subT.kind == 48) {
                return Interpreter.isCompatible(sub, super_);
            } else
                return true;
        }
        return false;
    }

    /**
     * Reads a two-byte count at offset, allocates into locals[varIdx] and returns the offset just
     * past the consumed bytes, so consecutive arrays decode in sequence. locals is the register
     * array from ARRSTAT or an outer int[] in recursive calls. E.g. int type with bytes 00 02 00
     * 00 00 01 00 00 00 02 gives [1, 2] and returns offset + 10.
     */
    private int fillArray(int[] locals, int varIdx, int typeId, int offset) {
        int count = ((this.dataBlock[offset] & 0xFF) << 8) | (this.dataBlock[offset + 1] & 0xFF);
        offset += 2;
        // The outer array is an int[] of heap indices; one recursive call per element decodes each
        // sub-array and stores its index there.
        if (this.typeSpecs[typeId].dims > 1) {
            locals[varIdx] = this.heap.allocateArray((byte) typeId, new int[count]);
            // find the type with one dimension less
            int fit = 0;
            // Linear search for the spec with the same kind and element type and one dimension
            // fewer; if none exists, fit ends at typeSpecs.length and the recursive call throws
            // ArrayIndexOutOfBoundsException.
            for (; fit < this.typeSpecs.length; fit++) {
                TypeSpec candidate = this.typeSpecs[fit];
                TypeSpec spec = this.typeSpecs[typeId];
                if (candidate.kind == spec.kind &&
                        candidate.elementType == spec.elementType &&
                        candidate.dims == spec.dims - 1)
                    break;
            }
            for (int i = 0; i < count; i++) {
                // Each call returns the offset where the next sub-array's count starts.
                offset = this.fillArray(((int[]) this.arrays[locals[varIdx]]), i, fit, offset);
            }
        } else {
            switch (this.typeSpecs[typeId].kind) {
                case 2:
                    locals[varIdx] = this.heap.allocateArray((byte) typeId, new boolean[count]);
                    boolean[] tBool = (boolean[]) this.arrays[locals[varIdx]];
                    for (int i = 0; i < count; i++)
                        tBool[i] = (this.dataBlock[offset++] != 0);
                    break;

                case 1:
                    locals[varIdx] = this.heap.allocateArray( (byte) typeId, new int [count] );
                    int[] tIntArr = (int []) this.arrays[locals[varIdx]];
                    for (int i=0; i<count; i++) {
                        // Big-endian, four bytes per element; after masking, the top byte's high
                        // bit lands in bit 31.
                        tIntArr[i] =
                                ((this.dataBlock[offset]   & 0xFF) << 24 ) |
                                ((this.dataBlock[offset+1] & 0xFF) << 16 ) |
                                ((this.dataBlock[offset+2] & 0xFF) << 8  ) |
                                 (this.dataBlock[offset+3] & 0xFF);
                        offset += 4;
                    }
                    break;

                case 3:
                    locals[varIdx] = this.heap.allocateArray( (byte) typeId, new char [count] );
                    char[] tChar = (char []) this.arrays[locals[varIdx]];
                    for (int i=0; i<count; i++) {
                        // char and short both take two big-endian bytes; the short cast makes
                        // 0x8000 and above negative, e.g. FF FE becomes -2, while char keeps
                        // 65534.
                        tChar[i] = (char) (((this.dataBlock[offset]   & 0xFF) << 8  ) |
                                           (this.dataBlock[offset+1] & 0xFF) );
                        offset += 2;
                    }
                    break;

                case 5:
                    locals[varIdx] = this.heap.allocateArray( (byte) typeId, new short [count] );
                    short[] tShort = (short []) this.arrays[locals[varIdx]];
                    for (int i=0; i<count; i++) {
                        tShort[i] = (short) (((this.dataBlock[offset]   & 0xFF) << 8  ) |
                                              (this.dataBlock[offset+1]  & 0xFF) );
                        offset += 2;
                    }
                    break;

                case 4:
                    locals[varIdx] = this.heap.allocateArray( (byte) typeId, new byte [count] );
                    byte[] tByte = (byte []) this.arrays[locals[varIdx]];
                    for (int i=0; i<count; i++) {
                        tByte[i] = this.dataBlock[offset++];
                    }
                    break;

                case 48:
                    locals[varIdx] = this.heap.allocateArray((byte) typeId, new int[count]);
                    int[] tPtr = (int[]) this.arrays[locals[varIdx]];
                    for (int i = 0; i < count; i++) {
                        // Each string element is a two-byte position in the data block pointing at
                        // a tagged entry; the ++ skips that tag byte, as ARRSTAT's ++offset does
                        // for a top-level string.
                        int scrLoc = ((this.dataBlock[offset] & 0xFF) << 8) | (this.dataBlock[offset + 1] & 0xFF);
                        offset += 2;
                        Interpreter.readStringConstant(tPtr, i, this.dataBlock, ++scrLoc);
                    }
                    break;

                default:
                    break;
            }
        }
        return offset;
    }

    /**
     * Callers pass ip already advanced by 2, so offset is the second byte: 0x01 0x2C reads as 300
     * and ip ends on the last byte read.
     */
    private int readUnsignedShort(int offset) {
        return
        (this.code[offset-1] & 0xFF) << 8 |
         (this.code[offset]   & 0xFF) ;
    }

    /**
     * Same convention with ip advanced by 4; the first byte is not masked because shifting it by
     * 24 discards its sign extension, so FF FF FF FE reads as -2.
     */
    private int readInt(int offset) {
        return this.code[offset - 3] << 24 |
           (this.code[offset - 2] & 0xFF) << 16 |
           (this.code[offset - 1] & 0xFF) << 8 |
           ( this.code[ offset   ] & 0xFF ) ;
    }

    /**
     * Prints the current method's stream id, start offset and ip, then each saved frame from the
     * most recent down.
     */
    public final void printCrash() {

        System.out.println("VM Crash:");
        System.out.println("\tmethod: " + this.method.anchorX + " # " + this.method.offset + "; ip = " + this.ip);

        for (int i = this.frameDepth - 1; i >= 0; i--) {

            // Frames whose saved method has offset 0, such as invokeCall's marker, are printed as
            // event invocations.
            if (this.frames[i].head.offset == 0)
                System.out.println("\tevent invocation");
            else
                System.out.println("\tmethod: " + this.frames[i].head.anchorX + " # " + this.frames[i].head.offset + "; ip = " + this.frames[i].size);

        }
    }
}
