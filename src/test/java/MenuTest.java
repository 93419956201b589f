/*
 * Tests the title menu, the in-game menu, saving and loading, music, help and about pages,
 * quitting, and the ending with its hero code. pick moves menuCursor by a relative count; menu
 * opens the in-game menu with SOFT_LEFT before picking; save picks row 0 and then a slot; record
 * reads MIDP record stores straight from the test thread; music waits for the game's Player.
 * Several tests reuse CombatTest's helpers to win a fight, and one test passes a save record from
 * one emulator run into the next.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import org.junit.Test;

/** Save, load, music, help, about, quit, the ending and the hero code. */
public class MenuTest {

    /**
     * Compared with messageText after each save. ON and OFF are compared with row 2 of the menu,
     * QUIT with the quit confirmation.
     */
    static final String SAVED = "\u6e38\u620f\u8bb0\u5f55\u5c06\u88ab\u8986\u76d6.";
    static final String ON = "\u97f3\u6548: \u5f00\u542f", OFF = "\u97f3\u6548: \u5173\u95ed";
    static final String QUIT = "\u4f60\u771f\u7684\u60f3\u9000\u51fa\u6e38\u620f?";

    /** Moves the cursor of the open menu down a number of rows and picks that row. */
    static void pick(Emulator emu, int rows) {
        // The target row is worked out from where the cursor stands now, so rows counts from the
        // current row, not from the top. With the cursor on 2, pick(emu, 3) presses DOWN until the
        // cursor is on 5.
        int item = (Integer) emu.get("menuCursor") + rows;
        while ((Integer) emu.get("menuCursor") != item) {
            Play.key(emu, Emulator.DOWN); // again if the game slept through it (startMusic, stopMusic)
        }
        Play.key(emu, Emulator.FIRE);
    }

    /** Opens the in-game menu on the map and picks an item. */
    static void menu(Emulator emu, int item) {
        Play.key(emu, Emulator.SOFT_LEFT);
        // Phase 20 is the open in-game menu.
        assertEquals(20, Play.phase(emu));
        pick(emu, item);
    }

    static void save(Emulator emu, int slot) {
        menu(emu, 0);
        // Row 0 of the menu opens the slot list, phase 22. pick then counts slots from where the
        // list's cursor starts.
        assertEquals(22, Play.phase(emu));
        pick(emu, slot);
        // FIRE dismisses the message compared with SAVED and returns to the map.
        assertEquals(SAVED, emu.get("messageText"));
        Play.key(emu, Emulator.FIRE);
        assertEquals(1, Play.phase(emu));
    }

    static int[] where(Emulator emu) {
        int[] hero = ((int[][]) emu.get("entities"))[0];
        // Room and position in one array, so a save and a load can be compared with a single
        // assertArrayEquals.
        return new int[] {(Integer) emu.get("currentRoom"), hero[0], hero[1]};
    }

    static byte[] record(String store, int id) throws Exception {
        // With createIfNecessary false, a store that does not exist throws
        // RecordStoreNotFoundException rather than being created empty.
        RecordStore rs = RecordStore.openRecordStore(store, false);
        byte[] data = rs.getRecord(id);
        rs.closeRecordStore();
        return data;
    }

    /**
     * Waits until the game's player is started (or, with started false, gone), which can take a
     * while on a loaded machine, then past the 250 ms that startMusic sleeps (keys pressed
     * meanwhile are lost).
     */
    static boolean music(Emulator emu, boolean started) {
        // Either state must be reached within 10 seconds. The extra 400 ms then outlasts the 250
        // ms sleep in startMusic, so the next key is not lost.
        boolean reached = Emulator.waitFor(() -> {
            Player player = (Player) emu.get("musicPlayer");
            return started ? player != null && player.getState() == Player.STARTED : player == null;
        }, 10000);
        Emulator.sleep(400);
        return reached;
    }

    @Test(timeout = 240000)
    public void saveIntoEachOfTheThreeSlotsRightAfterAWonFight() {
        try (Emulator emu = Play.world("Ada")) {
            CombatTest.strong(emu);
            CombatTest.arena(emu);
            CombatTest.win(emu);
            // Dismisses every message left after the win, so the map is back before the menu is
            // opened.
            while ((Boolean) emu.get("messageShown")) {
                Play.key(emu, Emulator.FIRE); // the victory text
            }
            for (int slot = 0; slot < 3; slot++) {
                save(emu, slot);
            }
            menu(emu, 1);
            assertEquals(19, Play.phase(emu));
            // Each save slot shows the player's name and the name of the current room's map.
            String here = "Ada/" + ((String[]) emu.get("mapNames"))[(Integer) emu.get("currentRoom")];
            assertArrayEquals(new String[] {here, here, here}, (String[]) emu.get("activeMenuItems"));
            // menuValues is 1 for every slot that holds a save.
            assertArrayEquals(new int[] {1, 1, 1}, (int[]) emu.get("menuValues"));
            Emulator.save(emu.screenshot(), "menu-save-slots");
        }
    }

