/*
 * Runs each RequestQueue request against the server in stubs/GameServer.java through one shared
 * emulated phone and canvas. Each test clears the canvas with forget, queues a request, waits with
 * answered, then checks status, shown or other canvas fields.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class RequestQueueTest {

    private static Process server;
    private static GameCanvas canvas;

    // the stand-in game server on the JAD's port
    private static void startServer() throws Exception {
        // Java's source-file mode runs the server path from the working directory, so tests run
        // from the project root; 8765 must match the port in Game.jad's server URL.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/GameServer.java", "8765", "tester")
                .redirectErrorStream(true).start();
        // Blocks until the server prints its start line, which comes after it binds, so the
        // phone's first request finds it listening.
        new BufferedReader(new InputStreamReader(server.getInputStream())).readLine();
    }

    @BeforeClass
    public static void startPhone() throws Exception {
        startServer();
        canvas = Phone.start();
    }

    @AfterClass
    public static void stopServer() {
        server.destroy();
    }

    // forgets the last answer, so that the next one can be waited for
    private static void forget() {
        // Zero status and null shown are the empty marks answered polls for; other fields keep old
        // values.
        canvas.status = 0;
        canvas.shown = null;
    }

    private static void answered() throws InterruptedException {
        Phone.until(() -> canvas.status != 0 || canvas.shown != null);
    }

    @Test
    public void nickname() throws Exception {
        canvas.nickname = null;
        canvas.requestQueue.queueNickname(canvas);
        Phone.until(() -> "tester".equals(canvas.nickname));
    }

    @Test
    public void search() throws Exception {
        forget();
        // Only Space Snake has Snake in its name and the shooter category; a null category is sent
        // empty and matches any, so Tetris fails with 47.
        canvas.requestQueue.queueSearch("Snake", "shooter", canvas);
        answered();
        assertEquals("Space Snake", canvas.shown);

        forget();
        canvas.requestQueue.queueSearch("Tetris", null, canvas);
        answered();
        assertEquals(47, canvas.status);
        assertEquals("No game matches Tetris", new String(canvas.errorChars));
    }

    @Test
    public void queryId() throws Exception {
        forget();
        // Game 1 with its own download id gives 51; a wrong download id or unknown game gives 52.
        canvas.requestQueue.queueQueryId(1, "snake-1", canvas);
        answered();
        assertEquals(51, canvas.status);

        forget();
        canvas.requestQueue.queueQueryId(1, "chess-3", canvas);
        answered();
        assertEquals(52, canvas.status);

        forget();
        canvas.requestQueue.queueQueryId(99, null, canvas);
        answered();
        assertEquals(52, canvas.status);
    }

    @Test
    public void download() throws Exception {
        forget();
        // Bytes 6 to 12 of game 1's content spell CONTENT; an unknown id gives 53.
        canvas.requestQueue.queueDownload("snake-1", 6, 7, canvas);
        answered();
        assertArrayEquals("CONTENT".getBytes("UTF-8"), canvas.downloaded.data);

        forget();
        canvas.requestQueue.queueDownload("tetris-9", 0, 7, canvas);
        answered();
        assertEquals(53, canvas.status);
    }

    @Test
    public void recommend() throws Exception {
        forget();
        canvas.requestQueue.queueRecommend(canvas);
        // The names arrive in the server's list order, one per line, with status 56.
        Phone.until(() -> canvas.status != 0);
        assertEquals(56, canvas.status);
        assertEquals("Snake\nSpace Snake\nChess", canvas.shown);

        // Killing the server and waiting for its exit makes the next request fail to connect,
        // giving 58; a fresh server, with no reports, serves later tests.
        server.destroy();
        server.waitFor();
        forget();
        canvas.requestQueue.queueRecommend(canvas);
        answered();
        assertEquals(58, canvas.status);
        startServer();
    }

    @Test
    public void submit() throws Exception {
        forget();
        canvas.requestQueue.queueSubmit(1, "Crashes on level 2.", null, canvas);
        answered();
        final String report = canvas.shown;

        forget();
        // Passes back the id from the shown text without its Report prefix, so the server appends
        // to that report and the same text must return; empty content gives 60.
        canvas.requestQueue.queueSubmit(1, " Every time.", report.substring("Report ".length()), canvas);
        answered();
        assertEquals(report, canvas.shown);

        forget();
        canvas.requestQueue.queueSubmit(1, "", null, canvas);
        answered();
        assertEquals(60, canvas.status);
    }
}
