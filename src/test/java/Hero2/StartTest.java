/*
 * Launches the MIDlet through Host and checks the trial check and the title menu while the
 * canvas's own loop thread runs. Host.await polls fields that this thread changes, and release
 * stops the loop once a test is done with it.
 */
package Hero2;

import static org.junit.Assert.*;

import org.junit.Test;

/** Jobs 1 and 2: the trial check, then the title menu. */
public class StartTest
{
  @Test(timeout = 20000)
  public void expiredTrialKeepsTheCanvasHidden() throws Exception
  {
    // An expired trial never shows the canvas, so it is read from the MIDlet's field; 300 ms later
    // it still has no thread and no game.
    Screen canvas = (Screen)Host.get(Host.launch(true), "canvas");
    Thread.sleep(300);
    assertNull(canvas.thread);
    assertNull(canvas.game);
  }

  @Test(timeout = 20000)
  public void passedTrialShowsTheTitleMenu() throws Exception
  {
    final Screen screen = Host.running(Host.launch(false));
    assertTrue(screen.title);
    assertTrue(Host.await(() -> (Integer)Host.get(screen, "dialogKind") == 3));
    screen.release();
  }

  @Test(timeout = 20000)
  public void newGameOpensTheHeroPicker() throws Exception
  {
    Host.wipeStore();
    final Screen screen = Host.running(Host.launch(false));
    screen.keyPressed(-5);
    // After -5 the loop leaves the title and packedStat(0, 0) reads 5, the hero picker, which
    // becomes 4 once a stage is picked.
    assertTrue(Host.await(() -> !screen.title && screen.game.packedStat(0, 0, false) == 5));
    screen.release();
  }

  @Test(timeout = 20000)
  public void continueWithNothingSavedStaysOnTheTitle() throws Exception
  {
    Host.wipeStore();
    final Screen screen = Host.running(Host.launch(false));
    // continue, yes to its confirm, then close the message that nothing was saved
    Host.answer(screen, new int[] { -2, -5, -5, -5 });
    // keyCount back at 0 shows the loop has used all four queued keys, and only then are the title
    // and its dialog checked.
    assertTrue(Host.await(() -> (Integer)Host.get(screen, "keyCount") == 0 && screen.title
        && (Integer)Host.get(screen, "dialogKind") == 3));
    screen.release();
  }

  @Test(timeout = 20000)
  public void exitEndsTheMidlet() throws Exception
  {
    final Screen screen = Host.running(Host.launch(false));
    Host.answer(screen, new int[] { -1, -5 });
    // -1 then -5 choose exit, after which the canvas thread ends.
    assertTrue(Host.await(() -> !screen.thread.isAlive()));
  }
}
