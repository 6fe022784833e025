package com.ama.dotama.bootstrap;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameEngine;
import unnamed.MainCanvas;

/**
 * The MIDlet that starts the program: the canvas loads and runs the game on its own thread.
 */
public final class AEEMidlet extends MIDlet {
    /** The running MIDlet */
    public static AEEMidlet instance = null;

    protected void startApp() {
        // The first call records this instance and builds the canvas. Any later call comes with
        // this instance already set, and is handled as a resume.
        if (instance != this) {
            instance = this;
            new MainCanvas();
            return;
        }
        // Setting the canvas that is already current would hide and show it again, which pauses.
        if (Display.getDisplay(this).getCurrent() != MainCanvas.instance) {
            Display.getDisplay(this).setCurrent(MainCanvas.instance);
        }
        // The engine may not exist yet while the game loads, so resume and pause both check it
        // first.
        if (GameEngine.instance != null) {
            GameEngine.resume();
        }
    }

    protected void pauseApp() {
        if (GameEngine.instance != null) {
            GameEngine.pause();
        }
    }

    public void destroyApp(boolean unconditional) {
        MainCanvas.shutdown();
        notifyDestroyed();
    }
}
