import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DarkDim extends MIDlet
{
  public Display display;
  public GameCanvas canvas;
  public GameCanvas splashCanvas;
  Thread worker;
  private static int startCount = 0;

  public void startApp() {
    // The static count survives across MIDlet restarts, so the canvas and its thread are created
    // only on the first start; later starts resume through startGame.
    if( startCount == 0 ) {
      splashCanvas = new GameCanvas(this);
      (new Thread(splashCanvas)).start();
      startCount ++;
    } else {
      startGame();
    }
  }
  
  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    canvas.exiting = true;
  }

  public final void quit() {    
    destroyApp(true);
    notifyDestroyed();
  }

  public final void startGame() {
    // Starts at most one worker thread, since worker is never reset here.
    if (worker == null) {
      worker = new Thread(canvas);
      worker.start();
    }
  }

  /** Called by the game canvas when relinking its entity list fails: the game cannot go on. */
  public final void handleError() {
    quit();
  }

  /** Turns a raw key code into the codes the game compares: -1..-7, 35, 42 and 48..57. */
  public static int minisoyoKeyConvert(int keyCode) {
    if (keyCode >= -7 && keyCode <= -1 || keyCode == 35 || keyCode == 42
        || keyCode >= 48 && keyCode <= 57) {
      return keyCode;
    }
    return 0;
  }

  /** Turns a converted key code into a game action: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8. */
  public static int minisoyoGameAction(int keyCode) {
    switch (keyCode) {
      case -1: case 50: return 1;
      case -3: case 52: return 2;
      case -4: case 54: return 5;
      case -2: case 56: return 6;
      case -5: case 53: return 8;
    }
    return 0;
  }
}