    @Test(timeout = 120000)
    public void loadInGameRestoresPositionStatsAndItems() {
        try (Emulator emu = Play.world("Ada")) {
            save(emu, 1);
            // Cloned because the live array is changed below, and the comparison needs the values
            // from the moment of saving.
            int[] stats = ((int[]) emu.get("playerStats")).clone();
            int[] place = where(emu);
            emu.tap(Emulator.DOWN, 1500, 300);
            // Holding DOWN for 1.5 seconds must have moved the hero, otherwise the load could not
            // be shown to restore the position.
            assertFalse(place[2] == where(emu)[2]);
            int[] now = (int[]) emu.get("playerStats");
            now[23] += 50; // gold spent or won since
            // itemData's entry 1 is a byte array whose first value is used as an index into
            // playerStats, adding one item that was not there at the save.
            now[((byte[]) ((Object[]) emu.get("itemData"))[1])[0]] += 1; // an item found since
            menu(emu, 1);
            // Menu row 1 opens the load list. Since its cursor starts on row 0, pick(emu, 1) loads
            // slot 1, the one saved above.
            pick(emu, 1);
            Play.waitPhase(emu, 1, 5000);
            // Phase 1 can come back before loading ends, so positions and stats are read only
            // after the loading flag has cleared.
            assertTrue(Emulator.waitFor(() -> !(Boolean) emu.get("loading"), 5000));
            assertArrayEquals(place, where(emu));
            assertArrayEquals(stats, (int[]) emu.get("playerStats"));
        }
    }

    @Test(timeout = 150000)
    public void loadFromTheTitleRefusesAnEmptySlotAndRestoresTheGame() throws Exception {
        byte[] saved;
        int[] place;
        int[] stats;
        try (Emulator emu = Play.world("Ada")) {
            emu.tap(Emulator.DOWN, 1000, 300);
            save(emu, 2);
            // Slot 2 is stored as record 3 of SaveGames, one above the slot number.
            saved = record("SaveGames", 3);
            place = where(emu);
            stats = ((int[]) emu.get("playerStats")).clone();
        }
        try (Emulator emu = Play.titleMenu()) {
            // the save of the run before, kept as a phone keeps its record stores
            RecordStore rs = RecordStore.openRecordStore("SaveGames", false);
            // The record from the first run is written into the second run's SaveGames before
            // anything is loaded.
            rs.setRecord(3, saved, 0, saved.length);
            rs.closeRecordStore();
            pick(emu, 0);
            assertEquals(19, Play.phase(emu));
            // Slot 0 was never saved, so its row shows the text for an empty slot, and FIRE on it
            // is refused.
            assertEquals("*** leer ***", ((String[]) emu.get("activeMenuItems"))[0]);
            Play.key(emu, Emulator.FIRE);
            assertEquals(19, Play.phase(emu)); // an empty slot is refused
            // Counting from the cursor on row 0, two rows down is slot 2, the record written
            // above.
            pick(emu, 2);
            Play.waitPhase(emu, 1, 10000);
            assertTrue(Emulator.waitFor(() -> !(Boolean) emu.get("loading"), 5000));
            assertEquals("Ada", emu.get("playerName"));
            assertArrayEquals(place, where(emu));
            assertArrayEquals(stats, (int[]) emu.get("playerStats"));
            Emulator.save(emu.screenshot(), "menu-loaded-from-title");
        }
    }

    @Test(timeout = 60000)
    public void musicSwitchedOnAtTheTitleIsStoredWhenQuitting() throws Exception {
        try (Emulator emu = Play.titleMenu()) {
            // The canvas is kept because after quitting another Displayable may be current, and
            // its fields are then read through Emulator.field.
            Object canvas = emu.current();
            pick(emu, 2);
            assertEquals(ON, ((String[]) emu.get("activeMenuItems"))[2]);
            assertEquals(true, emu.get("soundOn"));
            // no sound device here: MicroEmulator prints the MidiUnavailableException and gives a
            // silent player, which the game starts like any other
            assertTrue(music(emu, true));
            // With the cursor still on row 2 after switching the music on, three rows down is row
            // 5, the quit entry.
            pick(emu, 3);
            assertEquals(QUIT, emu.get("messageText"));
            assertEquals(true, emu.get("confirmVisible"));
            // SOFT_LEFT confirms quitting. The player is released, and the music setting is stored
            // as record 1 of the store named music.
            Play.key(emu, Emulator.SOFT_LEFT);
            assertTrue(Emulator.waitFor(() -> (Boolean) Emulator.field(canvas, "exiting"), 5000));
            assertNull(Emulator.field(canvas, "musicPlayer"));
            assertArrayEquals(new byte[] {1}, record("music", 1));
        }
    }

