/*
 * Drives chapter 1's battle on the emulated phone through key presses and frames, then reads the
 * game's private fields and tables to check the outcome. Each test starts from Phone.battle(),
 * which plays the prologue and the deploy menu. It then moves rows with Phone.place or writes
 * stats straight into them; those rows are the game's own arrays, so each change takes effect at
 * once. Key codes follow Phone.cursorTo: -4 and -3 move right and left, -2 and -1 move down and
 * up, -5 confirms and -7 backs out.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Chapter 1's battle: cursor, commands, enemy phase and level-ups. Allies start with 林冲 (id 1,
 * class 5) on 3,6, 吴用 (id 3, class 13) on 3,9 and the guest (id 9, class 1) on 6,8; tests move
 * rows and set stats where a case needs them.
 */
public class BattleTest {

    /**
     * State the battle rests in while the cursor waits for the player; Phone.battle also plays
     * until this value.
     */
    private static final int BATTLE = 0x2305;

    @Test
    public void cursorScrollsTheMapAndFiveShowsTheStatusPanel() {
        GameMIDlet.GameScreen screen = Phone.battle();
        // 15,9 lies far enough right and down that the view clamps at both map edges.
        Phone.cursorTo(screen, 15, 9);
        // The offset is the 176-pixel screen width minus 20 tiles of 16 pixels, so -144, which
        // puts the map's right edge on the screen's right edge.
        assertEquals("right edge of the 20-tile map", 176 - 20 * 16, Phone.getInt(screen, "offsetX"));
        // The same rule downward: 208 - 256 = -48.
        assertEquals("bottom edge of the 16-tile map", 208 - 16 * 16, Phone.getInt(screen, "offsetY"));
        // 53 is the '5' key; on the enemy's tile it opens state 0x2306 with that enemy's row
        // selected.
        Phone.keys(screen, 53);
        assertEquals(0x2306, Phone.state(screen));
        assertSame(Phone.enemy(screen, 22), Phone.get(screen, "selectedUnitData"));
        Phone.tick(screen);
        // A second '5' after one frame closes the panel.
        Phone.keys(screen, 53);
        assertEquals(BATTLE, Phone.state(screen));
        Phone.cursorTo(screen, 3, 6);
        // Back at 3,6 the view scrolls fully left again.
        assertEquals(0, Phone.getInt(screen, "offsetX"));
        Phone.keys(screen, 53);
        assertSame(Phone.ally(screen, 1), Phone.get(screen, "selectedUnitData"));
        // -7 closes the panel too and returns to the cursor state.
        Phone.keys(screen, -7);
        assertEquals(BATTLE, Phone.state(screen));
    }

    @Test
    public void moveKeepsTheCursorOnFreePassableTilesInRange() {
        GameMIDlet.GameScreen screen = Phone.battle();
        // 吴用 directly below 林冲 makes the downward tile occupied; place returns the row, so its
        // position and ready flag can be read later.
        int[] linChong = Phone.place(Phone.ally(screen, 1), 9, 4);
        Phone.place(Phone.ally(screen, 3), 9, 5);
        // Entry 0 of the action menu is the move command, which enters state 0x2301.
        Phone.command(screen, 9, 4, 0);
        assertEquals(0x2301, Phone.state(screen));
        // Right is the blocked 126 tile and down is 吴用's tile, so neither press moves the cursor
        // off 9,4.
        Phone.keys(screen, -4, -2);
        assertEquals("blocked 126 tile and occupied tile refused", 9 * 100 + 4,
                Phone.getInt(screen, "cameraCol") * 100 + Phone.getInt(screen, "cameraRow"));
        // Four presses left would reach column 5, but the reach is 3 tiles, so the cursor stops at
        // 6,4; a press down from there would be a fourth step and is refused as well.
        Phone.keys(screen, -3, -3, -3, -3, -2);
        assertEquals("range 3", 6, Phone.getInt(screen, "cameraCol"));
        assertEquals(4, Phone.getInt(screen, "cameraRow"));
        // Three presses right come back to the unit's own tile, which the cursor may enter.
        Phone.keys(screen, -4, -4, -4);
        assertEquals("back on its own tile", 9, Phone.getInt(screen, "cameraCol"));
        // One step left and confirming writes 8,4 into columns 10 and 11 and -1, the acted mark,
        // into column 12; with no enemy adjacent, the action ends right there.
        Phone.keys(screen, -3, -5);
        assertArrayEquals(new int[] {8, 4, -1}, new int[] {linChong[10], linChong[11], linChong[12]});
        assertEquals("no enemy near: done", BATTLE, Phone.state(screen));

        // Soldier 21 on 7,9 is beside 6,9, the tile the guest steps down to from 6,8.
        Phone.place(Phone.enemy(screen, 21), 7, 9);
        Phone.command(screen, 6, 8, 0);
        Phone.keys(screen, -2, -5);
        // When an enemy is adjacent, the move leads into the attack offer, state 0x2302, instead
        // of ending.
        assertEquals("enemy next to it: attack", 0x2302, Phone.state(screen));
        assertEquals(22, Phone.getInt(screen, "actionId"));
    }

