/*
 * Runs the application lifecycle. The constructor builds the shared canvas and game-loop
 * singletons and starts the loop on its own thread. startApp, pauseApp and destroyApp record the
 * phase in the static state field, which is -1 before start, then 0, 1 or 2.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class CMIDlet extends MIDlet {
  public static GameCanvas gameLoop;
  public static GameMain canvas;
  public static int state;
  public static CMIDlet instance;

  public CMIDlet() {
    state = -1;
    instance = this;
    RandomSource.resetSeed();
    canvas = GameMain.getInstance();
    gameLoop = GameCanvas.getInstance();
    // The pause list uses the labels of continue (29), the volume item (11), help (7) and exit (9).
    GameState2.pauseItems = new byte[][] { Resources.getText(29), Resources.getText(11), Resources.getText(7), Resources.getText(9) };
    new Thread(gameLoop).start();
  }

  public void startApp() {
    state = 0;
    Display.getDisplay(this).setCurrent(canvas);
    canvas.setFullScreenMode(true);
  }

  public void pauseApp() {
    state = 1;
  }

  public void destroyApp(boolean unconditional) {
    state = 2;
    SoundPlayer.stopSound();
    // On exit, sound stops and the current screen is resolved and prepared before the record store
    // closes.
    GameCanvas.prepareScreenLoad(gameLoop.resolveScreen(gameLoop.currentScreen));
    RecordStoreHolder.closeStore();
    notifyDestroyed();
  }
}
