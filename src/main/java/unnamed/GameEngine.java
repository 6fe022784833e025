/*
 * Drives the game as a single-instance engine built on static state. initialize builds the queues
 * and two built-in repeating timers; runLoop then repeats until stopped, dispatching queued script
 * messages by kind, repeating a held key, posting pause, resume and quit events, firing due
 * timers, and handing a buffered key press to sprites. Queues, timers, sprites and the scratch
 * rectangles are shared by every method, so initialize must come before other calls, and
 * releaseResources ends their use. Sprites are kept sorted by mode and timers by deadline, and
 * renderSprites repaints the regions named by queued paint messages one sprite layer at a time.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Extends PooledObject, so creating the single instance takes an interpreter heap slot of kind 10.
 */
public final class GameEngine extends PooledObject {

    /**
     * Milliseconds since startTime, updated only when a message batch is processed; resume uses it
     * to move startTime so that paused time is not counted.
     */
    public static long elapsedTime = 0;

    public static GameEngine instance = null;

    private static MainCanvas display;

    private static RingBuffer messageQueue;

    /**
     * Running timers sit first in ascending deadline order and stopped ones after them, so get(0)
     * is always the next timer that can fire.
     */
    static RingBuffer scheduledTimers;

    private static RingBuffer sprites;

    /**
     * Paint requests (kind 1 messages) wait here until renderSprites consumes them.
     */
    private static RingBuffer paintQueue;

    /**
     * The built-in timers spawn messages of kind 4 (every 2000 ms, garbage collection) and kind 5
     * (every 500 ms, sound release); updateTimer checks them directly, not through
     * scheduledTimers.
     */
    private static Timer slowTimer;

    private static Timer fastTimer;

    /**
     * Scratch rectangle: renderSprites first uses it for the union of all damage, then for each
     * sprite's clip.
     */
    private static Rect clipRect;

    private static Rect tempRect;

    private static Rect screenRect;

    public static boolean paused;

    public static Registry cache;

    public static TextInput focusSprite;

    /**
     * Set when the overlay is hidden, so the next render also repaints ByteUtils.clipRect.
     */
    private static boolean clipDirty;

    public static CopyTile eventFactory;

    private static long startTime;

    public static boolean quitting;

    private static boolean stopRequested;

    public static int activeId;

    /**
     * Bit 1 asks for a pause event, bit 2 for a resume event, bit 4 for quit; while any bit is
     * set, the message and timer phases are skipped.
     */
    private static byte pendingFlags;

    /**
     * Room for one buffered key press as three ints: key code, repeat flag (0 or 1), and repeat
     * count.
     */
    private static int[] pendingArgs = new int[3];

    private static int pendingCount = 0;

    public static int lastKey;

    public static long lastRepeatTime;

    public static boolean keyHeld;

    /**
     * Time and code of the last accepted key press, used by recordKeyPress for debouncing and
     * repeat detection.
     */
    private static int lastInputTime;

    private static int lastInputCode;

    public static int repeatCount;

    /**
     * runLoop checks this at the top of each pass, so the current pass finishes first; shutdown
     * also reads it to decide whether the loop can still handle a quit.
     */
    public static void requestStop() {
        stopRequested = true;
    }

    /**
     * Private and called only from initialize. It resets every static field, so a second
     * initialize discards any queued messages, sprites and timers. The built-in timers get node
     * kinds 4 and 5 to match the dispatch cases in runLoop.
     */
    private GameEngine() {
        super((byte) 10);
        messageQueue = new RingBuffer(0x10);
        sprites = new RingBuffer(0x10);
        scheduledTimers = new RingBuffer(0x8);
        paintQueue = new RingBuffer(0x4);
        slowTimer = new Timer();
        slowTimer.node.kind = 4;
        slowTimer.remaining = slowTimer.delay = 2000;
        slowTimer.running = slowTimer.repeating = true;
        slowTimer.startTime = 0;
        fastTimer = new Timer();
        fastTimer.node.kind = 5;
        fastTimer.remaining = fastTimer.delay = 500;
        fastTimer.running = fastTimer.repeating = true;
        fastTimer.startTime = 0;
        stopRequested = false;
        paused = false;
        focusSprite = null;
        clipRect = new Rect(0, 0, 0, 0);
        tempRect = new Rect(0, 0, 0, 0);
        // Fixed 240x320 screen bounds; renderSprites clips every paint target to them.
        screenRect = new Rect(0, 0, 240, 320);
        clipDirty = false;
        eventFactory = new CopyTile();
        startTime = System.currentTimeMillis();
        repeatCount = 0;
        lastInputTime = lastInputCode = 0;
        quitting = false;
        activeId = 0;
        pendingFlags = 0;
    }

