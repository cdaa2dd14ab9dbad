/*
 * Runs hand-built script words through runScript on a fresh stage-0 game and checks what each op
 * shows or changes. A word holds its trigger in the top four bits, a state to match in the next
 * four, an op in bits 20 to 23 and an operand below them. The third and fourth arguments are the
 * current states matched against that nibble, state 0 matches any, and runScript returns false
 * when no word ran. Messages and dialog keys go through the canvas, so keys are queued before the
 * call.
 */
package Hero2;

import static org.junit.Assert.*;

import org.junit.Test;

/** The script words: trigger and state match, prompts, timers, state bytes and hiding. */
public class ScriptTest
{
  static int word(int trigger, int state, int op, int operand)
  {
    // The operand is not masked and must fit in 20 bits; triggers of 8 and above set the sign bit.
    // For example word(4, 2, 0, 1 << 10) = 0x40000000 + 0x02000000 + 0x400 = 0x42000400.
    return trigger << 28 | state << 24 | op << 20 | operand;
  }

  @Test(timeout = 20000)
  public void wordsRunOnTheirTriggerAndState() throws Exception
  {
    Screen screen = Host.newGame(0);
    HeroGame g = screen.game;
    String[] msgs = { "a", "b", "c" };
    // any state; species state 2; level state 3 (bit 27)
    int[] words = { word(4, 0, 0, 0), word(4, 2, 0, 1 << 10), 1 << 27 | word(4, 3, 0, 2 << 10) };
    screen.showMessage("-", null);
    // Trigger 5 matches no word, so nothing runs and "-" stays.
    assertFalse(g.runScript(words, 5, 1, 1, msgs, null));
    assertEquals("-", Host.lastText(screen));
    // When several words match, the text left is the last one run: "b" for state 2, "c" for the
    // level state 3.
    assertTrue(g.runScript(words, 4, 1, 1, msgs, null));
    assertEquals("a", Host.lastText(screen));
    g.runScript(words, 4, 2, 1, msgs, null);
    assertEquals("b", Host.lastText(screen));
    g.runScript(words, 4, 1, 3, msgs, null);
    assertEquals("c", Host.lastText(screen));
    // state 7 is a level without data: nothing runs
    screen.showMessage("-", null);
    assertFalse(g.runScript(words, 4, 7, 1, msgs, null));
    assertEquals("-", Host.lastText(screen));
  }

  @Test(timeout = 20000)
  public void promptWithoutAskingTakesNoAndACancelledChoiceRunsNothing() throws Exception
  {
    Screen screen = Host.newGame(0);
    HeroGame g = screen.game;
    String[] msgs = { "ask", "yes", "no", "pick\nx\ny" };
    // Op 11 with operand 1 runs the trigger 10 words even though -5 is queued, so "no" is shown.
    int[] words = { word(4, 0, 11, 1), word(9, 0, 0, 1 << 10), word(10, 0, 0, 2 << 10) };
    Host.answer(screen, new int[] { -5 });
    g.runScript(words, 4, 1, 1, msgs, null);
    assertEquals("no", Host.lastText(screen));
    // Op 12 offers the lines of message 3 as a choice: -7 cancels it, leaving "pick" and running
    // no trigger 11 word, while -5 runs that word and shows "yes".
    int[] choice = { word(4, 0, 12, 3 << 14), word(11, 0, 0, 1 << 10) };
    Host.answer(screen, new int[] { -7 });
    g.runScript(choice, 4, 1, 1, msgs, null);
    assertEquals("pick", Host.lastText(screen));
    Host.answer(screen, new int[] { -5 });
    g.runScript(choice, 4, 1, 1, msgs, null);
    assertEquals("yes", Host.lastText(screen));
  }

  @Test(timeout = 20000)
  public void levelTimerRunsTriggerEightWhenItRunsOut() throws Exception
  {
    Screen screen = Host.newGame(0);
    HeroGame g = screen.game;
    // Op 2 with operand 3 sets the level timer, read as packedStat(5), to 3; it drops once per
    // frame, and on the third frame it reaches 0 and runs the trigger 8 word, which shows message
    // 3.
    g.levelSetups[0] = new int[] { word(4, 0, 2, 3), word(8, 0, 0, 3 << 10) };
    g.runScript(g.levelSetups[0], 4, 1, 1, g.messages[0], null);
    assertEquals(3, g.packedStat(5, 0, false));
    screen.showMessage("-", null);
    g.updateFrame(0);
    g.updateFrame(0);
    assertEquals("-", Host.lastText(screen));
    g.updateFrame(0);
    assertEquals(0, g.packedStat(5, 0, false));
    assertEquals(g.messages[0][3], Host.lastText(screen));
    // the same word in another script starts the other timer, on a unit its own countdown
    g.runScript(new int[] { word(4, 0, 2, 9) }, 4, 1, 1, g.messages[0], null);
    assertEquals(9, g.packedStat(4, 0, false));
    Sprite unit = Host.legionUnit(g, 0);
    g.runScript(new int[] { word(4, 0, 2, 5) }, 4, 1, 1, g.messages[0], unit);
    // The same op with a unit writes 5 into the unit's position[2], while the plain call set
    // packedStat(4).
    assertEquals(5, unit.position[2]);
  }

  @Test(timeout = 20000)
  public void stateWordWritesTheByteAndHideWordHidesTheSpecies() throws Exception
  {
    HeroGame g = Host.newGame(0).game;
    // 16 << 4 | 5 = 261 puts the byte index 16 above the low four bits and the value 5 in them.
    g.runScript(new int[] { word(4, 0, 3, 16 << 4 | 5) }, 4, 1, 1, g.messages[0], null);
    assertEquals(5, g.tileByte(-1, 16, 0, false));
    Sprite self = Host.legionUnit(g, 0);
    assertNotNull(g.findCollision(23 * 24 + 12, 13 * 24 + 12, 10, 10, self, true));
    // Op 8 with operand 10 sets state byte 10 to 1, and the unit at (23,13), found before, no
    // longer collides.
    g.runScript(new int[] { word(4, 0, 8, 10) }, 4, 1, 1, g.messages[0], null);
    assertEquals(1, g.tileByte(-1, 10, 0, false));
    assertNull(g.findCollision(23 * 24 + 12, 13 * 24 + 12, 10, 10, self, true));
  }
}
