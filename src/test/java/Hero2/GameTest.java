/*
 * Checks the end of a game, the saved record, the sound setting, and the level, rank and step
 * lookups, starting each test from Host.newGame or Host.cityWon. Saves go to the emulator's
 * in-memory record store, which survives a new launch, so a second Host.launch(false) reads what
 * the first one wrote; Host.newGame wipes the store first. Frames are stepped by hand with
 * updateFrame, dialog keys are queued beforehand with Host.answer, and private fields are read by
 * reflection.
 */
package Hero2;

import static org.junit.Assert.*;

import com.nokia.mid.sound.Sound;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Jobs 9-11: winning, saves and settings, sound; and the lookups the rules rest on. */
public class GameTest
{
  @Test(timeout = 20000)
  public void holdingEveryRealCityWinsTheGame() throws Exception
  {
    Screen screen = Host.newGame(0);
    HeroGame g = screen.game;
    int[][] cities = (int[][])Host.get(g, "cities");
    // Setting column 0 to the row's own index marks cities 1 and 2 as held, the way a join does;
    // with city 9 still unheld, the frame leaves title off.
    cities[1][0] = 1;
    cities[2][0] = 2;
    g.updateFrame(0);
    assertFalse(screen.title);
    cities[9][0] = 9;
    Host.answer(screen, new int[] { -5 });
    Host.bump(g, 0, 21, 15, -3);
    Host.fight(screen);
    assertFalse(screen.title);
    g.updateFrame(0);
    assertEquals(screen.getLine(screen.texts[18], 13), Host.lastText(screen));
    assertTrue(screen.title);
  }

  @Test(timeout = 20000)
  public void continueRestoresWhatSaveAndExitSaved() throws Exception
  {
    Screen screen = Host.cityWon();
    HeroGame g = screen.game;
    ((short[])Host.get(g, "itemCounts"))[3] = 2;
    HeroGame.menuState = -1;
    // The unit faces left after cityWon, so the first -1 only turns it up and the second steps it
    // from row 15 to row 14, one step spent; the reload checks both.
    Host.walk(g, -1);
    Host.walk(g, -1);
    // -6 opens the options menu, and the queued -1, -5, -5 choose save and exit, so the next frame
    // ends on the title.
    g.updateFrame(-6);
    Host.answer(screen, new int[] { -1, -5, -5 });
    g.updateFrame(0);
    assertTrue(screen.title);
    Screen next = Host.screen(Host.launch(false));
    HeroGame h = next.game;
    Host.answer(next, new int[] { -5 });
    // The second launch finds the record the first one left, and loadGame(true) restores the
    // stage, unit cell, step count, item count, held city and captured hero checked below.
    assertTrue(h.loadGame(true));
    h.updateFrame(0);
    assertFalse(next.title);
    assertEquals(4, h.packedStat(0, 0, false));
    Sprite unit = Host.legionUnit(h, 0);
    assertEquals(21, unit.state[Sprite.STATE_X]);
    assertEquals(14, unit.state[Sprite.STATE_Y]);
    assertEquals(1, ((byte[][])Host.get(h, "legions"))[0][2]);
    assertEquals(2, ((short[])Host.get(h, "itemCounts"))[3]);
    assertEquals(0, ((int[][])Host.get(h, "cities"))[0][0]);
    assertEquals(6, ((short[][])Host.get(h, "heroes"))[6][0]);
    // the scripted guard it passed stays as it was, the city stays held
    Host.answer(next, new int[] { -5 });
    Host.bump(h, 0, 21, 15, -3);
    assertEquals(4, HeroGame.menuState);
  }

