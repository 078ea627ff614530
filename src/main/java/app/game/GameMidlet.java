package app.game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The display and both canvases are statics, built once by startApp and kept across a resume.
 */
public class GameMidlet extends MIDlet
{

    // display
    public static Display display;
    // game screen
    public static GameCanvas gameCanvas;
    // menu screen
    public static MenuCanvas menuCanvas;

  // start (also called to resume after pauseApp)
  public void startApp()
  {
// a resume keeps the game already built
      if (menuCanvas != null)
          return;
      display = Display.getDisplay(this);
      // the game canvas comes first, since the menu reads its state
      gameCanvas = new GameCanvas();
      menuCanvas = new MenuCanvas(this);
      // show splash; the menu thread goes on to the main menu
      display.setCurrent(menuCanvas);
  }

  public void pauseApp()
  {
  }

  public void destroyApp(boolean unconditional)
  {
  }

  // end the midlet
  public void exitGame()
  {
      // This ends the MIDlet without calling destroyApp, which is empty anyway.
      notifyDestroyed();
  }

}
