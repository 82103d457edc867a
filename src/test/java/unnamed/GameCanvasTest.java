/*
 * Drives the MIDlet lifecycle in a headless emulator: it waits for loopState 1, 2 and 1 after
 * start, pauseApp and startApp, then after destroyApp requires the canvas thread to end within two
 * seconds and no thread to remain in RequestQueue.run.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

public class GameCanvasTest {

    private static boolean queueRunning() {
        // Finds the queue worker by looking for a RequestQueue.run frame in any live thread's
        // stack.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement frame : stack) {
                if (frame.getClassName().equals(RequestQueue.class.getName()) && frame.getMethodName().equals("run")) {
                    return true;
                }
            }
        }
        return false;
    }

    @Test
    public void startPauseResumeExit() throws Exception {
        final GameCanvas canvas = Phone.start();
        final MIDletAccess phone = MIDletBridge.getMIDletAccess();
        Phone.until(() -> canvas.loopState == 1);
        assertTrue(canvas.thread.isAlive());
        assertTrue(queueRunning());

        phone.pauseApp();
        Phone.until(() -> canvas.loopState == 2);
        phone.startApp();
        Phone.until(() -> canvas.loopState == 1);

        phone.destroyApp(true);
        canvas.thread.join(2000);
        assertFalse(canvas.thread.isAlive());
        Phone.until(() -> !queueRunning());
    }
}