    /**
     * Must run after MainCanvas.instance exists, because display is captured here and used without
     * a null check.
     */
    public static void initialize() {
        display = MainCanvas.instance;
        instance = new GameEngine();
    }

    public static void setActiveId(int id) {
        activeId = id;
    }

    /**
     * Makes two passes, one to count matches and one to fill an exactly sized array; it returns
     * null rather than an empty array when no timer's priority matches. The second pass stops as
     * soon as count timers have been collected.
     */
    public static Timer[] getTimersOfKind(int priority) {
        Timer[] matchingTimers = null;
        int count = 0;
        for (int i = 0; i < scheduledTimers.size; ++i) {
            if (((Timer) scheduledTimers.get(i)).priority == priority) {
                ++count;
            }
        }
        if (count == 0) {
            return null;
        } else {
            matchingTimers = new Timer[count];
            int matchIdx = 0;
            int ringIdx = 0;
            while (matchIdx < count) {
                Timer t = (Timer) scheduledTimers.get(ringIdx);
                if (t.priority == priority) {
                    matchingTimers[matchIdx] = t;
                    matchIdx++;
                }
                ringIdx++;
            }
            return matchingTimers;
        }
    }

    /**
     * Messages are dropped without notice before initialize or after releaseResources, because
     * instance is null then.
     */
    public static void enqueueMessage(ScriptBlock msg) {
        if (instance != null) {
            messageQueue.add(msg);
        }
    }

    /**
     * Puts the message at the head, so it is dispatched before everything already queued.
     */
    public static void enqueueFront(ScriptBlock msg) {
        if (instance != null) messageQueue.addFront(msg);
    }

