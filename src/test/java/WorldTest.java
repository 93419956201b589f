/*
 * Plays on from the start map with Play.world: walking, the action ring, talks and their menus,
 * checking entity positions, stats and fields after each step. walk, ring and choose wait on the
 * game's own fields instead of fixed delays. Several tests jump ahead by writing game fields
 * directly: set for pendingExit, noMonsters to keep fights away, and playerStats entries for owned
 * items. The entities and playerStats arrays are used as the live ones the game reads, so writes
 * made between steps take effect.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import org.junit.Test;

/** The world: walk, ring, talk, shop, training, cards, search, horse and ship, traps. */
public class WorldTest {

    private static int[] hero(Emulator emu) {
        // Entity 0 is the hero, with x at index 0 and y at index 1.
        return ((int[][]) emu.get("entities"))[0];
    }

    private static int mode(Emulator emu) {
        return (Integer) emu.get("currentRoom");
    }

    private static String text(Emulator emu) {
        return (String) emu.get("messageText");
    }

    /** Holds a key until the condition holds, as a player walks until he gets there. */
    private static void walk(Emulator emu, int key, BooleanSupplier until) {
        // Fails once 15 s pass without the condition. Each round holds the key for up to 2 s or
        // until the condition holds, then releases it and pauses 100 ms before checking again.
        long end = System.currentTimeMillis() + 15000;
        while (!until.getAsBoolean()) {
            assertTrue("did not get there, hero at " + hero(emu)[0] + "," + hero(emu)[1], System.currentTimeMillis() < end);
            // A message met on the way is dismissed before the key is pressed again.
            if ((Boolean) emu.get("messageShown")) {
                Play.key(emu, Emulator.FIRE); // a message on the way, e.g. the poison biting
            }
            emu.press(key);
            Emulator.waitFor(until, 2000);
            emu.release(key);
            Emulator.sleep(100);
        }
    }

    /** Fire opens the ring, a number key picks its action. */
    private static void ring(Emulator emu, int digit) {
        Play.key(emu, Emulator.FIRE);
        // The ring counts as open once phase 15 shows subState 0, and only then is the digit sent.
        assertTrue(Emulator.waitFor(() -> Play.phase(emu) == 15 && (Integer) emu.get("subState") == 0, 3000));
        Play.key(emu, digit);
        // Digits arrive as char codes, for example '1' as 49. The wait ends when phase 15 is left
        // and no talk is still pending.
        assertTrue(Emulator.waitFor(() -> Play.phase(emu) != 15 && !(Boolean) emu.get("talkRequested"), 3000));
    }

    /** Pages through a text to its choices and picks the one that starts with entry. */
    private static void choose(Emulator emu, String entry) {
        // At most nine FIRE presses page the text, and the items are read even if choicesShown
        // never turned true.
        for (int i = 0; i < 9 && !(Boolean) emu.get("choicesShown"); i++) {
            Play.key(emu, Emulator.FIRE);
        }
        List<String> items = Arrays.asList((String[]) emu.get("activeMenuItems"));
        int target = 0;
        // The first item starting with entry is picked; with no match, get runs past the end of
        // the list and throws.
        while (!items.get(target).startsWith(entry)) {
            target++;
        }
        // Relies on DOWN reaching target from wherever the cursor starts.
        while ((Integer) emu.get("menuCursor") != target) {
            Play.key(emu, Emulator.DOWN);
        }
        Play.key(emu, Emulator.FIRE);
    }

    /** The number in a shop's question, e.g. 28 in "Healing potion价值28购买?". */
    private static int price(Emulator emu) {
        // Every digit in the text is kept, so a second number would be joined on: a 2 and a 28
        // give 228.
        return Integer.parseInt(text(emu).replaceAll("\\D", ""));
    }

    /** Test setup only: sets an int field of the game, e.g. "delay" to send the hero through a marker. */
    private static void set(Emulator emu, String name, int value) throws Exception {
        // getDeclaredField finds only fields declared by the current displayable's own class, and
        // setInt needs an int field.
        Field f = emu.current().getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(emu.current(), value);
    }

