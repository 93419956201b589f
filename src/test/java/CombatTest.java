/*
 * Drives the game's combat through a headless emulator: each test starts a world with Play.world,
 * writes the game's live arrays by reflection to set stats and items, then presses keys and
 * asserts on phase, subState and other fields. The helpers build on each other: walk and arena
 * move the hero until a monster starts a fight; next clears messages until the action ring is open
 * (phase 15, subState 0), the map is back (phase 1) or the hero is dead (phase 31); ring picks a
 * slot; attack, strike and win build on those two. The static won is shared: next writes it and
 * win resets it. Calls must follow the game's flow, because ring asserts within 3 seconds that the
 * ring is open, so a fight step needs next first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/** Fights, spells, items, equipment, status, the boss, death, level up. */
public class CombatTest {

    // Ring slots by number key: 1 move or talk, 2 attack, 3 magic, 4 equipment, 7 items, 8 status, 9 wait.
    static final int MOVE = 49, ATTACK = 50, MAGIC = 51, EQUIP = 52, ITEMS = 55, STATUS = 56, WAIT = 57;
    /**
     * Prefix that next checks messageText against before copying it into won; the tests only
     * compare win's result with it through startsWith.
     */
    static final String WON = "\u4f60\u83b7\u5f97\u4e86\u80dc\u5229";

    /** The last victory text next() saw. */
    static String won;

    /**
     * Field.get hands back the game's own array, so writing an index here changes the running game
     * at once; the tests read and write it in place rather than copying it.
     */
    static int[] stats(Emulator emu) {
        return (int[]) emu.get("playerStats");
    }

    /**
     * The hero is row 0. The helpers use [0] and [1] as x and y, [9] as the index of the next unit
     * in the chain, [13] as health, and [5] from 1 to 12 to tell an enemy.
     */
    static int[] unit(Emulator emu, int i) {
        return ((int[][]) emu.get("entities"))[i];
    }

    /**
     * Unboxes subState; while the ring waits for a slot this is 0, and after a slot is picked
     * other values open sub-screens, such as 1 for an attack target or 2 for a spell target.
     */
    static int sub(Emulator emu) {
        return (Integer) emu.get("subState");
    }

    /** Holds a key until the condition holds. */
    static void walk(Emulator emu, int key, BooleanSupplier until) {
        // The key is released only after the condition holds; if 10 seconds pass first, the assert
        // throws and the test stops with the key still held.
        emu.press(key);
        assertTrue("walked too long", Emulator.waitFor(until, 10000));
        emu.release(key);
        // Gives the game a moment to process the release before the next helper reads positions.
        Emulator.sleep(100);
    }

    /** From the druid's hut onto the land map, where the hero waits until a monster runs into him. */
    static void arena(Emulator emu) {
        // Three legs: down until y reaches 400, left until x is 400 or less, then down until the
        // room changes to 0. After that, up to 120 seconds are allowed for a wandering monster to
        // reach the standing hero, which switches the phase to 2 and the room to 13, the arena.
        walk(emu, Emulator.DOWN, () -> unit(emu, 0)[1] >= 400);
        walk(emu, Emulator.LEFT, () -> unit(emu, 0)[0] <= 400);
        walk(emu, Emulator.DOWN, () -> (Integer) emu.get("currentRoom") == 0);
        Play.waitPhase(emu, 2, 120000);
        assertEquals(13, emu.get("currentRoom"));
    }

    /** Reads the open messages away until the action ring opens in combat, or the fight is over. */
    static int next(Emulator emu) {
        // Each 10 ms poll keeps the newest text that starts with WON and otherwise leaves won as
        // it was, so the victory message is not lost once a later message replaces it. Because &&
        // binds tighter than ||, the stop test reads as the open ring, the map, or death. While
        // none of these holds, any shown message is dismissed with FIRE. The result is the phase,
        // so callers loop on 15.
        assertTrue("no turn", Emulator.waitFor(() -> {
            String text = (String) emu.get("messageText");
            won = text.startsWith(WON) ? text : won;
            int phase = Play.phase(emu);
            if (phase == 15 && sub(emu) == 0 || phase == 1 || phase == 31) {
                return true;
            }
            if ((Boolean) emu.get("messageShown")) {
                Play.key(emu, Emulator.FIRE);
            }
            return false;
        }, 40000));
        return Play.phase(emu);
    }