    /**
     * Runs until stopRequested is set, each pass going through messages, key repeat, system flags,
     * timers and buffered keys in that order. Interpreter.pc is saved first and restored on exit,
     * so the caller sees it unchanged after the loop returns.
     */
    public static void runLoop() {
        if (cache == null) {
            cache = new Registry();
        }

        // Save interpreter state
        int savedPc = Interpreter.pc;
        // Clears any stop left from an earlier run, so this loop is not ended at once.
        stopRequested = false;

        while (!stopRequested) {
            // Phase 1: process message queue
            if (!paused && pendingFlags == 0 && messageQueue.size > 0) {
                // The batch size is captured before dispatch, so only messages present at entry
                // are handled in this pass. Messages re-queued or spawned during the batch wait
                // for the next pass, and a message that keeps re-queuing cannot spin forever.
                elapsedTime = System.currentTimeMillis() - startTime;
                int msgCount = messageQueue.size;
                while (msgCount > 0) {
                    --msgCount;
                    ScriptBlock msg = (ScriptBlock) messageQueue.poll();
                    if (msg != null) {
                        switch (msg.kind) {
                        case 0:
                            // Kind 0 runs only when its sourceLine equals activeId; otherwise it
                            // goes to the back and is retried on later passes.
                            if (msg.sourceLine == activeId) {
                                display.gameData.invokeCall(msg);
                            } else {
                                messageQueue.add(msg);
                            }
                            break;
                        case 1:
                            // Every kind 1 message in the queue is moved to paintQueue together,
                            // so one renderFrame and flush serves all pending paint requests.
                            ObjectCall poolObj = (ObjectCall) msg;
                            poolObj.owner.keyQueue.removeElement(poolObj);
                            paintQueue.add(msg);
                            // Example: with [A1, B0, C1] at entry, msgCount is 3. Polling A1
                            // leaves 2; C1 is found at i=1, which is below 2, so msgCount drops to
                            // 1. The outer loop then still handles B0.
                            for (int i = 0; i < messageQueue.size; ) {
                                ScriptBlock spriteDispatch = (ScriptBlock) messageQueue
                                    .get(i);
                                if (spriteDispatch.kind == 1) {
                                    ObjectCall obj = (ObjectCall) spriteDispatch;
                                    obj.owner.keyQueue.removeElement(obj);
                                    paintQueue.add(spriteDispatch);
                                    // One of the messages present at entry is handled here.
                                    if (i < msgCount) --msgCount;
                                    messageQueue.removeElement(spriteDispatch);
                                } else {
                                    ++i;
                                }
                            }
                            // Hiding the overlay sets clipDirty so that the area it covered is
                            // included in the repaint.
                            if (MainCanvas.overlayVisible) {
                                MainCanvas.overlayVisible = false;
                                clipDirty = true;
                            }
                            MainCanvas.idle = false;
                            display.renderFrame(null);
                            display.flushGraphics();
                            break;
                        case 2:
                            // Array calls run only once ByteUtils is loaded and initialized, but
                            // they are removed from the owner's keyQueue either way, so they are
                            // dropped rather than retried.
                            ArrayCall arrayObj = (ArrayCall) msg;
                            if (ByteUtils.loaded && ByteUtils.initialized) {
                                display.gameData.invokeCall(arrayObj);
                            }
                            arrayObj.owner.keyQueue.removeElement(arrayObj);
                            break;
                        case 3:
                            // Kind 3 is matched against its owner's priority rather than its own
                            // sourceLine; it leaves the owner's bucket only after it has run.
                            ItemNode entryObj = (ItemNode) msg;
                            if (entryObj.owner.priority == activeId) {
                                display.gameData.invokeCall(entryObj);
                                entryObj.owner.bucket.removeElement(entryObj);
                            } else {
                                messageQueue.add(msg);
                            }
                            break;
                        case 9:
                            display.gameData.invokeCall(msg);
                            break;
                        case 8:
                            SmsSender.instance.handleError(msg);
                            break;
                        case 4:
                            // Kinds 4 and 5 come from slowTimer and fastTimer; each is removed
                            // from its timer's bucket after handling.
                            collectGarbage();
                            slowTimer.bucket.removeElement(msg);
                            break;
                        case 5:
                            SoundManager.release();
                            fastTimer.bucket.removeElement(msg);
                            break;
                        default:
                            System.out.println("something is dubious");
                            break;
                        }
                    }
                }
            }

            // Phase 2: input forwarding + system events
            if (!keyHeld) {
                // While a key is held, lastKey is sent again every time more than 200 ms have
                // passed. While no key is held, the time is kept current, so the first repeat
                // comes about 200 ms after the press.
                lastRepeatTime = System.currentTimeMillis();
            } else if (System.currentTimeMillis() - lastRepeatTime > 200L) {
                display.keyPressed(lastKey);
                lastRepeatTime = System.currentTimeMillis();
            }

            // The loop sleeps only when not paused; when paused, each pass just yields.
            if (!paused) {
                try {
                    Thread.sleep(15);
                } catch (InterruptedException e) {
                    // ignore
                }
            }
            Thread.yield();

            // The pause and resume bits are cleared after their events are posted, in that order,
            // so a pause followed by a resume delivers event 1 and then event 2.
            if (pendingFlags != 0) {
                if ((pendingFlags & 1) != 0) {
                    pendingFlags = (byte) (pendingFlags & ~1);
                    postSystemEvent(1);
                }
                if ((pendingFlags & 2) != 0) {
                    pendingFlags = (byte) (pendingFlags & ~2);
                    postSystemEvent(2);
                }
                // The quit bit is not cleared. releaseResources nulls the queues, so the loop must
                // break before the timer phase touches them.
                if ((pendingFlags & 4) != 0) {
                    postSystemEvent(3);
                    releaseResources();
                    quitting = true;
                    stopRequested = true;
                }
                if (stopRequested) break;
            }

            // Phase 3: timers
            if (!paused && pendingFlags == 0) {
                // A 32-bit millisecond clock since startTime; the int cast wraps after about 24.8
                // days of unpaused run time.
                int now = (int) (System.currentTimeMillis() - startTime);
                updateTimer(slowTimer, now);
                updateTimer(fastTimer, now);

                Timer firedTimer;
                // Timers are fired from the front while the head is running and due. The order
                // keeps the earliest deadline first, so the first timer that is not yet due ends
                // the loop.
                while (scheduledTimers.size > 0
                    && (firedTimer = (Timer) scheduledTimers.get(0))
                        .isRunning()
                    && firedTimer.getDeadline() <= now) {
                    ScriptBlock block = firedTimer.node;
                    int[] args = new int[1];
                    args[0] = firedTimer.poolIndex;
                    ScriptBlock msg = block.spawn(args);
                    messageQueue.add(msg);

                    // A one-shot timer is marked stopped and re-added at the back among the
                    // stopped timers, so it is never treated as due again.
                    if (!firedTimer.isRepeating()) {
                        scheduledTimers.removeElement(firedTimer);
                        firedTimer.running = false;
                        scheduledTimers.add(firedTimer);
                    } else {
                        // A repeating timer restarts from now and moves back past running timers
                        // with earlier deadlines. Example: if its new deadline is 1500 and the
                        // next running timers are due at 1200 and 1800, the 1200 timer shifts to
                        // index 0 and the fired timer lands at index 1.
                        firedTimer.startTime = now;
                        firedTimer.remaining = firedTimer.delay;
                        long nextDeadline = firedTimer.getDeadline();
                        int idx = 0;
                        // The comparison is strict, so on equal deadlines the fired timer stays
                        // ahead of the others.
                        while (++idx < scheduledTimers.size) {
                            Timer other = (Timer) scheduledTimers.get(idx);
                            if (!other.isRunning()) break;
                            if (other.getDeadline() < nextDeadline) {
                                scheduledTimers.set(idx - 1, other);
                            } else break;
                        }
                        scheduledTimers.set(idx - 1, firedTimer);
                    }
                }

                // Phase 4: key events
                if (pendingCount > 0) {
                    // At most one key is buffered. If ByteUtils is not ready, the key is discarded
                    // rather than kept for later.
                    if (ByteUtils.loaded && ByteUtils.initialized) {
                        for (int idx = 0; idx < pendingCount; ++idx) {
                            int off = idx * 3;
                            // Without a focus sprite, the key goes to every enabled and dirty
                            // sprite from the top of the mode order (the highest index) down; with
                            // a focus sprite, only that sprite receives it.
                            if (focusSprite == null) {
                                for (int si = sprites.size - 1; si >= 0; --si) {
                                    TextInput inputSprite = (TextInput) sprites.get(si);
                                    if (inputSprite.enabled && inputSprite.dirty) {
                                        inputSprite.handleKey(pendingArgs[off], pendingArgs[off + 1] != 0, pendingArgs[off + 2]);
                                    }
                                }
                            } else {
                                focusSprite.handleKey(pendingArgs[off], pendingArgs[off + 1] != 0, pendingArgs[off + 2]);
                            }
                        }
                        pendingCount = 0;
                    } else {
                        pendingCount = 0;
                    }
                }
            }
        }

        // Restore interpreter state
        Interpreter.pc = savedPc;
    }