    /**
     * Test setup only: moves the monsters of the map into its corner, so no fight breaks in, and
     * re-sorts each through the game's sortEntity so the entity list stays in order.
     */
    private static void noMonsters(Emulator emu) throws Exception {
        Method sort = emu.current().getClass().getDeclaredMethod("sortEntity", int.class);
        sort.setAccessible(true);
        int[][] entities = (int[][]) emu.get("entities");
        for (int i = 0; i < entities.length; i++) {
            int[] e = entities[i];
            // Entities whose index 5 is in 1 to 12 count as monsters; the hero is skipped by
            // reference.
            if (e != null && e != hero(emu) && e[5] > 0 && e[5] < 13) {
                e[0] = 0;
                e[1] = 0;
                // Each moved entity is re-sorted at once by its index, through the game's private
                // sortEntity(int).
                sort.invoke(emu.current(), i);
            }
        }
    }

    @Test(timeout = 120000)
    public void walkingScrollsAndLeavesByTheMapEdgeAndComesBackThroughAnEntrance() {
        try (Emulator emu = Play.world("Hero")) {
            int cameraY = (Integer) emu.get("cameraY");
            walk(emu, Emulator.DOWN, () -> hero(emu)[1] >= 300); // out of the hut
            assertTrue((Integer) emu.get("cameraY") > cameraY);
            walk(emu, Emulator.LEFT, () -> hero(emu)[0] <= 360);
            walk(emu, Emulator.DOWN, () -> mode(emu) == 0); // the bottom edge of the grove
            // Leaving room 4 by its bottom edge lands the hero at 480,520 in room 0; coming back
            // up puts it at 384,344 in room 4.
            assertEquals(Arrays.asList(480, 520), Arrays.asList(hero(emu)[0], hero(emu)[1]));
            walk(emu, Emulator.UP, () -> mode(emu) == 4); // the path back into the grove
            assertEquals(Arrays.asList(384, 344), Arrays.asList(hero(emu)[0], hero(emu)[1]));
        }
    }

    @Test(timeout = 120000)
    public void ringTurnsToAnActionAndFirePicksIt() {
        try (Emulator emu = Play.world("Hero")) {
            Play.key(emu, Emulator.FIRE);
            assertTrue(Emulator.waitFor(() -> (Integer) emu.get("subState") == 0, 3000));
            assertEquals(360, emu.get("ringTargetAngle")); // talk at the top
            // One RIGHT turns the target angle from 360 to 315, a 45-degree step.
            Play.key(emu, Emulator.RIGHT);
            assertTrue(Emulator.waitFor(() -> (Integer) emu.get("subState") == 0, 3000));
            assertEquals(315, emu.get("ringTargetAngle")); // attack
            Emulator.save(emu.screenshot(), "ring-attack");
            Play.key(emu, Emulator.FIRE);
            // Attack, picked with nothing to hit, goes straight back to phase 1 and only sets
            // messageText.
            assertEquals(1, Play.phase(emu));
            assertEquals("这里没有人可以攻击. ", text(emu));
        }
    }

    @Test(timeout = 120000)
    public void talkingToTheDruidAnswersTheChosenTopicAndSaysFarewell() {
        try (Emulator emu = Play.world("Hero")) {
            ring(emu, '1');
            // '1' is talk, at the top of the ring, and talk runs in phase 9.
            assertEquals(9, Play.phase(emu));
            assertTrue(text(emu).startsWith("Ah, you are awake at last."));
            choose(emu, "The Shadow Lord");
            assertTrue(text(emu).startsWith("He came out of the north"));
            // Asking this topic sets bit 2 (value 4) of askedTopics[11], and no other bit there.
            assertEquals(1 << 2, ((int[]) emu.get("askedTopics"))[11]);
            choose(emu, "离开");
            assertEquals("Go with the light.", text(emu));
            Play.key(emu, Emulator.FIRE);
            assertEquals(1, Play.phase(emu));
        }
    }

