package unnamed;

import static org.junit.Assert.assertTrue;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

// Starts the MIDlet with the project's JAD in MicroEmulator without a window, as the phone would
final class Phone {

    static GameCanvas start() {
        Headless.main(new String[] {"--usesystemclassloader", "--propertiesjad", "src/main/resources/Game.jad", "unnamed.StartMidlet"});
        return GameMidlet.canvas;
    }

    static void until(BooleanSupplier pCondition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about 5 s. The check after the loop still lets a late
        // condition pass.
        for (int i = 0; i < 100 && !pCondition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(pCondition.getAsBoolean());
    }
}
