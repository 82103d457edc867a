/*
 * Shows a text screen of nickname, status and the latest answer, redrawing it from its own loop
 * thread. run repaints about every 50 ms until destroy clears threadEnabled, while pause and
 * resume stop and restart that loop through threadLock. The callbacks and setStatus write the
 * volatile fields and ask for a repaint, and paint splits the combined text into lines.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends Canvas implements Runnable {

    private static final int FRAME_TIME = 50;

    public final Object threadLock = new Object();
    public Thread thread = null;
    public volatile boolean threadEnabled = true;
    // 0 just started, 1 running, 2 paused
    public volatile int loopState = 0;

    public final RequestQueue requestQueue = new RequestQueue();

    public int errorCode = 0;
    public char[] errorChars = null;

    volatile String nickname = null;
    volatile int status = 0;
    // the last answer shown: result text, recommended games, error, report id or downloaded byte count
    volatile String shown = null;
    volatile RemoteApi downloaded = null;

    private boolean paused = false;

    public void run() {
        while (threadEnabled) {
            synchronized (threadLock) {
                // The loop rechecks both flags after each wake, so notify only lets it go on once
                // paused or threadEnabled is false; a pause takes effect at the next pass, after
                // the current sleep.
                while (paused && threadEnabled) {
                    loopState = 2;
                    try {
                        threadLock.wait();
                    } catch (InterruptedException e) {}
                }
            }
            loopState = 1;
            repaint();
            try {
                Thread.sleep(FRAME_TIME);
            } catch (InterruptedException e) {}
        }
    }

    public void pause() {
        synchronized (threadLock) {
            paused = true;
        }
    }

    public void resume() {
        synchronized (threadLock) {
            paused = false;
            threadLock.notify();
        }
    }

    public void destroy(boolean pUnconditional) {
        synchronized (threadLock) {
            threadEnabled = false;
            // Without this notify a paused loop would stay in wait and never see threadEnabled
            // cleared.
            threadLock.notify();
        }
        // Also sets the request queue's stop flag, notifying its monitor so a thread waiting there
        // wakes to see it.
        synchronized (requestQueue) {
            requestQueue.stopped = true;
            requestQueue.notify();
        }
    }

    public void setNickname(String pNickname) {
        nickname = pNickname;
        repaint();
    }

    public void onNickname(String pNickname) {
        setNickname(pNickname);
    }

    public void onNicknameError(int pCode) {
        show("Nickname error " + pCode);
    }

    public void setStatus(int pStatus) {
        // Status 47 builds the shown text from the error fields, e.g. code 3 and "No game matches
        // Tetris" give "Error 3: No game matches Tetris"; errorChars must be set first.
        if (pStatus == 47) {
            shown = "Error " + errorCode + ": " + new String(errorChars);
        }
        status = pStatus;
        repaint();
    }

    public void onSearchResult(String pResult) {
        show(pResult);
    }

    public void onRecommended(Vector pGames) {
        final StringBuffer sb = new StringBuffer();
        // Three names become three lines with no trailing newline; an empty vector shows an empty
        // string.
        for (int i = 0; i < pGames.size(); i++) {
            sb.append(i > 0 ? "\n" : "").append(pGames.elementAt(i));
        }
        show(sb.toString());
    }

    public void onDownloaded(RemoteApi pDownloaded) {
        downloaded = pDownloaded;
        show("Downloaded " + pDownloaded.data.length + " bytes");
    }

    public void onReportSubmitted(String pReportId) {
        show("Report " + pReportId);
    }

    private void show(String pText) {
        shown = pText;
        repaint();
    }

    protected void paint(Graphics g) {
        g.setColor(0xFFFFFF);
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);
        final int lineHeight = Font.getDefaultFont().getHeight();
        final String text = "Nickname: " + nickname + "\nStatus: " + status + "\n" + (shown == null ? "" : shown);
        int start = 0;
        // Testing start <= length draws the part after the last newline even when it is empty; for
        // "A", newline, "B", A goes at y 2, B one line height lower, then start passes the length.
        for (int y = 2; start <= text.length(); y += lineHeight) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = text.length();
            }
            g.drawString(text.substring(start, end), 2, y, Graphics.TOP | Graphics.LEFT);
            start = end + 1;
        }
    }
}
