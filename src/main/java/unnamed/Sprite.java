/*
 * Holds one image taken from a sheet, either the whole sheet image or several regions placed at
 * offsets, and draws it with a chosen alpha and a flip or quarter-turn transform. draw calls
 * applyTransform first. While alpha stays 255 and the transform stays 0, the sprite is drawn
 * straight from the sheet. Once either changes, applyTransform renders it into the pixels ARGB
 * buffer and from then on edits that buffer in place, and draw uses drawRGB.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Sprite extends PooledObject {

    /**
     * Swapped by applyTransform after quarter turns, so these always give the row length and row
     * count of pixels.
     */
    public int width;
    public int height;
    private Sprite2 sheet; //sheet-ul cu frame-urile sprite-ului
    /**
     * Row-major ARGB copy of the image, width pixels per row; null until alpha or transform first
     * changes.
     */
    private int[] pixels = null;

    /**
     * The alpha and transform the buffer now reflects; applyTransform compares incoming values
     * against these.
     */
    private int alpha = 255; //alpha-ul sprite-ului
    private int transform = 0; //transformarea aplicata sprite-ului
    protected boolean visible = true; //true = frame-ul va fi desenat

    protected int anchor = 0;

    /**
     * One row per region: source x, y, width and height, destination dx and dy, then the
     * drawRegion transform.
     */
    private short[][] frames = null; //regiunile din sheet (x, y, latime, inaltime, dx, dy, transformare)

    public final int getWidth() {
        return this.width;
    }

    public final int getHeight() {
        return this.height;
    }

    //transformarile se iau dupa Graphics.drawRegion
    public final void applyTransform(int alpha, int type) {
        if (alpha < 0) {
            alpha = 0;
        }
        if (alpha > 255) {
            alpha = 255;
        }

        // Alpha 0 only hides the sprite. Writing it into the buffer would zero every pixel's
        // alpha, and the alpha-only loop below would never restore those pixels.
        if (alpha == 0) {
            visible = false;
            return;
        }
        visible = true;
        if ((this.alpha != alpha) || (this.transform != type)) {
            this.alpha = alpha;
            int alpha2 = (alpha & 255) << 24;
            int type2 = 0;
            // The step from the old transform to the new one is computed, because the current
            // buffer is turned rather than the source. Example: from 1 to 3 with no flip change
            // gives rotation 2, a half turn; from 16 to 17 gives 1.
            if (this.transform != type) {
                //bitul 16 = flip, ultimii 2 biti = rotatia in pasi de 90 de grade
                int flip = (type ^ this.transform) & 16;
                int rotation = flip != 0 ? type + this.transform : type - this.transform;
                type2 = flip | rotation & 3;

                this.transform = type;
            }

            // The buffer is built only once. Regions are drawn onto a magenta-filled mutable
            // image, because such images have no transparency, and magenta pixels are then set to
            // 0, fully transparent.
            if (pixels == null) {
                //compune regiunile din sheet intr-o imagine cu fundal roz
                if (frames != null) {
                    Image image = Image.createImage(width, height);
                    Graphics graphics = image.getGraphics();
                    graphics.setClip(0, 0, width, height);
                    graphics.setColor(0xff00ff);
                    graphics.fillRect(0, 0, width, height);
                    for (int i = 0; i < frames.length; i++) {
                        graphics.drawRegion(sheet.getImage(),
                                frames[i][0],
                                frames[i][1],
                                frames[i][2],
                                frames[i][3],
                                frames[i][6],
                                frames[i][4],
                                frames[i][5],
                                20);
                    }
                    //preia pixelii imaginii create mai sus
                    pixels = new int[width * height];
                    image.getRGB(pixels, 0, width, 0, 0, width, height);
                    //seteaza doar pixelii coresunzatori culorii roz (r = 255, g = 0, b = 255) la alpha 0
                    //(alpha pentru imagine transparinta (0 = transparent, 255 = opac))
                    for (int i = 0; i < pixels.length; i++) {
                        if ((pixels[i] & 0xffffff) == 0xff00ff) {
                            pixels[i] = 0;
                        }
                    }
                } else {
                    pixels = new int[width * height];
                    sheet.getImage().getRGB(pixels, 0, width, 0, 0, width, height);
                }
            }

            //daca transformarea nu s-a schimbat se actualizeaza doar alpha
            if (type2 == 0) {
                for (int i = 0; i < pixels.length; i++) {
                    if (((pixels[i]) & 0xff000000) != 0) {
                        pixels[i] = (pixels[i] & 0xffffff) | alpha2;
                    }
                }

            } else { //flip / rotatie
                // Each case walks the old buffer row by row, moves the destination index p, and
                // applies the new alpha as it copies.
                int pixels2[] = pixels;
                pixels = new int[width * height];
                switch (type2) {
                    // Source (x, y) lands at row x, column height-1-y of an image whose rows are
                    // height long. Example: with width 3 and height 2, source (0,0) goes to index
                    // 1, the top right.
                    case 1: {   // clockwise 90 rotation
                        for (int y = 0; y < height; y++) {
                            int q = y * width;
                            int p = height - y - 1;
                            for (int x = 0; x < width; x++) {
                                pixels[p] = pixels2[q];
                                if ((pixels[p] & 0xff000000) != 0) {
                                    pixels[p] = (pixels[p] & 0xffffff) | alpha2;
                                }
                                p += height;
                                q++;
                            }
                        }
                        break;
                    }
                    case 2: {   // clockwise 180 rotation
                        for (int y = 0; y < height; y++) {
                            int q = y * width;
                            // The destination counts down from the last pixel, so the whole image
                            // is reversed.
                            int p = (height - y) * width - 1;
                            for (int x = 0; x < width; x++) {
                                pixels[p] = pixels2[q];
                                if ((pixels[p] & 0xff000000) != 0) {
                                    pixels[p] = (pixels[p] & 0xffffff) | alpha2;
                                }
                                p--;
                                q++;
                            }
                        }
                        break;
                    }
                    case 3: {  //  clockwise 270 rotation
                        for (int y = 0; y < height; y++) {
                            int q = y * width;
                            // Source (x, y) lands at row width-1-x, column y.
                            int p = (width - 1) * height + y;
                            for (int x = 0; x < width; x++) {
                                pixels[p] = pixels2[q];
                                if ((pixels[p] & 0xff000000) != 0) {
                                    pixels[p] = (pixels[p] & 0xffffff) | alpha2;
                                }
                                p -= height;
                                q++;
                            }
                        }
                        break;
                    }
                    case 16: { //horizontal mirror (flip orizontal)
                        for (int y = 0; y < height; y++) {
                            int q = y * width;
                            // Each row is written right to left into the same row.
                            int p = (y + 1) * width - 1;
                            for (int x = 0; x < width; x++) {
                                pixels[p] = pixels2[q];
                                if ((pixels[p] & 0xff000000) != 0) {
                                    pixels[p] = (pixels[p] & 0xffffff) | alpha2;
                                }
                                p--;
                                q++;
                            }
                        }
                        break;
                    }
                    case 17: { //flip anti-diagonal
                        for (int y = 0; y < height; y++) {
                            int q = y * width;
                            // Source (x, y) lands at row width-1-x, column height-1-y of a
                            // height-wide image.
                            int p = width * height - y - 1;
                            for (int x = 0; x < width; x++) {
                                pixels[p] = pixels2[q];
                                if ((pixels[p] & 0xff000000) != 0) {
                                    pixels[p] = (pixels[p] & 0xffffff) | alpha2;
                                }
                                p -= height;
                                q++;
                            }
                        }
                        break;
                    }
                    case 18: { //vertical mirror (flip vertical)
                        for (int y = 0; y < height; y++) {
                            int q = y * width;
                            // Row y goes to row height-1-y unchanged.
                            int p = (height - y - 1) * width;
                            for (int x = 0; x < width; x++) {
                                pixels[p] = pixels2[q];
                                if ((pixels[p] & 0xff000000) != 0) {
                                    pixels[p] = (pixels[p] & 0xffffff) | alpha2;
                                }
                                p++;
                                q++;
                            }
                        }
                        break;
                    }
                    case 19: { //diagonal mirror (flip diagonal)
                        for (int y = 0; y < height; y++) {
                            int q = y * width;
                            // Source (x, y) lands at row x, column y, which swaps rows and
                            // columns.
                            int p = y;
                            for (int x = 0; x < width; x++) {
                                pixels[p] = pixels2[q];
                                if ((pixels[p] & 0xff000000) != 0) {
                                    pixels[p] = (pixels[p] & 0xffffff) | alpha2;
                                }
                                p += height;
                                q++;
                            }
                        }
                        break;
                    }
                    default:
                        break;


                }

                //pentru unghiurile de rotatie de 90 si 270 grade trebuie inversate latimea si inaltimea
                if (type2 == 1
                        || type2 == 3
                        || type2 == 17
                        || type2 == 19) {
                    // Quarter turns and both diagonal flips exchange rows and columns, so the
                    // sizes trade places to match the new row length.
                    int aux = width;
                    width = height;
                    height = aux;
                }

            }


        }
    }

    /**
     * Anchor 20 used below is Graphics.TOP | Graphics.LEFT.
     */
    protected final void draw(
            Graphics graphics,
            int x,
            int y,
            int alpha,
            int transform) {
        applyTransform(alpha, transform);
        if (!visible) {
            return;
        }

        // An unchanged sprite is drawn from the sheet, with each region shifted by its dx and dy.
        if (pixels == null) {
            if (frames != null) {
                for (int i = 0; i < frames.length; i++) {
                    graphics.drawRegion(sheet.getImage(),
                            frames[i][0],
                            frames[i][1],
                            frames[i][2],
                            frames[i][3],
                            frames[i][6],
                            x + frames[i][4],
                            y + frames[i][5],
                            20);
                }
            } else {
                graphics.drawImage(sheet.getImage(), x, y, 20);
            }
        } else {

            //taie partile din afara ecranului (stanga si sus)
            int startX = 0;
            int startY = 0;
            int stopX = width;
            int stopY = height;

            if (x < 0) {
                stopX += x;
                if (stopX <= 0) {
                    return;
                }
                startX = -x;
                x = 0;
            }

            if (y < 0) {
                stopY += y;
                if (stopY <= 0) {
                    return;
                }
                // Skipping rows means skipping whole buffer rows, so the offset is multiplied by
                // width; drawRGB gets startX plus this value.
                startY = -y * width;
                y = 0;

            }
            graphics.drawRGB(pixels,
                    startX + startY,
                    width,
                    x,
                    y,
                    stopX,
                    stopY,
                    true);
        }

    }

    /**
     * With data, the region count comes from PngCodec.getFrameType, and each region is a 64-bit
     * record from bit 32 on (six 10-bit fields and one 4-bit field). Without data, the sprite
     * covers the whole sheet.
     */
    public Sprite(Sprite2 sheet, byte[] data) {
        super((byte) 4);

        // se creaza frame-urile din datele primite
        if (data != null) {
            int frameType = PngCodec.getFrameType(data);
            this.frames = new short[frameType][];
            for (int i = 0; i < frameType; i++) {
                frames[i] = new short[7];
                int offset = 32 + i * 64;
                frames[i][0] = (short) PngCodec.readBits(10, data, offset, false);
                offset += 10;
                frames[i][1] = (short) PngCodec.readBits(10, data, offset, false);
                offset += 10;
                // The end corners are stored inclusive, so the size is end minus start plus one:
                // from 10 to 25 gives 16.
                frames[i][2] = (short) (PngCodec.readBits(10, data, offset, false) - this.frames[i][0] + 1);
                offset += 10;
                frames[i][3] = (short) (PngCodec.readBits(10, data, offset, false) - this.frames[i][1] + 1);
                offset += 10;
                // The two offsets are read with the last flag true, unlike the corners.
                frames[i][4] = (short) PngCodec.readBits(10, data, offset, true);
                offset += 10;
                frames[i][5] = (short) PngCodec.readBits(10, data, offset, true);
                offset += 10;
                // This 4-bit code goes through PngCodec.mapChannels and is then used as the
                // drawRegion transform.
                frames[i][6] = (short) PngCodec.mapChannels(PngCodec.readBits(4, data, offset, false));
            }

            width = PngCodec.getFrameWidth(data);
            height = PngCodec.getFrameHeight(data);
        } else {
            width = sheet.getWidth();
            height = sheet.getHeight();
        }

        this.sheet = sheet;
    }
}
