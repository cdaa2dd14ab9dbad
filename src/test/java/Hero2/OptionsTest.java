/*
 * Opens the options menu from the state Host.cityWon leaves and checks what each row does and the
 * lists it fills. options(row) presses -6, queues that many -2 presses and a -5 to choose the row,
 * then runs one frame so the menu acts on them. listItems holds the entries, ended by -1 where the
 * list is shorter than the array, and listCount their number; setListItems chooses what to fill
 * from menuState and its second argument.
 */
package Hero2;

import static org.junit.Assert.*;

import org.junit.Test;

/** Job 7: the options menu of the left soft key, and the lists it fills. */
public class OptionsTest
{
  static Screen options(int row) throws Exception
  {
    Screen screen = Host.cityWon();
    // cityWon leaves the legion in the city's menu, so menuState is set back to -1 before -6 opens
    // the options.
    HeroGame.menuState = -1;
    screen.game.updateFrame(-6);
    int[] keys = new int[row + 1];
    for (int i = 0; i < row; ++i)
      keys[i] = -2;
    keys[row] = -5;
    Host.answer(screen, keys);
    screen.game.updateFrame(0);
    return screen;
  }

  @Test(timeout = 20000)
  public void cityListHoldsTheControlledCities() throws Exception
  {
    // Row 0 gives menu 1, listing city 0 alone; -7 then leaves it for menu 0.
    HeroGame g = options(0).game;
    assertEquals(1, HeroGame.menuState);
    assertEquals(0, ((short[])Host.get(g, "listItems"))[0]);
    assertEquals(1, Host.get(g, "listCount"));
    g.updateFrame(-7);
    assertEquals(0, HeroGame.menuState);
  }

  @Test(timeout = 20000)
  public void heroListEquipsAHeroAtTheItemColumn() throws Exception
  {
    Screen screen = options(1);
    HeroGame g = screen.game;
    short[][] heroes = (short[][])Host.get(g, "heroes");
    short[] items = (short[])Host.get(g, "itemCounts");
    items[2] = 1;
    assertEquals(3, HeroGame.menuState);
    // In the hero list -6 keeps menu 3, ten -4 presses leave scrollOffset at 9 rather than 10, and
    // -6 at that column opens menu 13.
    g.updateFrame(-6);
    assertEquals(3, HeroGame.menuState);
    for (int i = 0; i < 10; ++i)
      g.updateFrame(-4);
    assertEquals(9, Host.get(g, "scrollOffset"));
    g.updateFrame(-6);
    assertEquals(13, HeroGame.menuState);
    Host.answer(screen, new int[] { -5 });
    g.updateFrame(-6);
    // With -5 confirmed, item 2 moves from the stock, 1 to 0, into column 9 of hero 6, and the
    // view returns to menu 3.
    assertEquals(2, heroes[6][9]);
    assertEquals(0, items[2]);
    assertEquals(3, HeroGame.menuState);
  }

  @Test(timeout = 20000)
  public void itemListGivesAnItemToAHero() throws Exception
  {
    Screen screen = options(2);
    HeroGame g = screen.game;
    short[][] heroes = (short[][])Host.get(g, "heroes");
    short[] items = (short[])Host.get(g, "itemCounts");
    assertEquals(2, HeroGame.menuState);
    items[0] = 2;
    items[1] = 1;
    // The list is refilled after the counts are set to 2 and 1 so that items 0 and 1 both show; -2
    // moves to item 1 and -6 opens menu 12 to choose a hero.
    g.setListItems(screen.split(screen.texts[13]), 1);
    g.updateFrame(-2);
    g.updateFrame(-6);
    assertEquals(12, HeroGame.menuState);
    Host.answer(screen, new int[] { -5 });
    g.updateFrame(-6);
    // Giving item 1 puts 1 in hero 6's column 9 and takes its count from 1 to 0.
    assertEquals(1, heroes[6][9]);
    assertEquals(0, items[1]);
    // a hero who holds an item gives it back when given another
    g.updateFrame(-6);
    Host.answer(screen, new int[] { -5 });
    g.updateFrame(-6);
    // This time item 0 is given: hero 6 holds 0, its count drops from 2 to 1, and the returned
    // item 1 is back at 1.
    assertEquals(0, heroes[6][9]);
    assertEquals(1, items[0]);
    assertEquals(1, items[1]);
  }

  @Test(timeout = 20000)
  public void soundSaveAndSaveAndExit() throws Exception
  {
    Screen screen = options(3);
    HeroGame g = screen.game;
    // Once row 3 is chosen, soundOn reads false and menuState 0; three -2 and a -5 turn it on,
    // four -2 and a -5 save, which shows text (4, 4) and stores a record id.
    assertEquals(Boolean.FALSE, Host.get(g, "soundOn"));
    assertEquals(0, HeroGame.menuState);
    Host.answer(screen, new int[] { -2, -2, -2, -5 });
    g.updateFrame(0);
    assertEquals(Boolean.TRUE, Host.get(g, "soundOn"));
    Host.answer(screen, new int[] { -2, -2, -2, -2, -5 });
    g.updateFrame(0);
    assertEquals(screen.getText(4, 4), Host.lastText(screen));
    assertTrue(g.saveRecordId > 0);
    // a relaunch finds the save
    assertEquals(g.saveRecordId, Host.screen(Host.launch(false)).game.saveRecordId);
    // -1, -5, -5 then choose save and exit, and the next frame ends on the title.
    Host.answer(screen, new int[] { -1, -5, -5 });
    g.updateFrame(0);
    assertTrue(screen.title);
  }

  @Test(timeout = 20000)
  public void listsFilterHeroesItemsCitiesAndLegions() throws Exception
  {
    Screen screen = Host.cityWon();
    HeroGame g = screen.game;
    short[] list = (short[])Host.get(g, "listItems");
    String[] labels = screen.split(screen.texts[8]);
    // idle heroes of the city: the two captured defenders
    HeroGame.menuState = 5;
    g.setListItems(labels, 0);
    // Menu 5 lists heroes 6 and 7, ended by -1.
    assertArrayEquals(new short[] { 6, 7, -1 }, new short[] { list[0], list[1], list[2] });
    // members of the current legion
    HeroGame.menuState = 11;
    g.setListItems(labels, 0);
    // Menu 11 lists leader 33, then 34 and 36, ended by -1.
    assertArrayEquals(new short[] { 33, 34, 36, -1 }, new short[] { list[0], list[1], list[2], list[3] });
    // every recruited hero
    HeroGame.menuState = 3;
    g.setListItems(labels, 0);
    // Menu 3 counts five: the three legion members and the two captured defenders.
    assertEquals(5, Host.get(g, "listCount"));
    // items held, cities controlled, legions active
    ((short[])Host.get(g, "itemCounts"))[4] = 1;
    // With 1, 2 and 3 as the second argument, the list holds item 4, city 0 and legion 0, each
    // alone.
    g.setListItems(labels, 1);
    assertEquals(4, list[0]);
    assertEquals(1, Host.get(g, "listCount"));
    g.setListItems(labels, 2);
    assertEquals(0, list[0]);
    assertEquals(-1, list[1]);
    g.setListItems(labels, 3);
    assertEquals(0, list[0]);
    assertEquals(-1, list[1]);
  }
}
