import javax.microedition.lcdui.Canvas;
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
    if (keyCode >= -7 && keyCode <= -1 || keyCode == Canvas.KEY_POUND || keyCode == Canvas.KEY_STAR
        || keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
      return keyCode;
    }
    return 0;
  }

  /** Turns a converted key code into a game action: the arrows and 2, 4, 6, 8 and 5. */
  public static int minisoyoGameAction(int keyCode) {
    switch (keyCode) {
      case -1: case Canvas.KEY_NUM2: return Canvas.UP;
      case -3: case Canvas.KEY_NUM4: return Canvas.LEFT;
      case -4: case Canvas.KEY_NUM6: return Canvas.RIGHT;
      case -2: case Canvas.KEY_NUM8: return Canvas.DOWN;
      case -5: case Canvas.KEY_NUM5: return Canvas.FIRE;
    }
    return 0;
  }
}
