/*
 * Sprite image that either decodes PNG bytes or, with the mutable-buffer flag, creates a blank
 * image that draw repaints from a lazily created CommandBuffer.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class Sprite2 extends PooledObject {


   private int width;
   private int height;


   private Image image;


   private CommandBuffer renderer;

   public byte[][] frames = null;
   private boolean useBuffer;


   public static Rect buffer;


   protected final void reset() {
      Interpreter.release(renderer);
   }


   public Sprite2(int width, int height, boolean useMutableBuffer) {
      super((byte) 3);
      this.width = width;
      this.height = height;
      useBuffer = useMutableBuffer;
      if (useMutableBuffer) {
         // The static buffer means every mutable sprite shares one Rect, which each such
         // construction replaces.
         buffer = new Rect(0, 0, 0, 0);
         image = Image.createImage(width, height);
      }
   }


   public Sprite2(byte[] imgData) {
      super((byte) 3);
      image = PngCodec.toImage(imgData);
      width = image.getWidth();
      height = image.getHeight();
   }


   public final int getWidth() {
      return width;
   }


   public final int getHeight() {
      return height;
   }


   public final Image getImage() {
      return image;
   }


   public final CommandBuffer getRenderer() {
      if (renderer == null) {
         renderer = new CommandBuffer(width, height);
      }
      return renderer;
   }


   public final void draw() {
      // Applies only to mutable sprites, and getRenderer must have been called first. Queued
      // commands are flushed onto the whole image and then cleared.
      if (!useBuffer) {
         return;
      }
      buffer.set(0, 0, width, height);
      renderer.flush(image.getGraphics(), buffer);
      renderer.clear();
   }

}