    /**
     * Heap collection always runs. System.gc runs only if the queue holds nothing but kind 4 and 5
     * messages and the next timer is not due within 1000 ms.
     */
    static void collectGarbage() {
        display.gameData.heap.collectGarbage();
        boolean idle = true;
        for (int i = 0; i < messageQueue.size; ++i) {
            if (((ScriptBlock) messageQueue.get(i)).kind != 4) {
                if (((ScriptBlock) messageQueue.get(i)).kind != 5) {
                    idle = false;
                    break;
                }
            }
        }
        if (idle) {
            int now = (int) (System.currentTimeMillis() - startTime);
            if (scheduledTimers.size > 0) {
                Timer firing = (Timer) scheduledTimers.get(0);
                // Deadlines already passed give a negative difference, which also counts as busy.
                if (firing.isRunning() && firing.getDeadline() - now < 1000L) {
                    idle = false;
                }
            }
        }
        if (idle) {
            System.gc();
        }
        Thread.yield();
    }

    /**
     * Builds one union clip and a list of damaged regions from the paint queue, decides whether to
     * paint the regions separately or the union as one, and then repaints every dirty sprite that
     * intersects each region. Painting goes from the lowest mode to the highest, using each
     * sprite's recorded command layout and re-recording that layout when it does not cover the
     * needed clip.
     */
    public static void renderSprites(Graphics graphics) {
        if (paintQueue.size == 0) return;

        // Starts the union from the first request's rectangle, so an empty clip is never merged
        // with the others.
        Rect rect = ((ObjectCall) paintQueue.get(0)).target;
        clipRect.copyFrom(rect);
        Rect clipRegion = clipRect;
        RingBuffer dirtyRegions = new RingBuffer(paintQueue.size);

        // The overlay's area becomes both part of the union and a region of its own.
        if (clipDirty) {
            Rect.union(clipRegion, clipRegion, ByteUtils.clipRect);
            dirtyRegions.add(ByteUtils.clipRect);
            clipDirty = false;
        }

        // Coalesce paint queue
        ObjectCall entry;
        while ((entry = (ObjectCall) paintQueue.poll()) != null) {
            // Each target is clipped to the screen in place; targets fully offscreen are skipped.
            // Clearing the owner's layout.current forces that sprite to re-record its layout.
            if (Rect.intersection(entry.target, entry.target, screenRect)) {
                entry.owner.layout.current = null;
                Rect.union(clipRegion, clipRegion, entry.target);

                boolean standalone = true;
                // A target already covered by a listed region is not added, and listed regions
                // that the target covers are dropped. The --r keeps the index correct after a
                // removal.
                for (int r = 0; r < dirtyRegions.size; ++r) {
                    Rect dirty = (Rect) dirtyRegions.get(r);
                    if (Rect.encloses(entry.target, dirty)) {
                        standalone = false;
                        break;
                    } else if (Rect.encloses(dirty, entry.target)) {
                        dirtyRegions.removeElement(dirty);
                        --r;
                    }
                }
                if (standalone) dirtyRegions.add(entry.target);
            }
        }

        // Merge heuristic: paint the union as one rectangle if its area is below 120% of the
        // summed region areas, or if pairwise overlap exceeds 30% of that sum. Example: two
        // 100-pixel regions whose union is 220 give 220 < 240, so they merge; with a union of 400
        // and no overlap, they stay separate.
        int clipArea = clipRegion.width * clipRegion.height;
        int totalDirtyArea = 0;
        int overlapArea = 0;
        for (int i = 0; i < dirtyRegions.size; ++i) {
            Rect dirtyA = (Rect) dirtyRegions.get(i);
            totalDirtyArea = totalDirtyArea + dirtyA.width * dirtyA.height;
            for (int j = i + 1; j < dirtyRegions.size; ++j) {
                Rect dirtyB = (Rect) dirtyRegions.get(j);
                if (Rect.intersection(tempRect, dirtyA, dirtyB)) {
                    overlapArea = overlapArea + tempRect.width * tempRect.height;
                }
            }
        }

        if (clipArea < totalDirtyArea * 120 / 100
            || overlapArea > totalDirtyArea * 30 / 100) {
            // The union is copied to tempRect because clipRect is overwritten for each sprite
            // below.
            tempRect.copyFrom(clipRegion);
            dirtyRegions.clear();
            dirtyRegions.add(tempRect);
        }

        int di = -1;
        while (++di < dirtyRegions.size) {
            Rect dirtyRect = (Rect) dirtyRegions.get(di);

            int si = sprites.size;
            // Scans down for the topmost visible opaque sprite that fully covers the region;
            // painting starts there. The loop stops at index 1, so sprite 0 is always a possible
            // start.
            while (--si > 0) {
                TextInput sprite = (TextInput) sprites.get(si);
                // 16711935 (0xFF00FF) marks a transparent sprite: it gets no background fill and
                // cannot hide the sprites below it; neither can a hidden sprite.
                if (sprite.dirty && sprite.color != 16711935) {
                    if (Rect.encloses(dirtyRect, sprite.settings)) break;
                }
            }
            // Paints upward from the starting sprite, so sprites in higher modes end up on top.
            while (si < sprites.size) {
                TextInput sprite = (TextInput) sprites.get(si++);
                if (sprite.dirty) {
                    Rect bounds = sprite.settings;
                    CommandBuffer layout = sprite.layout;
                    if (Rect.intersection(clipRect, bounds, dirtyRect)) {
                        // A recorded layout is reused when it already covers this clip. Otherwise
                        // it is cleared and the sprite's cursor script is called with the pool
                        // indices of the sprite, the layout and the new rectangle to record it
                        // again.
                        if (layout.current == null
                            || !Rect.encloses(clipRect, layout.current)) {
                            layout.clear();
                            layout.current = new Rect(clipRect);
                            int[] paintArgs = new int[3];
                            paintArgs[0] = sprite.poolIndex;
                            paintArgs[1] = layout.poolIndex;
                            paintArgs[2] = layout.current.poolIndex;
                            ScriptBlock paintMsg = sprite.cursor.spawn(paintArgs);
                            display.gameData.invokeCall(paintMsg);
                            sprite.keyQueue.removeElement(paintMsg);
                        }

                        // The clip is set in screen coordinates before translating. clipRect is
                        // shifted into sprite-local coordinates for filling and flushing, then
                        // shifted back so the next sprite sees screen coordinates again.
                        graphics.setClip(clipRect.x, clipRect.y,
                            clipRect.width, clipRect.height);
                        graphics.translate(bounds.x, bounds.y);
                        clipRect.translate(-bounds.x, -bounds.y);

                        if (sprite.color != 16711935) {
                            graphics.setColor(sprite.color);
                            graphics.fillRect(clipRect.x, clipRect.y,
                                clipRect.width, clipRect.height);
                        }

                        layout.flush(graphics, clipRect);
                        clipRect.translate(bounds.x, bounds.y);
                        graphics.translate(-bounds.x, -bounds.y);
                    }
                }
            }
        }
    }

