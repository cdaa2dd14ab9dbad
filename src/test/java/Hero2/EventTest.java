/*
 * Drives each map event of a fresh stage-0 game. Host.bump places the legion's unit beside a cell
 * and presses the key that walks into it, then the game's private arrays are read by reflection.
 * Dialog answers are queued with Host.answer before the frame that opens the dialog, because that
 * frame takes them from the canvas's queue. HeroGame.menuState is static, so its value carries
 * from one call to the next and some tests set it back to -1 by hand.
 */
package Hero2;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: what the legion meets on the map, run by the level's own scripts. */
public class EventTest
{
  @Test(timeout = 20000)
  public void bumpingACityOffersItsBattle() throws Exception
  {
    Screen screen = Host.newGame(0);
    HeroGame g = screen.game;
    // With nothing queued, the bump into the city at (21,15) leaves menuState at -1; with -5
    // queued first, the same bump opens the battle, menu 14.
    Host.bump(g, 0, 21, 15, -3);
    assertEquals(-1, HeroGame.menuState);
    Host.answer(screen, new int[] { -5 });
    Host.bump(g, 0, 21, 15, -3);
    assertEquals(14, HeroGame.menuState);
    // Enemy slot rows hold an id in column 0, here the city's defenders 6 and 7; cityId 0 ties the
    // fight to city 0, unlike the -1 of the scripted battle below.
    short[][] enemies = (short[][])Host.get(g, "enemySlots");
    assertEquals(6, enemies[0][0]);
    assertEquals(7, enemies[1][0]);
    assertEquals(0, Host.get(g, "cityId"));
  }

  @Test(timeout = 20000)
  public void chestGivesItsItemOnceAndTheLeverOpensTheGate() throws Exception
  {
    HeroGame g = Host.newGame(0).game;
    short[] items = (short[])Host.get(g, "itemCounts");
    // The chest is bumped twice but item 0 is still 1, so the second bump gives nothing.
    Host.bump(g, 0, 6, 6, -3);
    Host.bump(g, 0, 6, 6, -3);
    assertEquals(1, items[0]);
    // At first (7,6) blocks: after the bump left and the frames of a walk with no key, the unit
    // still stands at x 8.
    Host.bump(g, 0, 8, 6, -3);
    Host.walk(g, 0);
    assertEquals(8, Host.legionUnit(g, 0).state[Sprite.STATE_X]);
    Host.bump(g, 0, 10, 6, -3);
    // tileGrid is indexed [row][column], so this reads cell (7,6), which the lever at (10,6) has
    // set to tile 8; the next walk from (8,6) now reaches x 7.
    assertEquals(8, g.tileGrid[6][7] & 0xFF);
    Host.bump(g, 0, 8, 6, -3);
    Host.walk(g, 0);
    assertEquals(7, Host.legionUnit(g, 0).state[Sprite.STATE_X]);
  }

  @Test(timeout = 20000)
  public void dialogAndPromptsShowTheirAnswers() throws Exception
  {
    Screen screen = Host.newGame(0);
    HeroGame g = screen.game;
    Host.bump(g, 0, 24, 13, -3);
    assertEquals(screen.getLine(g.messages[10][0], 1), Host.lastText(screen));
    // The same cell at (20,12) shows message (11,1) after a -5 answer and (11,2) after a -7
    // answer.
    Host.answer(screen, new int[] { -5 });
    Host.bump(g, 0, 20, 12, -3);
    assertEquals(g.messages[11][1], Host.lastText(screen));
    Host.answer(screen, new int[] { -7 });
    Host.bump(g, 0, 20, 12, -3);
    assertEquals(g.messages[11][2], Host.lastText(screen));
    // With -2 then -5 queued, the dialog at (18,16) ends on message (12,1).
    Host.answer(screen, new int[] { -2, -5 });
    Host.bump(g, 0, 18, 16, -3);
    assertEquals(g.messages[12][1], Host.lastText(screen));
  }

  @Test(timeout = 20000)
  public void cityJoinsHermitJoinsAndSavePointSaves() throws Exception
  {
    HeroGame g = Host.newGame(0).game;
    int[][] cities = (int[][])Host.get(g, "cities");
    short[][] heroes = (short[][])Host.get(g, "heroes");
    // A single bump at (16,26) joins city 2 and heroes 11 and 12 with no dialog, each row's column
    // 0 then holding its own index; a second bump into the now held city opens menu 4 instead of a
    // fight.
    Host.bump(g, 0, 16, 26, -3);
    assertEquals(2, cities[2][0]);
    assertEquals(11, heroes[11][0]);
    assertEquals(12, heroes[12][0]);
    assertEquals(-1, HeroGame.menuState);
    Host.bump(g, 0, 16, 26, -3);
    assertEquals(4, HeroGame.menuState);
    // menuState would stay 4, so it is set back to -1 before the next bump acts on the map.
    HeroGame.menuState = -1;
    Host.bump(g, 0, 13, 11, -3);
    assertEquals(24, heroes[24][0]);
    assertEquals(9, heroes[24][13]);
    // saveRecordId is -1 until something saves; the bump at (23,17) writes a record and stores its
    // positive id.
    assertEquals(-1, g.saveRecordId);
    Host.bump(g, 0, 23, 17, -3);
    assertTrue(g.saveRecordId > 0);
  }

  @Test(timeout = 20000)
  public void stateByteAndTimerChangeWhatIsSaid() throws Exception
  {
    Screen screen = Host.newGame(0);
    HeroGame g = screen.game;
    // The same cell gives message (16,0) on the first bump and (16,1) on the second, so the first
    // visit changed what is said.
    Host.bump(g, 0, 25, 11, -3);
    assertEquals(g.messages[16][0], Host.lastText(screen));
    Host.bump(g, 0, 25, 11, -3);
    assertEquals(g.messages[16][1], Host.lastText(screen));
    Host.bump(g, 0, 20, 19, -3);
    assertEquals(g.messages[17][0], Host.lastText(screen));
    // The timer started at (20,19) fires on the 40th frame: after 39 frames the text is still
    // (17,0), and one more frame shows (17,1).
    for (int i = 0; i < 39; ++i)
      g.updateFrame(0);
    assertEquals(g.messages[17][0], Host.lastText(screen));
    g.updateFrame(0);
    assertEquals(g.messages[17][1], Host.lastText(screen));
  }

  @Test(timeout = 20000)
  public void scriptedBattleHidesItsUnitOnceWon() throws Exception
  {
    Screen screen = Host.newGame(0);
    HeroGame g = screen.game;
    // The bump at (13,20) starts a battle with 3 in enemy slot 0 and cityId -1, since no city is
    // attacked.
    Host.bump(g, 0, 13, 20, -3);
    short[][] enemies = (short[][])Host.get(g, "enemySlots");
    assertEquals(3, enemies[0][0]);
    assertEquals(-1, Host.get(g, "cityId"));
    Host.fight(screen);
    assertEquals(-1, HeroGame.menuState);
    // 12 * 24 + 12 = 300 is the pixel centre of column 12 with 24-pixel cells; once the battle is
    // won, a 10 by 10 probe there meets no unit and state byte 9 reads 2.
    Sprite guard = g.findCollision(12 * 24 + 12, 20 * 24 + 12, 10, 10, Host.legionUnit(g, 0), true);
    assertNull(guard);
    assertEquals(2, g.tileByte(-1, 9, 0, false));
  }
}
