package unnamed;

import com.ama.dotama.bootstrap.AEEMidlet;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

/**
 * Main canvas that handles rendering and user input.
 * Extends GameCanvas for double-buffered graphics support.
 */
public final class MainCanvas extends GameCanvas implements Runnable {
    /** Singleton instance */
    public static MainCanvas instance = null;

    /** Flag indicating whether the application is shutting down */
    private static boolean shuttingDown = false;

    /** Flag indicating that running the game script failed */
    public static boolean loadFailed = false;

    /** Loaded game script data */
    public Script gameData = null;

    /** Splash screen logo image */
    private static Image logoImage = null;

    /** Flag indicating if splash screen is currently showing */
    private static boolean showingLogo = false;

    /** Flag indicating if canvas is in idle state */
    public static boolean idle = true;

    /** Y position of logo on splash screen */
    private static int logoY;

    /** Loading text displayed on splash screen */
    private static String loadingText;

    /** Loading bar X position */
    private static int barX = 0;

    /** Loading bar Y position */
    private static int barY = 0;

    /** Loading bar width */
    private static int barWidth = 0;

    /** Loading bar height */
    private static int barHeight = 0;

    /** Flag indicating if loading overlay is visible */
    public static boolean overlayVisible = false;

    /**
     * Creates the main canvas and initializes the game.
     */
    public MainCanvas() {
        // Passing false keeps keyPressed and keyReleased events flowing, since input is handled
        // through those callbacks and not through polled key states.
        super(false);
        instance = this;
        shuttingDown = false;
        loadFailed = false;

        // The canvas has to be current before it goes full screen and draws its first frame, so
        // the short sleep gives the display time to switch.
        Display.getDisplay(AEEMidlet.instance).setCurrent(this);
        setFullScreenMode(true);

        try {
            Thread.sleep(100L);
        } catch (Exception e) {
        }

        // Initialize default configuration values
        logoY = 10;
        ByteUtils.splashEnabled = true;
        loadingText = "Please wait...";
        barX = 0;
        barWidth = 240;
        // The default loading box is one font line tall and sits on the bottom row of a 240x320
        // screen, so barY is 320 minus the font height.
        barY = 320 - Font.getDefaultFont().getHeight();
        barHeight = Font.getDefaultFont().getHeight();
        ByteUtils.backgroundColor = 0xffffff;
        overlayVisible = false;

        // Load configuration overrides
        ConfigLoader.loadConfig();

        // Each override applies only when its constant slot is non-null, so absent entries keep
        // the defaults set above.
        Short logoYValue = (Short) ConfigLoader.constants[7];
        if (logoYValue != null) {
            logoY = logoYValue.shortValue();
        }

        Short playModeValue = (Short) ConfigLoader.constants[8];
        if (playModeValue != null) {
            SoundManager.playMode = playModeValue.shortValue();
        }

        String loadingValue = (String) ConfigLoader.constants[6];
        if (loadingValue != null) {
            loadingText = loadingValue;
        }

        // Parse lowercase key mapping
        String keyMapLower = (String) ConfigLoader.constants[10];
        if (keyMapLower != null) {
            // Everything up to and including the first pipe is skipped. Each later pipe-terminated
            // field fills one KEY_MAP_LOWER slot in order, so the string needs at least one pipe
            // per slot.
            String remaining = keyMapLower.substring(keyMapLower.indexOf("|") + 1);
            for (int i = 0; i < TextInput.KEY_MAP_LOWER.length; i++) {
                int pipeIndex = remaining.indexOf("|");
                TextInput.KEY_MAP_LOWER[i] = remaining.substring(0, pipeIndex);
                // The cursor only moves forward while text remains after the pipe. Once the last
                // field is used, later slots see the same remainder again.
                if (pipeIndex < remaining.length() - 1) {
                    remaining = remaining.substring(pipeIndex + 1);
                }
            }
        }

        // Parse uppercase key mapping
        String keyMapUpper = (String) ConfigLoader.constants[11];
        if (keyMapUpper != null) {
            // This parses the same way as the lowercase map above, but fills KEY_MAP_UPPER.
            String remaining = keyMapUpper.substring(keyMapUpper.indexOf("|") + 1);
            for (int i = 0; i < TextInput.KEY_MAP_UPPER.length; i++) {
                int pipeIndex = remaining.indexOf("|");
                TextInput.KEY_MAP_UPPER[i] = remaining.substring(0, pipeIndex);
                if (pipeIndex < remaining.length() - 1) {
                    remaining = remaining.substring(pipeIndex + 1);
                }
            }
        }

        Short flagValue = (Short) ConfigLoader.constants[13];
        if (flagValue != null) {
            flagValue.shortValue();
        }

        // Mark as loaded and initialize
        ByteUtils.loaded = true;
        ByteUtils.initialized = true;
        // showingLogo is set before the game thread starts, and run() spins until renderFrame
        // clears it, so the splash always paints before the script loads.
        showingLogo = true;
        idle = false;

        // This call comes before the thread starts, so the splash branch runs once from the
        // constructor.
        renderFrame(null);
        flushGraphics();

        // Start the main game thread
        new Thread(this).start();
    }