  @Test(timeout = 20000)
  public void saveRecordHoldsTheGameFieldByField() throws Exception
  {
    Screen screen = Host.cityWon();
    HeroGame g = screen.game;
    // The record is read back field by field in the order saveGame wrote it, so the skips and
    // reads below depend on that order: heroes as shorts, then cities as ints.
    assertTrue(g.saveGame(0));
    RecordStore store = RecordStore.openRecordStore("hero1game", false);
    DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(g.saveRecordId)));
    store.closeRecordStore();
    short[][] heroes = (short[][])Host.get(g, "heroes");
    for (int i = 0; i < heroes.length; ++i)
      for (int j = 0; j < heroes[i].length; ++j)
        assertEquals(heroes[i][j], in.readShort());
    int[][] cities = (int[][])Host.get(g, "cities");
    for (int i = 0; i < cities.length; ++i)
      for (int j = 0; j < cities[i].length; ++j)
        assertEquals(cities[i][j], in.readInt());
    // Ten shorts and three ints sit between the city table and the current legion, and they are
    // skipped without checks.
    in.skip(10 * 2 + 3 * 4);
    // Next come the current legion as a short, a 0 short and the int 1, then legion 0's unit as a
    // 0 byte followed by its cell x and y as bytes.
    assertEquals(g.currentLegion, in.readShort());
    assertEquals(0, in.readShort());
    assertEquals(1, in.readInt());
    Sprite unit = Host.legionUnit(g, 0);
    assertEquals(0, in.readByte());
    assertEquals(unit.state[Sprite.STATE_X], in.readByte());
    assertEquals(unit.state[Sprite.STATE_Y], in.readByte());
    // Next come the sound flag, then the counter array with its length first.
    assertEquals(Host.get(g, "soundOn"), Boolean.valueOf(in.readBoolean()));
    assertEquals(g.counters.length, in.readInt());
    for (int i = 0; i < g.counters.length; ++i)
      assertEquals(g.counters[i], in.readInt());
    // A length byte of 19 followed by 19 bytes, and an int count of 32 followed by 32 ints, are
    // skipped before the units.
    assertEquals(19, in.readByte());
    in.skip(19);
    assertEquals(32, in.readInt());
    in.skip(32 * 4);
    // The first unit is written as the int 3, two position shorts, two more bytes and twelve state
    // bytes.
    Sprite first = (Sprite)g.units.elementAt(0);
    assertEquals(3, in.readInt());
    assertEquals(first.position[0], in.readShort());
    assertEquals(first.position[1], in.readShort());
    in.skip(2);
    for (int i = 0; i < 12; ++i)
      assertEquals(first.state[i], in.readByte());
  }

  @Test(timeout = 20000)
  public void soundOffSurvivesARelaunchAndSilencesTheEffects() throws Exception
  {
    Screen screen = Host.cityWon();
    HeroGame g = screen.game;
    // After the battle the capture sound is still playing; playSelectSound stops it and starts the
    // select sound.
    assertEquals(Sound.SOUND_PLAYING, ((Sound)Host.get(g, "captureSound")).getState());
    g.playSelectSound();
    assertEquals(Sound.SOUND_STOPPED, ((Sound)Host.get(g, "captureSound")).getState());
    assertEquals(Sound.SOUND_PLAYING, ((Sound)Host.get(g, "selectSound")).getState());
    HeroGame.menuState = -1;
    g.updateFrame(-6);
    // In the options menu the sound row is toggled, turning sound off, and after returnToMenu a
    // relaunch reads soundOn as false, so playMoveSound leaves moveSound stopped.
    Host.answer(screen, new int[] { -2, -2, -2, -5 });
    g.updateFrame(0);
    g.returnToMenu();
    HeroGame h = Host.screen(Host.launch(false)).game;
    assertEquals(Boolean.FALSE, Host.get(h, "soundOn"));
    h.playMoveSound();
    assertEquals(Sound.SOUND_STOPPED, ((Sound)Host.get(h, "moveSound")).getState());
  }

  @Test(timeout = 20000)
  public void levelsRanksStepsAndMissingRows() throws Exception
  {
    HeroGame g = Host.newGame(0).game;
    // Each pair straddles a level boundary: 299 is level 0 and 300 level 1, 799 and 800 give 1 and
    // 2, 2999 gives 4, and 3000 and 9999 both give 5.
    int[] xp = { 0, 299, 300, 799, 800, 2999, 3000, 9999 };
    int[] level = { 0, 0, 1, 1, 2, 4, 5, 5 };
    for (int i = 0; i < xp.length; ++i)
      assertEquals(level[i], g.getLevelFromXp(xp[i]));
    // 1 use is still rank 0, 2 gives 1, 4 gives 2, 5 gives 3 and 88 gives 8, while 89 and 500 both
    // give 9.
    int[] uses = { 0, 1, 2, 4, 5, 88, 89, 500 };
    int[] rank = { 0, 0, 1, 2, 3, 8, 9, 9 };
    for (int i = 0; i < uses.length; ++i)
      assertEquals(rank[i], g.getSkillRank(uses[i]));
    // the slowest member sets the steps: 80 / 20 + 1
    assertEquals(5, g.getLegionSteps(33));
    short[][] heroes = (short[][])Host.get(g, "heroes");
    // Column 10 set to -1 takes heroes 34 and 36 out of hero 33's legion, and hero 33 gets item 2
    // in column 9; together these raise the steps from 5 to 7.
    heroes[34][10] = -1;
    heroes[36][10] = -1;
    heroes[33][9] = 2;
    assertEquals(7, g.getLegionSteps(33));
    // formatItem returns -1 with -1 or 10 as its second argument.
    assertEquals(-1, g.formatItem(3, -1, 6, 0, null, false));
    assertEquals(-1, g.formatItem(5, 10, 1, 0, null, false));
  }
}
