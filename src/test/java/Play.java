/*
 * Builds the game states that the tests start from by pressing keys as a player would, each helper
 * calling the one before it: soundQuestion starts the emulator, titleMenu answers sound off,
 * nameKeyboard opens a new game, and world types a name, rolls a hero and pages through the intro
 * onto the map. Each step checks the phase it reaches, so a broken step fails where it broke.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Plays the game up to a point, as a player does, through the keys of Emulator. */
final class Play {

    private Play() {
    }

    static int phase(Emulator emu) {
        return (Integer) emu.get("phase");
    }

    static int stat(Emulator emu, int index) {
        return ((int[]) emu.get("playerStats"))[index];
    }

    /** One key, held and released over a few frames. */
    static void key(Emulator emu, int key) {
        emu.tap(key, 60, 60);
    }

    static void waitPhase(Emulator emu, int phase, long ms) {
        // Polls the phase until it matches or ms runs out; on failure the message names the phase
        // it was stuck in.
        assertTrue("phase " + phase + " not reached, still " + phase(emu), Emulator.waitFor(() -> phase(emu) == phase, ms));
    }

    /** Starts the game and waits for the sound question (phase 34). */
    static Emulator soundQuestion() {
        Emulator emu = Emulator.start();
        waitPhase(emu, 34, 15000);
        return emu;
    }

    /** Answers the sound question with "off", waits out the fade and opens the title menu. */
    static Emulator titleMenu() {
        Emulator emu = soundQuestion();
        key(emu, Emulator.SOFT_RIGHT);
        waitPhase(emu, 26, 15000);
        key(emu, Emulator.FIRE);
        // FIRE at the title must open the menu (phase 21) within the tap, with no waiting.
        assertEquals(21, phase(emu));
        return emu;
    }

    /** From the title: a new game, up to the name keyboard (phase 4, step -1). */
    static Emulator nameKeyboard() {
        Emulator emu = titleMenu();
        // DOWN then FIRE takes the second title entry, the new game.
        key(emu, Emulator.DOWN);
        key(emu, Emulator.FIRE);
        waitPhase(emu, 4, 5000);
        assertEquals(-1, emu.get("creationStep"));
        return emu;
    }

    /** Types text on the name keyboard: # switches the set, arrows move, fire enters. */
    static void type(Emulator emu, String text) {
        String[] sets = (String[]) emu.get("charSets");
        for (char c : text.toCharArray()) {
            // A character missing from set 0 is taken from set 1, so every character must be in
            // one of the two sets; otherwise target is -1 and the loop below runs until the test
            // times out.
            int set = sets[0].indexOf(c) >= 0 ? 0 : 1;
            if ((Integer) emu.get("charSetIndex") != set) {
                key(emu, 35);
            }
            int target = sets[set].indexOf(c);
            int at;
            // Rows count as ten keys wide, and the row is fixed first. From cursor 3 to target 27
            // it presses DOWN while 3/10 = 0 is below 27/10 = 2, then RIGHT until the cursor reads
            // 27. The cursor is read again after every key.
            while ((at = (Integer) emu.get("keyboardCursor")) != target) {
                key(emu, at / 10 < target / 10 ? Emulator.DOWN : at / 10 > target / 10 ? Emulator.UP
                        : at < target ? Emulator.RIGHT : Emulator.LEFT);
            }
            key(emu, Emulator.FIRE);
        }
    }

    /** A new game for the named hero, rolled by fate, accepted, through the intro onto the map. */
    static Emulator world(String name) {
        Emulator emu = nameKeyboard();
        type(emu, name);
        key(emu, Emulator.SOFT_RIGHT);
        key(emu, Emulator.FIRE); // easy
        key(emu, Emulator.DOWN);
        key(emu, Emulator.FIRE); // rolled by fate
        waitPhase(emu, 7, 5000);
        key(emu, Emulator.FIRE); // accept
        waitPhase(emu, 27, 5000);
        // One FIRE per intro page until the phase leaves 27, then up to 10 s for phase 1, the map.
        while (phase(emu) == 27) {
            key(emu, Emulator.FIRE);
        }
        waitPhase(emu, 1, 10000);
        return emu;
    }
}