    /** Picks a ring slot by its number key and waits until the ring has turned to it. */
    static void ring(Emulator emu, int slot) {
        // The slot keys are the digit codes '1' to '9' listed in Emulator, which is why MOVE is
        // 49. The second wait confirms that the key was taken, because the game leaves phase 15
        // once a slot is chosen.
        assertTrue(Emulator.waitFor(() -> Play.phase(emu) == 15 && sub(emu) == 0, 3000));
        Play.key(emu, slot);
        assertTrue(Emulator.waitFor(() -> Play.phase(emu) != 15, 3000));
    }

    /** Attacks the first enemy within reach; with none, waits a turn. True when a blow was struck. */
    static boolean attack(Emulator emu) {
        ring(emu, ATTACK);
        // SubState 1 means a target in reach was preselected. Any other value means there is
        // nothing to hit, so the resulting message is cleared and the turn is spent with WAIT
        // instead.
        if (sub(emu) != 1) {
            next(emu);
            ring(emu, WAIT);
            return false;
        }
        // FIRE strikes the preselected target. Whether the blow lands is left to the caller.
        Play.key(emu, Emulator.FIRE);
        return true;
    }

    /** Attacks until a blow has hurt an enemy (all set to 60 health before). */
    static void strike(Emulator emu) {
        // Setting every enemy to 60 first means any enemy below 60 afterwards proves the blow did
        // damage. A dodged blow, or a turn with nothing in reach, falls through to next and
        // another attack on the following turn.
        enemies(emu, 60);
        while (!(attack(emu) && Emulator.waitFor(() -> {
            int[][] units = (int[][]) emu.get("entities");
            // This loop has no exit condition of its own. It ends only on a hit or on reaching
            // lastEntity, so the [9] chain must lead from firstEntity to lastEntity.
            for (int i = (Integer) emu.get("firstEntity"); ; i = units[i][9]) {
                if (units[i][5] > 0 && units[i][5] < 13 && units[i][13] < 60) {
                    return true;
                }
                if (i == (Integer) emu.get("lastEntity")) {
                    return false;
                }
            }
        }, 4000))) {
            next(emu);
        }
        // Clears the hit messages and the enemies' turns so the caller finds the ring open again,
        // or the map if the blow ended the fight.
        next(emu);
    }

    /** Attacks until the fight is over; returns the victory text. */
    static String win(Emulator emu) {
        // Resetting won keeps a previous fight's victory text from being returned. If the loop
        // ends on death or a flight, the result stays empty.
        won = "";
        while (next(emu) == 15) {
            attack(emu);
        }
        return won;
    }

    /** Makes every blow that is not dodged kill: attack 100, and strength 250 adds 100 damage. */
    static void strong(Emulator emu) {
        // Both values are written into the live array, so they take effect from the next blow,
        // including in a fight already running.
        stats(emu)[3] = 250;
        stats(emu)[5] = 100;
    }

    /** Sets the health of every enemy in the arena. */
    static void enemies(Emulator emu, int health) {
        // Walks the same [9] chain as strike and reads lastEntity once. Rows whose [5] is outside
        // 1 to 12 are stepped over and left unchanged.
        int last = (Integer) emu.get("lastEntity");
        for (int i = (Integer) emu.get("firstEntity"); ; i = unit(emu, i)[9]) {
            if (unit(emu, i)[5] > 0 && unit(emu, i)[5] < 13) {
                unit(emu, i)[13] = health;
            }
            if (i == last) {
                return;
            }
        }
    }

    /** Opens the ring on the map and picks a slot. */
    static void onMap(Emulator emu, int slot) {
        // On the map, FIRE opens the action ring. ring then asserts that it is open before picking
        // the slot.
        Play.key(emu, Emulator.FIRE);
        ring(emu, slot);
    }

    /** Moves the cursor of the open list down a number of rows and picks that row. */
    static void choose(Emulator emu, int row) {
        // Rows count from 0, so choose(emu, 0) picks the first row with FIRE alone.
        for (int i = 0; i < row; i++) {
            Play.key(emu, Emulator.DOWN);
        }
        Play.key(emu, Emulator.FIRE);
    }

