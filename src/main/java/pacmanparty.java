import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class pacmanparty extends MIDlet {
  private static b game;
  private static Display display;

  public final void startApp() {
    // startApp runs again after every resume; only the first call builds the game and starts its
    // single thread.
    if (game == null) {
      display = Display.getDisplay(this);
      game = new b(this, display);
      display.setCurrent(game);
      new Thread(game).start();
    } else {
      display = Display.getDisplay(this);
      display.setCurrent(game);
    }
  }

  public final void pauseApp() {
    if (b.a_21 <= 0 && game != null) b.c_3();
  }

  public final void destroyApp(boolean unconditional) {
    if (game != null) {
      b.d();
    }
  }

}
