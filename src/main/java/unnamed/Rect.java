/*
 * A mutable integer rectangle stored as an origin plus width and height, with in-place edits,
 * centring, point and overlap tests, and static intersection and union that write their result
 * into a separate output rectangle. The instance methods intersect and join pass this as both
 * output and first input; the static methods read each field of first before overwriting the same
 * field of out, so that aliasing gives the right result.
 */
package unnamed;

public final class Rect extends PooledObject {
   public int x;
   public int y;
   public int width;
   public int height;

   public Rect(int x, int y, int width, int height) {
      super((byte)5);
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public Rect(Rect other) {
      this(other.x, other.y, other.width, other.height);
   }

   public final boolean sameAs(Rect other) {
      return this.x == other.x && this.y == other.y && this.width == other.width && this.height == other.height;
   }

   public final TextValue toText() {
      // Produces text such as "[3,4,10,20]" in x, y, width, height order.
      StringBuffer text = (new StringBuffer()).append("[").append(this.x).append(",").append(this.y).append(",").append(this.width).append(",").append(this.height).append("]");
      return new TextValue(text.toString());
   }

   public final void translate(int dx, int dy) {
      if(dx != 0) {
         this.x += dx;
      }

      if(dy != 0) {
         this.y += dy;
      }

   }

   public final void setPosition(int x, int y) {
      this.x = x;
      this.y = y;
   }

   public final void grow(int dw, int dh) {
      this.height += dh;
      this.width += dw;
   }

   public final void setSize(int width, int height) {
      // Each axis is checked on its own, so setSize(-1, 8) keeps the current width and sets only
      // the height to 8.
      if(width >= 0) {
         this.width = width;
      }

      if(height >= 0) {
         this.height = height;
      }

   }

   public final void centerOn(Rect other, boolean relative) {
      this.centerX(other, relative);
      this.centerY(other, relative);
   }

   // With relative set, the result is an offset inside other instead of an absolute position
   public final void centerX(Rect other, boolean relative) {
      // The arithmetic shift halves the leftover space, rounding down: other at x=20 with width 10
      // and this with width 4 gives x = 20 + 3 = 23, or 3 when relative. If this is wider than
      // other, the offset is negative.
      this.x = (relative?0:other.x) + (other.width - this.width >> 1);
   }

   public final void centerY(Rect other, boolean relative) {
      this.y = (relative?0:other.y) + (other.height - this.height >> 1);
   }

   public final void intersect(Rect other) {
      // Alters this in place. When there is no overlap, width and height become 0 and x and y are
      // left unchanged.
      intersection(this, this, other);
   }

   public final void join(Rect other) {
      union(this, this, other);
   }

   public final boolean isEmpty() {
      return this.width <= 0 || this.height <= 0;
   }

   public final boolean contains(int px, int py) {
      // Both far edges are inclusive, so the point (x + width, y + height) counts as inside.
      return px >= this.x && px <= this.x + this.width && py >= this.y && py <= this.y + this.height;
   }

   public final void set(int x, int y, int width, int height) {
      this.x = x;
      this.y = y;
      this.width = width;
      this.height = height;
   }

   public final void copyFrom(Rect other) {
      this.x = other.x;
      this.y = other.y;
      this.width = other.width;
      this.height = other.height;
   }

   public static boolean intersects(Rect first, Rect second) {
      // The comparisons are inclusive, so rectangles that only share an edge count as
      // intersecting, even though intersection() returns false for them.
      return first.y + first.height >= second.y && first.y <= second.y + second.height && first.x + first.width >= second.x && first.x <= second.x + second.width;
   }

   // True when inner lies completely within outer
   public static boolean encloses(Rect inner, Rect outer) {
      return outer.x <= inner.x && outer.y <= inner.y && outer.x + outer.width >= inner.x + inner.width && outer.y + outer.height >= inner.y + inner.height;
   }

   public static boolean intersection(Rect out, Rect first, Rect second) {
      // Overlap on an axis is the smaller of the two cross distances, capped by each rectangle's
      // own size. For first (0,0,10,10) and second (5,3,10,4), the width is min(5, 15, 10, 10) = 5
      // and the height is min(7, 7, 10, 4) = 4.
      int overlapA = first.x + first.width - second.x;
      int overlapB = second.x + second.width - first.x;
      int size = overlapA < overlapB ? overlapA : overlapB;
      size = size < first.width ? size : first.width;
      size = size < second.width ? size : second.width;
      out.width = size > 0 ? size : 0;
      overlapA = first.y + first.height - second.y;
      overlapB = second.y + second.height - first.y;
      size = overlapA < overlapB ? overlapA : overlapB;
      size = size < first.height ? size : first.height;
      size = size < second.height ? size : second.height;
      out.height = size > 0 ? size : 0;
      if(out.width != 0 && out.height != 0) {
         // The origin is written only on success and is the larger of the two origins, which gives
         // (5,3) in the example above.
         out.x = first.x > second.x ? first.x : second.x;
         out.y = first.y > second.y ? first.y : second.y;
         return true;
      } else {
         out.width = out.height = 0;
         return false;
      }
   }

   public static void union(Rect out, Rect first, Rect second) {
      // An empty rectangle adds nothing to the result; if both are empty, second is copied.
      if(first.isEmpty()) {
         out.copyFrom(second);
         return;
      } else if(second.isEmpty()) {
         out.copyFrom(first);
         return;
      }

      // Width and height hold the far edges until the origin is known
      int firstRight = first.x + first.width;
      int secondRight = second.x + second.width;
      // For (0,0,4,4) and (6,2,3,5), the far edges are 9 and 7 and the origin is (0,0), so out
      // becomes (0,0,9,7) once the origin is subtracted.
      out.width = firstRight >= secondRight ? firstRight : secondRight;
      int firstBottom = first.y + first.height;
      int secondBottom = second.y + second.height;
      out.height = firstBottom >= secondBottom ? firstBottom : secondBottom;
      out.x = first.x <= second.x ? first.x : second.x;
      out.y = first.y <= second.y ? first.y : second.y;
      out.width -= out.x;
      out.height -= out.y;
   }
}