    @Test(timeout = 240000)
    public void monsterMetOnTheMapOpensTheArenaAndTheHeroFleesOffItsEdge() {
        // Try-with-resources closes the emulator, and with it the MIDlet, even when an assert
        // fails.
        try (Emulator emu = Play.world("Hero")) {
            arena(emu);
            // A fresh fight opens with a message listing the enemies, and combatTarget is already
            // set above 0.
            assertTrue("enemy names", ((String) emu.get("messageText")).length() > 0);
            assertTrue((Integer) emu.get("combatTarget") > 0);
            Emulator.save(emu.screenshot(), "arena");
            next(emu);
            // The hero starts on the arena's bottom rows: two steps down at most leave it.
            for (int i = 0; i < 2 && sub(emu) != 19; i++) {
                ring(emu, MOVE);
                Play.key(emu, Emulator.DOWN);
                // The 8 second wait ends on leaving (subState 19), on the ring coming back after
                // an ordinary step, or on a message that next then clears.
                Emulator.waitFor(() -> sub(emu) == 19 || Play.phase(emu) == 15 || (Boolean) emu.get("messageShown"), 8000);
                if (sub(emu) != 19) {
                    next(emu);
                }
            }
            // The expected message on leaving the arena. One FIRE dismisses it, and the hero is
            // back on the land map, room 0.
            assertEquals("\u4f60\u9003\u79bb\u4e86\u6218\u6597", emu.get("messageText"));
            Play.key(emu, Emulator.FIRE);
            assertEquals(1, Play.phase(emu));
            assertEquals(0, emu.get("currentRoom"));
        }
    }

    @Test(timeout = 300000)
    public void inTheArenaTheHeroStepsWaitsStrikesShootsAndWins() {
        try (Emulator emu = Play.world("Hero")) {
            stats(emu)[5] = 100; // no swing goes wide; enemies still dodge
            stats(emu)[4] = 10; // the skill the hunting bow needs
            stats(emu)[76] = 1; // a hunting bow in the pack
            arena(emu);
            next(emu);
            // One step moves the hero by one field of 16 pixels. From a y of 400, for example, UP
            // leaves 384.
            int y = unit(emu, 0)[1];
            ring(emu, MOVE);
            Play.key(emu, Emulator.UP);
            next(emu);
            assertEquals(y - 16, unit(emu, 0)[1]);
            // WAIT spends a turn without moving, and next then runs the enemies' turns.
            ring(emu, WAIT);
            next(emu);
            strike(emu);
            assertEquals(1, emu.get("attackRange")); // the staff, in melee
            // Row 1 of the weapon list is the hunting bow put in the pack before the fight.
            // Changing weapons uses up the turn, which is why next follows.
            ring(emu, EQUIP);
            choose(emu, 1);
            assertEquals(5, emu.get("attackRange")); // the bow shoots five fields
            next(emu);
            strike(emu);
            strong(emu);
            // Gold is read before the fight so the check afterwards only needs it not to have
            // dropped.
            int gold = stats(emu)[23];
            assertTrue(win(emu).startsWith(WON));
            assertEquals(0, emu.get("currentRoom"));
            // stats[0] is the value the level-up test sets one short of level 2, so a win must
            // leave it above zero.
            assertTrue(stats(emu)[0] > 0);
            assertTrue(stats(emu)[23] >= gold);
        }
    }

    @Test(timeout = 240000)
    public void spellsAreCastOnTheMapAndInCombatAndRefusedWithoutMana() {
        try (Emulator emu = Play.world("Hero")) {
            int[] s = stats(emu);
            s[0] = 20; // level 2: 108 health and 10 mana at most
            s[13] = 2;
            s[9] = 10;
            s[8] = 100;
            s[30] = 1; // Heal
            s[31] = 1; // Fire dart
            // On the map, the magic list opens with Heal on row 0.
            onMap(emu, MAGIC);
            assertEquals("Heal", ((String[]) emu.get("activeMenuItems"))[0]);
            choose(emu, 0);
            assertEquals(108, s[8]);
            assertEquals(4, s[9]); // 8 health missing: 5 + 1
            arena(emu);
            // The fight's enemies all start at 60 health, so the damage can be worked out exactly.
            enemies(emu, 60);
            next(emu);
            ring(emu, MAGIC);
            choose(emu, 1);
            assertEquals(2, sub(emu)); // pick the target
            // currentEntity is the unit under the target cursor, read before FIRE casts the dart.
            int target = (Integer) emu.get("currentEntity");
            Play.key(emu, Emulator.FIRE);
            // The dart costs the last 4 mana that the Heal left.
            assertEquals(0, s[9]);
            // The dart does 5 plus a fifth of stats[2], rounded down. With stats[2] at 12, the
            // target drops from 60 to 60 - 5 - 2 = 53.
            assertEquals(60 - 5 - s[2] / 5, unit(emu, target)[13]);
            next(emu);
            ring(emu, MAGIC);
            choose(emu, 1);
            assertEquals(10, Play.phase(emu)); // refused: the list stays open
            // With 0 mana the dart's row is marked disabled, and choosing it leaves the list open.
            assertTrue(((boolean[]) emu.get("menuDisabled"))[1]);
        }
    }

