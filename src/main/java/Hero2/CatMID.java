/*
 * Launches the game: startApp runs the launch-count trial check until it has once passed, then
 * shows the Screen canvas. The constructor stores the running MIDlet in a static field so that the
 * static quit can release the canvas and end the application from any other code.
 */
package Hero2;

import com.fourthpass.billing.midp.TrialOnLaunches;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

/**
 * Entry point of the game.  After the launch trial check this MIDlet shows
 * the game canvas {@link Screen}.
 */
public class CatMID extends MIDlet {
    private static boolean isMasTrialStarted;
    private Screen canvas;
    private static CatMID instance;

    public CatMID() {
        canvas = new Screen();
        instance = this; // 静的参照を取得
    }

    protected void startApp() throws MIDletStateChangeException {
        // The static flag keeps the trial check from running again when startApp is called a
        // second time, for example after a pause.
        if (!isMasTrialStarted)
        {
            if (TrialOnLaunches.expirationOnLaunches(this))
            {
                return;
            }else  {
                isMasTrialStarted = true;
                TrialOnLaunches.setIsCheckedExpiration();
            }
        }
        startGame();
    }
    public final void startGame() {
        if (canvas == null)
            canvas = new Screen();
        Display.getDisplay(this).setCurrent(canvas);
    }

 public static final void quit()
{
	instance.destroyApp(true);
	instance.notifyDestroyed();
	instance = null;
}

    public final void pauseApp() {
    }
    public final void destroyApp(boolean unconditional) {
        canvas.release();
    }
}