    @Test(timeout = 120000)
    public void pedlarSellsAndBuysAndRefusesWhatTheGoldDoesNotPay() {
        try (Emulator emu = Play.world("Hero")) {
            walk(emu, Emulator.DOWN, () -> hero(emu)[1] >= 264);
            walk(emu, Emulator.LEFT, () -> hero(emu)[0] <= 356);
            ring(emu, '1');
            // The message prints the position and phase, in case the two walks did not end beside
            // the pedlar.
            assertTrue(text(emu) + " at " + hero(emu)[0] + "," + hero(emu)[1] + " phase " + Play.phase(emu), text(emu).startsWith("Bram the pedlar"));
            choose(emu, "Buy supplies");
            // The first row's raw text is kept before choose leaves the list.
            String row = ((String[]) emu.get("activeMenuItems"))[0];
            choose(emu, "Healing potion");
            int price = price(emu);
            assertEquals("Healing potion#" + price, row); // name#price, as script 129 is headed
            choose(emu, "Yes, deal.");
            assertEquals("Done. A pleasure.", text(emu));
            // Gold starts at 200 here, so a price of 28 would leave 172; stat 35 counts the
            // potions.
            assertEquals(200 - price, Play.stat(emu, 23));
            assertEquals(1, Play.stat(emu, 35));
            choose(emu, "交易结束");
            choose(emu, "Buy weapons");
            String[] rows = (String[]) emu.get("activeMenuItems");
            choose(emu, "Great axe");
            assertEquals("Great axe#60#30#" + price(emu), rows[rows.length - 2]); // skill, damage, price
            choose(emu, "Yes, deal.");
            // The refusal needs the axe to cost more than the gold left: the gold stays as it was
            // and stat 78 stays 0.
            assertEquals("You cannot pay that.", text(emu));
            assertEquals(200 - price, Play.stat(emu, 23));
            assertEquals(0, Play.stat(emu, 78));
            choose(emu, "交易结束");
            choose(emu, "Sell goods");
            choose(emu, "Healing potion");
            int offer = price(emu);
            choose(emu, "Yes, deal.");
            // The offer is read from the sell question, so the gold ends at 200 - price + offer
            // and the potion is gone.
            assertEquals(200 - price + offer, Play.stat(emu, 23));
            assertEquals(0, Play.stat(emu, 35));
        }
    }

    @Test(timeout = 150000)
    public void levelUpPointsAreSpentWithTheDruid() {
        try (Emulator emu = Play.world("132BiM06")) {
            Play.key(emu, 42);
            Play.key(emu, 42); // 40 experience: level 3 when the next talk ends
            ring(emu, '1');
            choose(emu, "离开");
            Play.key(emu, Emulator.FIRE);
            assertEquals("你升到了3级!", text(emu));
            // attributeAttackDefense holds the points to spend, 2 after this level-up.
            assertEquals(2, emu.get("attributeAttackDefense"));
            Play.key(emu, Emulator.FIRE);
            ring(emu, '1');
            choose(emu, "Train my body");
            assertEquals(18, Play.phase(emu));
            int attack = Play.stat(emu, 5);
            // RIGHT on the first row spends one point: attack rises by 1 while experience stays
            // 40, so training costs points, not experience.
            Play.key(emu, Emulator.RIGHT); // the first row, attack
            assertEquals(attack + 1, Play.stat(emu, 5));
            assertEquals(40, Play.stat(emu, 0));
            Emulator.save(emu.screenshot(), "training");
            Play.key(emu, Emulator.SOFT_RIGHT);
            assertEquals(9, Play.phase(emu));
            // Leaving training returns to talk (phase 9) with 2 - 1 = 1 point left.
            assertEquals(1, emu.get("attributeAttackDefense"));
        }
    }

    @Test(timeout = 120000)
    public void gamblerDealsThirteenForTheStake() {
        try (Emulator emu = Play.world("Hero")) {
            walk(emu, Emulator.DOWN, () -> hero(emu)[1] >= 264);
            walk(emu, Emulator.RIGHT, () -> hero(emu)[0] >= 650);
            ring(emu, '1');
            choose(emu, "Play");
            // Playing takes a stake of 10 at once: 200 - 10 = 190.
            assertEquals(190, Play.stat(emu, 23));
            int cards = Play.stat(emu, 94);
            assertTrue(text(emu).contains("Your two cards make " + cards + "."));
            choose(emu, "Draw a card");
            int drawn = Play.stat(emu, 94) - cards;
            assertTrue(drawn >= 1 && drawn <= 7);
            // A draw that reaches 13 or more ends the round by itself, so Stand is chosen only
            // below 13.
            if (Play.stat(emu, 94) < 13) {
                assertTrue(text(emu), text(emu).contains("Your cards now make " + (cards + drawn) + "."));
                choose(emu, "Stand");
            }
            assertFalse(Arrays.asList((String[]) emu.get("activeMenuItems")).contains("Draw a card"));
            boolean won = text(emu).contains("你胜利了") || text(emu).contains("你正好有 13");
            assertTrue(text(emu), won || text(emu).contains("你失误了") || text(emu).contains("超过 13"));
            // A win pays back 20, the stake and as much again (190 + 20 = 210); a loss leaves 190.
            assertEquals(won ? 210 : 190, Play.stat(emu, 23));
        }
    }

