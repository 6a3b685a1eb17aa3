/*
 * Lifecycle entry point: the first startApp builds one canvas, shows it and runs it on its own
 * thread; later starts only show it again, and pause and destroy forward to static canvas calls.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class pacmanparty extends MIDlet {
  private static PacmanCanvas game;
  private static Display display;

  public final void startApp() {
    // Game is static, so the canvas and its thread are created only once.
    if (game == null) {
      display = Display.getDisplay(this);
      game = new PacmanCanvas(this, display);
      display.setCurrent(game);
      new Thread(game).start();
    } else {
      display = Display.getDisplay(this);
      display.setCurrent(game);
    }
  }

  public final void pauseApp() {
    if (PacmanCanvas.pauseGapMs <= 0 && game != null) PacmanCanvas.pauseGame();
  }

  public final void destroyApp(boolean unconditional) {
    if (game != null) {
      // The unconditional flag is ignored; the loop stops either way.
      PacmanCanvas.stopGameLoop();
    }
  }

}
