/*
 * Plays the shipped story scripts and checks the state they leave: the prologue's roster,
 * deployment, the h command's stat change, turn, position and hp triggers, the ending, and the
 * retry prompt after a defeat. Tests drive the game through Phone's key and frame helpers and
 * write fields only to reach a case quickly, such as cutting enemyCount to 1 or filling the
 * removal queue. defeat, shared by the last two tests, sets every ally's hp to -100 and puts
 * soldier 21 beside the first ally, so the enemy phase ends the battle.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The shipped story: prologue, chapter 1's battle and triggers, the ending and defeat. */
public class StoryTest {

    private static final int BATTLE = 0x2305;

    @Test
    public void newGameReachesTheDeployMenuThroughThePrologue() {
        GameMIDlet.GameScreen screen = Phone.deployMenu();
        // The prologue leaves chapter 1 with three roster allies; each has hp 0 while waiting off
        // the field.
        assertEquals(1, Phone.getInt(screen, "chapter"));
        assertEquals(3, Phone.getInt(screen, "rosterSize"));
        assertEquals(2, Phone.getInt(screen, "extraActors"));
        String[] names = (String[]) Phone.get(screen, "names");
        assertArrayEquals(new String[] {"林冲", "花荣", "吴用"}, new String[] {names[0], names[1], names[2]});
        int[][] units = Phone.table(screen, "units");
        for (int i = 0; i < 3; i++) {
            assertEquals("roster ally waits off the field", 0, units[i][1]);
        }
        assertEquals(20, ((Byte) Phone.get(screen, "mapWidth")).intValue());
    }

    @Test
    public void deployingPlacesTheChosenAlliesAndStartsTheBattle() {
        GameMIDlet.GameScreen screen = Phone.deployMenu();
        // Confirm the first ally, move down twice, confirm the third: 林冲 lands on 3,6 and 吴用 on
        // 3,9, and the guest is added as the third row.
        Phone.keys(screen, -5, -2, -2, -5);
        Phone.playUntil(screen, BATTLE);
        int[][] units = Phone.table(screen, "units");
        assertArrayEquals(new int[] {1, 3, 6}, new int[] {units[0][7], units[0][10], units[0][11]});
        assertArrayEquals(new int[] {3, 3, 9}, new int[] {units[1][7], units[1][10], units[1][11]});
        assertEquals("guest walked in", 9, units[2][7]);
        assertEquals(6, units[2][10]);
        assertEquals(3, Phone.getInt(screen, "unitCount"));
        // The unchosen ally, id 2, stays in the table past unitCount with hp 0.
        assertEquals("not chosen", 2, units[3][7]);
        assertEquals(0, units[3][1]);
        assertEquals(4, Phone.getInt(screen, "enemyCount"));
        // The script command r moves soldier 21 to column 12 as the battle opens.
        assertEquals("walked by r", 12, Phone.table(screen, "enemies")[Phone.find(screen, "enemies", "enemyCount", 21)][10]);
        assertEquals(64, Phone.table(screen, "markers")[0][4]);
    }

    @Test
    public void hChangesOnlyTheGivenStat() {
        GameMIDlet.GameScreen screen = Phone.battle();
        // Boss 25 has hp 60 set by h, while its attack and hit come from template 2 and its
        // maximum stays 280.
        int[] boss = Phone.table(screen, "enemies")[Phone.find(screen, "enemies", "enemyCount", 25)];
        assertEquals(60, boss[1]);
        assertEquals("attack of template 2", 25, boss[0]);
        assertEquals("hit of template 2 at level 1", 180, boss[2]);
        assertEquals("maximum hp untouched", 280, boss[14]);
    }

    @Test
    public void turnTwoRunsTheSubScriptAndComesBackWithTheReinforcement() {
        GameMIDlet.GameScreen screen = Phone.battle();
        // The chapter script's length is noted, so a later check can show that the sub-script
        // handed control back.
        int chapterScript = ((byte[]) Phone.get(screen, "scriptBytes")).length;
        Phone.endTurn(screen);
        Phone.playUntil(screen, BATTLE);
        assertEquals(1, Phone.getInt(screen, "turnCount"));
        // Turn 1 passes with no enemy added.
        assertEquals(4, Phone.getInt(screen, "enemyCount"));
        Phone.endTurn(screen);
        Phone.playUntil(screen, BATTLE);
        assertEquals(2, Phone.getInt(screen, "turnCount"));
        int reinforcement = Phone.find(screen, "enemies", "enemyCount", 24);
        assertTrue(reinforcement >= 0);
        // The reinforcement enters at column 18.
        assertEquals(18, Phone.table(screen, "enemies")[reinforcement][10]);
        // The sub-script's d command also removes the guest, leaving two allies.
        assertEquals("d sent the guest off", -1, Phone.find(screen, "units", "unitCount", 9));
        assertEquals(2, Phone.getInt(screen, "unitCount"));
        assertEquals(chapterScript, ((byte[]) Phone.get(screen, "scriptBytes")).length);
        // The turn trigger row reads -1 in column 1 once it has fired.
        assertEquals(-1, Phone.table(screen, "triggerTable")[1][1]);
    }

