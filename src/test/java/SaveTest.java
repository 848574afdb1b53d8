/*
 * Checks saving, continuing, loading and the music setting through the game's own menus against
 * the emulated phone's in-memory record stores. Before each test every store is deleted, so each
 * test starts with no save and no stored music choice. snapshot copies the fields and tables that
 * a load should restore. The copy taken before a reload is then compared element by element with
 * one taken after it.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.util.MemoryRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import com.nokia.mid.sound.Sound;

/** Save, continue, load and the music setting, through the game's menus and record stores. */
public class SaveTest {

    private static final int BATTLE = 0x2305;
    /**
     * Fields compared by snapshot; each is read boxed and compared with equals.
     */
    private static final String[] SAVED = {"chapter", "scriptPos", "mapId", "turnCount", "rosterSize", "unitCount",
            "enemyCount", "nameCount"};

    @Before
    public void emptyStores() throws RecordStoreException {
        // Phone.newGame starts the emulator on its first call, which RecordStore needs before
        // stores can be listed.
        Phone.newGame();
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores returns null rather than an empty array when no store exists.
        for (int i = 0; stores != null && i < stores.length; i++) {
            RecordStore.deleteRecordStore(stores[i]);
        }
    }

    private static Object[] snapshot(GameMIDlet.GameScreen screen) {
        // Layout: the SAVED fields in order, then copies of units, enemies and triggerTable, then
        // the names in use.
        Object[] values = new Object[SAVED.length + 4];
        for (int i = 0; i < SAVED.length; i++) {
            values[i] = Phone.get(screen, SAVED[i]);
        }
        values[SAVED.length] = copy(Phone.table(screen, "units"));
        values[SAVED.length + 1] = copy(Phone.table(screen, "enemies"));
        values[SAVED.length + 2] = copy(Phone.table(screen, "triggerTable"));
        String[] names = (String[]) Phone.get(screen, "names");
        // Only the first nameCount names are kept, so entries past the count play no part in the
        // comparison.
        values[SAVED.length + 3] = copyOf(names, Phone.getInt(screen, "nameCount"));
        return values;
    }

    /**
     * A row-by-row copy is needed because clone on an int[][] would share the rows, which the game
     * edits in place.
     */
    private static int[][] copy(int[][] table) {
        int[][] rows = new int[table.length][];
        for (int i = 0; i < table.length; i++) {
            rows[i] = table[i].clone();
        }
        return rows;
    }

    private static String[] copyOf(String[] names, int count) {
        String[] kept = new String[count];
        System.arraycopy(names, 0, kept, 0, count);
        return kept;
    }

