/*
 * Tests of battle, each starting from a fresh game that the battle() helper brings into the battle
 * for city 0. The tests drive HeroGame one frame at a time with key codes through updateFrame.
 * They read and set the private slot, hero, legion and cannon arrays by name through Host, and
 * check the static HeroGame.phase and menuState after each step. In the slot arrays, column 1 is
 * the maximum and column 2 the current value, so a hit shows as column 2 falling below column 1.
 * Column 9 counts skill uses.
 */
package Hero2;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 8: battles, their skills and the rules of damage they rest on. */
public class BattleTest
{
  /** The battle for city 0: heroes 33, 34, 36 in slots 0-2 against 6 and 7. */
  static Screen battle() throws Exception
  {
    Screen screen = Host.newGame(0);
    // In Screen's dialogs, -5 accepts the row under the cursor or answers yes.
    Host.answer(screen, new int[] { -5 });
    Host.bump(screen.game, 0, 21, 15, -3);
    return screen;
  }

  /**
   * The cast fixes the slot tables as short[][], one row per slot, with three player slots and at
   * least two enemy slots in this battle.
   */
  static short[][] slots(HeroGame g, String side) throws Exception
  {
    return (short[][])Host.get(g, side);
  }

  /** Once the last hero's move is shown, the active hero opens the battle menu and takes its row. */
  static void act(Screen screen, int[] menuKeys) throws Exception
  {
    // These nine idle frames come before the -5 that opens the battle menu.
    for (int i = 0; i < 9; ++i)
      screen.game.updateFrame(0);
    // The menu answers are queued only after this key, and one keyless frame follows them.
    screen.game.updateFrame(-5);
    Host.answer(screen, menuKeys);
    screen.game.updateFrame(0);
  }

  @Test(timeout = 20000)
  public void attackHitsTheChosenEnemy() throws Exception
  {
    Screen screen = battle();
    short[][] enemies = slots(screen.game, "enemySlots");
    short[][] players = slots(screen.game, "playerSlots");
    act(screen, new int[] { -5 });
    // After a plain attack the battle waits in phase 3 for the target to be confirmed.
    assertEquals(3, HeroGame.phase);
    screen.game.updateFrame(-5);
    // Enemy slot 1 is the one expected to be hit, and slot 0 keeps its full value.
    assertTrue(enemies[1][2] < enemies[1][1]);
    assertEquals(enemies[0][1], enemies[0][2]);
    assertEquals(1, HeroGame.phase);
    // a plain attack uses no skill
    assertEquals(0, players[0][9] + players[1][9] + players[2][9]);
  }

  @Test(timeout = 20000)
  public void allySkillHealsAndIsCappedAtTheMaximum() throws Exception
  {
    Screen screen = battle();
    short[][] players = slots(screen.game, "playerSlots");
    // Slot 0 is set below its maximum so that the heal has something to restore.
    players[0][2] = 50;
    // hero 36 in slot 2 holds skill 0, aimed at an ally
    act(screen, new int[] { -2, -5 });
    assertEquals(4, HeroGame.phase);
    screen.game.updateFrame(-5);
    assertEquals(2, HeroGame.phase);
    screen.game.updateFrame(-2);
    screen.game.updateFrame(-5);
    // After the heal, the current value equals the maximum, not 50 plus the full heal.
    assertEquals(players[0][1], players[0][2]);
    assertEquals(1, players[2][9]);
  }

  @Test(timeout = 20000)
  public void enemySkillDealsItsFixedDamagePerRank() throws Exception
  {
    Screen screen = battle();
    HeroGame g = screen.game;
    short[][] heroes = (short[][])Host.get(g, "heroes");
    short[][] enemies = slots(g, "enemySlots");
    // make hero 33 (skill 5) the active one, at rank 1 after two uses
    Host.set(g, "activeSlot", Integer.valueOf(0));
    // Two uses give rank 1, and at that rank the skill takes exactly 20. For example, an enemy at
    // 120 ends at 100.
    heroes[33][12] = 2;
    act(screen, new int[] { -2, -5 });
    screen.game.updateFrame(-5);
    assertEquals(3, HeroGame.phase);
    int before = enemies[1][2];
    screen.game.updateFrame(-5);
    assertEquals(before - 20, enemies[1][2]);
  }

