/*
 * MIDlet entry point building GameMidlet around a new GameCanvas.
 */
package unnamed;

public class StartMidlet extends GameMidlet {

    public StartMidlet() {
        super(new GameCanvas());
    }
}