    @Test
    public void attackAppliesTheDamageRuleAndAFallenEnemyLeaves() {
        // These deploy keys pick the first and second roster allies instead of the first and
        // third, so a different ally stands on 3,9 than in the other tests.
        GameMIDlet.GameScreen screen = Phone.battle(-5, -2, -5);
        // The soldier directly right of 林冲 can be hit without moving.
        int[] soldier = Phone.place(Phone.enemy(screen, 21), 4, 6);
        // Entry 1 of the action menu is the attack.
        Phone.command(screen, 3, 6, 1);
        // Right aims at the soldier and -5 strikes; the hp is already lowered when the hit state
        // 0x2307 begins.
        Phone.keys(screen, -4, -5);
        assertEquals(0x2307, Phone.state(screen));
        // 20 + 35 * 20 / 100 = 20 + 7 = 27, taken off the soldier's 160.
        assertEquals("20 + (140 - 105) * 20 / 100", 160 - 27, soldier[1]);
        boolean effectShown = false;
        // Frames run until the hit state ends; a single frame with hitStage at 2 is enough to show
        // that the effect was drawn.
        while (Phone.state(screen) == 0x2307) {
            Phone.tick(screen);
            effectShown |= Phone.getInt(screen, "hitStage") == 2;
        }
        assertTrue(effectShown);

        int[] archer = Phone.place(Phone.enemy(screen, 22), 4, 9);
        // At 20 hp, the ranged hit of 15 + (110 - 100) / 2 = 20 leaves exactly 0.
        archer[1] = 20;
        Phone.command(screen, 3, 9, 1);
        Phone.keys(screen, -4, -5);
        assertEquals("ranged: 15 + (110 - 100) / 2, no defence", 0, archer[1]);
        // 0x2C00 is the notice shown as the unit falls; Phone.playUntil would confirm it on the
        // way, so play stops on it to read the message.
        Phone.playUntil(screen, 0x2C00);
        assertEquals("金弓手退出战斗", Phone.get(screen, "message"));
        Phone.keys(screen, -5);
        assertEquals(BATTLE, Phone.state(screen));
        // After confirming, the archer's id no longer appears among the first enemyCount rows.
        assertEquals(-1, Phone.find(screen, "enemies", "enemyCount", 22));
    }

    @Test
    public void cancelUndoesTheMove() {
        GameMIDlet.GameScreen screen = Phone.battle();
        // With the enemy on 5,6, a single step right to 4,6 puts 林冲 beside it.
        Phone.place(Phone.enemy(screen, 21), 5, 6);
        Phone.command(screen, 3, 6, 0);
        Phone.keys(screen, -4, -5);
        assertEquals(0x2302, Phone.state(screen));
        // -7 at the attack offer puts 林冲 back on 3,6 with ready flag 1 and returns to state
        // 0x2300, the 8960 that Phone.command expects after picking an ally.
        Phone.keys(screen, -7);
        int[] linChong = Phone.ally(screen, 1);
        assertArrayEquals(new int[] {3, 6, 1}, new int[] {linChong[10], linChong[11], linChong[12]});
        assertEquals(0x2300, Phone.state(screen));
    }

