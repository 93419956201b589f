/*
 * Plays new games through the Play helpers and reads the game's fields by name after each key. It
 * covers the name keyboard refusing an empty name and deleting a character, hand-made points, the
 * summary menu's reroll and remake, arriving on the start map, and the test player's # and * keys.
 * Each test starts a fresh emulator, which try-with-resources closes.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** A new game from the name keyboard onto the start map, and the test keys. */
public class NewGameTest {

    @Test(timeout = 90000)
    public void nameKeyboardRefusesAnEmptyNameThenTakesBothSetsAndDelete() {
        try (Emulator emu = Play.nameKeyboard()) {
            // With nothing typed, SOFT_RIGHT must leave creationStep at -1, the keyboard step.
            Play.key(emu, Emulator.SOFT_RIGHT);
            assertEquals(-1, emu.get("creationStep"));
            // The test name counts on this text using both character sets, so type also presses #
            // to switch between them.
            Play.type(emu, "Ab1");
            Play.key(emu, Emulator.SOFT_LEFT);
            assertEquals("Ab", emu.get("inputText"));
            Play.key(emu, Emulator.SOFT_RIGHT);
            assertEquals(0, emu.get("creationStep"));
            assertEquals("Ab", emu.get("playerName"));
        }
    }

    @Test(timeout = 90000)
    public void characterMadeByHandSpendsEveryPointBeforeItIsDone() {
        try (Emulator emu = Play.nameKeyboard()) {
            Play.type(emu, "X");
            Play.key(emu, Emulator.SOFT_RIGHT);
            // UP moves off easy, which FIRE takes unmoved in Play.world, onto hard.
            Play.key(emu, Emulator.UP);
            Play.key(emu, Emulator.FIRE); // hard: 20 points
            Play.key(emu, Emulator.FIRE); // made by hand
            Play.key(emu, Emulator.FIRE); // attack
            assertEquals(55, Play.stat(emu, 5));
            Play.key(emu, Emulator.FIRE); // best ability: the first row
            assertEquals(4, emu.get("creationStep"));
            // Twenty RIGHT presses put all 20 points on the first row, and LEFT takes one back: 20
            // - 1 = 19 stay there and freePoints is 1.
            for (int i = 0; i < 20; i++) {
                Play.key(emu, Emulator.RIGHT);
            }
            Play.key(emu, Emulator.LEFT);
            assertEquals(1, emu.get("freePoints"));
            // With a point still free, SOFT_RIGHT must not end creation, so the phase stays 4.
            Play.key(emu, Emulator.SOFT_RIGHT);
            assertEquals(4, Play.phase(emu));
            // DOWN goes to the second row and RIGHT spends the last point there, so SOFT_RIGHT now
            // reaches phase 7.
            Play.key(emu, Emulator.DOWN);
            Play.key(emu, Emulator.RIGHT);
            Play.key(emu, Emulator.SOFT_RIGHT);
            assertEquals(7, Play.phase(emu));
            assertEquals(29, Play.stat(emu, 2)); // 19 points and 10 for the best ability
        }
    }

    @Test(timeout = 90000)
    public void summaryRerollsRemakesAndAccepts() {
        try (Emulator emu = Play.nameKeyboard()) {
            Play.type(emu, "X");
            Play.key(emu, Emulator.SOFT_RIGHT);
            Play.key(emu, Emulator.FIRE);
            Play.key(emu, Emulator.DOWN);
            Play.key(emu, Emulator.FIRE); // rolled by fate
            Play.waitPhase(emu, 7, 5000);
            Play.key(emu, Emulator.DOWN);
            Play.key(emu, Emulator.FIRE); // roll again
            // The summary is phase 7 both before and after a reroll, so this wait tells little;
            // menuCursor back at 0 after DOWN had moved it is what shows the reroll happened.
            Play.waitPhase(emu, 7, 5000);
            assertEquals(0, emu.get("menuCursor"));
            // UP from the first entry reaches make it anew, which returns to phase 4 at keyboard
            // step -1.
            Play.key(emu, Emulator.UP);
            Play.key(emu, Emulator.FIRE); // make it anew
            Play.waitPhase(emu, 4, 5000);
            assertEquals(-1, emu.get("creationStep"));
        }
    }

    @Test(timeout = 120000)
    public void introPagesLeadOntoTheStartMap() {
        try (Emulator emu = Play.world("Hero")) {
            // The start map is room 4, and the hero, entity 0, stands at x 496.
            assertEquals(4, emu.get("currentRoom"));
            int[][] entities = (int[][]) emu.get("entities");
            assertEquals(496, entities[0][0]);
            Emulator.save(emu.screenshot(), "start-map");
        }
    }

    @Test(timeout = 120000)
    public void poundAndStarKeysGiveTheTestPlayerGoldAndExperience() {
        try (Emulator emu = Play.world("132BiM06")) {
            int gold = Play.stat(emu, 23);
            int experience = Play.stat(emu, 0);
            // 35 is # and adds 100 gold to stat 23; 42 is * and adds 20 experience to stat 0, as
            // two * presses giving 40 in WorldTest also show.
            Play.key(emu, 35);
            Play.key(emu, 42);
            assertEquals(gold + 100, Play.stat(emu, 23));
            assertEquals(experience + 20, Play.stat(emu, 0));
        }
    }
}