    /**
     * Renders the current frame to the screen.
     * @param g the graphics context (unused, we get our own)
     */
    public final void renderFrame(Graphics g) {
        Graphics graphics = getGraphics();

        // While idle is set, nothing is drawn. Each branch sets idle back to true when it
        // finishes, so a caller must clear idle to ask for another frame.
        if (idle) {
            return;
        }

        if (showingLogo) {
            // Draw splash screen with logo
            graphics.setClip(0, 0, 240, 320);
            graphics.setColor(0xffffff);
            graphics.fillRect(0, 0, 240, 320);

            int x = 120;
            int y = logoY;

            try {
                if (logoImage == null) {
                    logoImage = Image.createImage("/logo.png");
                }
                graphics.drawImage(logoImage, x, y, Graphics.HCENTER | Graphics.TOP);
                // The logo is drawn only on the splash frame, so the image is dropped after
                // drawing. The next splash would load it again from the resource.
                logoImage = null; // Free memory after drawing
                if (showingLogo && ByteUtils.splashEnabled) {
                    drawLoadingBar(graphics);
                }
            } catch (Exception e) {
                // Logo or loading text could not be drawn
            }

            // These flags are reset even when drawing threw an exception, so run() never waits
            // forever on showingLogo.
            showingLogo = false;
            idle = true;
            return;
        }

        if (overlayVisible) {
            drawLoadingBar(graphics);
            idle = true;
            return;
        }

        // Render game content
        if (GameEngine.instance != null) {
            GameEngine.renderSprites(graphics);
        }

        idle = true;
    }

    /**
     * Draws the loading box and its text.
     * @param g the graphics context
     */
    private static void drawLoadingBar(Graphics g) {
        // Once run() has created clipRect, it replaces the default box geometry. The geometry
        // stays stored in the static fields after that.
        if (ByteUtils.clipRect != null) {
            barX = ByteUtils.clipRect.x;
            barY = ByteUtils.clipRect.y;
            barWidth = ByteUtils.clipRect.width;
            barHeight = ByteUtils.clipRect.height;
        }

        g.setClip(barX, barY, barWidth, barHeight);
        g.setColor(ByteUtils.backgroundColor);
        g.fillRect(barX, barY, barWidth, barHeight);

        if (ByteUtils.currentText != null) {
            loadingText = ByteUtils.currentText.getText();
        }

        // With no GlyphFont, the text is centred with the default font. With a GlyphFont, text is
        // drawn only when currentText is set.
        if (ByteUtils.dialog == null) {
            // Draw text using default font
            g.setColor(0);
            g.drawString(loadingText,
                barX + barWidth / 2,
                barY + (barHeight - Font.getDefaultFont().getHeight()) / 2,
                Graphics.HCENTER | Graphics.TOP);
        } else if (ByteUtils.currentText != null) {
            // Draw text using custom font
            int textX = barX + (barWidth - ByteUtils.dialog.stringWidth(ByteUtils.currentText)) / 2;
            int textY = barY + (barHeight - ByteUtils.dialog.height) / 2;
            CommandBuffer.drawText(ByteUtils.currentText, ByteUtils.dialog, textX, textY, Graphics.TOP | Graphics.LEFT, g);
        }
    }