    @Test
    public void healsMendAlliesInTheAreaUpToTheirMaximumWithTheHealersPower() {
        GameMIDlet.GameScreen screen = Phone.battle();
        int[] wuYong = Phone.ally(screen, 3);
        // Class 15 and an attack of 40 in columns 9 and 0 decide which tactics 吴用 has and how much
        // they heal.
        wuYong[9] = 15;
        wuYong[0] = 40;
        int[] linChong = Phone.ally(screen, 1);
        // 林冲 at 170 can gain only 10 before reaching the 180 cap.
        linChong[1] = 170;
        // The guest on 4,6 stands beside 林冲, so both fall inside the same area.
        int[] guest = Phone.place(Phone.ally(screen, 9), 4, 6);
        guest[1] = 100;
        Phone.command(screen, 3, 9, 2);
        // One press down in the tactic list selects actionId 11.
        Phone.keys(screen, -2, -5);
        assertEquals(11, Phone.getInt(screen, "actionId"));
        // Four presses up from 3,9 stop on 3,6, because three tiles is the reach.
        Phone.keys(screen, -1, -1, -1, -1);
        assertEquals("aims within range 3", 6, Phone.getInt(screen, "cameraRow"));
        Phone.keys(screen, -5);
        assertEquals(180, linChong[1]);
        // 40 + 40 * 2 / 10 = 48, which lifts the guest from 100 to 148, below its maximum.
        assertEquals("40 + 40 * 2 / 10 from the healer", 148, guest[1]);
    }

    @Test
    public void freezesMarkEnemiesAsActed() {
        GameMIDlet.GameScreen screen = Phone.battle();
        Phone.ally(screen, 3)[9] = 16;
        int[] soldier = Phone.place(Phone.enemy(screen, 21), 5, 9);
        Phone.command(screen, 3, 9, 2);
        // Four presses down select actionId 13; two presses right aim at the soldier on 5,9, and
        // the second -5 casts it.
        Phone.keys(screen, -2, -2, -2, -2, -5, -4, -4, -5);
        assertEquals(13, Phone.getInt(screen, "actionId"));
        // A frozen enemy carries the same -1 acted mark that allies get.
        assertEquals(-1, soldier[12]);
        Phone.playUntil(screen, BATTLE);

        int[] linChong = Phone.ally(screen, 1);
        linChong[9] = 16;
        int[] archer = Phone.enemy(screen, 22);
        int[] healer = Phone.place(Phone.enemy(screen, 23), 3, 5);
        int[] general = Phone.place(Phone.enemy(screen, 25), 2, 6);
        Phone.command(screen, 3, 6, 2);
        // Five presses down select actionId 14, which is then cast with the aim left on 林冲's own
        // tile.
        Phone.keys(screen, -2, -2, -2, -2, -2, -5, -5);
        assertEquals(14, Phone.getInt(screen, "actionId"));
        // The healer at 3,5 and the general at 2,6 are inside the area and marked -1; the archer,
        // elsewhere, stays ready at 1.
        assertArrayEquals(new int[] {1, -1, -1}, new int[] {archer[12], healer[12], general[12]});
        int hp = linChong[1];
        // Ending the turn lets the enemies act; hp is read first so it can be compared afterwards.
        Phone.endTurn(screen);
        Phone.playUntil(screen, BATTLE);
        assertEquals("the frozen general next to him does not strike", hp, linChong[1]);
    }

    @Test
    public void areaAttacksHitEveryEnemyInTheArea() {
        GameMIDlet.GameScreen screen = Phone.battle();
        int[] wuYong = Phone.ally(screen, 3);
        wuYong[9] = 15;
        wuYong[0] = 40;
        // The soldier and archer on 5,9 and 5,10 share an area, while the healer on 9,9 lies
        // outside it.
        int[] soldier = Phone.place(Phone.enemy(screen, 21), 5, 9);
        int[] archer = Phone.place(Phone.enemy(screen, 22), 5, 10);
        int[] healer = Phone.place(Phone.enemy(screen, 23), 9, 9);
        Phone.command(screen, 3, 9, 2);
        // Two presses down select actionId 5, aimed two tiles right at 5,9.
        Phone.keys(screen, -2, -2, -5, -4, -4, -5);
        assertEquals(5, Phone.getInt(screen, "actionId"));
        // Each enemy inside the area drops by 40, from 160 to 120; the healer keeps its 160.
        assertArrayEquals(new int[] {120, 120, 160}, new int[] {soldier[1], archer[1], healer[1]});
    }

