/*
 * Tests of the city menu, each starting from Host.cityWon, where city 0 has been taken and its
 * menu is open (menuState 4). Menu answers are queued with Host.answer, and each choice is applied
 * by updateFrame. The tests then read the private hero and city tables. In the city rows, column 2
 * is money and column 3 is the troop pool. In the hero rows, column 0 holds the hero's own index
 * once the player has the hero, column 3 holds troops, column 10 the legion leader and column 14
 * the pending troop count.
 */
package Hero2;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 6: the menu of a city the player holds. */
public class CityTest
{
  @Test(timeout = 20000)
  public void winningACityOpensItsMenuAndLeaveClosesIt() throws Exception
  {
    Screen screen = Host.cityWon();
    HeroGame g = screen.game;
    assertEquals(4, HeroGame.menuState);
    assertEquals(0, ((int[][])Host.get(g, "cities"))[0][0]);
    // Three downs and -5 pick the fourth row, which closes the menu (menuState -1).
    Host.answer(screen, new int[] { -2, -2, -2, -5 });
    g.updateFrame(0);
    assertEquals(-1, HeroGame.menuState);
  }

  @Test(timeout = 20000)
  public void hiringTakesTheHeroesTheMoneyCovers() throws Exception
  {
    Screen screen = Host.cityWon();
    HeroGame g = screen.game;
    short[][] heroes = (short[][])Host.get(g, "heroes");
    int[][] cities = (int[][])Host.get(g, "cities");
    cities[0][2] = 400;
    Host.answer(screen, new int[] { -2, -2, -5, -5 });
    g.updateFrame(0);
    // hero 8 costs 2 * (50 + 40 + 60) = 300; hero 9 (310) is more than what is left
    assertEquals(8, heroes[8][0]);
    assertEquals(1, heroes[8][11]);
    assertEquals(-1, heroes[9][0]);
    // 400 − 300 = 100 is left, and hero 9's price of 310 is more than that.
    assertEquals(100, cities[0][2]);
    // five heroes at most are offered at once
    for (int l = 20; l < 26; ++l)
    {
      // Heroes 20 to 25 are made free again and the money is made ample, so only the limit of five
      // offers stops the hiring. Hero 23 is taken and 24 is not.
      heroes[l][11] = 0;
      heroes[l][13] = 0;
    }
    cities[0][2] = 9000;
    Host.answer(screen, new int[] { -2, -2, -5, -5 });
    g.updateFrame(0);
    assertEquals(23, heroes[23][0]);
    assertEquals(-1, heroes[24][0]);
  }

  @Test(timeout = 20000)
  public void newLegionIsLedByAnIdleHeroOfTheCity() throws Exception
  {
    Screen screen = Host.cityWon();
    HeroGame g = screen.game;
    short[][] heroes = (short[][])Host.get(g, "heroes");
    Host.answer(screen, new int[] { -5 });
    g.updateFrame(0);
    assertEquals(5, HeroGame.menuState);
    // -6 confirms the leader, and the menu returns to state 4 with a second legion led by hero 6.
    g.updateFrame(-6);
    assertEquals(4, HeroGame.menuState);
    assertEquals(2, g.countActiveLegions());
    assertEquals(6, heroes[6][10]);
    Sprite unit = Host.legionUnit(g, 1);
    assertEquals(21, unit.state[Sprite.STATE_X]);
    assertEquals(15, unit.state[Sprite.STATE_Y]);
  }

  @Test(timeout = 20000)
  public void commandDismissesAndAddsHeroes() throws Exception
  {
    Screen screen = Host.cityWon();
    HeroGame g = screen.game;
    short[][] heroes = (short[][])Host.get(g, "heroes");
    Host.answer(screen, new int[] { -2, -5, -2, -5 });
    g.updateFrame(0);
    g.updateFrame(0);
    assertEquals(11, HeroGame.menuState);
    // the stage's leader stays
    g.updateFrame(-6);
    assertEquals(33, heroes[33][10]);
    g.updateFrame(-2);
    g.updateFrame(-6);
    assertEquals(-1, heroes[34][10]);
    assertEquals(0, heroes[34][13]);
    g.updateFrame(-7);
    Host.answer(screen, new int[] { -5 });
    g.updateFrame(0);
    assertEquals(10, HeroGame.menuState);
    // In the add screen (state 10), hero 6 joins under leader 33. The next hero, 7, stays out.
    g.updateFrame(-6);
    assertEquals(33, heroes[6][10]);
    // a legion holds three heroes
    g.updateFrame(-2);
    g.updateFrame(-6);
    assertEquals(-1, heroes[7][10]);
  }

  @Test(timeout = 20000)
  public void troopsAreAddedRemovedClearedAndFilledFromThePool() throws Exception
  {
    Screen screen = Host.cityWon();
    HeroGame g = screen.game;
    short[][] heroes = (short[][])Host.get(g, "heroes");
    int[][] cities = (int[][])Host.get(g, "cities");
    cities[0][3] = 100;
    heroes[33][3] = 100;
    Host.answer(screen, new int[] { -2, -5, -2, -2, -5 });
    g.updateFrame(0);
    g.updateFrame(0);
    assertEquals(7, HeroGame.menuState);
    // Three presses of -4 and one of -3 leave two troops pending: column 14 goes from 100 to 102.
    g.updateFrame(-4);
    g.updateFrame(-4);
    g.updateFrame(-4);
    g.updateFrame(-3);
    assertEquals(102, heroes[33][14]);
    g.updateFrame(-6);
    // city 0 raises cavalry at 20 a troop
    assertEquals(102, heroes[33][3]);
    assertEquals(98, cities[0][3]);
    // Two troops at 20 each cost 40.
    assertEquals(1500 - 40, cities[0][2]);
    Host.answer(screen, new int[] { -2, -2, -5 });
    g.updateFrame(0);
    g.updateFrame(-4);
    g.updateFrame(-4);
    Host.answer(screen, new int[] { -5 });
    // 57 is Canvas.KEY_NUM9 and 48 is KEY_NUM0. In total 73 troops are added, and the two pending
    // ones are among them. That gives 102 + 73 = 175, 98 − 73 = 25 left in the pool and 1460 − 73
    // × 20 = 0 money.
    g.updateFrame(57);
    // the two pending troops are paid with the rest, up to the level's cap (200), the pool (98)
    // and the money (1460 / 20 = 73)
    assertEquals(175, heroes[33][3]);
    assertEquals(25, cities[0][3]);
    assertEquals(0, cities[0][2]);
    Host.answer(screen, new int[] { -5 });
    g.updateFrame(48);
    // After KEY_NUM0 the pending count in column 14 is cleared to 0.
    assertEquals(0, heroes[33][14]);
  }
}