  @Test(timeout = 20000)
  public void selfSkillActsAtOnceAndCombinedSkillTakesThePartnersTurn() throws Exception
  {
    Screen screen = battle();
    HeroGame g = screen.game;
    short[][] heroes = (short[][])Host.get(g, "heroes");
    short[][] players = slots(g, "playerSlots");
    // Columns 5 and 12 of hero 36 are set to 2 before the self skill is used.
    heroes[36][5] = 2;
    heroes[36][12] = 2;
    act(screen, new int[] { -2, -5 });
    screen.game.updateFrame(-5);
    // A self skill needs no target pick, and its effect is checked as 12 in column 11 of slot 2.
    assertEquals(12, players[2][11]);
    // hero 33 (skill 5) with hero 34 (skill 6) ready: row 1 is their combined skill 18
    Host.set(g, "activeSlot", Integer.valueOf(0));
    act(screen, new int[] { -2, -5 });
    int[][] options = (int[][])Host.get(g, "skillOptions");
    // The second option row lists combined skill 18 for heroes 33 and 34.
    assertEquals(18, options[1][0]);
    g.updateFrame(-2);
    g.updateFrame(-5);
    assertEquals(3, HeroGame.phase);
    g.updateFrame(-5);
    // The partner's slot (1) ends with -9 in column 3, and the battle moves on to phase 5.
    assertEquals(-9, players[1][3]);
    assertEquals(5, HeroGame.phase);
  }

  @Test(timeout = 20000)
  public void skillUsesAreCappedAndSomeSkillsRefusedByTheField() throws Exception
  {
    Screen screen = battle();
    HeroGame g = screen.game;
    short[][] heroes = (short[][])Host.get(g, "heroes");
    short[][] players = slots(g, "playerSlots");
    players[2][9] = 7;
    act(screen, new int[] { -2, -5 });
    g.updateFrame(-5);
    assertEquals(screen.getLine(screen.texts[19], 16), Host.lastText(screen));
    assertEquals(4, HeroGame.phase);
    players[2][9] = 0;
    heroes[36][5] = 7;
    g.setListItems(screen.split(screen.texts[21]), 5);
    g.updateFrame(-5);
    assertEquals(screen.getLine(screen.texts[19], 26), Host.lastText(screen));
    assertEquals(4, HeroGame.phase);
  }

  @Test(timeout = 20000)
  public void retreatIsRefusedInAScriptedBattleOnly() throws Exception
  {
    Screen screen = Host.newGame(0);
    HeroGame g = screen.game;
    // This bump leads into a battle with menuState 14, where retreat (the third menu row) is
    // refused.
    Host.bump(g, 0, 25, 17, -2);
    assertEquals(14, HeroGame.menuState);
    act(screen, new int[] { -2, -2, -5 });
    assertEquals(14, HeroGame.menuState);
    assertEquals(screen.getLine(screen.texts[18], 9), Host.lastText(screen));
    screen = battle();
    g = screen.game;
    // Once the retreat is accepted, slot 2's current value (77) is written back as hero 36's
    // troops in column 3.
    slots(g, "playerSlots")[2][2] = 77;
    act(screen, new int[] { -2, -2, -5 });
    assertEquals(-1, HeroGame.menuState);
    assertEquals(77, ((short[][])Host.get(g, "heroes"))[36][3]);
  }

  @Test(timeout = 20000)
  public void enemiesStrikeBackOnceEveryHeroHasActed() throws Exception
  {
    Screen screen = battle();
    HeroGame g = screen.game;
    short[][] players = slots(g, "playerSlots");
    // Up to six rounds of plain attacks are made until all three heroes have acted and phase 1
    // ends in phase 5.
    for (int i = 0; i < 6 && HeroGame.phase == 1; ++i)
    {
      act(screen, new int[] { -5 });
      g.updateFrame(-5);
    }
    assertEquals(5, HeroGame.phase);
    // every hero stunned for two turns: the enemies strike twice before the heroes act again
    for (int i = 0; i < 3; ++i)
      players[i][7] = 2;
    // The 200 frames are only an upper bound, so the loop ends early as soon as phase 1 returns.
    for (int i = 0; i < 200 && HeroGame.phase != 1; ++i)
      g.updateFrame(0);
    assertEquals(1, HeroGame.phase);
    assertEquals(0, players[0][7]);
    int hurt = 0;
    for (int i = 0; i < 3; ++i)
      if (players[i][2] < players[i][1])
        ++hurt;
    assertTrue(hurt > 0);
  }

  @Test(timeout = 20000)
  public void victoryGivesExperienceAndLevels() throws Exception
  {
    Screen screen = battle();
    HeroGame g = screen.game;
    short[][] heroes = (short[][])Host.get(g, "heroes");
    // With 799, one point short of 800, any experience from the win takes hero 34 past 800, which
    // is level 2.
    heroes[34][1] = 799;
    Host.fight(screen);
    assertEquals(4, HeroGame.menuState);
    assertTrue(heroes[34][1] > 800);
    assertEquals(2, g.getLevelFromXp(heroes[34][1]));
    // The beaten heroes 6 and 7 end with their own index in column 0.
    assertEquals(6, heroes[6][0]);
    assertEquals(7, heroes[7][0]);
  }