    @Test(timeout = 150000)
    public void searchFindsTheTorchAndOpensTheSecretWall() throws Exception {
        try (Emulator emu = Play.world("Hero")) {
            walk(emu, Emulator.LEFT, () -> hero(emu)[0] <= 460);
            walk(emu, Emulator.UP, () -> hero(emu)[1] <= 110);
            ring(emu, '6');
            assertEquals("你找到了板.", text(emu));
            assertEquals(1, Play.stat(emu, 89));
            Play.key(emu, Emulator.FIRE);
            set(emu, "pendingExit", 15); // into the first pirate cave, below the way down
            // The exit taken from pendingExit shows only on a later frame, hence the wait for room
            // 6 at phase 1.
            assertTrue(Emulator.waitFor(() -> mode(emu) == 6 && Play.phase(emu) == 1, 5000));
            assertTrue(Emulator.waitFor(() -> (Boolean) emu.get("messageShown"), 5000));
            Play.key(emu, Emulator.FIRE); // it is dark: the torch keeps the hero in the cave
            noMonsters(emu);
            walk(emu, Emulator.UP, () -> mode(emu) == 7);
            // Called again after entering room 7, whose entities are not the ones moved before.
            noMonsters(emu);
            byte[][] tiles = (byte[][]) emu.get("tileMap");
            byte[][] roof = (byte[][]) emu.get("roofLayer");
            // The layers are indexed by row first, so roof[13][6] is column 6, row 13.
            assertEquals(1, roof[13][6]); // the roof layer draws a wall over the floor at (6,13)
            walk(emu, Emulator.UP, () -> hero(emu)[1] <= 270);
            walk(emu, Emulator.RIGHT, () -> hero(emu)[0] >= 126);
            walk(emu, Emulator.UP, () -> hero(emu)[1] <= 194);
            ring(emu, '6');
            assertEquals(1, ((short[]) emu.get("switchStates"))[1]);
            // roof is the array read before the search, so this check expects the game to change
            // that array in place, along with switchStates[1] becoming 1.
            assertEquals(0, roof[13][6]); // the tiles are swapped: the floor shows
            Emulator.save(emu.screenshot(), "secret-wall");
        }
    }

