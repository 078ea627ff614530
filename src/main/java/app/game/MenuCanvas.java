package app.game;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class MenuCanvas extends Canvas implements Runnable, CommandListener
{

    private Image logoImage;
    private Image highscoreIcon;
// menu data    
    private final String recordName = "emdb";
    private final String mainMenuItems[] = new String[] 
    {
      "Start Game",
      "Settings",
      "Instructions",
      "Highscore",
      "Exit"
    };

    private final String settingsItems[] = new String[] 
    {
      "Vibration",
      "Sounds",
      "Back"
    };

    private final String onOffItems[] = new String[] 
    {
      "On",
      "Off"
    };

    // program state
    // 0 - splash
    // 1 - menu
    // 2 - settings
    // 3 - instructions
    // 4 - vibration
    // 5 - sounds
    private int state = 0;

    // thread
    Thread thread;
    // midlet
    GameMidlet midlet;
    // main screen
    public List mainMenu;
    // settings screen
    private List settingsMenu;
    // vibration screen
    private List vibrationMenu;
    // sound screen
    private List soundsMenu;
    // instructions screen
    private Form instructionsForm;
    // back cmd
    private Command backCommand = new Command("Back", Command.BACK, 1);
    
    // settings state (vibration, sounds)
    private boolean settingValues[] = new boolean[2];

    // menu selections
    public int settingsSelection = 0;
    public int vibrationSelection = 0;
    public int soundSelection = 0;

    // highscore
    public int highscore = 0;
    private Alert highscoreAlert;

    
  // constructor
  public MenuCanvas(GameMidlet midlet)
  {
      // The midlet is kept only for exitGame.
      this.midlet = midlet;
        // create main menu
      mainMenu = new List("EuroMan - Demo", Choice.IMPLICIT, mainMenuItems, null);
      mainMenu.setCommandListener(this);
      // create all screens
      buildScreens();
      // vibration and sounds start enabled
      settingValues[1] = settingValues[0] = true;
      // load logo image
      try
      {
          logoImage = Image.createImage("/img/logo.png");
          highscoreIcon = Image.createImage("/img/euroman.png");
      }
      catch (Exception e)
      {
          // A missing image is tolerated: paint skips a null logo and the highscore alert shows
          // without an icon.
          System.out.println(e);
      }
      // load highscore
      loadHighscore();
      // launch menu system on separate thread
      thread = new Thread(this);
      // The thread returns to the menu after the splash, keeping the constructor from blocking.
      thread.start();
  }

  // build screens
  private void buildScreens()
  {
      // set menu state
      if (GameMidlet.gameCanvas.gameState == 6)
          mainMenu.set(0, "Continue", null);
      else
          mainMenu.set(0, "Start Game", null);
      // create instructions screen
      instructionsForm = new Form("Instructions");
      instructionsForm.append("This is a demo version of the EuroMan game. Only one level is available at this point.\n\nYour goal is to help EuroMan to collect coins, cherries and apples. \nKeys:\nLEFT/RIGHT(4/6) - move left/right\nUP(2) - jump\n(1/3) - jump to the left/right\nOK(5) - throw boomerang.\n\nIf you have any questions concerning the licensing full version of the game, write us : licensing@gamestudio.example\n(C) GAMESTUDIO 2003");
      instructionsForm.addCommand(backCommand);
      instructionsForm.setCommandListener(this);
      // create settings screen
      settingsMenu = new List("Settings", Choice.IMPLICIT, settingsItems, null);
      // Reapplies the index saved by captureSelections so the cursor returns to the last choice.
      settingsMenu.setSelectedIndex(settingsSelection, true);
      settingsMenu.setCommandListener(this);
      // create vibration screen
      vibrationMenu = new List("Vibration", Choice.IMPLICIT, onOffItems, null);
      vibrationMenu.setSelectedIndex(vibrationSelection, true);
      vibrationMenu.setCommandListener(this);
      // create sounds screen
      soundsMenu = new List("Sounds", Choice.IMPLICIT, onOffItems, null);
      soundsMenu.setSelectedIndex(soundSelection, true);
      soundsMenu.setCommandListener(this);
  }

  // delete all screens (free memory)
  private void captureSelections()
  {
      // After this call the settings, vibration, sound and instructions screens are null;
      // showMainMenu must rebuild them before state 2 to 5 is used again.
      instructionsForm = null;
      // The selected indexes are saved before the lists are dropped so buildScreens can restore
      // them when the menu is shown again.
      settingsSelection = settingsMenu.getSelectedIndex();
      settingsMenu = null;
      vibrationSelection = vibrationMenu.getSelectedIndex();
      vibrationMenu = null;
      soundSelection = soundsMenu.getSelectedIndex();
      soundsMenu = null;
  }

  // load highscore from rms
  public void loadHighscore()
  {
      RecordStore rs = null;
      try
      {
          rs = RecordStore.openRecordStore(recordName, true);
          if (rs.getNumRecords() > 0)
          {
              // Record order from an unsorted enumeration is unspecified, which is only safe
              // because saveHighscore keeps a single record.
              byte data[] = rs.enumerateRecords(null, null, false).nextRecord();
              // The score is stored as two bytes, high byte first; masking with 0xFF undoes Java's
              // signed byte, so bytes 0x01,0x2C give 1*256+44 = 300.
              highscore = (data[0] & 0xFF) * 256 + (data[1] & 0xFF);
              data = null;
          }
          // Any read or parse error skips the close and leaves highscore at its previous value.
          rs.closeRecordStore();
          rs = null;
      }
      catch (Exception e)
      {
      }
  }

  // save highscore to rms
  public void saveHighscore(int h)
  {
// if current highscore is beaten
      if (h > highscore)
      {
          // The in-memory value is updated before writing, so a failed write still keeps the new
          // score for this session but not after restart.
          highscore = h;
          try
          {
              // Deleting the whole store first leaves exactly one record, so loadHighscore can
              // read the first record it enumerates; failure here (no store yet) is ignored.
              RecordStore.deleteRecordStore(recordName);
          }
          catch (Exception e)
          {
          }
          RecordStore rs = null;
          try
          {
              rs = RecordStore.openRecordStore(recordName, true);
              byte data[] =
              {
                  (byte)(h / 256), (byte)(h % 256)
              };
              rs.addRecord(data, 0, data.length);
              rs.closeRecordStore();
              data = null;
              rs = null;
          }
          catch (Exception e)
          {
              // A failed add still closes the store, so the next save can delete it.
              try
              {
                  if (rs != null)
                      rs.closeRecordStore();
              }
              catch (Exception e2)
              {
              }
          }
      }
  }

  // show main menu
  public void showMainMenu()
  {
      buildScreens();
      GameMidlet.display.setCurrent(mainMenu);
  }

  // paint
  public void paint(Graphics g)
  {
// splash is shown only at start
      if (state == 0)
          if (logoImage != null)
              g.drawImage(logoImage, (this.getWidth() - logoImage.getWidth()) / 2, 
            (this.getHeight() - logoImage.getHeight()) / 2, 0);
  }

  // show current screen
  public void showCurrentScreen()
  {
// use current state to determine which screen to show
    
    
      switch (state)
      {
          case 1:
              GameMidlet.display.setCurrent(mainMenu);
              break;
          case 2:
              // update settings items with their current values
              for (int i = 0; i < 2; i++)
                  settingsMenu.set(i, settingsItems[i] + " " + (settingValues[i] ? "on" : "off"), null);
              // show settings screen
              GameMidlet.display.setCurrent(settingsMenu);
              break;
          case 3:
              GameMidlet.display.setCurrent(instructionsForm);
              break; 
          case 4:
              GameMidlet.display.setCurrent(vibrationMenu);
              break; 
          case 5:
              GameMidlet.display.setCurrent(soundsMenu);
              break;
      }
  }

  // implementation of the CommandListener interface
  public void commandAction(Command c, Displayable d)
  {
// determine action by current state
      switch (state)
      {
// main menu
          case 1:
// Select
              if (c == List.SELECT_COMMAND)
              {
                  // Starting or resuming the game does not change state, so the menu stays in
                  // state 1 for when showMainMenu returns to it.
                  int selection = mainMenu.getSelectedIndex();
                  if (selection == 0)
                  {
// capture current selections in menu
                      captureSelections();
                      // start level (or resume if already)
                      GameMidlet.gameCanvas.startLevel();
                      // switch to game canvas
                      GameMidlet.display.setCurrent(GameMidlet.gameCanvas);
                  }
// Settings
                  else if (selection == 1)
                      state = 2;
// Instructions
                  else if (selection == 2)
                      state = 3;
                  else if (selection == 3)
                  {
// Highscore
                      highscoreAlert = new Alert("Highscore", "Highscore is " + Integer.toString(highscore), highscoreIcon, AlertType.INFO);
                      // The alert closes after 2000 ms and the display returns to the screen that
                      // was current before it.
                      highscoreAlert.setTimeout(2000);
                      GameMidlet.display.setCurrent(highscoreAlert);
                  }
// Exiting...
                  else if (selection == 4)
                      midlet.exitGame();
// update screen
                  // if current state has changed
                  if (state == 2 || state == 3)
                      // update screen
                      showCurrentScreen();
              }
              break;
          case 2:
// Vibration
              if (c == List.SELECT_COMMAND)
              {
                  int selection = settingsMenu.getSelectedIndex();
                  if (selection == 0)
                      state = 4;
// Sounds
                  else if (selection == 1)
                      state = 5;
// Back
                  else if (selection == 2)
                      state = 1;
// update screen
                  showCurrentScreen();
              }
              break;
          // instructions
          case 3:
              // The instructions form only carries the Back command, so any command here returns
              // to the main menu.
              state = 1;
              showCurrentScreen();
              break;
          // vibration
          case 4:
              // Index 0 of onOffItems is "On", so the setting is true only when "On" is chosen.
              settingValues[0] = vibrationMenu.getSelectedIndex() == 0;
              state = 2;
              showCurrentScreen();
              break;
          // sounds
          case 5:
              settingValues[1] = soundsMenu.getSelectedIndex() == 0;
              state = 2;
              showCurrentScreen();
              break;
      }
  }

  // implementation of the Runnable interface
  public void run()
  {
// show splash for 3 secs
      try
      {
          // An interrupted sleep just shortens the splash; startup continues either way.
          Thread.sleep(3000);
      }
      catch (Exception e)
      {
      }
// unload splash for better memory usage
      logoImage = null;
// go to main menu
      state = 1;
      // The menu is shown before the game buffers are built, so the user sees it without waiting
      // for that allocation.
      showCurrentScreen();
// create all game buffers
      GameMidlet.gameCanvas.createBuffers();
  }

}