    /**
     * Ends one turn, then saves through system menu entry 2, which returns straight to the cursor;
     * the store Ress must then hold exactly one record.
     */
    private static GameMIDlet.GameScreen savedBattle() throws RecordStoreException {
        GameMIDlet.GameScreen screen = Phone.battle();
        Phone.endTurn(screen);
        Phone.playUntil(screen, BATTLE);
        Phone.systemMenu(screen, 2);
        assertEquals(BATTLE, Phone.state(screen));
        RecordStore store = RecordStore.openRecordStore("Ress", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        return screen;
    }

    @Test
    public void continueBringsBackTheSavedBattleWhoseTriggersStillFire() throws RecordStoreException {
        Object[] saved = snapshot(savedBattle());
        // A new game instance uses the same in-memory stores, so the title's second entry finds
        // the save and enters loading state 0x230F.
        GameMIDlet.GameScreen screen = Phone.title(Phone.newGame());
        Phone.keys(screen, -2, -5);
        assertEquals(0x230F, Phone.state(screen));
        Phone.playUntil(screen, BATTLE);
        assertArrayEquals(saved, snapshot(screen));
        assertEquals(20, ((Byte) Phone.get(screen, "mapWidth")).intValue());
        Phone.endTurn(screen);
        Phone.playUntil(screen, BATTLE);
        // The triggers came back too: ending the turn again still brings the turn-two
        // reinforcement, enemy 24.
        assertTrue("turn 2 brought the reinforcement", Phone.find(screen, "enemies", "enemyCount", 24) >= 0);
    }

    @Test
    public void loadInTheSystemMenuBringsBackTheSave() throws RecordStoreException {
        GameMIDlet.GameScreen screen = savedBattle();
        Object[] saved = snapshot(screen);
        // After saving, 林冲 rests and soldier 21 is moved to 7,7 with 1 hp, so the load has two
        // changes to undo.
        Phone.command(screen, 3, 6, 3);
        Phone.place(Phone.enemy(screen, 21), 7, 7)[1] = 1;
        // System menu entry 3 loads.
        Phone.systemMenu(screen, 3);
        assertEquals(0x230F, Phone.state(screen));
        Phone.playUntil(screen, BATTLE);
        assertArrayEquals(saved, snapshot(screen));
    }

    @Test
    public void withoutASaveContinueAndLoadShowTheirNotices() {
        GameMIDlet.GameScreen screen = Phone.title(Phone.newGame());
        // With no save, Continue shows notice 0xA000.
        Phone.keys(screen, -2, -5);
        assertEquals(0xA000, Phone.state(screen));
        // The notice is still up at 4900 ms and has given way to the title by 5100 ms.
        Phone.frame(screen, 4900);
        assertEquals(0xA000, Phone.state(screen));
        Phone.frame(screen, 5100);
        assertEquals(0x1000, Phone.state(screen));

        screen = Phone.battle();
        // Load without a save shows 0x2314, which clears back to the cursor as frames pass.
        Phone.systemMenu(screen, 3);
        assertEquals(0x2314, Phone.state(screen));
        Phone.playUntil(screen, BATTLE);
    }

    @Test
    public void aFullStoreShowsTheStorageNoticeAndReturnsToTheBattle() {
        GameMIDlet.GameScreen screen = Phone.battle();
        Common emulator = (Common) MIDletBridge.getMicroEmulator();
        RecordStoreManager stores = emulator.getRecordStoreManager();
        // A manager that reports no free space makes the save fail; finally restores the original
        // manager so later tests get working stores.
        MemoryRecordStoreManager full = new MemoryRecordStoreManager() {
            public int getSizeAvailable(RecordStoreImpl store) {
                return 0;
            }
        };
        full.init(emulator);
        emulator.setRecordStoreManager(full);
        try {
            Phone.systemMenu(screen, 2);
        } finally {
            emulator.setRecordStoreManager(stores);
        }
        // The storage notice 0xC000 outlasts one 100 ms frame before play returns to the battle.
        assertEquals(0xC000, Phone.state(screen));
        Phone.tick(screen);
        assertEquals(0xC000, Phone.state(screen));
        Phone.playUntil(screen, BATTLE);
    }

    @Test
    public void starFlipsTheMusicAndTheChoiceSurvivesARestart() {
        GameMIDlet.GameScreen screen = Phone.battle();
        // showNotify followed by a frame starts the tune; with empty stores the music is on.
        screen.showNotify();
        Phone.tick(screen);
        Sound sound = (Sound) Phone.get(screen, "sound");
        assertEquals("empty store: on", Sound.SOUND_PLAYING, sound.getState());
        // 42 is the '*' key, which flips the music and stores the choice.
        Phone.keys(screen, 42);
        Phone.tick(screen);
        assertEquals(Sound.SOUND_STOPPED, sound.getState());

        // A fresh instance reads the stored choice: musicOn is false and no tune plays.
        GameMIDlet.GameScreen restarted = Phone.newGame();
        restarted.showNotify();
        Phone.title(restarted);
        assertEquals(Boolean.FALSE, Phone.get(restarted, "musicOn"));
        Sound silent = (Sound) Phone.get(restarted, "sound");
        assertTrue("no tune", silent == null || silent.getState() == Sound.SOUND_STOPPED);

        // On the first screen, '*' switches the music back on; hideNotify stops the sound, and
        // showNotify plus a frame restarts it from the stored choice.
        Phone.keys(screen, 42);
        Phone.tick(screen);
        assertEquals(Sound.SOUND_PLAYING, sound.getState());
        screen.hideNotify();
        assertEquals(Sound.SOUND_STOPPED, sound.getState());
        screen.showNotify();
        Phone.tick(screen);
        assertEquals("shown again: the stored choice, on", Sound.SOUND_PLAYING, sound.getState());
    }
}
