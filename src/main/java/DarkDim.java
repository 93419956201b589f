import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class DarkDim extends MIDlet
{
  public Display display;
  public GameCanvas loop;
  Thread worker;
  private static int startCount = 0;

  public void startApp() {
    // The static count survives across MIDlet restarts, so the canvas and its thread are created
    // only on the first start; later starts resume through startWorker.
    if( startCount == 0 ) {
      GameCanvas loop = new GameCanvas(this);
      (new Thread(loop)).start();
      startCount ++;
    } else {
      startWorker();
    }
  }
  
  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
    loop.errorShown = true;
  }

  public final void exitApp() {    
    destroyApp(true);
    notifyDestroyed();
  }

  public final void startWorker() {
    // Starts at most one worker thread, since worker is never reset here.
    if (worker == null) {
      worker = new Thread(loop);
      worker.start();
    }
  }
}