    @Test(timeout = 240000)
    public void itemsAreUsedOnTheMapAndInCombat() {
        try (Emulator emu = Play.world("Hero")) {
            int[] s = stats(emu);
            s[8] = 40;
            s[10] = 3; // poisoned
            for (int item : new int[] {35, 92, 89, 22, 63, 91}) {
                s[item] = 1;
            }
            // Rations, Healing potion, Antidote, Torch, Map, Haste scroll, Iron skin draught
            String[] said = new String[5];
            // Used items drop out of the list, so working from the bottom row up keeps the rows
            // still to be picked at the same positions. Row 0 is never picked here.
            for (int row = 5; row >= 1; row--) {
                onMap(emu, ITEMS);
                choose(emu, row);
                // The message is read before FIRE dismisses it, since the next pick replaces it.
                said[row - 1] = (String) emu.get("messageText");
                Play.key(emu, Emulator.FIRE);
            }
            // Starting from 40 health, the potion must have brought at least 50 back.
            assertTrue(s[8] >= 90);
            assertEquals(0, s[35]);
            assertEquals(0, s[10]);
            // torchTime takes exactly this value once the torch is lit.
            assertEquals(16800, emu.get("torchTime"));
            // The position message from the Map row, row 4.
            assertEquals("\u4f60\u73b0\u5728\u7684\u4f4d\u7f6e\u662f31 - 10.", said[3]);
            // Row 5 gives this message on the map. Item 63 is still held afterwards.
            assertEquals("\u6b64\u7269\u54c1\u65e0\u6cd5\u5728\u8fd9\u91cc\u4f7f\u7528", said[4]);
            assertEquals(1, s[63]);
            arena(emu);
            next(emu);
            ring(emu, ITEMS);
            choose(emu, 3); // Iron skin draught, now below Map and Haste scroll
            assertEquals(0, s[91]);
            // Slot 2 of effectTurns counts the turns the draught stays active.
            assertTrue(((int[]) emu.get("effectTurns"))[2] > 0); // less damage for some turns
        }
    }

    @Test(timeout = 120000)
    public void weaponAndArmourAreChangedAndTooHeavyOnesRefused() {
        try (Emulator emu = Play.world("Hero")) {
            for (int item : new int[] {75, 78, 70, 72}) {
                stats(emu)[item] = 1;
            }
            onMap(emu, EQUIP);
            // Phase 12 is the weapon list. Picking the axe on row 2 is refused, and the list stays
            // open.
            assertEquals(12, Play.phase(emu)); // Staff, Short sword, Great axe (skill 60)
            choose(emu, 2);
            assertEquals(12, Play.phase(emu));
            // UP then FIRE picks row 1, the Short sword, which closes the list and sets
            // weaponIndex.
            Play.key(emu, Emulator.UP);
            Play.key(emu, Emulator.FIRE);
            assertEquals(1, Play.phase(emu));
            assertEquals(2, emu.get("weaponIndex"));
            onMap(emu, EQUIP);
            // RIGHT switches the equipment screen from weapons to armour, phase 13.
            Play.key(emu, Emulator.RIGHT);
            assertEquals(13, Play.phase(emu)); // Clothes, Leather armour, Plate armour (strength 60)
            Emulator.save(emu.screenshot(), "armour");
            choose(emu, 2);
            assertEquals(13, Play.phase(emu));
            Play.key(emu, Emulator.UP);
            Play.key(emu, Emulator.FIRE);
            assertEquals(1, Play.phase(emu));
            // stats[7] records the armour chosen on row 1.
            assertEquals(1, stats(emu)[7]);
        }
    }