    @Test(timeout = 150000)
    public void horseIsRiddenAndTheShipSailsAndLandsOnlyAtTheCoast() throws Exception {
        try (Emulator emu = Play.world("Hero")) {
            int[] stats = (int[]) emu.get("playerStats");
            // Written into the live stats array, so both count as owned without a purchase.
            stats[50] = 1; // a horse
            stats[54] = 1; // and a ship, waiting at the pier south-east of Walfjord
            set(emu, "pendingExit", 2); // to Walfjord
            assertTrue(Emulator.waitFor(() -> mode(emu) == 12 && Play.phase(emu) == 1, 5000));
            walk(emu, Emulator.LEFT, () -> hero(emu)[0] <= 284);
            walk(emu, Emulator.DOWN, () -> mode(emu) == 0); // out by the bottom edge
            noMonsters(emu);
            ring(emu, '7');
            choose(emu, "Horse");
            // travelMode 1 is riding; SOFT_RIGHT dismounts to 0.
            assertEquals(1, emu.get("travelMode"));
            walk(emu, Emulator.RIGHT, () -> hero(emu)[0] >= 1960);
            Play.key(emu, Emulator.SOFT_RIGHT);
            assertEquals(0, emu.get("travelMode"));
            walk(emu, Emulator.RIGHT, () -> hero(emu)[0] >= 2028);
            walk(emu, Emulator.DOWN, () -> hero(emu)[1] >= 1690); // to the end of the pier
            Play.key(emu, Emulator.RIGHT);
            ring(emu, '1'); // talking to the ship boards it
            assertEquals(2, emu.get("travelMode"));
            // Boarding sets travelMode 2 and puts the hero at x 2065.
            assertEquals(2065, hero(emu)[0]);
            walk(emu, Emulator.RIGHT, () -> hero(emu)[0] >= 2150);
            Play.key(emu, Emulator.SOFT_RIGHT);
            // Out at x 2150, SOFT_RIGHT refuses to land: messageText gets the refusal and
            // travelMode stays 2.
            assertEquals("在这里是不能登陆的", text(emu));
            assertEquals(2, emu.get("travelMode"));
            Play.key(emu, Emulator.FIRE);
            walk(emu, Emulator.LEFT, () -> hero(emu)[0] <= 2070);
            Play.key(emu, Emulator.SOFT_RIGHT);
            assertEquals(0, emu.get("travelMode"));
            // Back near x 2070, landing works and places the hero left of 2064, on the pier.
            assertTrue(hero(emu)[0] < 2064); // on the pier
        }
    }

    @Test(timeout = 150000)
    public void trapsOfBothKindsSpringAndTheKitDisarmsOne() throws Exception {
        try (Emulator emu = Play.world("Hero")) {
            set(emu, "pendingExit", 7); // to the throne floor of the castle
            assertTrue(Emulator.waitFor(() -> mode(emu) == 3 && Play.phase(emu) == 1, 5000));
            // Kept from the first entry into room 3; index 12 of a trap entity reads 1 once the
            // trap has sprung.
            int[][] entities = (int[][]) emu.get("entities");
            walk(emu, Emulator.RIGHT, () -> hero(emu)[0] >= 144);
            // Walks down until the phase leaves 1, which is how stepping onto the trap shows.
            walk(emu, Emulator.DOWN, () -> Play.phase(emu) != 1); // onto the dart trap
            assertTrue(Emulator.waitFor(() -> (Boolean) emu.get("messageShown"), 5000));
            assertEquals(1, entities[6][12]);
            Play.key(emu, Emulator.FIRE);
            // The spell trap shows as subState 2, then a message in phase 25, allowed up to 8 s.
            walk(emu, Emulator.RIGHT, () -> (Integer) emu.get("subState") == 2); // onto the spell trap
            assertTrue(Emulator.waitFor(() -> (Boolean) emu.get("messageShown"), 8000));
            assertEquals(25, Play.phase(emu));
            assertTrue(text(emu), text(emu).startsWith("你"));
            assertEquals(1, entities[7][12]);
            Play.key(emu, Emulator.FIRE);
            walk(emu, Emulator.RIGHT, () -> hero(emu)[0] >= 416);
            walk(emu, Emulator.UP, () -> mode(emu) == 2); // up the stairs
            walk(emu, Emulator.UP, () -> mode(emu) == 3); // and down again: the traps are set anew
            int[] stats = (int[]) emu.get("playerStats");
            stats[59] = 1; // trap lore
            stats[60] = 1; // lock picks
            stats[27] = 99; // wise enough never to fumble
            walk(emu, Emulator.DOWN, () -> hero(emu)[1] >= 160);
            walk(emu, Emulator.LEFT, () -> hero(emu)[0] <= 352);
            ring(emu, '7');
            // With trap lore and picks owned, the item list offers Lock picks, and using them uses
            // them up: stat 60 goes back to 0.
            choose(emu, "Lock picks");
            assertTrue(Emulator.waitFor(() -> (Boolean) emu.get("messageShown"), 5000));
            assertTrue(text(emu), text(emu).startsWith("你排除了陷阱"));
            assertEquals(0, Play.stat(emu, 60));
            // entities is read afresh because the map was left and entered after the kept array
            // was taken; entity 7's index 12 reads 1 again, now from the disarming.
            assertEquals(1, ((int[][]) emu.get("entities"))[7][12]);
        }
    }
}