  @Test(timeout = 20000)
  public void losingAnotherLegionDisbandsItAndLosingTheStagesEndsTheGame() throws Exception
  {
    Screen screen = battle();
    HeroGame g = screen.game;
    short[][] heroes = (short[][])Host.get(g, "heroes");
    byte[][] legions = (byte[][])Host.get(g, "legions");
    // Legion 1 with hero 33 becomes the current one, legion 0 is marked gone with -1, and the
    // stage is set to 0.
    legions[1] = new byte[] { 1, 33, 0, 5 };
    legions[0][0] = -1;
    g.currentLegion = 1;
    Host.set(g, "stage", Integer.valueOf(0));
    short[][] players = slots(g, "playerSlots");
    // A -1 in column 0 empties a slot, so all three heroes count as lost.
    for (int i = 0; i < 3; ++i)
      players[i][0] = -1;
    g.checkPlayerDefeat();
    for (int i = 0; i < 14; ++i)
      g.updateFrame(0);
    // Only the losing legion is disbanded here and the game goes on. The second case, with legion
    // 0 still current, shows message 13 of group 0 and returns to the title.
    assertEquals(-1, legions[1][0]);
    assertEquals(-1, heroes[33][0]);
    assertFalse(screen.title);
    screen = battle();
    g = screen.game;
    players = slots(g, "playerSlots");
    for (int i = 0; i < 3; ++i)
      players[i][0] = -1;
    g.checkPlayerDefeat();
    for (int i = 0; i < 14; ++i)
      g.updateFrame(0);
    assertEquals(g.messages[0][13], Host.lastText(screen));
    assertTrue(screen.title);
  }

  @Test(timeout = 20000)
  public void damageFollowsTheTypeTableTheHalvedDefenceAndTheItem() throws Exception
  {
    Screen screen = battle();
    HeroGame g = screen.game;
    short[][] heroes = (short[][])Host.get(g, "heroes");
    short[][] players = slots(g, "playerSlots");
    short[][] enemies = slots(g, "enemySlots");
    // Column 3 and column 6 of slot 0 are cleared (6 set to -1) so that they add nothing to the
    // damage.
    players[0][3] = 0;
    players[0][6] = -1;
    // cavalry (1) against infantry (0) deals half as much again
    heroes[33][2] = heroes[33][4] = 0;
    heroes[6][2] = 0;
    int plain = hit(g, players, enemies);
    heroes[33][2] = heroes[33][4] = 1;
    // The factor is 1.5 in integer steps. For example, a plain hit of 41 becomes 41 × 15 / 10 =
    // 61.
    assertEquals(plain * 15 / 10, hit(g, players, enemies));
    // the other way round it stays plain
    heroes[33][2] = heroes[33][4] = 0;
    heroes[6][2] = 1;
    assertEquals(plain, hit(g, players, enemies));
    // a hero still with the troops he started with hits harder than one who changed them
    heroes[33][4] = 2;
    assertTrue(hit(g, players, enemies) < plain);
    heroes[33][4] = 0;
    // the sword (item 0, attack +20) raises the damage
    heroes[33][9] = 0;
    assertTrue(hit(g, players, enemies) > plain);
  }

  static int hit(HeroGame g, short[][] players, short[][] enemies)
  {
    // Both sides are reset to 200 and enemy hero 6 is put back in slot 0, so every call starts
    // from the same state.
    players[0][2] = 200;
    enemies[0][0] = 6;
    enemies[0][2] = 200;
    return g.computeDamage(0, 0);
  }

  @Test(timeout = 20000)
  public void cannonHitsByItsLevel() throws Exception
  {
    Screen screen = battle();
    HeroGame g = screen.game;
    short[][] players = slots(g, "playerSlots");
    short[] cannons = (short[])Host.get(g, "cannons");
    // Cannon 0 is set to level 1 and cannon 1 to level 2. Each one fires at player slot 0.
    cannons[0] = 1;
    cannons[1] = 2;
    players[0][2] = 200;
    g.attackWithCannon(0, 0);
    int first = 200 - players[0][2];
    players[0][2] = 200;
    g.attackWithCannon(1, 0);
    assertTrue(200 - players[0][2] > first);
    // A slot with 1 left is emptied by the shot, and its hero's troops (column 3) drop to 0.
    players[0][2] = 1;
    g.attackWithCannon(0, 0);
    assertEquals(-1, players[0][0]);
    assertEquals(0, ((short[][])Host.get(g, "heroes"))[33][3]);
  }
}