    /**
     * Main game loop thread.
     */
    public final void run() {
        // Wait for splash screen to finish
        while (showingLogo) {
            // This loop busy-waits until the constructor's first renderFrame has cleared
            // showingLogo.
            Thread.yield();
        }

        // Load game data
        gameData = new Script();

        try {
            InputStream is = MainCanvas.class.getResourceAsStream("/x.bin");
            Script script = gameData;

            byte[] header = new byte[4];
            try {
                // Each chunk has a 4-byte header: the marker byte 101, a chunk id, and a
                // big-endian 16-bit size. For example, 65 03 01 00 is chunk 3 with 256 bytes.
                // Reading stops at end of stream or at the first header without the marker.
                while (read(is, header) == 4 && header[0] == 101) {
                    int chunkId = header[1] & 0xff;
                    int size = (header[2] & 0xff) << 8 | header[3] & 0xff;

                    // The table grows to exactly chunkId+1 entries and keeps earlier chunks. Ids
                    // do not have to arrive in order, and a repeated id overwrites the earlier
                    // chunk.
                    if (script.codes == null || chunkId >= script.codes.length) {
                        byte[][] newChunks = new byte[chunkId + 1][];
                        if (script.codes != null) {
                            for (int i = 0; i < script.codes.length; i++) {
                                newChunks[i] = script.codes[i];
                            }
                        }
                        script.codes = newChunks;
                    }

                    byte[] data = new byte[size];
                    int bytesRead = 0;
                    // read may return fewer bytes than asked, so the loop fills the whole chunk.
                    while (bytesRead < size) {
                        bytesRead += is.read(data, bytesRead, size - bytesRead);
                    }
                    script.codes[chunkId] = data;
                }
                // The chunk with the highest id is the entry chunk, and it is executed first
                // below.
                script.methodId = script.codes.length - 1;
            } catch (Throwable t) {
                t.printStackTrace();
            }

            is.close();
        } catch (Throwable t) {
            t.printStackTrace();
        }

        // The engine is set up and the loading text and box are published before the script runs,
        // so script code can rely on them.
        GameEngine.initialize();
        ByteUtils.currentText = new TextValue(loadingText);
        ByteUtils.clipRect = new Rect(barX, barY, barWidth, barHeight);

        try {
            gameData.execute(gameData.methodId, -1);

            Script script = gameData;
            AnimData animData = script.lookupMethod(script.entryClass, script.entryMethod);
            int[] args = new int[animData.frameData.length];

            for (int i = 0; i < animData.frameMask.length; i++) {
                // Each argument is an operand byte that follows the call. It indexes script.stack
                // and is stored in the frameData slot chosen by frameMask.
                int idx = script.code[++script.ip] & 0xFF;
                args[animData.frameMask[i]] = script.stack[idx];
            }

            script.ip = -1;
            script.pushFrame(args, animData);
            script.execute(script.codeId, script.ip);
        } catch (Exception e) {
            loadFailed = true;
            gameData.printCrash();
            e.printStackTrace();
        }

        // If shutdown() is already in progress, the application is not destroyed a second time.
        if (!shuttingDown) {
            AEEMidlet.instance.destroyApp(true);
        }
    }

    /**
     * Handles key press events.
     * @param keyCode the key code
     */
    public final void keyPressed(int keyCode) {
        if (!GameEngine.keyHeld) {
            if (GameEngine.instance != null) {
                // The first press starts a hold and records when repeating began. Pressing another
                // key during a hold restarts the repeat timer for that key.
                GameEngine.keyHeld = !GameEngine.keyHeld;
                GameEngine.lastRepeatTime = System.currentTimeMillis();
                GameEngine.lastKey = keyCode;
            }
        } else if (GameEngine.instance != null && keyCode != GameEngine.lastKey) {
            GameEngine.lastRepeatTime = System.currentTimeMillis();
            GameEngine.lastKey = keyCode;
        }

        if (GameEngine.instance != null) {
            GameEngine.recordKeyPress(keyCode);
        }
    }

    /**
     * Handles key release events.
     * @param keyCode the key code
     */
    public final void keyReleased(int keyCode) {
        // Only releasing the key that started the hold ends it. Releasing other keys leaves the
        // hold in place.
        if (GameEngine.instance != null && GameEngine.keyHeld && keyCode == GameEngine.lastKey) {
            GameEngine.keyHeld = !GameEngine.keyHeld;
        }
    }

    /**
     * Called when canvas is hidden.
     */
    public final void hideNotify() {
        if (GameEngine.instance != null) {
            GameEngine.pause();
        }
    }

    /**
     * Called when canvas is shown.
     */
    public final void showNotify() {
        if (GameEngine.instance != null) {
            GameEngine.resume();
        }
    }

    /**
     * Shuts down the application and cleans up resources.
     */
    public static void shutdown() {
        shuttingDown = true;
        SoundManager.stop();

        if (GameEngine.instance != null) {
            GameEngine.shutdown();
            // This waits for the engine thread to confirm it has quit before shared state is
            // cleared underneath it.
            while (!GameEngine.quitting) {
                Thread.yield();
            }
        }

        // The statics are cleared so a later MainCanvas starts fresh, because the constructor does
        // not reset all of them.
        ByteUtils.currentText = null;
        ByteUtils.dialog = null;
        ByteUtils.clipRect = null;
        ConfigLoader.constants = null;
        Interpreter.state = null;
        instance = null;
    }

    /**
     * Fills b from the stream, which may give fewer bytes a read; returns how many it got before
     * the stream ended.
     */
    private static int read(InputStream is, byte[] b) throws IOException {
        int n = 0;
        for (int r; n < b.length && (r = is.read(b, n, b.length - n)) > 0; n += r) {
        }
        return n;
    }
}
