/*
 * Runs from the sound question or the name keyboard through Play and checks the phase and fields
 * after single taps. It covers the left soft key's sound-on answer, the right soft key's sound-off
 * path through the fade to the title menu, and pausing while another Displayable holds the
 * display.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.midlet.MIDlet;
import org.junit.Test;

/** Before a game: the sound question, the fade, the title menu, pause. */
public class TitleTest {

    @Test(timeout = 60000)
    public void soundQuestionLeftSoftKeySwitchesSoundOn() {
        try (Emulator emu = Play.soundQuestion()) {
            emu.tap(Emulator.SOFT_LEFT, 80, 80);
            // SOFT_LEFT goes at once to phase 33 with soundOn true, unlike SOFT_RIGHT, which leads
            // on to the fade.
            assertEquals(33, Play.phase(emu));
            assertEquals(true, emu.get("soundOn"));
        }
    }

    @Test(timeout = 60000)
    public void fadeEndsOnTheTitleAndAKeyOpensTheMenu() {
        try (Emulator emu = Play.soundQuestion()) {
            // # and * are compared with the test player's name, which is not yet set.
            emu.tap(35, 80, 80);
            emu.tap(42, 80, 80);
            emu.tap(Emulator.SOFT_RIGHT, 80, 80);
            assertEquals(false, emu.get("soundOn"));
            assertTrue("fade never reached the title", Emulator.waitFor(() -> Play.phase(emu) == 26, 15000));
            // 35 is #; at the title it opens the menu just as FIRE does in Play.titleMenu.
            emu.tap(35, 80, 120);
            assertEquals(21, Play.phase(emu));
            String[] items = (String[]) emu.get("activeMenuItems");
            assertEquals(6, items.length); // no hero code stored yet
            assertEquals("\u97f3\u6548: \u5173\u95ed", items[2]);
        }
    }

    @Test(timeout = 60000)
    public void hiddenCanvasPausesAndTheRightSoftKeyResumes() {
        try (Emulator emu = Play.nameKeyboard()) {
            Displayable canvas = emu.current();
            Display display = Display.getDisplay((MIDlet) emu.midlet());
            display.setCurrent(new Form("other"));
            // The canvas reference is kept and read through Emulator.field, because the Form is
            // the current displayable while the test waits for the pause phase 38.
            assertTrue("no pause", Emulator.waitFor(() -> (Integer) Emulator.field(canvas, "phase") == 38, 5000));
            display.setCurrent(canvas);
            assertTrue(Emulator.waitFor(() -> emu.current() == canvas, 5000));
            Emulator.sleep(200);
            // SOFT_RIGHT leaves the pause and returns to phase 4, the name keyboard.
            emu.tap(Emulator.SOFT_RIGHT, 80, 120);
            assertEquals(4, Play.phase(emu));
        }
    }
}