    @Test(timeout = 120000)
    public void inGameMusicSwitchesHelpPagesAndQuitNoKeepsPlaying() {
        try (Emulator emu = Play.world("Ada")) {
            menu(emu, 2);
            assertEquals(ON, ((String[]) emu.get("activeMenuItems"))[2]);
            assertTrue(music(emu, true));
            // FIRE on the same row switches the music off again, and the player is released.
            Play.key(emu, Emulator.FIRE);
            assertTrue(music(emu, false));
            assertEquals(OFF, ((String[]) emu.get("activeMenuItems"))[2]);
            // From the music row, one row down opens the help pages, phase 28.
            pick(emu, 1);
            assertEquals(28, Play.phase(emu));
            assertTrue(((String) emu.get("messageText")).startsWith("CONTROLS"));
            while (Play.phase(emu) == 28) {
                Play.key(emu, Emulator.FIRE);
            }
            assertEquals(1, Play.phase(emu));
            menu(emu, 4);
            assertEquals(QUIT, emu.get("messageText"));
            // SOFT_RIGHT declines the quit, and the message is closed.
            Play.key(emu, Emulator.SOFT_RIGHT);
            assertEquals(false, emu.get("messageShown"));
            Play.key(emu, Emulator.FIRE);
            assertEquals(15, Play.phase(emu)); // still playing: fire opens the action ring
            assertEquals(false, emu.get("exiting"));
        }
    }

    @Test(timeout = 60000)
    public void helpAndAboutPagesFromTheTitle() {
        try (Emulator emu = Play.titleMenu()) {
            pick(emu, 3);
            assertEquals(28, Play.phase(emu));
            Emulator.save(emu.screenshot(), "menu-help");
            // Counts each FIRE until the help pages end. More than two means the help has at least
            // two pages.
            int pages = 1;
            for (; Play.phase(emu) == 28; pages++) {
                Play.key(emu, Emulator.FIRE);
            }
            assertTrue(pages > 2);
            assertEquals(26, Play.phase(emu));
            Play.key(emu, Emulator.FIRE);
            // The title menu is back (phase 26). The about page opens as phase 30 and closes back
            // to the title as well.
            pick(emu, 4);
            assertEquals(30, Play.phase(emu));
            assertTrue(((String) emu.get("messageText")).contains("SAMPLE STUDIO"));
            Emulator.save(emu.screenshot(), "menu-about");
            while (Play.phase(emu) == 30) {
                Play.key(emu, Emulator.FIRE);
            }
            assertEquals(26, Play.phase(emu));
        }
    }

    @Test(timeout = 180000)
    public void endingStoresTheHeroCodeRollsTheCreditsAndTheTitleShowsTheCode() throws Exception {
        try (Emulator emu = Play.world("Ada")) {
            // setFlag is a private method of the game canvas. Called directly with 513, it sets
            // the flag that the boss test expects after the Shadow Lord's death.
            Method flag = emu.current().getClass().getDeclaredMethod("setFlag", int.class);
            flag.setAccessible(true);
            flag.invoke(emu.current(), 513); // the boss is beaten
            Play.key(emu, Emulator.FIRE);
            // One FIRE opens the ring, and its first slot starts the talk, phase 9.
            assertTrue(Emulator.waitFor(() -> (Integer) emu.get("subState") == 0, 5000));
            Play.key(emu, Emulator.FIRE); // talk to Aldren
            Play.waitPhase(emu, 9, 5000);
            // FIRE pages through the text until the answers appear. Two UP presses then move the
            // cursor to the answer checked next.
            while (!(Boolean) emu.get("choicesShown")) {
                Play.key(emu, Emulator.FIRE);
            }
            Play.key(emu, Emulator.UP);
            Play.key(emu, Emulator.UP);
            assertEquals("The Shadow Lord is dead.", ((String[]) emu.get("activeMenuItems"))[(Integer) emu.get("menuCursor")]);
            Play.key(emu, Emulator.FIRE);
            while (Play.phase(emu) == 9) {
                Play.key(emu, Emulator.FIRE);
            }
            // Phase 29 is the ending text. The FIRE after it shows the code, which by then is
            // stored as record 1 of HeroCode.
            assertEquals(29, Play.phase(emu));
            assertTrue(((String) emu.get("messageText")).startsWith("Das erste Abenteuer"));
            Emulator.save(emu.screenshot(), "menu-ending");
            Play.key(emu, Emulator.FIRE);
            // The record's bytes are decoded with the platform's default charset. The same string
            // must then appear on the title.
            String code = new String(record("HeroCode", 1));
            assertEquals("Dein Code f\u00fcr Teil 2: " + code, emu.get("messageText"));
            Emulator.save(emu.screenshot(), "menu-hero-code");
            Play.key(emu, Emulator.FIRE);
            // Phase 35 rolls the credits, which end on the title within 90 seconds.
            assertEquals(35, Play.phase(emu));
            Emulator.sleep(2000);
            Emulator.save(emu.screenshot(), "menu-credits");
            Play.waitPhase(emu, 26, 90000);
            Play.key(emu, Emulator.FIRE);
            String[] items = (String[]) emu.get("activeMenuItems");
            // With a hero code stored, the title menu has 7 rows, and row 6 shows the code while
            // the title stays open.
            assertEquals(7, items.length);
            pick(emu, 6);
            assertEquals(26, Play.phase(emu));
            assertEquals(code, emu.get("messageText"));
            Emulator.save(emu.screenshot(), "menu-title-code");
        }
    }
}
