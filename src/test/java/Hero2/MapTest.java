/*
 * Checks the map once a stage has begun: where the legion is placed, the battle that opens stage
 * one, turning and stepping, ending a round by steps or by -7, passing to another legion with key
 * 51, and the collision probe. Host.walk presses one key and then runs six empty frames, so each
 * step is finished before a position is read. Columns 2 and 3 of city 0 show what each round end
 * adds.
 */
package Hero2;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 3 and 4: the hero picker starts a stage; legions walk, pass and end the round. */
public class MapTest
{
  @Test(timeout = 20000)
  public void pickingStageZeroPutsItsLegionAtItsStartCell() throws Exception
  {
    HeroGame g = Host.newGame(0).game;
    // packedStat(0, 0, false) reads 4 once the map is loaded; StartTest sees 5 while the hero
    // picker is open.
    assertEquals(4, g.packedStat(0, 0, false));
    Sprite unit = Host.legionUnit(g, 0);
    assertEquals(25, unit.state[Sprite.STATE_X]);
    assertEquals(15, unit.state[Sprite.STATE_Y]);
    short[][] heroes = (short[][])Host.get(g, "heroes");
    // Heroes 34 and 36 hold 33 in column 10, so they start in hero 33's legion.
    assertEquals(33, heroes[34][10]);
    assertEquals(33, heroes[36][10]);
  }

  @Test(timeout = 20000)
  public void stageOneOpensWithItsBattle() throws Exception
  {
    // Host.newGame(1) presses -2 once in the picker before -5, and the chosen stage opens straight
    // into a battle, menu 14.
    HeroGame g = Host.newGame(1).game;
    assertEquals(14, HeroGame.menuState);
    short[][] enemies = (short[][])Host.get(g, "enemySlots");
    assertEquals(2, enemies[0][0]);
    assertEquals(62, enemies[1][0]);
    assertEquals(21, Host.legionUnit(g, 1).state[Sprite.STATE_X]);
  }

  @Test(timeout = 20000)
  public void aNewDirectionTurnsThenTheKeyStepsOneCell() throws Exception
  {
    HeroGame g = Host.newGame(0).game;
    Sprite unit = Host.legionUnit(g, 0);
    byte[][] legions = (byte[][])Host.get(g, "legions");
    // The first -2 only turns the unit to direction 3, with no move and no step counted; the
    // second moves it from row 15 to 16 and sets legions[0][2] to 1.
    Host.walk(g, -2);
    assertEquals(15, unit.state[Sprite.STATE_Y]);
    assertEquals(3, unit.state[Sprite.STATE_DIR]);
    assertEquals(0, legions[0][2]);
    Host.walk(g, -2);
    assertEquals(16, unit.state[Sprite.STATE_Y]);
    assertEquals(1, legions[0][2]);
  }

  @Test(timeout = 20000)
  public void theLastStepEndsTheRound() throws Exception
  {
    HeroGame g = Host.newGame(0).game;
    byte[][] legions = (byte[][])Host.get(g, "legions");
    int[][] cities = (int[][])Host.get(g, "cities");
    // The first -1 turns the unit and four more walks count 4 steps, with the city still at 1500;
    // the fifth step uses the allowance of 5 that GameTest finds for hero 33, so the round ends:
    // the count goes back to 0, column 2 grows by 300 to 1800 and column 3 becomes 100.
    Host.walk(g, -1);
    for (int i = 0; i < 4; ++i)
      Host.walk(g, -1);
    assertEquals(4, legions[0][2]);
    assertEquals(1500, cities[0][2]);
    Host.walk(g, -1);
    assertEquals(10, Host.legionUnit(g, 0).state[Sprite.STATE_Y]);
    assertEquals(0, legions[0][2]);
    assertEquals(1800, cities[0][2]);
    assertEquals(100, cities[0][3]);
  }

  @Test(timeout = 20000)
  public void rightSoftKeyEndsTheRoundOnlyWhenConfirmed() throws Exception
  {
    Screen screen = Host.newGame(0);
    HeroGame g = screen.game;
    byte[][] legions = (byte[][])Host.get(g, "legions");
    int[][] cities = (int[][])Host.get(g, "cities");
    // After one step, -7 with nothing queued leaves the count at 1 and the city at 1500; with -5
    // queued, the round ends as after the last step.
    Host.walk(g, -3);
    g.updateFrame(-7);
    assertEquals(1, legions[0][2]);
    assertEquals(1500, cities[0][2]);
    Host.answer(screen, new int[] { -5 });
    g.updateFrame(-7);
    assertEquals(0, legions[0][2]);
    assertEquals(1800, cities[0][2]);
    // growth stops at the city's troop cap (table 4 column 3)
    for (int i = 0; i < 6; ++i)
    {
      // Six more rounds at 100 each would pass 500, so 500 shows the cap holding.
      Host.answer(screen, new int[] { -5 });
      g.updateFrame(-7);
    }
    assertEquals(500, cities[0][3]);
  }

  @Test(timeout = 20000)
  public void keyThreePassesToTheNextLegion() throws Exception
  {
    HeroGame g = Host.newGame(0).game;
    byte[][] legions = (byte[][])Host.get(g, "legions");
    short[][] heroes = (short[][])Host.get(g, "heroes");
    // Hero 6 is made its own leader, legion 1 is given a row naming hero 6, and addUnitAt(2, 25,
    // 13) places its unit, so key 51 has a second legion to pass to.
    heroes[6][0] = 6;
    heroes[6][10] = 6;
    legions[1] = new byte[] { 1, 6, 0, 4 };
    g.addUnitAt(2, 25, 13);
    g.updateFrame(51);
    assertEquals(1, g.currentLegion);
    // The step after passing moves only legion 1's unit, from x 25 to 24; legion 0's unit stays at
    // 25.
    Host.walk(g, -3);
    assertEquals(24, Host.legionUnit(g, 1).state[Sprite.STATE_X]);
    assertEquals(25, Host.legionUnit(g, 0).state[Sprite.STATE_X]);
  }

  @Test(timeout = 20000)
  public void collisionAgainstTerrainObjectsUnitsAndTheEdge() throws Exception
  {
    HeroGame g = Host.newGame(0).game;
    // findCollision returns null for a free box, the asking unit itself when terrain or an object
    // blocks, and the other sprite when a unit is hit, so assertSame(self) marks a blocked box.
    Sprite self = Host.legionUnit(g, 0);
    // free grass
    assertNull(g.findCollision(13 * 24 + 12, 24 + 12, 10, 10, self, true));
    // mountain border, whole-cell ground
    assertSame(self, g.findCollision(12, 5 * 24 + 12, 10, 10, self, true));
    // hill (10,16) blocks its top quarters only
    assertSame(self, g.findCollision(252, 390, 3, 3, self, true));
    // 16 * 24 = 384, so y 390 is a quarter of the way down cell 16 and y 402 three quarters; the 3
    // by 3 probe is blocked in the upper half and free in the lower.
    assertNull(g.findCollision(252, 402, 3, 3, self, true));
    // tree object (9,20)
    assertSame(self, g.findCollision(9 * 24 + 12, 20 * 24 + 12, 10, 10, self, true));
    // the guard unit (25,18)
    Sprite guard = g.findCollision(25 * 24 + 12, 18 * 24 + 12, 10, 10, self, true);
    // A non-self result with STATE_SPECIES 1 is the guard unit, not blocking terrain.
    assertEquals(1, guard.state[Sprite.STATE_SPECIES]);
    // past the map's left edge
    assertSame(self, g.findCollision(4, 24 + 12, 10, 10, self, true));
  }
}
