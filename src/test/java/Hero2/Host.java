package Hero2;

import com.fourthpass.billing.midp.TrialOnLaunches;

import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;
import org.microemu.util.MemoryRecordStoreManager;

/**
 * Runs the MIDlet on the emulator without a window. The trial stand-in is set by the test's own
 * call; the canvas is shown by CatMID, then its frame loop is stopped so that a test steps the
 * game frame by frame, with the keys for its dialogs queued on the canvas first.
 */
final class Host
{
  private static boolean wired;

  static synchronized void wire()
  {
    if (wired)
      return;
    EmulatorContext ctx = new EmulatorContext()
    {
      final DisplayComponent dc = new NoUiDisplayComponent();
      final InputMethod im = new J2SEInputMethod();
      final DeviceDisplay dd = new J2SEDeviceDisplay(this);
      final FontManager fm = new J2SEFontManager();

      public DisplayComponent getDisplayComponent() { return dc; }
      public InputMethod getDeviceInputMethod() { return im; }
      public DeviceDisplay getDeviceDisplay() { return dd; }
      public FontManager getDeviceFontManager() { return fm; }
      public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
      public boolean platformRequest(String url) { return false; }
    };
    Common common = new Common(ctx);
    common.setRecordStoreManager(new MemoryRecordStoreManager());
    J2SEDevice device = new J2SEDevice();
    device.init(ctx);
    common.setDevice(device);
    wired = true;
  }

  /** A new launch of the MIDlet; the record store is kept unless wiped. */
  static CatMID launch(boolean trialExpired) throws Exception
  {
    wire();
    // A launch starts a new process on the phone: the check has not passed yet.
    java.lang.reflect.Field passed = CatMID.class.getDeclaredField("isMasTrialStarted");
    passed.setAccessible(true);
    passed.set(null, Boolean.FALSE);
    TrialOnLaunches.setTrialExpired(trialExpired);
    MIDletBridge.setThreadMIDletContext(null);
    CatMID midlet = new CatMID();
    MIDletBridge.setCurrentMIDlet(midlet);
    MIDletBridge.getMIDletAccess(midlet).startApp();
    return midlet;
  }

  static void wipeStore()
  {
    wire();
    ((MemoryRecordStoreManager)MIDletBridge.getRecordStoreManager()).deleteStores();
  }

  /** The canvas of a launch that passed the check, with its loop stopped. */
  static Screen screen(CatMID midlet) throws Exception
  {
    Screen screen = running(midlet);
    screen.release();
    screen.thread.join(2000);
    return screen;
  }

  /** The canvas of a launch that passed the check, its loop running the title menu. */
  static Screen running(CatMID midlet) throws Exception
  {
    Screen screen = null;
    for (int i = 0; i < 200 && (screen == null || screen.game == null || screen.thread == null); ++i)
    {
      Displayable d = Display.getDisplay(midlet).getCurrent();
      if (d instanceof Screen)
        screen = (Screen)d;
      Thread.sleep(10);
    }
    return screen;
  }

  /** A fresh game of the given stage, after its intro, with the map loaded. */
  static Screen newGame(int stage) throws Exception
  {
    wipeStore();
    Screen screen = screen(launch(false));
    HeroGame game = screen.game;
    ((java.util.Random)get(game, "random")).setSeed(7);
    game.startNewGame();
    screen.setGame(game);
    for (int i = 0; i < stage; ++i)
      game.updateFrame(-2);
    game.updateFrame(-5);
    game.updateFrame(0);
    return screen;
  }

  /** Waits up to five seconds for the loop to reach what the test waits for. */
  static boolean await(java.util.concurrent.Callable done) throws Exception
  {
    for (int i = 0; i < 500 && !Boolean.TRUE.equals(done.call()); ++i)
      Thread.sleep(10);
    return Boolean.TRUE.equals(done.call());
  }

  /** A game of stage 0 whose legion has just won city 0 and stands in its menu. */
  static Screen cityWon() throws Exception
  {
    Screen screen = newGame(0);
    answer(screen, new int[] { -5 });
    bump(screen.game, 0, 21, 15, -3);
    fight(screen);
    return screen;
  }

  /** Queues the answers of the dialogs that the next frame opens. */
  static void answer(Screen screen, int[] keys)
  {
    for (int i = 0; i < keys.length; ++i)
      screen.keyPressed(keys[i]);
  }

  /** One key, then the frames that finish the legion's step. */
  static void walk(HeroGame game, int key)
  {
    game.updateFrame(key);
    for (int i = 0; i < 6; ++i)
      game.updateFrame(0);
  }

  /** Attacks with every hero until the battle is over. */
  static void fight(Screen screen)
  {
    HeroGame game = screen.game;
    for (int i = 0; i < 3000 && HeroGame.menuState == 14; ++i)
    {
      if (HeroGame.phase == 0)
        screen.keyPressed(-5);
      game.updateFrame((HeroGame.phase == 1 || HeroGame.phase == 3) ? -5 : 0);
    }
  }

  /** The text of the last dialog the canvas showed. */
  static String lastText(Screen screen) throws Exception
  {
    String[] lines = (String[])get(screen, "dialogLines");
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < lines.length; ++i)
      sb.append(lines[i]);
    return sb.toString();
  }

  static Object get(Object o, String name) throws Exception
  {
    java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f.get(o);
  }

  static void set(Object o, String name, Object value) throws Exception
  {
    java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
    f.setAccessible(true);
    f.set(o, value);
  }

  static Sprite legionUnit(HeroGame game, int legion)
  {
    for (int i = 0; i < game.units.size(); ++i)
    {
      Sprite s = (Sprite)game.units.elementAt(i);
      if (s.frames != null && s.getBehaviour() == legion)
        return s;
    }
    return null;
  }

  /** Puts the legion's unit at x, y facing the way the key walks, and presses the key. */
  static void bump(HeroGame game, int legion, int x, int y, int key)
  {
    Sprite unit = legionUnit(game, legion);
    unit.initialize(x, y, unit.frames, unit.packed, 0, null);
    unit.setState((key == -3) ? 0 : (key == -4) ? 1 : (key == -1) ? 2 : 3, 0);
    game.updateFrame(key);
  }
}
