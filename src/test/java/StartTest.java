/*
 * Reads the MIDlet's canvas and splashCanvas fields through Emulator.field, and times the splash
 * by the wall clock from just after the start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import javax.microedition.lcdui.Displayable;
import org.junit.Test;

/**
 * The MIDlet, started as MicroEmulator starts it, shows the splash canvas and then makes the game
 * canvas current.
 */
public class StartTest {

    @Test(timeout = 30000)
    public void splashThenGameCanvas() {
        try (Emulator emu = Emulator.start()) {
            long started = System.currentTimeMillis();
            Object midlet = emu.midlet();
            Displayable splash = emu.current();
            assertEquals("GameCanvas", splash.getClass().getName());
            assertSame(splash, Emulator.field(midlet, "splashCanvas"));
            assertEquals(0, emu.get("seedCounter")); // below 1: run() takes the splash branch
            BufferedImage shot = emu.screenshot();
            assertEquals(176, shot.getWidth());
            Emulator.save(shot, "start-splash");

            // Polled for up to 10 s, well above the roughly two-second splash.
            assertTrue("no game canvas", Emulator.waitFor(() -> Emulator.field(midlet, "canvas") != null, 10000));
            long splashMs = System.currentTimeMillis() - started;
            Object canvas = Emulator.field(midlet, "canvas");
            assertEquals("GameCanvas", canvas.getClass().getName());
            assertNotSame(splash, canvas);
            assertNull(Emulator.field(midlet, "splashCanvas"));
            // 32 shown frames of at least 64 ms each (startTime 0 to 2048 by 64).
            assertTrue("splash lasted only " + splashMs + " ms", splashMs >= 1800);
            assertTrue("game canvas never current", Emulator.waitFor(() -> emu.shown().contains(canvas), 5000));
            // The splash must be the first displayable ever shown.
            assertSame(splash, emu.shown().get(0));
        }
    }
}