    public static TextInput addSprite(Rect area) {
        TextInput sprite = new TextInput(area);
        insertSprite(sprite);
        return sprite;
    }

    /**
     * Insertion sort on mode: the new sprite goes after every sprite whose mode is not greater, so
     * sprites of equal mode keep their insertion order. Example: inserting mode 1 into modes [0,
     * 2, 2] gives [0, 1, 2, 2].
     */
    protected static void insertSprite(TextInput sprite) {
        sprites.add(sprite);
        int idx = sprites.size - 2;
        while (idx >= 0) {
            TextInput current = (TextInput) sprites.get(idx);
            if (current.mode > sprite.mode) {
                sprites.set(idx + 1, current);
                --idx;
            } else break;
        }
        sprites.set(idx + 1, sprite);
    }

    /**
     * Also removes from the main queue every message still in the sprite's keyQueue, so none is
     * dispatched for the removed sprite.
     */
    public static void removeSprite(TextInput sprite) {
        sprites.removeElement(sprite);
        drainQueue(sprite.keyQueue);
        sprite.layout.clear();
    }

    /**
     * Fires at most once per call, even if several periods have passed, and restarts from now, so
     * missed periods are not made up.
     */
    private static void updateTimer(Timer timer, int now) {
        if (timer.getDeadline() <= now) {
            int[] args = new int[1];
            args[0] = timer.poolIndex;
            ScriptBlock msg = timer.node.spawn(args);
            messageQueue.add(msg);
            timer.startTime = now;
            timer.remaining = timer.delay;
        }
    }

