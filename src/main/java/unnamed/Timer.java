/*
 * A countdown timer whose deadline is startTime + remaining, measured against
 * GameEngine.elapsedTime. start and restart set startTime, add the timer once to
 * GameEngine.scheduledTimers and insert it into the engine's timer ordering; pause folds the time
 * already spent into remaining and takes the timer out of that ordering; resume sets startTime to
 * the current time and inserts it again. The scheduled flag tracks membership in scheduledTimers,
 * while running tracks whether the timer is inserted. After dispose clears node, start and restart
 * do nothing.
 */
package unnamed;

public final class Timer extends PooledObject {
   int startTime;
   int delay;
   int remaining;
   boolean running;
   boolean repeating;
   private boolean scheduled;
   public ItemNode node;
   public RingBuffer bucket;
   public int priority;
   // Points at the timer only while its constructor runs
   public static PooledObject constructing = null;

   protected final void reset() {
      // Hands the timer's own node back to Interpreter.release.
      Interpreter.release(this.node);
   }

   public Timer() {
      super((byte)15);
      constructing = this;
      // A zero delay makes restart() do nothing until start() supplies a delay.
      this.delay = 0;
      this.scheduled = false;
      this.node = new ItemNode(this);
      this.bucket = new RingBuffer(4);
      // Records the engine's active id at the time of creation.
      this.priority = GameEngine.activeId;
      constructing = null;
   }

   public Timer(int delay, boolean repeating) {
      super((byte)15);
      constructing = this;
      // A delay of zero or less is raised to 1.
      this.delay = delay <= 0?1:delay;
      this.remaining = this.delay;
      this.repeating = repeating;
      this.scheduled = false;
      this.node = new ItemNode(this);
      this.bucket = new RingBuffer(4);
      this.priority = GameEngine.activeId;
      constructing = null;
   }

   public final void start(int delay, boolean repeating) {
      if(this.node == null) {
         return;
      } else {
         // The entry is removed before it is added again further down, so the list holds this
         // timer at most once.
         if(this.scheduled) {
            GameEngine.scheduledTimers.removeElement(this);
         }

         this.delay = delay <= 0?1:delay;
         this.remaining = this.delay;
         this.repeating = repeating;
         this.startTime = (int)GameEngine.elapsedTime;
         this.scheduled = true;
         GameEngine.scheduledTimers.add(this);
         this.running = true;
         GameEngine.insertTimer(this);
      }
   }

   public final void restart() {
      if(this.node == null) {
         return;
      } else {
         if(this.scheduled) {
            GameEngine.scheduledTimers.removeElement(this);
         } else if(this.delay == 0) {
            return;
         }

         this.remaining = this.delay;
         this.startTime = (int)GameEngine.elapsedTime;
         this.scheduled = true;
         GameEngine.scheduledTimers.add(this);
         this.running = true;
         GameEngine.insertTimer(this);
      }
   }

   public final void stop() {
      if(this.scheduled) {
         GameEngine.scheduledTimers.removeElement(this);
         this.scheduled = false;
      }

      this.running = false;
      // Clearing delay means a later restart() returns early, so the timer has to be started again
      // with start().
      this.delay = 0;
      GameEngine.drainQueue(this.bucket);
   }

   public final void pause() {
      if(this.scheduled && this.running) {
         // With remaining 100, startTime 40 and elapsedTime 70, remaining becomes 70.
         this.remaining = (int)(this.remaining - (GameEngine.elapsedTime - this.startTime));
         this.running = false;
         GameEngine.removeTimer(this);
         GameEngine.drainQueue(this.bucket);
      }
   }

   public final void extend(int amount) {
      if(this.scheduled && amount > 0) {
         this.remaining += amount;
         if(this.running) {
            // The deadline has moved, so a running timer is repositioned in the engine's ordering.
            GameEngine.reinsertTimer(this);
         }

      }
   }

   public final void resume() {
      if(this.scheduled && !this.running) {
         // remaining already excludes the time spent before the pause, so the deadline is counted
         // from now.
         this.startTime = (int)GameEngine.elapsedTime;
         this.running = true;
         GameEngine.insertTimer(this);
      }
   }

   public final void dispose() {
      if(this.scheduled) {
         GameEngine.scheduledTimers.removeElement(this);
         this.scheduled = false;
      }

      // A null node makes start() and restart() return early from now on.
      this.node = null;
      GameEngine.drainQueue(this.bucket);
   }

   public final boolean isRunning() {
      return this.running;
   }

   public final boolean isRepeating() {
      return this.repeating;
   }

   public final int getDelay() {
      return this.delay;
   }

   public final int getElapsed() {
      // Counts only from the last start, restart or resume, not the total time since the timer was
      // first started.
      return (int)(GameEngine.elapsedTime - this.startTime);
   }

   public final int getRemaining() {
      return this.remaining;
   }

   protected final long getDeadline() {
      return (long)(this.startTime + this.remaining);
   }
}