    @Test
    public void positionTriggerFiresOnce() {
        GameMIDlet.GameScreen screen = Phone.battle();
        Phone.command(screen, 6, 8, 0);
        // The guest moves two tiles right to 8,8, which fires a position trigger; state 0x4001
        // starts its sub-script.
        Phone.keys(screen, -4, -4, -5);
        assertEquals("sub-script starts", 0x4001, Phone.state(screen));
        Phone.playUntil(screen, BATTLE);
        assertEquals(8, Phone.table(screen, "units")[2][10]);
        // Trigger row 2 is disarmed with -1 in column 0.
        assertEquals(-1, Phone.table(screen, "triggerTable")[2][0]);
        Phone.command(screen, 3, 6, 0);
        // Another move confirms straight back to the cursor, because the spent trigger starts
        // nothing.
        Phone.keys(screen, -4, -4, -4, -4, -5);
        assertEquals(BATTLE, Phone.state(screen));
    }

    @Test
    public void hpTriggerRunsTheSubScriptInWhichTheEnemyLeaves() {
        GameMIDlet.GameScreen screen = Phone.battle();
        int[] boss = Phone.table(screen, "enemies")[Phone.find(screen, "enemies", "enemyCount", 25)];
        // Moving the boss beside 林冲 lets one attack take its hp from 60 to 45.
        boss[10] = 4;
        boss[11] = 6;
        Phone.command(screen, 3, 6, 1);
        Phone.keys(screen, -4, -5);
        assertEquals(45, boss[1]);
        Phone.tick(screen);
        // That hp runs the trigger's sub-script, in which the boss leaves the table and enemyCount
        // drops to 3.
        Phone.playUntil(screen, BATTLE);
        assertEquals(-1, Phone.find(screen, "enemies", "enemyCount", 25));
        assertEquals(3, Phone.getInt(screen, "enemyCount"));
        // Column 1 of the hp row keeps its value 4, unlike the turn row, which reads -1 after
        // firing.
        assertEquals("hp rows stay armed", 4, Phone.table(screen, "triggerTable")[3][1]);
    }

    @Test
    public void lastEnemyFallingLoadsTheEndingWhoseEndReturnsToTheTitle() {
        GameMIDlet.GameScreen screen = Phone.battle();
        // With enemyCount at 1 only row 0 is in play, and at 1 hp it falls to any hit.
        Phone.set(screen, "enemyCount", Integer.valueOf(1));
        int[] last = Phone.table(screen, "enemies")[0];
        last[10] = 4;
        last[11] = 6;
        last[1] = 1;
        Phone.command(screen, 3, 6, 1);
        Phone.keys(screen, -4, -5);
        // Its fall loads the ending, state 0x4002, with chapter set to 2.
        Phone.playUntil(screen, 0x4002);
        assertEquals(2, Phone.getInt(screen, "chapter"));
        Phone.playUntil(screen, 0x3006);
        assertEquals("a space speaker narrates in the strip over the map", 320, Phone.getInt(screen, "lineWidth"));
        Phone.playUntil(screen, 0x1000);
        // Back at the title, names is null.
        assertNull(Phone.get(screen, "names"));
        Phone.keys(screen, -5);
        Phone.playUntil(screen, 0xD000);
        // A new game from there replays the prologue, so the roster is 3 again.
        assertEquals("a new game starts over", 3, Phone.getInt(screen, "rosterSize"));
    }

    private static void defeat(GameMIDlet.GameScreen screen) {
        int[][] units = Phone.table(screen, "units");
        for (int i = 0; i < Phone.getInt(screen, "unitCount"); i++) {
            // Every deployed ally is set to -100 hp before the enemy phase.
            units[i][1] = -100;
        }
        int[] enemy = Phone.table(screen, "enemies")[Phone.find(screen, "enemies", "enemyCount", 21)];
        enemy[10] = units[0][10] + 1;
        enemy[11] = units[0][11];
        Phone.endTurn(screen);
        // The enemy phase ends in 0x6000, the retry prompt.
        Phone.playUntil(screen, 0x6000);
    }

    @Test
    public void losingEveryAllyShowsTheRetryPrompt() {
        GameMIDlet.GameScreen screen = Phone.battle();
        defeat(screen);
        assertEquals(0, Phone.getInt(screen, "unitCount"));
        // Confirming retries: play returns to chapter 1's deploy menu with a roster of 3, without
        // the guest.
        Phone.keys(screen, -5);
        Phone.playUntil(screen, 0xD000);
        assertEquals("roster kept, guest gone", 3, Phone.getInt(screen, "rosterSize"));
        assertEquals(1, Phone.getInt(screen, "chapter"));
        // This time the first and second roster allies are deployed.
        Phone.keys(screen, -5, -2, -5);
        Phone.playUntil(screen, BATTLE);
        defeat(screen);
        // Right and confirm choose the prompt's other entry, which leads to the title.
        Phone.keys(screen, -4, -5);
        assertEquals(0x1000, Phone.state(screen));
    }

    @Test
    public void retryDropsTheAlliesWhoJoinedInTheChapter() {
        GameMIDlet.GameScreen screen = Phone.battle();
        defeat(screen);
        // As a team-0 spawn of 林冲 and then 花荣 in this chapter would have queued them.
        int[] removeIds = (int[]) Phone.get(screen, "removeIds");
        removeIds[0] = 1;
        removeIds[1] = 2;
        // The count is written to match the two queued ids.
        Phone.set(screen, "pendingRemoveCount", Integer.valueOf(2));
        Phone.keys(screen, -5);
        // Retry now goes to 0x4002 and drops both queued ids, leaving 吴用 and the guest; column 15
        // of the first unit row is an index into names.
        assertEquals(0x4002, Phone.state(screen));
        assertEquals("吴用 and the guest", 2, Phone.getInt(screen, "rosterSize"));
        assertEquals("吴用", ((String[]) Phone.get(screen, "names"))[Phone.table(screen, "units")[0][15]]);
    }
}
