/*
 * Shows one GameCanvas and forwards the MIDlet lifecycle to it: destroy and pause pass straight
 * through, while start launches or resumes the canvas thread. The statics hold the most recently
 * constructed midlet and canvas.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public abstract class GameMidlet extends MIDlet {
    public static GameMidlet instance = null;
    public static GameCanvas canvas = null;

    public GameMidlet(GameCanvas pCanvas) {
        instance = this;
        canvas = pCanvas;
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void destroyApp(boolean unconditional) {
        canvas.destroy(true);
    }

    protected void pauseApp() {
        canvas.pause();
    }

    protected void startApp() {
        // Starts the canvas thread the first time, otherwise resumes the canvas
        synchronized (canvas.threadLock) {
            // If threadEnabled is false, no thread is made and resume is called instead.
            if (canvas.thread == null && canvas.threadEnabled) {
                canvas.loopState = 0;
                canvas.thread = new Thread(canvas);
                canvas.thread.start();
            } else {
                canvas.resume();
            }
        }
    }
}