    @Test(timeout = 120000)
    public void statusPageOpensFromTheRingAndCloses() {
        try (Emulator emu = Play.world("Hero")) {
            onMap(emu, STATUS);
            // Phase 16 is the status page. SOFT_RIGHT leaves it for the map.
            assertEquals(16, Play.phase(emu));
            Emulator.save(emu.screenshot(), "status");
            Play.key(emu, Emulator.SOFT_RIGHT);
            assertEquals(1, Play.phase(emu));
        }
    }

    @Test(timeout = 240000)
    public void theShadowLordsScriptStartsTheBossFightAndWinningEndsIt() throws Exception {
        try (Emulator emu = Play.world("Hero")) {
            // pendingExit is a private field of the game canvas. Setting it makes the game take
            // that exit as if the hero had walked onto it.
            Field delay = emu.current().getClass().getDeclaredField("pendingExit");
            delay.setAccessible(true);
            delay.setInt(emu.current(), 7); // the stairs up into the castle's hall (castle2)
            assertTrue(Emulator.waitFor(() -> (Integer) emu.get("currentRoom") == 3 && Play.phase(emu) == 1, 10000));
            // At x 216 the hero stands next to the Shadow Lord, so the ring's first slot talks
            // instead of moving.
            walk(emu, Emulator.RIGHT, () -> unit(emu, 0)[0] >= 216);
            onMap(emu, MOVE); // talk
            Play.waitPhase(emu, 9, 5000);
            Play.key(emu, Emulator.FIRE);
            choose(emu, 0); // "I will never kneel!"
            Play.key(emu, Emulator.FIRE);
            // The answer on row 0 starts a fight: phase 2 with bossFight set.
            Play.waitPhase(emu, 2, 10000);
            assertEquals("Shadow Lord\n", emu.get("messageText"));
            assertEquals(true, emu.get("bossFight"));
            strong(emu);
            assertTrue(win(emu).startsWith(WON));
            // After the boss fight the hero stays in the hall, room 3, unlike an arena fight,
            // which returns to room 0.
            assertEquals(3, emu.get("currentRoom"));
            assertEquals(false, emu.get("bossFight"));
            assertEquals(4, ((byte[]) emu.get("flagBytes"))[1] & 4); // flag 513: the Shadow Lord is dead
        }
    }

    @Test(timeout = 240000)
    public void heroKilledInCombatIsRevivedInTheDruidsHut() {
        try (Emulator emu = Play.world("Hero")) {
            arena(emu);
            // With 1 health and no dodging, the first enemy blow that lands kills the hero, so
            // WAIT is all that is needed.
            stats(emu)[8] = 1;
            stats(emu)[6] = 0; // no dodging
            while (next(emu) == 15) {
                ring(emu, WAIT);
            }
            // Phase 31 is the death screen. FIRE moves to phase 32, the message that names the
            // hero.
            assertEquals(31, Play.phase(emu));
            Play.key(emu, Emulator.FIRE);
            assertEquals(32, Play.phase(emu));
            assertTrue(((String) emu.get("messageText")).contains("Hero!"));
            Play.key(emu, Emulator.FIRE);
            Play.waitPhase(emu, 1, 5000);
            // Revived in room 4, the druid's hut, with 1 health and 180 gold.
            assertEquals(4, emu.get("currentRoom"));
            assertEquals(1, stats(emu)[8]);
            assertEquals(180, stats(emu)[23]);
        }
    }

    @Test(timeout = 240000)
    public void winningAFightRaisesTheLevel() {
        try (Emulator emu = Play.world("Hero")) {
            stats(emu)[0] = 19; // one point short of level 2
            strong(emu);
            arena(emu);
            win(emu);
            // The expected level-up message ends the text that win left shown.
            assertTrue(((String) emu.get("messageText")).endsWith("\u4f60\u5347\u5230\u4e862\u7ea7!"));
            // stats[13] holds the level. attributeAttackDefense becomes 1 with the level gained.
            assertEquals(2, stats(emu)[13]);
            assertEquals(1, emu.get("attributeAttackDefense"));
        }
    }
}