    /**
     * Does nothing if the timer is not in the list. Otherwise it moves the timer toward the front
     * past stopped timers and timers with later deadlines, stopping behind the first running timer
     * due no later than it; on equal deadlines the existing timer stays first.
     */
    protected static void insertTimer(Timer timer) {
        int idx = scheduledTimers.size;
        while (--idx >= 0) {
            if (timer == scheduledTimers.get(idx)) break;
        }
        if (idx < 0) return;

        long deadline = timer.getDeadline();
        while (--idx >= 0) {
            Timer other = (Timer) scheduledTimers.get(idx);
            if (other.isRunning() && other.getDeadline() <= deadline) break;
            scheduledTimers.set(idx + 1, other);
        }
        scheduledTimers.set(idx + 1, timer);
    }

    /**
     * Moves the timer back past the running timers that follow it, leaving it just behind the last
     * of them, at the head of the stopped ones.
     */
    protected static void removeTimer(Timer timer) {
        int idx = -1;
        while (++idx < scheduledTimers.size) {
            if (timer == scheduledTimers.get(idx)) break;
        }
        if (idx == scheduledTimers.size) return;
        while (++idx < scheduledTimers.size) {
            Timer other = (Timer) scheduledTimers.get(idx);
            if (other.isRunning()) {
                scheduledTimers.set(idx - 1, other);
            } else break;
        }
        scheduledTimers.set(idx - 1, timer);
    }