    @Test
    public void restRestoresHpByAttackUpToTheMaximum() {
        GameMIDlet.GameScreen screen = Phone.battle();
        int[] linChong = Phone.ally(screen, 1);
        linChong[1] = 100;
        // Entry 3 rests at once, without a target step.
        Phone.command(screen, 3, 6, 3);
        // Resting adds 林冲's attack, 20, taking him from 100 to 120, and ends his action.
        assertEquals(120, linChong[1]);
        assertEquals(-1, linChong[12]);
        int[] wuYong = Phone.ally(screen, 3);
        wuYong[1] = 150;
        Phone.command(screen, 3, 9, 3);
        // 吴用 at 150 gains only 10, since 160 is his maximum.
        assertEquals(160, wuYong[1]);
        assertEquals(BATTLE, Phone.state(screen));
    }

    @Test
    public void systemMenuEndsTheTurnGoesBackOrReturnsToTheTitle() {
        GameMIDlet.GameScreen screen = Phone.battle();
        // An empty tile such as 1,1 opens the system menu, state 0x230E.
        Phone.cursorTo(screen, 1, 1);
        Phone.keys(screen, -5);
        assertEquals(0x230E, Phone.state(screen));
        // Entry 1 closes the menu again.
        Phone.keys(screen, -2, -5);
        assertEquals(BATTLE, Phone.state(screen));
        int[] linChong = Phone.ally(screen, 1);
        linChong[1] = 100;
        // Entry 0 ends the turn: ready allies rest first, so 林冲 already reads 120 as the enemy
        // phase, 0x2100, begins.
        Phone.keys(screen, -5, -5);
        assertEquals("enemy phase", 0x2100, Phone.state(screen));
        assertEquals("rested", 120, linChong[1]);
        assertEquals(1, Phone.getInt(screen, "turnCount"));
        Phone.playUntil(screen, BATTLE);
        // Entry 4 leaves for the title, state 0x1000, with the title menu back on its first entry.
        Phone.systemMenu(screen, 4);
        assertEquals(0x1000, Phone.state(screen));
        assertEquals(0, Phone.getInt(screen, "titleIndex"));
    }

    @Test
    public void enemiesAttackShootHealWalkAroundWallsOrRest() {
        GameMIDlet.GameScreen screen = Phone.battle();
        int[] linChong = Phone.ally(screen, 1);
        int[] wuYong = Phone.place(Phone.ally(screen, 3), 9, 7);
        int[] guest = Phone.place(Phone.ally(screen, 9), 3, 9);
        int[] soldier = Phone.place(Phone.enemy(screen, 21), 4, 6);
        int[] archer = Phone.place(Phone.enemy(screen, 22), 3, 11);
        int[] healer = Phone.place(Phone.enemy(screen, 23), 12, 5);
        int[] general = Phone.place(Phone.enemy(screen, 25), 11, 5);
        general[5] = 3;
        // One enemy phase exercises four behaviours: the soldier next to 林冲 strikes, the archer
        // two tiles from the guest shoots, the healer mends the general, and the general walks to
        // 吴用.
        Phone.endTurn(screen);
        Phone.playUntil(screen, BATTLE);
        // Java division truncates toward zero: -25 * 15 / 100 = -3, so the hit is 12 and 林冲 goes
        // from 180 to 168.
        assertEquals("melee: 15 + (110 - 135) * 15 / 100", 168, linChong[1]);
        // 15 + 10 / 2 = 20, which takes the guest from 180 to 160.
        assertEquals("ranged: 15 + (110 - 100) / 2", 160, guest[1]);
        // The heal of 20 + 10 = 30 lifts the general's 60 to 90.
        assertEquals("healed by 20 + 20 * 5 / 10", 90, general[1]);
        // From 11,5 the general cannot pass 10,5, so it goes round to 9,6 and ends beside 吴用 on
        // 9,7.
        assertArrayEquals("walked round the wall at 10,5", new int[] {9, 6}, new int[] {general[10], general[11]});
        // 25 + 75 * 25 / 100 = 25 + 18 = 43, taken off 160.
        assertEquals("then struck: 25 + (180 - 105) * 25 / 100", 160 - 43, wuYong[1]);
        int[][] units = Phone.table(screen, "units");
        int[][] enemies = Phone.table(screen, "enemies");
        // Once the phase is over, every row in both tables is ready again.
        for (int i = 0; i < 3; i++) {
            assertEquals("ally ready again", 1, units[i][12]);
        }
        for (int i = 0; i < 4; i++) {
            assertEquals("enemy ready again", 1, enemies[i][12]);
        }

        // -1 in column 1 is what the turn trigger row holds after firing, so writing it keeps that
        // sub-script out of the next end of turn.
        Phone.table(screen, "triggerTable")[1][1] = -1;
        // Every enemy is moved into far corners, where no ally is in reach.
        Phone.place(soldier, 18, 14);
        Phone.place(archer, 17, 14);
        Phone.place(healer, 18, 1);
        Phone.place(general, 15, 14);
        Phone.endTurn(screen);
        Phone.playUntil(screen, BATTLE);
        // The general, with nothing to do, rests instead: 90 + its attack of 25 = 115, and it
        // stays on 15,14.
        assertEquals("nothing to do: rests, healing by attack", 90 + 25, general[1]);
        assertArrayEquals(new int[] {15, 14}, new int[] {general[10], general[11]});

        // The healer now shares row 14 with the wounded general, four tiles to its left.
        Phone.place(healer, 11, 14);
        Phone.endTurn(screen);
        Phone.playUntil(screen, BATTLE);
        // The healer stops on 13,14, between its start and the general on 15,14.
        assertArrayEquals("healer walks toward the wounded general in its row", new int[] {13, 14},
                new int[] {healer[10], healer[11]});
    }

