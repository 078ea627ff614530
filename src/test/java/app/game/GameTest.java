/*
 * Integration tests that boot the game once in MicroEmulator's headless host and then share that
 * one running MIDlet, its canvases and its record store across all tests. Helpers read the game's
 * private fields by reflection and feed key codes straight into the game canvas. Menu choices are
 * dispatched by calling MenuCanvas.commandAction directly. Because the game thread runs on its own
 * in real time, each step polls with waitFor until the expected field values or screen appear.
 * Later tests rely on state earlier ones leave behind, such as the highscore of 11 stored by t07
 * and read back in t11.
 */
package app.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs GameMidlet once in MicroEmulator's headless host (in-memory record store) and drives it
 * as a player would: menus through commandAction, the game through the phone's key codes. The
 * game thread runs in real time, so every step waits for what the game shows. The MIDlet lives
 * for the whole run, so the tests go in name order and Exit comes last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameTest {
   // level /l/l0: ground y 40 with a gap at 1000..1040, kind-2 item at x 150 (y 70), platform
   // 300..396 (underside y 80) with a type-0 block at 376, stair at 396 (top y 88), enemies at
   // 700 and 1500 (range 40)
   static final int GROUND = 40, STAIR_STOP = 388, ENEMY_START = 700;
   /**
    * The KEY values are the MIDP numeric key codes for the keys 1 to 6 (49 is KEY_NUM1); the tests
    * use 4 and 6 to walk, 2 to jump, 1 and 3 to jump diagonally and 5 to throw.
    */
   static final int KEY1 = 49, KEY2 = 50, KEY3 = 51, KEY4 = 52, KEY5 = 53, KEY6 = 54;
   /**
    * Negative raw codes are passed to keyPressed unchanged; in these tests RAW_UP pauses to the
    * main menu and RAW_RIGHT toggles game state 1 and 6 while the game screen stays shown.
    */
   static final int RAW_UP = -1, RAW_LEFT = -3, RAW_RIGHT = -4;

   /**
    * The first screen the display shows, captured before the menu thread moves on; t01 checks it
    * is the menu canvas, the splash.
    */
   static Displayable splashSeen;

   @BeforeClass
   public static void startMidlet() throws Exception {
      // The system class loader flag keeps the MIDlet in the same class loader as the test, so the
      // static fields of GameMidlet read here are the ones the running MIDlet sets.
      Headless.main(new String[] { "--usesystemclassloader", "app.game.GameMidlet" });
      // startApp runs on the emulator's thread, so the display and its first screen appear some
      // time after main returns.
      waitFor("display", () -> GameMidlet.display != null && GameMidlet.display.getCurrent() != null);
      splashSeen = GameMidlet.display.getCurrent();
   }

   static GameCanvas game() {
      return GameMidlet.gameCanvas;
   }

   static MenuCanvas menu() {
      return GameMidlet.menuCanvas;
   }

   static Displayable current() {
      return GameMidlet.display.getCurrent();
   }

   static void waitFor(String what, BooleanSupplier condition) {
      // Every wait gives up after 60 seconds with an AssertionError naming what it waited for;
      // until then it polls every 2 ms.
      long end = System.currentTimeMillis() + 60000;
      while (!condition.getAsBoolean()) {
         if (System.currentTimeMillis() > end) {
            throw new AssertionError("timed out waiting for " + what);
         }
         try {
            Thread.sleep(2);
         } catch (InterruptedException e) {
            throw new AssertionError(e);
         }
      }
   }

   static Object read(Object owner, String name) {
      try {
         // getDeclaredField looks only at fields declared by the object's own class, not its
         // superclasses, and setAccessible opens private fields.
         Field f = owner.getClass().getDeclaredField(name);
         f.setAccessible(true);
         return f.get(owner);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   static int get(String name) {
      // Unboxes to int, so naming a non-Integer field fails with a ClassCastException.
      return (Integer) read(game(), name);
   }

   static int[] enemyA() {
      // The first enemy of the first group; the tests read it as int slots, with [0] its x and [5]
      // its dying state (0 alive, above 0 dying, -1 gone).
      return ((int[][][]) read(game(), "enemies"))[0][0];
   }

   /** Chooses a list item and waits for the screen it shows; returns that screen. */
   static Displayable select(List list, int index) {
      // Selection is set before the command is sent because the menu acts on the list's selected
      // index.
      list.setSelectedIndex(index, true);
      menu().commandAction(List.SELECT_COMMAND, list);
      // If the choice leaves the same list on screen, this wait runs into the 60-second timeout.
      waitFor("next screen", () -> current() != list);
      return current();
   }

   static String[] items(List list) {
      String[] s = new String[list.size()];
      for (int i = 0; i < s.length; ++i) {
         s[i] = list.getString(i);
      }
      return s;
   }

   static void tap(int key) {
      // Press and release arrive back to back on the test thread, so only what keyPressed itself
      // changes takes effect.
      game().keyPressed(key);
      game().keyReleased(key);
   }

   /** Ends any game in progress the way game over does, and shows the main menu. */
   static void mainMenuWithoutGame() throws Exception {
      // State 0 is what game over leaves (see t06); setting it directly and showing the menu
      // stands in for losing all lives.
      if (game().gameState != 0) {
         game().gameState = 0;
         // Gives the real-time game thread time to see state 0 before the menu changes the
         // display.
         Thread.sleep(100);
         menu().showMainMenu();
      }
      waitFor("main menu", () -> current() == menu().mainMenu);
   }

   static void newGame() throws Exception {
      mainMenuWithoutGame();
      // Entry 0 is Start Game while no game is paused (t08 shows it reads Continue when one is).
      select(menu().mainMenu, 0);
      waitFor("play", () -> game().gameState == 1);
   }

   static void walk(int key, BooleanSupplier until) {
      // The key stays held until the condition holds, so the player may overshoot the target by a
      // few steps.
      game().keyPressed(key);
      waitFor("walk", until);
      game().keyReleased(key);
   }

   static void waitStill() {
      // A jumpStep of 10 is the value it holds while the player stands on the ground, as these
      // tests use it.
      waitFor("standing still", () -> get("horizontalSpeed") == 0 && get("jumpStep") == 10
            && !(Boolean) read(game(), "falling"));
   }

   /** Jumps onto the platform from the left, walks over the stair and drops to the ground past it. */
   static void overPlatformAndStair() {
      game().keyPressed(KEY6);
      // Jumping from x 230 while still holding right carries the player over the 300..396
      // platform's left edge.
      waitFor("run-up", () -> get("playerX") >= 230);
      tap(KEY2);
      // y 88 is the top of both the platform and the stair, so only x tells the two phases apart;
      // 396 is where the stair begins.
      waitFor("carried by the platform", () -> get("playerY") == 88 && get("playerX") < 396);
      waitFor("carried by the stair", () -> get("playerY") == 88 && get("playerX") >= 396);
      // x above 417 means the player has walked off the stair's far side and fallen back to the
      // ground at y 40.
      waitFor("dropped past the stair", () -> get("playerY") == GROUND && get("playerX") > 417);
      game().keyReleased(KEY6);
   }

   /** A new game, with the player standing a little before the first enemy's range. */
   static void newGameNearFirstEnemy() throws Exception {
      newGame();
      overPlatformAndStair();
      // Stopping at 640 leaves 60 units before the first enemy's start at 700, outside its range
      // of 40.
      walk(KEY6, () -> get("playerX") >= 640);
      waitStill();
   }

   static void waitForOops() {
      // State 2 with message 0 is the Oops! screen shown after the player is hit or falls.
      waitFor("Oops!", () -> game().gameState == 2 && get("messageIndex") == 0);
   }

   @Test
   public void t01_startShowsSplashThenMainMenu() throws Exception {
      assertSame(menu(), splashSeen);
      waitFor("main menu", () -> current() == menu().mainMenu);
      assertEquals("[Start Game, Settings, Instructions, Highscore, Exit]",
            Arrays.toString(items(menu().mainMenu)));
      // The game canvas builds its off-screen buffer on its own thread, so the test waits for it
      // rather than assuming it exists.
      waitFor("game buffers", () -> read(game(), "bufferImage") != null);
   }

   @Test
   public void t02_startGameShowsIntroThenPlay() throws Exception {
      mainMenuWithoutGame();
      // Uses the list's current selection, expected to be Start Game, and checks the state set
      // synchronously before the game thread runs.
      menu().commandAction(List.SELECT_COMMAND, menu().mainMenu);
      // 7 is the intro state the test waits through before play (state 1).
      assertEquals(7, game().gameState);
      waitFor("game screen", () -> current() == game());
      waitFor("play", () -> game().gameState == 1);
      // A fresh game starts with 3 lives, score 0 and the player at x 10 on the ground.
      assertEquals(3, get("lives"));
      assertEquals(0, get("score"));
      assertEquals(10, get("playerX"));
      assertEquals(GROUND, get("playerY"));
   }

   @Test
   public void t03_keysWalkAndJump() throws Exception {
      newGame();
      walk(KEY6, () -> get("playerX") >= 40);
      waitStill();
      int x = get("playerX");
      walk(KEY4, () -> get("playerX") <= x - 10);
      waitStill();
      tap(KEY2);
      // Rising above y 80 shows the jump lifts the player more than 40 above the ground at 40.
      waitFor("rising", () -> get("playerY") > 80);
      waitFor("landed", () -> get("playerY") == GROUND && !(Boolean) read(game(), "falling"));
   }

   @Test
   public void t03b_diagonalJumpsAndLeftGameAction() throws Exception {
      newGame();
      int x0 = get("playerX");
      game().keyPressed(KEY3);
      waitFor("jump right", () -> get("playerY") > 80 && get("playerX") > x0 + 20);
      game().keyReleased(KEY3);
      waitStill();
      int x1 = get("playerX");
      game().keyPressed(KEY1);
      waitFor("jump left", () -> get("playerY") > 80 && get("playerX") < x1 - 20);
      game().keyReleased(KEY1);
      waitStill();
      int x2 = get("playerX");
      // The raw left code walks left too, not only KEY4.
      walk(RAW_LEFT, () -> get("playerX") < x2 - 5);
      waitStill();
   }

   @Test
   public void t03c_stairStopsUndersideStopsJumpPlatformAndStairCarry() throws Exception {
      newGame();
      game().keyPressed(KEY6);
      // Walking right from x 10 the player is held at 388 in front of the stair; the 200 ms check
      // confirms it stays there.
      waitFor("stopped by the stair", () -> get("playerX") == STAIR_STOP);
      Thread.sleep(200);
      assertEquals(STAIR_STOP, get("playerX"));
      game().keyReleased(KEY6);
      // The type-0 block at x 376 above the stair stop; its slot [2] turns non-zero once the jump
      // bumps it.
      int[] block = ((int[][][]) read(game(), "bonusBlocks"))[0][4];
      int[] maxY = { 0 };
      tap(KEY2);
      waitFor("bump and land", () -> {
         maxY[0] = Math.max(maxY[0], get("playerY"));
         return block[2] != 0 && get("playerY") == GROUND && !(Boolean) read(game(), "falling");
      });
      // The bound 80 - 20 + 2 = 62 keeps the highest y reached well under the platform's underside
      // at 80.
      assertTrue("head stopped at the underside: " + maxY[0], maxY[0] <= 80 - 20 + 2);
      int score = get("score");
      walk(KEY4, () -> get("playerX") <= 200);
      waitStill();
      overPlatformAndStair();
      // Crossing the platform and stair adds 5 points, which the test takes as the bumped block's
      // reward.
      assertEquals(score + 5, get("score"));
   }

   @Test
   public void t04_walkingRightCollectsCoinAndFruits() throws Exception {
      newGame();
      // The first point comes from the coin; walking on to x 125 collects two fruits worth 5 each,
      // giving 1 + 5 + 5 = 11.
      walk(KEY6, () -> get("score") == 1);
      walk(KEY6, () -> get("playerX") >= 125);
      assertEquals(1 + 5 + 5, get("score"));
   }

   @Test
   public void t04b_kindTwoItemStartsHitSequence() throws Exception {
      newGame();
      // Stopping at x 130 puts the player under the kind-2 item at x 150 (y 70); the jump then
      // touches it.
      walk(KEY6, () -> get("playerX") >= 130);
      waitStill();
      assertEquals(1, game().gameState);
      tap(KEY2);
      waitForOops();
      waitFor("respawn", () -> game().gameState == 1);
      // Touching the item costs a life like any hit: 3 becomes 2 after respawn.
      assertEquals(2, get("lives"));
   }

   @Test
   public void t05_boomerangKillsEnemyOneShotAtATime() throws Exception {
      newGameNearFirstEnemy();
      int[] enemy = enemyA();
      assertEquals(0, enemy[5]);
      tap(KEY5);
      // One throw kills the enemy: its slot [5] runs through dying frames and ends at -1, and play
      // goes on.
      waitFor("dying frames", () -> enemy[5] > 0);
      waitFor("gone", () -> enemy[5] == -1);
      assertEquals(1, game().gameState);
      tap(KEY5);
      waitFor("shot flying", () -> get("shotX") >= 40 && get("shotX") <= 80);
      int shotX = get("shotX");
      tap(KEY5);
      // A second throw while a shot flies does not restart it, so shotX keeps moving forward from
      // where it was.
      assertTrue(get("shotX") >= shotX);
   }

   @Test
   public void t06_fallsLoseLivesThenGameOverSubmitsScore() throws Exception {
      newGame();
      walk(KEY6, () -> get("score") == 1);
      // Each pass holds left until Oops!; lives fall 3, 2, 1, 0, and after each of the first two
      // the player respawns at the checkpoint.
      for (int lives = 2; lives >= 0; --lives) {
         game().keyPressed(KEY4);
         waitForOops();
         game().keyReleased(KEY4);
         if (lives > 0) {
            final int left = lives;
            waitFor("respawn", () -> game().gameState == 1 && get("lives") == left);
            assertEquals(get("checkpointX"), get("playerX"));
         }
      }
      waitFor("Game Over", () -> game().gameState == 3 && get("messageIndex") == 1);
      waitFor("main menu", () -> current() == menu().mainMenu);
      assertEquals(0, game().gameState);
      assertEquals("Start Game", menu().mainMenu.getString(0));
      // The score of 1 from the coin is stored as the highscore when the game ends.
      assertEquals(1, menu().highscore);
   }

   @Test
   public void t06b_landingInsideLiveEnemyRangeIsNoCheckpoint() throws Exception {
      newGameNearFirstEnemy();
      // Waiting until the enemy is at x 740, its far end (700 + 40), makes the player walk into
      // its range before meeting it.
      waitFor("enemy at its far end", () -> enemyA()[0] == ENEMY_START + 40);
      game().keyPressed(KEY6);
      waitFor("contact", () -> get("hitStep") >= 0);
      game().keyReleased(KEY6);
      int contactX = get("playerX");
      assertTrue(contactX >= ENEMY_START);
      waitForOops();
      waitFor("respawn", () -> game().gameState == 1);
      // Respawning left of the contact point shows that the ground inside a live enemy's range was
      // never stored as a checkpoint.
      assertTrue(get("playerX") < contactX);
   }

   @Test
   public void t07_reachingTheEndCompletesLevelAndGame() throws Exception {
      newGame();
      game().keyPressed(KEY6);
      boolean platformJump = false, gapJump = false;
      long end = System.currentTimeMillis() + 60000;
      // Holds right throughout, jumps once at x 230 for the platform and once at 940 for the gap
      // at 1000..1040, and throws on every pass to clear enemies.
      while (game().gameState == 1) {
         assertTrue("stuck at " + get("playerX"), System.currentTimeMillis() < end);
         int x = get("playerX");
         if (!platformJump && x >= 230) {
            tap(KEY2);
            platformJump = true;
         }
         if (!gapJump && x >= 940) {
            tap(KEY2);
            gapJump = true;
         }
         tap(KEY5);
         Thread.sleep(5);
      }
      game().keyReleased(KEY6);
      // State 4 with message 2 follows the end of the level; the game then moves to state 8 with
      // message 5 and back to the menu.
      assertEquals(4, game().gameState);
      assertEquals(2, get("messageIndex"));
      waitFor("Game Completed!", () -> game().gameState == 8 && get("messageIndex") == 5);
      waitFor("main menu", () -> current() == menu().mainMenu);
      // The finished game's score of 11 becomes the highscore that t11 later reads from storage.
      assertEquals(11, menu().highscore);
   }

   @Test
   public void t08_pauseOpensMenuAndContinueResumes() throws Exception {
      newGame();
      walk(KEY6, () -> get("playerX") >= 60);
      waitStill();
      int x = get("playerX");
      game().keyPressed(RAW_UP);
      waitFor("main menu", () -> current() == menu().mainMenu);
      assertEquals(6, game().gameState);
      assertEquals("Continue", menu().mainMenu.getString(0));
      assertSame(game(), select(menu().mainMenu, 0));
      assertEquals(1, game().gameState);
      // Continue resumes the same game with the player where the pause left him.
      assertEquals(x, get("playerX"));
      game().keyPressed(RAW_RIGHT);
      // The game canvas handles RAW_RIGHT itself: the first press sets state 6 and the second sets
      // 1 again, while the game stays on screen.
      assertEquals(6, game().gameState);
      assertSame(game(), current());
      game().keyPressed(RAW_RIGHT);
      assertEquals(1, game().gameState);
   }

   @Test
   public void t08b_menuPauseDuringOverlayKeepsOverlayUntilToggled() throws Exception {
      newGame();
      game().keyPressed(RAW_RIGHT);
      game().keyPressed(RAW_UP);
      waitFor("main menu", () -> current() == menu().mainMenu);
      // A game paused while state 6 is active comes back in state 6 after Continue, and only
      // RAW_RIGHT returns it to 1.
      select(menu().mainMenu, 0);
      assertEquals(6, game().gameState);
      game().keyPressed(RAW_RIGHT);
      assertEquals(1, game().gameState);
   }

   @Test
   public void t09_settingsListsAndSelectionsSurviveAGame() throws Exception {
      mainMenuWithoutGame();
      List settings = (List) select(menu().mainMenu, 1);
      assertEquals("[Vibration on, Sounds on, Back]", Arrays.toString(items(settings)));
      List vibration = (List) select(settings, 0);
      assertEquals("[On, Off]", Arrays.toString(items(vibration)));
      // Choosing Off returns to the settings list, whose label now reads Vibration off.
      assertSame(settings, select(vibration, 1));
      assertEquals("Vibration off", settings.getString(0));
      assertSame(settings, select((List) select(settings, 1), 1));
      assertEquals("Sounds off", settings.getString(1));
      assertSame(menu().mainMenu, select(settings, 2));

      newGame();
      game().keyPressed(RAW_UP);
      waitFor("main menu", () -> current() == menu().mainMenu);
      List rebuilt = (List) select(menu().mainMenu, 1);
      assertEquals("[Vibration off, Sounds off, Back]", Arrays.toString(items(rebuilt)));
      // A rebuilt settings list comes up with Back (index 2) selected and keeps the earlier
      // choices; the vibration list reopens with Off (index 1) selected.
      assertEquals(2, rebuilt.getSelectedIndex());
      List vibrationAgain = (List) select(rebuilt, 0);
      assertEquals(1, vibrationAgain.getSelectedIndex());
      assertSame(rebuilt, select(vibrationAgain, 1));
      assertSame(menu().mainMenu, select(rebuilt, 2));
   }

   @Test
   public void t10_instructionsBackReturnsToMainMenu() throws Exception {
      mainMenuWithoutGame();
      Form form = (Form) select(menu().mainMenu, 2);
      assertEquals("Instructions", form.getTitle());
      // The back command is private to the menu, so it is read by reflection and sent with the
      // form as its source.
      menu().commandAction((Command) read(menu(), "backCommand"), form);
      waitFor("main menu", () -> current() == menu().mainMenu);
   }

   @Test
   public void t11_highscoreAlertShowsStoredScore() throws Exception {
      mainMenuWithoutGame();
      Alert alert = (Alert) select(menu().mainMenu, 3);
      assertEquals("Highscore is 11", alert.getString());
      // The alert closes by itself and the main menu returns without any command.
      waitFor("alert closes", () -> current() == menu().mainMenu);
      menu().highscore = 0;
      // Clearing the field and loading again proves 11 comes from the record store, not memory.
      menu().loadHighscore();
      assertEquals(11, menu().highscore);
   }

   @Test
   public void t11b_highscoreKeptAsTwoBytesAndOnlyReplacedWhenBeaten() throws Exception {
      menu().saveHighscore(300);
      // 299 does not beat 300, so the stored record keeps 300.
      menu().saveHighscore(299);
      RecordStore rs = RecordStore.openRecordStore("emdb", false);
      assertEquals(1, rs.getNumRecords());
      byte[] data = rs.enumerateRecords(null, null, false).nextRecord();
      rs.closeRecordStore();
      // One record of two bytes, high byte first: 1 * 256 + 44 = 300.
      assertEquals("[1, 44]", Arrays.toString(data));
      menu().highscore = 0;
      menu().loadHighscore();
      assertEquals(300, menu().highscore);
   }

   @Test
   public void t12_exitEndsTheMidlet() throws Exception {
      mainMenuWithoutGame();
      menu().mainMenu.setSelectedIndex(4, true);
      menu().commandAction(List.SELECT_COMMAND, menu().mainMenu);
      // Exit calls notifyDestroyed, after which the emulator no longer reports GameMidlet as its
      // current MIDlet.
      waitFor("midlet ended", () -> !(MIDletBridge.getCurrentMIDlet() instanceof GameMidlet));
   }
}