    /**
     * Moves the timer only toward the back, past running timers with earlier deadlines, so the
     * order holds only when its deadline has not become earlier.
     */
    protected static void reinsertTimer(Timer timer) {
        int idx = -1;
        while (++idx < scheduledTimers.size) {
            if (timer == scheduledTimers.get(idx)) break;
        }
        if (idx == scheduledTimers.size) return;
        long deadline = timer.getDeadline();
        while (++idx < scheduledTimers.size) {
            Timer other = (Timer) scheduledTimers.get(idx);
            if (!other.isRunning()) break;
            if (other.getDeadline() < deadline) {
                scheduledTimers.set(idx - 1, other);
            } else break;
        }
        scheduledTimers.set(idx - 1, timer);
    }

    /**
     * Runs the event script at once through invokeCall instead of queuing it.
     */
    private static void postSystemEvent(int eventType) {
        int[] args = new int[1];
        args[0] = eventType;
        ScriptBlock msg = eventFactory.spawn(args);
        display.gameData.invokeCall(msg);
    }

    public static void pause() {
        if (!paused) {
            paused = true;
            SoundManager.hold();
            --SoundManager.holdCount;
            // Assigning 1 replaces a pending resume bit, but a pending quit leaves the flags
            // unchanged.
            if ((pendingFlags & 4) == 0) pendingFlags = 1;
        }
    }

    /**
     * Drops the buffered key and the held-key state, so nothing pressed before the pause fires
     * afterwards.
     */
    public static void resume() {
        if (paused) {
            pendingCount = 0;
            keyHeld = false;
            // Example: if elapsedTime was 5000 when last updated, startTime becomes now minus
            // 5000, so the engine clock continues from 5000.
            startTime = System.currentTimeMillis() - elapsedTime;
            // The resume bit is ORed in, so a pause not yet posted still goes out first.
            if ((pendingFlags & 4) == 0) pendingFlags = (byte) (pendingFlags | 2);
            paused = false;
        }
    }

    /**
     * If loading failed, everything is released at once with no quit event. If the loop is already
     * stopping, it will not see the flags, so the quit event is posted and resources are released
     * here. Otherwise bit 4 is set for runLoop to handle.
     */
    public static void shutdown() {
        if (MainCanvas.loadFailed) {
            releaseResources();
            quitting = true;
            stopRequested = true;
        } else if (stopRequested) {
            postSystemEvent(3);
            releaseResources();
            quitting = true;
        } else {
            pendingFlags = 4;
        }
    }