    @Test
    public void levelUpsRaiseStatsThenPromote() {
        GameMIDlet.GameScreen screen = Phone.battle();
        int[] linChong = Phone.ally(screen, 1);
        Phone.place(Phone.enemy(screen, 21), 4, 6);
        // Column 6 at 10 is enough for this attack to raise a level, after which it reads 0.
        linChong[6] = 10;
        Phone.command(screen, 3, 6, 1);
        Phone.keys(screen, -4, -5);
        // 0x2310 is the level-up display; the new stats are already written when it is reached.
        Phone.playUntil(screen, 0x2310);
        // Level 2 sets hp and its maximum to 200, column 2 to 150 and column 3 to 140.
        assertArrayEquals(new int[] {2, 0, 200, 200, 150, 140},
                new int[] {linChong[8], linChong[6], linChong[1], linChong[14], linChong[2], linChong[3]});
        Phone.playUntil(screen, BATTLE);

        // A full turn passes so 林冲 is ready again; the soldier is still beside him on 4,6.
        Phone.endTurn(screen);
        Phone.playUntil(screen, BATTLE);
        int hp = linChong[1];
        linChong[6] = 10;
        Phone.command(screen, 3, 6, 1);
        Phone.keys(screen, -4, -5);
        Phone.playUntil(screen, 0x2310);
        // The second level-up promotes 林冲 instead of raising the level: class 5 becomes 6, the
        // level column resets to 0, hp and maximum gain 30, and attack becomes 25.
        assertArrayEquals("promoted to class 6", new int[] {0, 6, hp + 30, 230, 160, 155, 25},
                new int[] {linChong[8], linChong[9], linChong[1], linChong[14], linChong[2], linChong[3], linChong[0]});
        Phone.playUntil(screen, BATTLE);
    }

    @Test
    public void aClassZeroLevelUpEndsTheActionAndPlayGoesOn() {
        GameMIDlet.GameScreen screen = Phone.battle();
        int[] linChong = Phone.ally(screen, 1);
        // A class of 0 with column 6 at 8 still sends the attack through the level-up path.
        linChong[9] = 0;
        linChong[6] = 8;
        Phone.place(Phone.enemy(screen, 21), 4, 6);
        Phone.command(screen, 3, 6, 1);
        Phone.keys(screen, -4, -5);
        Phone.playUntil(screen, BATTLE);
        // 林冲 keeps his 180 hp and is marked acted, and 吴用's rest afterwards shows the battle
        // carries on.
        assertEquals(180, linChong[1]);
        assertEquals(-1, linChong[12]);
        Phone.command(screen, 3, 9, 3);
        assertEquals(BATTLE, Phone.state(screen));
    }
}