    /**
     * Afterwards, any method that uses the queues, sprites or timers throws a
     * NullPointerException; enqueueMessage and releaseAll check instance first to avoid this.
     */
    private static void releaseResources() {
        instance = null;
        display = null;
        messageQueue = null;
        scheduledTimers = null;
        sprites = null;
        paintQueue = null;
        slowTimer = fastTimer = null;
        clipRect = tempRect = screenRect = null;
        Sprite2.buffer = null;
        Animation.clipBox = null;
        focusSprite = null;
        eventFactory = null;
        Registry.clearAll();
        cache = null;
        SmsSender.instance = null;
    }

    /**
     * Presses within 100 ms of the last accepted one are ignored. The same key within 1000 ms
     * counts as a repeat. Example: key 5 at 0, 400 and 1500 ms gives repeat counts 0, 1 and then
     * 0, because 1100 ms separate the last two.
     */
    public static void recordKeyPress(int keyCode) {
        if (!ByteUtils.loaded || !ByteUtils.initialized) return;

        boolean isRepeat;
        int now = (int) (System.currentTimeMillis() - startTime);
        if (now - lastInputTime < 100) return;

        if (now - lastInputTime < 1000 && lastInputCode == keyCode) {
            ++repeatCount;
            isRepeat = true;
        } else {
            repeatCount = 0;
            isRepeat = false;
        }

        lastInputCode = keyCode;
        lastInputTime = now;

        // With a three-int buffer, this shift copies nothing, so a new press overwrites an
        // unprocessed one.
        if (pendingCount == 1) {
            for (int i = 0; i < pendingArgs.length - 3; ++i) {
                pendingArgs[i] = pendingArgs[i + 3];
            }
            --pendingCount;
        }

        int slot = pendingCount * 3;
        pendingArgs[slot++] = keyCode;
        pendingArgs[slot++] = isRepeat ? 1 : 0;
        pendingArgs[slot] = repeatCount;
        ++pendingCount;
    }

    /**
     * Empties the given queue and removes each of its messages from the main queue as well.
     */
    static void drainQueue(RingBuffer queue) {
        Object msg;
        while ((msg = queue.poll()) != null) {
            messageQueue.removeElement(msg);
        }
    }

    /**
     * Matches on sourceLine. The --i offsets the shift after a removal, so adjacent matches are
     * not skipped.
     */
    public static void removeMessagesOfType(int type) {
        for (int i = 0; i < messageQueue.size; ++i) {
            ScriptBlock msg = (ScriptBlock) messageQueue.get(i);
            if (msg.sourceLine == type) {
                messageQueue.removeElement(msg);
                --i;
            }
        }
    }

    /**
     * Hands every live engine object to Interpreter.release: registry objects from rootHandle on,
     * sprites, timers, queued messages, and then the singletons and shared fields. It returns at
     * once if the engine was never initialized or has already been released.
     */
    public static void releaseAll() {
        if (instance == null) return;

        if (cache != null && Registry.objects != null) {
            for (int i = Registry.rootHandle; i < Registry.objects.length; ++i) {
                Interpreter.release(Registry.objects[i]);
            }
        }
        for (int i = sprites.size - 1; i >= 0; --i) {
            Interpreter.release((TextInput) sprites.get(i));
        }
        for (int i = scheduledTimers.size - 1; i >= 0; --i) {
            Interpreter.release(scheduledTimers.get(i));
        }
        for (int i = 0; i < messageQueue.size; ++i) {
            Interpreter.release(messageQueue.get(i));
        }

        Interpreter.release(instance);
        Interpreter.release(cache);
        Interpreter.release(eventFactory);
        Interpreter.release(ByteUtils.clipRect);
        Interpreter.release(ByteUtils.dialog);
        Interpreter.release(ByteUtils.currentText);
        Interpreter.release(Timer.constructing);
        Interpreter.release(TextInput.current);
        Interpreter.release(CommandBuffer.active);
        Interpreter.release(SmsSender.instance);
    }
}
