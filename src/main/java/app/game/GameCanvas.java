/*
 * Runs a side-scrolling platform game on a MIDP Canvas. The constructor starts a background thread
 * that ticks every 20 ms and advances the state held in gameState. In the play state each tick
 * updates enemies, then the player, then bonus blocks, and then composes the frame into an
 * off-screen buffer that paint copies to the screen. loadLevel reads level geometry from a binary
 * resource into per-level arrays, which the physics, collision and drawing code all index by
 * levelIndex. Key handlers only set held flags, a jump step or a shot for the tick to consume.
 * createBuffers must run before any drawing state, and startLevel then resets the game and enters
 * the level intro.
 */
package app.game;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
   public int screenWidth;

   public int screenHeight;

   private Image spritesImage;

   private Image messageImage;

   private Image topImage;

   private Image platformImage;

   private Image stairImage;

   private Image digitsImage;

   private Image grassImage;

   private Image backgroundImage;

   private Image skyImage;

   private Image palmImage;

   private Image stuffImage;

   private Image fireImage;

   private Image aliensImage;

   /**
    * Off-screen frame that drawFrame composes and paint copies whole; bufferGraphics draws into
    * it.
    */
   private Image bufferImage;

   private Graphics bufferGraphics;

   private Thread thread;

   /**
    * Names for the numeric values kept in gameState; the methods compare gameState against the
    * same literal numbers, so any change must be made in both places.
    */
   private final int stateMenu = 0;

   private final int statePlay = 1;

   private final int stateDeath = 2;

   private final int stateGameOver = 3;

   private final int stateLevelComplete = 4;

   private final int stateEnding = 5;

   public final int statePaused = 6;

   private final int stateLevelIntro = 7;

   private final int stateGameCompleted = 8;

   /**
    * Upward pixels per tick during a jump: 10 ticks rising 55 pixels in total, slowing as the jump
    * goes on.
    */
   private final int[] jumpTable = new int[] { 10, 9, 8, 7, 6, 5, 4, 3, 2, 1 };

   /**
    * Index into jumpTable; a value equal to jumpTable.length means no jump is in progress, which
    * gravity and the jump keys both test.
    */
   private int jumpStep;

   /**
    * Current fall speed in pixels per tick; applyGravity raises it by one each airborne tick and
    * zeroes it on landing.
    */
   private int fallTicks = 0;

   private int levelIndex = 0;

   /**
    * 0 menu, 1 play, 2 death, 3 game over, 4 level complete, 6 paused, 7 level intro, 8 game
    * completed; run dispatches on it each tick.
    */
   public int gameState = 0;

   /**
    * State to return to when leaving pause; pause and resume both write it.
    */
   public int previousState = 0;

   private boolean jumping = false;

   private boolean landed = false;

   private boolean leftHeld = false;

   private boolean rightHeld = false;

   /**
    * Numeric keys 1 and 3 act as jump plus held left or held right, tracked apart from the
    * direction game actions.
    */
   private boolean key1Held = false;

   private boolean key3Held = false;

   private boolean painting = false;

   private boolean falling = false;

   /**
    * Set each tick by updateEnemies and read by applyGravity in the same tick, so the order of
    * those calls matters.
    */
   private boolean checkpointAllowed = false;

   private Random random = new Random();

   private int score;

   private int lives;

   private Font messageFont = Font.getFont(0, 1, 0);

   private final String[] messages = new String[] { "Oops!", "Game Over",
         "Level Completed!", "Pause", "Are you sure?", "Game Completed!" };

   /**
    * Countdown for timed messages and state changes; run lowers it by 100 per tick, so 1500 lasts
    * 15 ticks and 3000 lasts 30.
    */
   private int timer = 0;

   /**
    * Index into messages for the message shown while timer is positive.
    */
   private int messageIndex = 0;

   private final int timerStart = 1500;

   private final int startingLives = 3;

   private final int maxHealth = 3;

   private final int maxPowerLevel = 5;

   private int facing = 0;

   private int animTick = 0;

   /**
    * Player sprite cell: column frameIndex % 6 and row frameIndex / 6 of spritesImage.
    */
   private int frameIndex = 0;

   private int playerWidth;

   private int playerHeight;

   private int globalTick = 0;

   /**
    * Level end x for each level; its length also sets how many levels exist, and completeLevel
    * reads the last index as the final level.
    */
   private int[] levelLength = new int[] { 3900 };

   /**
    * Per level: rows of {x, top y, width} for ground blocks reaching from y 0 up to top. Collision
    * and drawing loops stop at the first block whose x is past the area they need, so rows must be
    * sorted by x.
    */
   private int[][][] solidBlocks = new int[][][] { new int[][] { new int[0] } };

   /**
    * Per level: {x centre, y} of background palms, drawn with parallax and sorted by x.
    */
   private int[][][] palmPositions = new int[][][] { new int[][] { new int[0] } };

   /**
    * Per level: {x, y, width} of thin platforms occupying y to y + platformThickness - 1, sorted
    * by x.
    */
   private int[][][] platformBlocks = new int[][][] { new int[][] { new int[0] } };

   /**
    * Per level: {x, y, height} of stairs, stairWidth wide; they are both walls for horizontal
    * movement and a surface at y + height.
    */
   private int[][][] stairBlocks = new int[][][] { new int[][] { new int[0] } };

   /**
    * Per level: {x, y, state, type, content}; state 0 is untouched, positive values step an
    * animation and -1 means used up. Only type 0 rows have the content slot.
    */
   private int[][][] bonusBlocks = new int[][][] { new int[][] { new int[0] } };

   /**
    * Per level: {x now, y, start x, range, sprite row, state, phase, step, frame column}; state 0
    * alive, 1..6 dying, -1 gone.
    */
   private int[][][] enemies = new int[][][] { new int[][] { new int[0] } };

   /**
    * World coordinates with y growing upward; playerX is the sprite's horizontal centre and
    * playerY its bottom edge.
    */
   private int playerX;

   private int playerY;

   /**
    * Respawn point for loseLife, written by applyGravity on safe landings.
    */
   private int checkpointY;

   private int checkpointX;

   /**
    * World x at the left screen edge, kept between 0 and levelLength - screenWidth.
    */
   private int cameraX;

   /**
    * World y at the bottom of the view; a world y maps to screen y as cameraY + viewHeight + 1 -
    * y.
    */
   private int cameraY;

   private int viewHeight;

   /**
    * Width of backgroundImage, four ground tiles across; solid blocks are filled by repeating it
    * at this step.
    */
   private int groundTileWidth;

   private int backgroundHeight;

   private int grassWidth;

   private int grassHeight;

   private int palmWidth;

   private int palmHeight;

   private int aliensFrameWidth;

   private int aliensFrameHeight;

   private int platformTileWidth;

   private int platformThickness;

   private int platformStripWidth;

   private int palmCount;

   private int coinWidth;

   private int coinHeight;

   private int fireFrameWidth;

   private int fireFrameHeight;

   private int stairWidth;

   private int stairHeight;

   private int savedStairHeight;

   private int digitHeight;

   private int digitWidth;

   private int shotOriginX;

   private int shotOriginY;

   /**
    * Shot offset from shotOriginX; the shot exists only while this lies within half a screen width
    * either side, and setting it to screenWidth removes the shot. Its sign gives the flight
    * direction.
    */
   private int shotX;

   private int horizontalSpeed;

   /**
    * -1 for normal control; 0 or more steps the knocked-out animation in run until the player
    * drops off the world.
    */
   private int hitStep;

   private InputStream levelStream;

   /**
    * Sets up screen size, sprite sheets and frame sizes, then starts the game thread. If any image
    * fails to load the exception is swallowed and the frame size step that reads that image throws
    * instead.
    */
   public GameCanvas() {
      this.screenWidth = this.getWidth();
      this.screenHeight = this.getHeight();
      try {
         this.messageImage = Image.createImage("/img/message.png");
         this.spritesImage = Image.createImage("/img/sprites.png");
         this.digitsImage = Image.createImage("/img/digits.png");
         this.topImage = Image.createImage("/img/top.png");
         this.stairImage = Image.createImage("/img/stairv.png");
         this.grassImage = Image.createImage("/img/green.png");
         this.palmImage = Image.createImage("/img/palm.png");
         this.stuffImage = Image.createImage("/img/stuff.png");
         this.fireImage = Image.createImage("/img/fire.png");
         this.aliensImage = Image.createImage("/img/aliens.png");
      } catch (Exception e) {
      }

      // Six frame columns and three rows; the six spare pixels come from the jump and fall frames
      // in rows 1 and 2, each 3 pixels taller, as drawPlayer expects.
      this.playerWidth = this.spritesImage.getWidth() / 6;
      this.playerHeight = (this.spritesImage.getHeight() - 6) / 3;
      // Three columns by four rows: enemies walk in row [4] and die in row 2 + [4] (see
      // drawFrame).
      this.aliensFrameWidth = this.aliensImage.getWidth() / 3;
      this.aliensFrameHeight = this.aliensImage.getHeight() / 4;
      this.grassWidth = this.grassImage.getWidth();
      this.grassHeight = this.grassImage.getHeight();
      this.fireFrameWidth = this.fireImage.getWidth() / 3;
      this.fireFrameHeight = this.fireImage.getHeight();
      this.palmWidth = this.palmImage.getWidth();
      this.palmHeight = this.palmImage.getHeight();
      // Ten glyphs side by side, so digit d sits at x = d * digitWidth, which the HUD code uses as
      // a negative draw offset.
      this.digitWidth = this.digitsImage.getWidth() / 10;
      this.digitHeight = this.digitsImage.getHeight();
      // Six columns by five rows: bonus block types and contents select a row, and animation steps
      // select a column.
      this.coinWidth = this.stuffImage.getWidth() / 6;
      this.coinHeight = this.stuffImage.getHeight() / 5;
      this.stairWidth = this.stairImage.getWidth();
      this.stairHeight = this.stairImage.getHeight();
      this.viewHeight = this.screenHeight;
      // The thread runs from here on, but gameState is 0, so run idles until startLevel sets the
      // intro state.
      this.thread = new Thread(this);
      this.thread.start();
   }

   /**
    * Reads level levelIndex from resource "/l/l" + levelIndex. Each section starts with a 16-bit
    * count: solid blocks, palms, platforms, stairs, bonus blocks and enemies, in that fixed order,
    * which must match the file.
    */
   public void loadLevel() {
      // Empties every level slot first, so only the current level's data is held at any time.
      for (int i = 0; i < this.solidBlocks.length; ++i) {
         this.solidBlocks[i] = new int[0][0];
         this.palmPositions[i] = new int[0][0];
         this.platformBlocks[i] = new int[0][0];
         this.stairBlocks[i] = new int[0][0];
         this.bonusBlocks[i] = new int[0][0];
         this.enemies[i] = new int[0][0];
      }

      try {
         this.levelStream = this.getClass().getResourceAsStream(
               "/l/l" + this.levelIndex);
         int solidCount = this.readShort();
         this.solidBlocks[this.levelIndex] = new int[solidCount][3];

         for (int i = 0; i < solidCount; ++i) {
            this.solidBlocks[this.levelIndex][i][0] = this.readShort();
            this.solidBlocks[this.levelIndex][i][1] = this.readShort();
            this.solidBlocks[this.levelIndex][i][2] = this.readShort();
         }

         int palmEntries = this.readShort();
         this.palmPositions[this.levelIndex] = new int[palmEntries][2];

         for (int i = 0; i < palmEntries; ++i) {
            this.palmPositions[this.levelIndex][i][0] = this
                  .readShort();
            this.palmPositions[this.levelIndex][i][1] = this
                  .readShort();
         }

         int platformCount = this.readShort();
         this.platformBlocks[this.levelIndex] = new int[platformCount][3];

         for (int i = 0; i < platformCount; ++i) {
            this.platformBlocks[this.levelIndex][i][0] = this.readShort();
            this.platformBlocks[this.levelIndex][i][1] = this.readShort();
            this.platformBlocks[this.levelIndex][i][2] = this.readShort();
         }

         int stairCount = this.readShort();
         this.stairBlocks[this.levelIndex] = new int[stairCount][3];

         for (int i = 0; i < stairCount; ++i) {
            this.stairBlocks[this.levelIndex][i][0] = this.readShort();
            this.stairBlocks[this.levelIndex][i][1] = this.readShort();
            this.stairBlocks[this.levelIndex][i][2] = this.readShort();
         }

         int bonusBlockCount = this.readShort();
         // Rows are ragged: the type byte decides whether a row gets the fifth content slot.
         this.bonusBlocks[this.levelIndex] = new int[bonusBlockCount][];

         for (int i = 0; i < bonusBlockCount; ++i) {
            int posX = this.readShort();
            int posY = this.readShort();
            // low nibble is the block type; type 0 keeps its content in the high nibble
            int type = this.levelStream.read();
            // Example: type byte 0x30 gives type 0 and content 3, and 0x02 gives type 2 with no
            // content slot.
            if (type % 16 == 0) {
               this.bonusBlocks[this.levelIndex][i] = new int[5];
            } else {
               this.bonusBlocks[this.levelIndex][i] = new int[4];
            }

            this.bonusBlocks[this.levelIndex][i][0] = posX;
            this.bonusBlocks[this.levelIndex][i][1] = posY;
            // Every block starts untouched; startLevel resets this slot again on each new game.
            this.bonusBlocks[this.levelIndex][i][2] = 0;
            this.bonusBlocks[this.levelIndex][i][3] = type % 16;
            if (type % 16 == 0) {
               this.bonusBlocks[this.levelIndex][i][4] = type / 16;
            }
         }

         int enemyCount = this.readShort();
         // Four shorts (x now, y, start x, range), then a byte split into sprite row and state, a
         // phase byte, and a byte split into step and frame column.
         this.enemies[this.levelIndex] = new int[enemyCount][9];

         for (int i = 0; i < enemyCount; ++i) {
            this.enemies[this.levelIndex][i][0] = this.readShort();
            this.enemies[this.levelIndex][i][1] = this.readShort();
            this.enemies[this.levelIndex][i][2] = this.readShort();
            this.enemies[this.levelIndex][i][3] = this.readShort();
            int nibbles = this.levelStream.read();
            this.enemies[this.levelIndex][i][4] = nibbles / 16;
            this.enemies[this.levelIndex][i][5] = nibbles % 16;
            this.enemies[this.levelIndex][i][6] = this.levelStream.read();
            nibbles = this.levelStream.read();
            this.enemies[this.levelIndex][i][7] = nibbles / 16;
            this.enemies[this.levelIndex][i][8] = nibbles % 16;
         }

         // On any failure, including a missing resource where getResourceAsStream gives null, the
         // exception is printed and the arrays stay as far as they were filled.
         this.levelStream.close();
      } catch (Exception e) {
         System.out.println(e);
      }
   }

   /**
    * Reads a big-endian unsigned 16-bit value from two bytes; at end of stream read returns -1, so
    * a short file yields negative counts that make the next array allocation throw.
    */
   public int readShort() throws Exception {
      return this.levelStream.read() * 256 + this.levelStream.read();
   }

   /**
    * Pre-renders the repeating ground texture used for solid blocks and the strip used for
    * platforms, both taken from ground.png.
    */
   public void buildBackground() {
      Image groundImage = null;
      try {
         groundImage = Image.createImage("/img/ground.png");
      } catch (Exception e) {
      }
      // A tile four ground images wide cuts the number of drawImage calls per solid block to one
      // every groundTileWidth pixels.
      this.groundTileWidth = groundImage.getWidth() * 4;
      this.backgroundHeight = this.viewHeight + 1 + this.grassHeight;
      // backgroundImage is created once and redrawn in place on later calls; its size depends on
      // viewHeight, which is fixed in the constructor.
      if (this.backgroundImage == null) {
         this.backgroundImage = Image.createImage(this.groundTileWidth,
               this.backgroundHeight);
      }

      Graphics g = this.backgroundImage.getGraphics();

      int i;
      // Grass runs along the top, and the ground rows below start at grassHeight.
      for (i = 0; i < 4; ++i) {
         g.drawImage(this.grassImage, i * this.grassWidth, 0, 0);
      }

      // Rows are half a ground image tall and one extra row covers the remainder. Each cell is
      // clipped to one half: even levels show the top half of ground.png and odd levels shift it
      // up to show the bottom half.
      for (i = 0; i < this.backgroundHeight / (groundImage.getHeight() / 2) + 1; ++i) {
         for (int j = 0; j < 4; ++j) {
            g.setClip(j * groundImage.getWidth(),
                  this.grassHeight + i * (groundImage.getHeight() / 2),
                  groundImage.getWidth(), groundImage.getHeight() / 2);
            g.drawImage(groundImage, j * groundImage.getWidth(), this.grassHeight
                  + i * (groundImage.getHeight() / 2) - this.levelIndex % 2
                  * (groundImage.getHeight() / 2), 0);
         }
      }

      // The platform strip is 10 cells of 12 by 8 pixels. Each cell draws the whole ground image
      // 20 pixels up, so the next cell overdraws all but the first 12 columns of rows 20 to 27.
      this.platformTileWidth = 12;
      this.platformThickness = 8;
      this.platformStripWidth = this.platformTileWidth * 10;
      this.platformImage = Image.createImage(this.platformStripWidth,
            this.platformThickness);
      g = this.platformImage.getGraphics();

      for (i = 0; i < this.platformStripWidth / this.platformTileWidth; ++i) {
         g.drawImage(groundImage, i * this.platformTileWidth,
               -(this.platformThickness + 12), 0);
      }

      groundImage = null;
      g = null;
   }

   /**
    * Creates the back buffer and the sky, which drawFrame needs; run only draws after startLevel,
    * so this must be called before that.
    */
   public void createBuffers() {
      this.bufferImage = Image.createImage(this.screenWidth, this.screenHeight);
      this.bufferGraphics = this.bufferImage.getGraphics();
      // One pixel taller than the view because world y 0 maps to screen row viewHeight.
      this.skyImage = Image.createImage(this.screenWidth, this.viewHeight + 1);
      this.drawSky();
      this.savedStairHeight = this.stairHeight;
   }

   /**
    * Starts a new game at level 0, or when paused resumes the saved state without touching level
    * data.
    */
   public void startLevel() {
      if (this.gameState != 6) {
         this.levelIndex = 0;
         this.loadLevel();
         this.score = 0;
         this.lives = 3;
         this.horizontalSpeed = 0;
         this.key1Held = false;
         this.key3Held = false;
         this.rightHeld = false;
         this.leftHeld = false;
         this.landed = false;
         this.jumping = false;
         this.frameIndex = 0;
         this.falling = false;
         this.timer = 0;
         // Setting jumpStep to the table length marks the player as not jumping, so the jump key
         // can start one.
         this.jumpStep = this.jumpTable.length;
         this.cameraX = 0;
         this.checkpointX = this.playerX = 10;
         // Assumes the level has at least one solid block: the player starts 10 pixels in,
         // standing on the first block's top.
         this.checkpointY = this.playerY = this.solidBlocks[this.levelIndex][0][1];
         // Same vertical camera rule as updatePlayer: the camera stays at 0 until the player rises
         // past mid-view. With viewHeight 200 and playerHeight 20, playerY 130 gives cameraY 50.
         if (this.playerY < this.viewHeight / 2 - this.playerHeight) {
            this.cameraY = 0;
         } else {
            this.cameraY = this.playerY - this.viewHeight / 2 + this.playerHeight;
         }

         // screenWidth lies outside the active shot range, so no shot is in flight.
         this.shotX = this.screenWidth;
         this.palmCount = this.palmPositions[this.levelIndex].length;
         this.buildBackground();

         int i;
         // Clears block and enemy states in every level slot, so collected blocks and killed
         // enemies return on a new game.
         for (i = 0; i < this.bonusBlocks.length; ++i) {
            for (int j = 0; j < this.bonusBlocks[i].length; ++j) {
               this.bonusBlocks[i][j][2] = 0;
            }
         }

         for (i = 0; i < this.enemies.length; ++i) {
            for (int j = 0; j < this.enemies[i].length; ++j) {
               this.enemies[i][j][5] = 0;
            }
         }

         this.hitStep = -1;
         // Enters the level intro; run shows "Level n" for 15 ticks and then switches to play.
         this.gameState = 7;
         this.timer = 1500;
      } else {
         this.gameState = this.previousState;
      }
   }

   /**
    * Acts only when the current level is the last one in levelLength; it then shows the
    * game-completed message, and run returns to the menu when the timer runs out.
    */
   public void completeLevel() {
      if (this.levelIndex == this.levelLength.length - 1) {
         this.gameState = 8;
         this.messageIndex = 5;
         this.timer = 1500;
         this.drawFrame();
         this.repaint();
      }

   }

   // Vertical colour gradient, then a row of clouds along the bottom edge
   private void drawSky() {
      // Rows are filled from the bottom of the view upward; Graphics.setColor takes 0xRRGGBB, so
      // multiplying by 256 moves a value one colour byte up.
      Graphics g = this.skyImage.getGraphics();

      for (int i = this.viewHeight; i >= 0; --i) {
         // Upper screen half (small i): blue at full with green rising from 0 at the top to full
         // at mid-view. Lower half: green and blue at full with red rising to full at the bottom.
         if (i < this.viewHeight / 2) {
            g.setColor(i * 255 / (this.viewHeight / 2 - 1) * 256 + 255);
         } else {
            g.setColor((i - this.viewHeight / 2) * 255 / (this.viewHeight / 2) * 256 * 256 + 65535);
         }

         g.fillRect(0, i, this.screenWidth, 1);
      }

      g.setColor(14540253);
      // Circles with radii 10 to 19 are centred on the sky's bottom edge so only their top halves
      // show; one is pinned at each side and random gaps of 0 to 29 pixels space the rest.
      int radius = 10 + this.randomInt(10);
      g.fillArc(0, this.viewHeight - radius, 2 * radius, 2 * radius, 0, 360);
      radius = 10 + this.randomInt(10);
      g.fillArc(this.screenWidth - 2 * radius, this.viewHeight - radius, 2
            * radius, 2 * radius, 0, 360);

      for (int posX = 10; posX < this.screenWidth - 40; posX += this
            .randomInt(30)) {
         radius = 10 + this.randomInt(10);
         g.fillArc(posX, this.viewHeight - radius, 2 * radius, 2 * radius, 0,
               360);
      }

      g = null;
   }

   /**
    * Game loop: each iteration handles at most one timed transition or one play tick, then counts
    * timer down by 100 and sleeps 20 ms. Paused and menu states fall through without drawing.
    */
   public void run() {
      while (true) {
         try {
            if (this.gameState == 4 && this.timer <= 0) {
               this.completeLevel();
            } else if (this.gameState == 8 && this.timer <= 0) {
               this.gameState = 0;
               GameMidlet.menuCanvas.saveHighscore(this.score);
               GameMidlet.menuCanvas.showMainMenu();
            } else if (this.gameState == 3 && this.timer <= 0) {
               this.gameState = 0;
               GameMidlet.menuCanvas.saveHighscore(this.score);
               GameMidlet.menuCanvas.showMainMenu();
            } else if (this.gameState == 2 && this.timer <= 0) {
               this.loseLife();
            } else if (this.gameState == 7) {
               if (this.timer <= 0) {
                  this.gameState = 1;
               } else {
                  this.drawFrame();
                  this.repaint();
               }
            } else if (this.gameState == 1) {
               // Wraps the animation clock so it stays positive; enemies and the shot frame derive
               // their motion from it.
               this.globalTick = (this.globalTick + 1) % 1000000;
               // Dead once the whole sprite is below world y 0. The rest of the tick still runs,
               // and later ticks only count the timer down.
               if (this.playerY < -this.playerHeight) {
                  this.gameState = 2;
                  this.messageIndex = 0;
                  this.timer = 1500;
               }

               // Enemies update first so that checkpointAllowed and any contact hit are set before
               // the player moves and lands.
               this.updateEnemies();
               // hitStep -1 means normal control. From 0 upward, the player is driven by the
               // hit animation and rises by 6 - hitStep per tick, so after step 6 it is pulled
               // down at a growing speed until it falls off the world.
               if (this.hitStep == -1) {
                  this.updatePlayer();
               } else {
                  this.playerY += 6 - this.hitStep;
                  // hitStep 0 to 1 shows the standing frame; 2 to 7 step through the three
                  // knocked-out frames two ticks each; 8 and up hold the fourth.
                  if (this.hitStep / 2 == 0) {
                     this.frameIndex = this.facing * 3;
                  } else if (this.hitStep / 2 < 4) {
                     this.frameIndex = 6 + this.facing * 6 + this.hitStep / 2 - 1;
                  } else {
                     this.frameIndex = 6 + this.facing * 6 + 3;
                  }

                  ++this.hitStep;
                  if (this.playerY < this.viewHeight / 2 - this.playerHeight) {
                     this.cameraY = 0;
                  } else {
                     this.cameraY = this.playerY - this.viewHeight / 2
                           + this.playerHeight;
                  }
               }

               this.updateBlocks();
               // The level ends once the player is half a sprite past levelLength; updatePlayer
               // auto-walks the player there near the end.
               if (this.playerX >= this.levelLength[this.levelIndex]
                     + this.playerWidth / 2) {
                  this.timer = 1500;
                  this.messageIndex = 2;
                  this.gameState = 4;
               }

               this.drawFrame();
               this.repaint();
            }

            if (this.timer > 0) {
               this.timer -= 100;
            }

            Thread.sleep(20L);
         } catch (Exception e) {
            System.out.println(e);
         }
      }
   }

   /**
    * Returns a value in 0 to bound - 1 by reducing a random int; bound must be positive.
    */
   public int randomInt(int bound) {
      return Math.abs(this.random.nextInt()) % bound;
   }

   /**
    * Restores the checkpoint and clears movement and input state if lives remain; otherwise enters
    * game over for 30 ticks.
    */
   public void loseLife() {
      --this.lives;
      if (this.lives > 0) {
         this.falling = false;
         this.timer = 0;
         this.playerY = this.checkpointY;
         this.playerX = this.checkpointX;
         this.key1Held = false;
         this.key3Held = false;
         this.rightHeld = false;
         this.leftHeld = false;
         this.landed = false;
         this.jumping = false;
         this.horizontalSpeed = 0;
         this.hitStep = -1;
         this.gameState = 1;
      } else {
         this.messageIndex = 1;
         this.timer = 3000;
         this.gameState = 3;
         this.drawFrame();
         this.repaint();
      }
   }

   /**
    * Draws the message panel centred on screen and centres the text on it. In the intro state it
    * shows the level number, otherwise messages[messageIndex]; anchor 20 is TOP | LEFT.
    */
   public void drawMessage(Graphics g, int messageIndex) {
      g.drawImage(this.messageImage,
            (this.screenWidth - this.messageImage.getWidth()) / 2,
            (this.screenHeight - this.messageImage.getHeight()) / 2, 0);
      g.setFont(this.messageFont);
      g.setColor(0);
      if (this.gameState == 7) {
         String levelText = "Level "
               + Integer.toString(this.levelIndex + 1);
         g.drawString(levelText,
               (this.screenWidth - this.messageFont.stringWidth(levelText)) / 2,
               (this.screenHeight - this.messageFont.getHeight()) / 2, 20);
      } else {
         g.drawString(
               this.messages[messageIndex],
               (this.screenWidth - this.messageFont
                     .stringWidth(this.messages[messageIndex])) / 2,
               (this.screenHeight - this.messageFont.getHeight()) / 2, 20);
      }

   }

   /**
    * Clips to one sprite cell at the player's screen position and shifts the sheet so that cell
    * lands there; the clip is reset to full screen afterwards.
    */
   public void drawPlayer(Graphics g) {
      // jump and fall frames are 3 pixels taller than the others
      if (this.frameIndex == 10 || this.frameIndex == 11 || this.frameIndex == 16 || this.frameIndex == 17) {
         g.setClip(
               this.playerX - this.cameraX - this.playerWidth / 2,
               this.cameraY + this.viewHeight + 1 - this.playerY
                     - this.playerHeight - 3, this.playerWidth,
               this.playerHeight + 3);
         // Row offsets add 3 pixels per row, so tall frames are taken from y = row * (playerHeight
         // + 3) in the sheet, matching the extra six pixels counted in the constructor.
         g.drawImage(this.spritesImage,
               this.playerX - this.cameraX - this.playerWidth / 2 - this.playerWidth * (this.frameIndex % 6),
               this.cameraY + this.viewHeight + 1 - this.playerY
                     - this.playerHeight - this.playerHeight
                     * (this.frameIndex / 6) - 3 * (this.frameIndex / 6), 0);
      } else {
         g.setClip(
               this.playerX - this.cameraX - this.playerWidth / 2,
               this.cameraY + this.viewHeight + 1 - this.playerY
                     - this.playerHeight, this.playerWidth, this.playerHeight);
         g.drawImage(this.spritesImage,
               this.playerX - this.cameraX - this.playerWidth / 2 - this.playerWidth * (this.frameIndex % 6),
               this.cameraY + this.viewHeight + 1 - this.playerY
                     - this.playerHeight - this.playerHeight
                     * (this.frameIndex / 6), 0);
      }

      g.setClip(0, 0, this.screenWidth, this.screenHeight);
   }

   /**
    * Moves the player up by delta during a jump unless the head would pass the underside of a
    * platform under the player's centre. In that case the player is placed just below it and the
    * jump ends.
    */
   public void moveVertically(int delta) {
      for (int idx = 0; idx < this.platformBlocks[this.levelIndex].length; ++idx) {
         // Platforms are sorted by x, so the first one starting past the player's right edge ends
         // the search.
         if (this.platformBlocks[this.levelIndex][idx][0] >= this.playerX
               + this.playerWidth / 2) {
            break;
         }

         if (this.platformBlocks[this.levelIndex][idx][0]
               + this.platformBlocks[this.levelIndex][idx][2] > this.playerX
               && this.platformBlocks[this.levelIndex][idx][0] <= this.playerX
               && this.playerY + this.playerHeight - 1 < this.platformBlocks[this.levelIndex][idx][1]
               && this.playerY + this.playerHeight - 1 + delta >= this.platformBlocks[this.levelIndex][idx][1]) {
            this.playerY = this.platformBlocks[this.levelIndex][idx][1]
                  - this.playerHeight + 1;
            // updatePlayer increments jumpStep right after this call, which makes it equal
            // jumpTable.length: the head bump ends the jump on the same tick.
            this.jumpStep = this.jumpTable.length - 1;
            return;
         }
      }

      this.playerY += delta;
   }

   /**
    * Finds the highest surface among platform tops, stair tops and solid block tops that lies
    * under the player and that this tick's fall of fallTicks pixels reaches. When not jumping, the
    * player lands on it or keeps falling with one more pixel per tick of speed.
    */
   public void applyGravity() {
      int groundY = -1;

      int idx;
      for (idx = 0; idx < this.platformBlocks[this.levelIndex].length
            && this.platformBlocks[this.levelIndex][idx][0] < this.playerX
            + this.playerWidth / 2; ++idx) {
         // A platform's top surface is y + platformThickness; it only counts if the player is at
         // or above it now and would reach it this tick.
         if (this.platformBlocks[this.levelIndex][idx][0]
               + this.platformBlocks[this.levelIndex][idx][2] > this.playerX
               && this.platformBlocks[this.levelIndex][idx][0] <= this.playerX
               && this.playerY >= this.platformBlocks[this.levelIndex][idx][1]
                     + this.platformThickness
               && this.playerY - this.fallTicks <= this.platformBlocks[this.levelIndex][idx][1]
                     + this.platformThickness
               && groundY < this.platformBlocks[this.levelIndex][idx][1]
                     + this.platformThickness) {
            groundY = this.platformBlocks[this.levelIndex][idx][1]
                  + this.platformThickness;
         }
      }

      for (idx = 0; idx < this.stairBlocks[this.levelIndex].length
            && this.stairBlocks[this.levelIndex][idx][0] < this.playerX
            + this.playerWidth / 2; ++idx) {
         // Stairs count as ground a third of a sprite wider on each side, so the player can stand
         // on them near their edges.
         if (this.stairBlocks[this.levelIndex][idx][0] + this.stairWidth
               + this.playerWidth / 3 > this.playerX
               && this.stairBlocks[this.levelIndex][idx][0]
                     - this.playerWidth / 3 <= this.playerX
               && this.playerY >= this.stairBlocks[this.levelIndex][idx][1]
                     + this.stairBlocks[this.levelIndex][idx][2]
               && this.playerY - this.fallTicks <= this.stairBlocks[this.levelIndex][idx][1]
                     + this.stairBlocks[this.levelIndex][idx][2]
               && groundY < this.stairBlocks[this.levelIndex][idx][1]
                     + this.stairBlocks[this.levelIndex][idx][2]) {
            groundY = this.stairBlocks[this.levelIndex][idx][1]
                  + this.stairBlocks[this.levelIndex][idx][2];
         }
      }

      for (idx = 0; idx < this.solidBlocks[this.levelIndex].length
            && this.solidBlocks[this.levelIndex][idx][0] < this.playerX
            + this.playerWidth / 2; ++idx) {
         if (this.solidBlocks[this.levelIndex][idx][0]
               + this.solidBlocks[this.levelIndex][idx][2] > this.playerX
               && this.solidBlocks[this.levelIndex][idx][0] <= this.playerX
               && this.playerY >= this.solidBlocks[this.levelIndex][idx][1]
               && this.playerY - this.fallTicks <= this.solidBlocks[this.levelIndex][idx][1]
               && groundY < this.solidBlocks[this.levelIndex][idx][1]) {
            groundY = this.solidBlocks[this.levelIndex][idx][1];
         }
      }

      // During a jump gravity is skipped entirely, so moveVertically alone changes playerY.
      if (this.jumpStep >= this.jumpTable.length) {
         if (groundY == -1) {
            // Falls 0, 1, 2, 3 pixels on successive airborne ticks, which also sets falling and so
            // blocks a new jump.
            this.playerY -= this.fallTicks;
            this.falling = true;
            ++this.fallTicks;
         } else {
            this.playerY = groundY;
            // Each landing moves the respawn point here unless the player stands within an alive
            // enemy's patrol span this tick.
            if (this.checkpointAllowed) {
               this.checkpointY = groundY;
               this.checkpointX = this.playerX;
            }

            this.falling = false;
            this.fallTicks = 0;
         }
      }

   }

   // Enemies walk back and forth from their start x over their range; state 0 is alive,
   // 1..6 the dying animation and -1 gone
   public void updateEnemies() {
      // checkpointAllowed is later read by applyGravity to decide if the landing spot may become
      // a checkpoint.
      this.checkpointAllowed = true;

      for (int i = 0; i < this.enemies[this.levelIndex].length; ++i) {
         if (this.enemies[this.levelIndex][i][5] != -1) {
            if (this.enemies[this.levelIndex][i][5] == 0) {
               // The span runs from the enemy's start x to start x plus range.
               if (this.enemies[this.levelIndex][i][2] <= this.playerX
                     && this.playerX <= this.enemies[this.levelIndex][i][2]
                           + this.enemies[this.levelIndex][i][3]) {
                  this.checkpointAllowed = false;
               }

               // The shot can hit only alive enemies, and only while it is in flight; a hit starts
               // the dying animation and removes the shot.
               if (this.shotX > -this.screenWidth / 2
                     && this.shotX < this.screenWidth / 2
                     && this.shotOriginX + this.shotX < this.enemies[this.levelIndex][i][0]
                           + this.aliensFrameWidth
                     && this.shotOriginX + this.shotX + this.fireFrameWidth > this.enemies[this.levelIndex][i][0]
                     && this.shotOriginY < this.enemies[this.levelIndex][i][1]
                           + this.aliensFrameHeight
                     && this.shotOriginY + this.fireFrameHeight > this.enemies[this.levelIndex][i][1]) {
                  this.enemies[this.levelIndex][i][5] = 1;
                  this.shotX = this.screenWidth;
               } else if (this.hitStep == -1
                     && this.playerX - this.playerWidth / 2 < this.enemies[this.levelIndex][i][0]
                           + this.aliensFrameWidth
                     && this.playerX + this.playerWidth / 2 > this.enemies[this.levelIndex][i][0]
                     && this.playerY < this.enemies[this.levelIndex][i][1]
                           + this.aliensFrameHeight
                     && this.playerY + this.playerHeight > this.enemies[this.levelIndex][i][1]) {
                  this.hitStep = 0;
               }

               // Patrol cycle: with n = range / step (step must be nonzero), the cycle is 4n + 1
               // ticks. The first half, where tick / 2 <= n, walks right one step every two ticks;
               // the rest walks back. For range 40 and step 10, tick 0..9 gives x = start..start +
               // 40 and tick 10..16 returns from start + 30 to start.
               int tick = (this.globalTick + this.enemies[this.levelIndex][i][6])
                     % (4 * (this.enemies[this.levelIndex][i][3] / this.enemies[this.levelIndex][i][7]) + 1);
               if (tick / 2 <= this.enemies[this.levelIndex][i][3]
                     / this.enemies[this.levelIndex][i][7]) {
                  this.enemies[this.levelIndex][i][0] = this.enemies[this.levelIndex][i][2]
                        + this.enemies[this.levelIndex][i][7] * (tick / 2);
                  // Walking right alternates frame columns 0 and 1, and walking back alternates 0
                  // and 2.
                  this.enemies[this.levelIndex][i][8] = tick % 2;
               } else {
                  this.enemies[this.levelIndex][i][0] = this.enemies[this.levelIndex][i][2]
                        + this.enemies[this.levelIndex][i][7]
                        * (2 * (this.enemies[this.levelIndex][i][3] / this.enemies[this.levelIndex][i][7]) - tick / 2);
                  this.enemies[this.levelIndex][i][8] = tick % 2 * 2;
               }
            } else if (this.enemies[this.levelIndex][i][5] < 6) {
               ++this.enemies[this.levelIndex][i][5];
            } else {
               this.enemies[this.levelIndex][i][5] = -1;
            }
         }
      }

   }

   /**
    * Advances bonus blocks. Type 0 blocks release their content when bumped from below and hand it
    * out when touched; other types take effect on touch. Content or type 1 scores 1, 2 knocks the
    * player out, and higher values score 5.
    */
   public void updateBlocks() {
      for (int i = 0; i < this.bonusBlocks[this.levelIndex].length; ++i) {
         if (this.bonusBlocks[this.levelIndex][i][2] != -1) {
            if (this.bonusBlocks[this.levelIndex][i][3] == 0) {
               if (this.bonusBlocks[this.levelIndex][i][2] == 0) {
                  // A type 0 block opens only when the player's top sits exactly one pixel under
                  // the block's y, the height at which moveVertically parks a head that hits a
                  // platform.
                  if (this.playerY == this.bonusBlocks[this.levelIndex][i][1]
                        - this.playerHeight + 1
                        && this.playerX + this.playerWidth / 2 >= this.bonusBlocks[this.levelIndex][i][0]
                        && this.bonusBlocks[this.levelIndex][i][0]
                              + this.coinWidth >= this.playerX
                              - this.playerWidth / 2) {
                     this.bonusBlocks[this.levelIndex][i][2] = 1;
                  }
               } else if (this.bonusBlocks[this.levelIndex][i][2] < this.coinHeight) {
                  ++this.bonusBlocks[this.levelIndex][i][2];
               } else if (this.bonusBlocks[this.levelIndex][i][2] == this.coinHeight) {
                  // At coinHeight the content waits one coinHeight above the block until the
                  // player overlaps it.
                  if (this.playerY + this.playerHeight >= this.bonusBlocks[this.levelIndex][i][1]
                        + this.coinHeight
                        && this.bonusBlocks[this.levelIndex][i][1]
                              + this.coinHeight * 2 >= this.playerY
                        && this.playerX + this.playerWidth / 2 >= this.bonusBlocks[this.levelIndex][i][0]
                        && this.bonusBlocks[this.levelIndex][i][0]
                              + this.coinWidth >= this.playerX
                              - this.playerWidth / 2) {
                     if (this.bonusBlocks[this.levelIndex][i][4] == 2) {
                        this.hitStep = 0;
                     }

                     if (this.bonusBlocks[this.levelIndex][i][4] == 1) {
                        ++this.score;
                     } else if (this.bonusBlocks[this.levelIndex][i][4] > 2) {
                        this.score += 5;
                     }

                     // After pickup, states coinHeight + 1 to coinHeight + 3 play a short fly-off
                     // before the block is marked used.
                     this.bonusBlocks[this.levelIndex][i][2] = this.coinHeight + 1;
                  }
               } else if (this.bonusBlocks[this.levelIndex][i][2] < this.coinHeight + 3) {
                  ++this.bonusBlocks[this.levelIndex][i][2];
               } else {
                  this.bonusBlocks[this.levelIndex][i][2] = -1;
               }
            } else if (this.bonusBlocks[this.levelIndex][i][2] == 0) {
               // Any other type reacts to simple overlap with the block's own cell.
               if (this.playerY + this.playerHeight >= this.bonusBlocks[this.levelIndex][i][1]
                     && this.bonusBlocks[this.levelIndex][i][1]
                           + this.coinHeight >= this.playerY
                     && this.playerX + this.playerWidth / 2 >= this.bonusBlocks[this.levelIndex][i][0]
                     && this.bonusBlocks[this.levelIndex][i][0]
                           + this.coinWidth >= this.playerX
                           - this.playerWidth / 2) {
                  if (this.bonusBlocks[this.levelIndex][i][3] == 2) {
                     this.hitStep = 0;
                  }

                  if (this.bonusBlocks[this.levelIndex][i][3] == 1) {
                     ++this.score;
                  } else if (this.bonusBlocks[this.levelIndex][i][3] > 2) {
                     this.score += 5;
                  }

                  this.bonusBlocks[this.levelIndex][i][2] = 1;
               }
            } else if (this.bonusBlocks[this.levelIndex][i][2] > 0) {
               // States 1 to 5 animate the pickup, then the block is removed.
               if (this.bonusBlocks[this.levelIndex][i][2] != 5) {
                  ++this.bonusBlocks[this.levelIndex][i][2];
               } else {
                  this.bonusBlocks[this.levelIndex][i][2] = -1;
               }
            }
         }
      }

   }

   /**
    * One tick of player control: horizontal speed, stair walls, camera, jump step, gravity and
    * animation frame, in that order.
    */
   public void updatePlayer() {
      // Left and right each change speed by 1 per tick up to 6 either way, and speed eases back to
      // 0 when neither is held. Holding both keeps the current speed.
      if (this.playerX < this.levelLength[this.levelIndex] - this.screenWidth / 2) {
         if (this.rightHeld || this.key3Held) {
            if (this.horizontalSpeed < 6) {
               ++this.horizontalSpeed;
            }
         } else if (this.horizontalSpeed > 0 && !this.leftHeld
               && !this.key1Held) {
            --this.horizontalSpeed;
         }

         if (this.leftHeld || this.key1Held) {
            if (this.horizontalSpeed > -6) {
               --this.horizontalSpeed;
            }
         } else if (this.horizontalSpeed < 0 && !this.rightHeld
               && !this.key3Held) {
            ++this.horizontalSpeed;
         }
      } else if (this.horizontalSpeed < 5) {
         ++this.horizontalSpeed;
      }

      if (this.horizontalSpeed < 0) {
         this.facing = 1;
      } else if (this.horizontalSpeed > 0) {
         this.facing = 0;
      }

      boolean collision = false;

      // Stairs act as walls. Moving right from left of a stair's middle, the player stops with the
      // right edge at the stair's x; moving left from right of its middle, the left edge stops at
      // its right side. A blocked tick moves the player only by that snap.
      for (int idx = 0; idx < this.stairBlocks[this.levelIndex].length
            && this.stairBlocks[this.levelIndex][idx][0] < this.playerX
            + this.horizontalSpeed + this.playerWidth / 2; ++idx) {
         if (this.playerY < this.stairBlocks[this.levelIndex][idx][1]
               + this.stairBlocks[this.levelIndex][idx][2]
               && this.stairBlocks[this.levelIndex][idx][1] < this.playerY
                     + this.playerHeight) {
            if (this.horizontalSpeed > 0) {
               if (this.playerX + this.playerWidth / 2 <= this.stairBlocks[this.levelIndex][idx][0]
                     + this.stairWidth / 2
                     && this.stairBlocks[this.levelIndex][idx][0] <= this.playerX
                           + this.horizontalSpeed + this.playerWidth
                           / 2) {
                  collision = true;
                  this.playerX = this.stairBlocks[this.levelIndex][idx][0]
                        - this.playerWidth / 2;
               }
            } else if (this.horizontalSpeed < 0
                  && this.playerX - this.playerWidth / 2 >= this.stairBlocks[this.levelIndex][idx][0]
                        + this.stairWidth / 2
                  && this.stairBlocks[this.levelIndex][idx][0]
                        + this.stairWidth - 1 >= this.playerX
                        + this.horizontalSpeed - this.playerWidth / 2) {
               collision = true;
               this.playerX = this.stairBlocks[this.levelIndex][idx][0]
                     + this.stairWidth - 1 + this.playerWidth / 2;
            }
         }
      }

      if (!collision) {
         this.playerX += this.horizontalSpeed;
      }

      // Keeps the player centred horizontally except near either level edge.
      if (this.playerX < this.screenWidth / 2) {
         this.cameraX = 0;
      } else {
         this.cameraX = this.playerX - this.screenWidth / 2;
      }

      if (this.cameraX + this.screenWidth > this.levelLength[this.levelIndex]) {
         this.cameraX = this.levelLength[this.levelIndex] - this.screenWidth;
      }

      if (this.jumpStep < this.jumpTable.length) {
         this.moveVertically(this.jumpTable[this.jumpStep]);
         ++this.jumpStep;
      }

      this.applyGravity();
      if (this.playerY < this.viewHeight / 2 - this.playerHeight) {
         this.cameraY = 0;
      } else {
         this.cameraY = this.playerY - this.viewHeight / 2 + this.playerHeight;
      }

      // Walking frames cycle base, +1, base, +2 on successive ticks, where base is 0 facing right
      // or 3 facing left; standing still shows base.
      this.frameIndex = this.facing * 3;
      if (this.horizontalSpeed != 0) {
         this.animTick = (this.animTick + 1) % 4;
         if (this.animTick < 3) {
            this.frameIndex += this.animTick % 2;
         } else if (this.animTick == 3) {
            this.frameIndex += 2;
         }
      }

      // Jump and fall frames override walking: 10 or 11 facing right, 16 or 17 facing left, which
      // drawPlayer treats as tall frames.
      if (this.jumpStep < this.jumpTable.length) {
         this.frameIndex = 10 + this.facing * 6;
      } else if (this.falling) {
         this.frameIndex = 11 + this.facing * 6;
      }

   }

   /**
    * Composes a full frame back to front: sky, palms, ground, platforms, stairs, bonus blocks,
    * enemies, shot, player, HUD, then messages. Synchronized because the key handler also calls it
    * from the event thread.
    */
   private synchronized void drawFrame() {
      this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // The sky scrolls at half camera speed and is drawn twice, offset by one screen width, so it
      // wraps seamlessly.
      this.bufferGraphics.drawImage(this.skyImage,
            -(this.cameraX / 2 % this.screenWidth), 0, 0);
      this.bufferGraphics.drawImage(this.skyImage, this.screenWidth
            - this.cameraX / 2 % this.screenWidth, 0, 0);

      int i;
      // Palms scroll at two thirds of camera speed in both axes, which puts them behind the ground
      // layer.
      for (i = 0; i < this.palmCount
            && this.palmPositions[this.levelIndex][i][0] - this.palmWidth / 2 < 2
                  * this.cameraX / 3 + this.screenWidth; ++i) {
         if (this.palmPositions[this.levelIndex][i][0] + this.palmWidth / 2 > 2
               * this.cameraX / 3) {
            this.bufferGraphics.drawImage(this.palmImage,
                  this.palmPositions[this.levelIndex][i][0] - this.palmWidth
                        / 2 - 2 * this.cameraX / 3,
                  2 * this.cameraY / 3 + this.viewHeight
                        - this.palmPositions[this.levelIndex][i][1] + 1, 0);
         }
      }

      for (i = 0; i < this.solidBlocks[this.levelIndex].length
            && this.solidBlocks[this.levelIndex][i][0] < this.cameraX
            + this.screenWidth; ++i) {
         // A block is drawn only if it overlaps the view horizontally and its top lies above the
         // view bottom. The clip runs from the grass strip above its top down to world y 0.
         if (this.solidBlocks[this.levelIndex][i][0]
               + this.solidBlocks[this.levelIndex][i][2] > this.cameraX
               && this.solidBlocks[this.levelIndex][i][1] > this.cameraY) {
            int drawX = this.solidBlocks[this.levelIndex][i][0];
            if (this.solidBlocks[this.levelIndex][i][0] - this.cameraX < 0) {
               this.bufferGraphics.setClip(
                     0,
                     this.cameraY
                           + this.viewHeight
                           - this.solidBlocks[this.levelIndex][i][1] + 1
                           - this.grassHeight,
                     this.solidBlocks[this.levelIndex][i][2]
                           + this.solidBlocks[this.levelIndex][i][0]
                           - this.cameraX,
                     this.solidBlocks[this.levelIndex][i][1]
                           + this.grassHeight);
            } else {
               this.bufferGraphics.setClip(this.solidBlocks[this.levelIndex][i][0] - this.cameraX, this.cameraY + this.viewHeight - this.solidBlocks[this.levelIndex][i][1] + 1 - this.grassHeight, this.solidBlocks[this.levelIndex][i][2], this.solidBlocks[this.levelIndex][i][1] + this.grassHeight);
            }

            // Repeats the ground tile across the block, skipping tiles fully left of the view and
            // stopping at the block end or the screen edge.
            while (drawX < this.solidBlocks[this.levelIndex][i][0]
                  + this.solidBlocks[this.levelIndex][i][2]
                  && drawX < this.cameraX + this.screenWidth) {
               if (drawX + this.groundTileWidth > this.cameraX) {
                  this.bufferGraphics.drawImage(this.backgroundImage, drawX
                        - this.cameraX,
                        this.cameraY + this.viewHeight
                              - this.solidBlocks[this.levelIndex][i][1] + 1
                              - this.grassHeight, 0);
               }

               drawX += this.groundTileWidth;
            }
         }
      }

      this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);

      // Platforms repeat the prepared strip the same way, clipped to their width and thickness.
      for (i = 0; i < this.platformBlocks[this.levelIndex].length
            && this.platformBlocks[this.levelIndex][i][0] < this.cameraX
            + this.screenWidth; ++i) {
         if (this.platformBlocks[this.levelIndex][i][0]
               + this.platformBlocks[this.levelIndex][i][2] > this.cameraX
               && this.platformBlocks[this.levelIndex][i][1] + this.platformThickness
                     - 1 >= this.cameraY
               && this.platformBlocks[this.levelIndex][i][1] <= this.cameraY
                     + this.viewHeight) {
            int drawX = this.platformBlocks[this.levelIndex][i][0];
            if (drawX - this.cameraX < 0) {
               this.bufferGraphics.setClip(
                     0,
                     this.cameraY + this.viewHeight
                           - this.platformBlocks[this.levelIndex][i][1]
                           - this.platformThickness + 1,
                     this.platformBlocks[this.levelIndex][i][2] + drawX
                           - this.cameraX, this.platformThickness);
            } else {
               this.bufferGraphics.setClip(
                     drawX - this.cameraX,
                     this.cameraY + this.viewHeight
                           - this.platformBlocks[this.levelIndex][i][1]
                           - this.platformThickness + 1,
                     this.platformBlocks[this.levelIndex][i][2],
                     this.platformThickness);
            }

            while (drawX < this.platformBlocks[this.levelIndex][i][0]
                  + this.platformBlocks[this.levelIndex][i][2]
                  && drawX < this.cameraX + this.screenWidth) {
               if (drawX + this.platformStripWidth > this.cameraX) {
                  this.bufferGraphics.drawImage(
                        this.platformImage,
                        drawX - this.cameraX,
                        this.cameraY + this.viewHeight
                              - this.platformBlocks[this.levelIndex][i][1]
                              - this.platformThickness + 1, 0);
               }

               drawX += this.platformStripWidth;
            }
         }
      }

      for (i = 0; i < this.stairBlocks[this.levelIndex].length
            && this.stairBlocks[this.levelIndex][i][0] < this.cameraX
            + this.screenWidth; ++i) {
         if (this.stairBlocks[this.levelIndex][i][0] + this.stairWidth > this.cameraX
               && this.stairBlocks[this.levelIndex][i][1]
                     + this.stairBlocks[this.levelIndex][i][2] - 1 >= this.cameraY
               && this.stairBlocks[this.levelIndex][i][1] <= this.cameraY
                     + this.viewHeight) {
            // Stairs show the top part of stairImage, clipped to their own height.
            this.bufferGraphics.setClip(
                  this.stairBlocks[this.levelIndex][i][0] - this.cameraX,
                  this.cameraY + this.viewHeight
                        - this.stairBlocks[this.levelIndex][i][1]
                        - this.stairBlocks[this.levelIndex][i][2] + 1,
                  this.stairWidth, this.stairBlocks[this.levelIndex][i][2]);
            this.bufferGraphics.drawImage(this.stairImage,
                  this.stairBlocks[this.levelIndex][i][0] - this.cameraX,
                  this.cameraY + this.viewHeight
                        - this.stairBlocks[this.levelIndex][i][1]
                        - this.stairBlocks[this.levelIndex][i][2] + 1, 0);
         }
      }

      for (i = 0; i < this.bonusBlocks[this.levelIndex].length
            && this.bonusBlocks[this.levelIndex][i][0] < this.cameraX
            + this.screenWidth; ++i) {
         if (this.bonusBlocks[this.levelIndex][i][2] != -1
               && this.bonusBlocks[this.levelIndex][i][0]
                     + this.coinWidth > this.cameraX) {
            // Type 0 untouched: the closed block sprite from column 0, row 0.
            if (this.bonusBlocks[this.levelIndex][i][3] == 0) {
               if (this.bonusBlocks[this.levelIndex][i][2] == 0) {
                  if (this.bonusBlocks[this.levelIndex][i][1] + this.coinHeight > this.cameraY && this.bonusBlocks[this.levelIndex][i][1] <= this.cameraY + this.viewHeight) {
                     this.bufferGraphics.setClip(this.bonusBlocks[this.levelIndex][i][0] - this.cameraX, this.cameraY + this.viewHeight - this.bonusBlocks[this.levelIndex][i][1] + 1 - this.coinHeight, this.coinWidth, this.coinHeight);
                     this.bufferGraphics.drawImage(this.stuffImage, this.bonusBlocks[this.levelIndex][i][0] - this.cameraX, this.cameraY + this.viewHeight - this.bonusBlocks[this.levelIndex][i][1] + 1 - this.coinHeight, 0);
                  }
               } else if (this.bonusBlocks[this.levelIndex][i][2] < this.coinHeight) {
                  if (this.bonusBlocks[this.levelIndex][i][1] + this.coinHeight > this.cameraY && this.bonusBlocks[this.levelIndex][i][1] <= this.cameraY + this.viewHeight) {
                     this.bufferGraphics.setClip(this.bonusBlocks[this.levelIndex][i][0] - this.cameraX, this.cameraY + this.viewHeight - this.bonusBlocks[this.levelIndex][i][1] + 1 - this.coinHeight, this.coinWidth, this.coinHeight);
                     this.bufferGraphics.drawImage(this.stuffImage, this.bonusBlocks[this.levelIndex][i][0] - this.cameraX, this.cameraY + this.viewHeight - this.bonusBlocks[this.levelIndex][i][1] + 1 - this.coinHeight + this.bonusBlocks[this.levelIndex][i][2], 0);
                  }

                  if (this.bonusBlocks[this.levelIndex][i][1] + this.coinHeight * 2 > this.cameraY && this.bonusBlocks[this.levelIndex][i][1] + this.coinHeight <= this.cameraY + this.viewHeight) {
                     this.bufferGraphics.setClip(this.bonusBlocks[this.levelIndex][i][0] - this.cameraX, this.cameraY + this.viewHeight - this.bonusBlocks[this.levelIndex][i][1] + 1 - this.coinHeight - this.bonusBlocks[this.levelIndex][i][2], this.coinWidth, this.bonusBlocks[this.levelIndex][i][2]);
                     this.bufferGraphics.drawImage(this.stuffImage, this.bonusBlocks[this.levelIndex][i][0] - this.cameraX, this.cameraY + this.viewHeight - this.bonusBlocks[this.levelIndex][i][1] + 1 - this.coinHeight - this.coinHeight * this.bonusBlocks[this.levelIndex][i][4] - this.bonusBlocks[this.levelIndex][i][2], 0);
                  }
               } else if (this.bonusBlocks[this.levelIndex][i][1] + 3 * (this.bonusBlocks[this.levelIndex][i][2] - this.coinHeight) + this.coinHeight * 2 - 1 >= this.cameraY && this.bonusBlocks[this.levelIndex][i][1] + 3 * (this.bonusBlocks[this.levelIndex][i][2] - this.coinHeight) + this.coinHeight <= this.cameraY + this.viewHeight + 1) {
                  this.bufferGraphics.setClip(this.bonusBlocks[this.levelIndex][i][0] - this.cameraX, this.cameraY + this.viewHeight - this.bonusBlocks[this.levelIndex][i][1] + 1 - 3 * (this.bonusBlocks[this.levelIndex][i][2] - this.coinHeight) - this.coinHeight * 2, this.coinWidth, this.coinHeight);
                  this.bufferGraphics.drawImage(this.stuffImage, this.bonusBlocks[this.levelIndex][i][0] - this.cameraX - this.coinWidth * (this.bonusBlocks[this.levelIndex][i][2] - this.coinHeight), this.cameraY + this.viewHeight - this.bonusBlocks[this.levelIndex][i][1] + 1 - 3 * (this.bonusBlocks[this.levelIndex][i][2] - this.coinHeight) - this.coinHeight * 2 - this.coinHeight * this.bonusBlocks[this.levelIndex][i][4], 0);
               }
            } else if (this.bonusBlocks[this.levelIndex][i][1] + 4 * this.bonusBlocks[this.levelIndex][i][2] + this.coinHeight - 1 >= this.cameraY && this.bonusBlocks[this.levelIndex][i][1] + 3 * this.bonusBlocks[this.levelIndex][i][2] <= this.cameraY + this.viewHeight + 1) {
               this.bufferGraphics.setClip(this.bonusBlocks[this.levelIndex][i][0] - this.cameraX, this.cameraY + this.viewHeight - this.bonusBlocks[this.levelIndex][i][1] + 1 - 4 * this.bonusBlocks[this.levelIndex][i][2] - this.coinHeight, this.coinWidth, this.coinHeight);
               this.bufferGraphics.drawImage(this.stuffImage, this.bonusBlocks[this.levelIndex][i][0] - this.cameraX - this.coinWidth * this.bonusBlocks[this.levelIndex][i][2], this.cameraY + this.viewHeight - this.bonusBlocks[this.levelIndex][i][1] + 1 - 4 * this.bonusBlocks[this.levelIndex][i][2] - this.coinHeight - this.coinHeight * this.bonusBlocks[this.levelIndex][i][3], 0);
            }
         }
      }

      // Enemies are ordered by start x for this early stop; frame column [8] while alive, and
      // dying frames (state - 1) / 2 in row 2 + [4].
      for (i = 0; i < this.enemies[this.levelIndex].length
            && this.enemies[this.levelIndex][i][2] < this.cameraX
            + this.screenWidth; ++i) {
         if (this.enemies[this.levelIndex][i][5] != -1
               && this.enemies[this.levelIndex][i][0] + this.aliensFrameWidth > this.cameraX
               && this.enemies[this.levelIndex][i][1] + this.aliensFrameHeight > this.cameraY
               && this.enemies[this.levelIndex][i][1] <= this.cameraY
                     + this.viewHeight) {
            this.bufferGraphics
                  .setClip(
                        this.enemies[this.levelIndex][i][0]
                              - this.cameraX,
                        this.cameraY + this.viewHeight
                              - this.enemies[this.levelIndex][i][1]
                              - this.aliensFrameHeight,
                        this.aliensFrameWidth, this.aliensFrameHeight);
            if (this.enemies[this.levelIndex][i][5] == 0) {
               this.bufferGraphics.drawImage(this.aliensImage, this.enemies[this.levelIndex][i][0] - this.cameraX - this.aliensFrameWidth * this.enemies[this.levelIndex][i][8], this.cameraY + this.viewHeight - this.enemies[this.levelIndex][i][1] - this.aliensFrameHeight - this.aliensFrameHeight * this.enemies[this.levelIndex][i][4], 0);
            } else {
               this.bufferGraphics.drawImage(this.aliensImage, this.enemies[this.levelIndex][i][0] - this.cameraX - this.aliensFrameWidth * ((this.enemies[this.levelIndex][i][5] - 1) / 2), this.cameraY + this.viewHeight - this.enemies[this.levelIndex][i][1] - this.aliensFrameHeight - this.aliensFrameHeight * 2 - this.aliensFrameHeight * this.enemies[this.levelIndex][i][4], 0);
            }
         }
      }

      // The shot advances 6 pixels per drawn frame in the direction of its sign, so it moves only
      // while frames are drawn, until it leaves the half-screen range.
      if (this.shotX >= -this.screenWidth / 2 && this.shotX <= this.screenWidth / 2) {
         this.bufferGraphics.setClip(this.shotOriginX + this.shotX - this.cameraX, this.viewHeight + this.cameraY - this.shotOriginY - this.fireFrameHeight + 1, this.fireFrameWidth, this.fireFrameHeight);
         this.bufferGraphics.drawImage(this.fireImage, this.shotOriginX + this.shotX - this.cameraX - this.fireFrameWidth * (this.globalTick % 3), this.viewHeight + this.cameraY - this.shotOriginY - this.fireFrameHeight + 1, 0);
         if (this.shotX < 0) {
            this.shotX -= 6;
         } else {
            this.shotX += 6;
         }
      }

      this.drawPlayer(this.bufferGraphics);
      this.bufferGraphics.drawImage(this.topImage, 10, 0, 0);
      this.bufferGraphics.setClip(25, 0, this.digitWidth, this.digitHeight);
      // Lives use a single digit cell, so only values 0 to 9 show correctly.
      this.bufferGraphics.drawImage(this.digitsImage, 25 - this.lives * this.digitWidth, 0, 0);
      int digitX = 58;

      // Draws the score without leading zeros from the thousands place down, always drawing the
      // units. For score 47, places 1000 and 100 are skipped, then 4 and 7 are drawn; above 9999
      // only the last four digits appear.
      for (int place = 1000; place > 0; place /= 10) {
         if (this.score >= place || place == 1) {
            this.bufferGraphics.setClip(digitX, 0, this.digitWidth, this.digitHeight);
            this.bufferGraphics.drawImage(this.digitsImage, digitX - this.score / place % 10 * this.digitWidth, 0, 0);
            digitX += this.digitWidth;
         }
      }

      this.bufferGraphics.setClip(0, 0, this.screenWidth, this.screenHeight);
      // A positive timer shows the current message; the pause message is drawn as well while
      // paused.
      if (this.timer > 0) {
         this.drawMessage(this.bufferGraphics, this.messageIndex);
      }

      if (this.gameState == 6) {
         this.drawMessage(this.bufferGraphics, 3);
      }

   }

   public void drawBuffer(Graphics g) {
      this.paint(g);
   }

   /**
    * Copies the finished back buffer to the screen; drawFrame must have run since createBuffers
    * for it to show anything.
    */
   public void paint(Graphics g) {
      this.painting = false;
      g.drawImage(this.bufferImage, 0, 0, 0);
      this.painting = true;
   }

   /**
    * Pauses any state but the menu and shows the main menu; startLevel later resumes from
    * previousState.
    */
   public void pauseGame() {
      if (this.gameState != 0) {
         this.previousState = this.gameState;
         this.gameState = 6;
         GameMidlet.menuCanvas.showMainMenu();
      }
   }

   /**
    * Key -1 pauses to the menu and key -4 toggles pause in place. Other keys are mapped to game
    * actions, with number keys forced to fixed actions: 2 up, 4 left, 6 right, 8 down, 5 fire; 1
    * and 3 are handled by key code below.
    */
   protected void keyPressed(int keyCode) {
      if (keyCode == -1) {
         this.pauseGame();
      } else if (keyCode == -4) {
         if (this.gameState != 6) {
            this.previousState = this.gameState;
            this.gameState = 6;
         } else if (this.previousState == 6) {
            this.gameState = 1;
         } else {
            this.gameState = this.previousState;
         }

         this.drawFrame();
         this.repaint();
      } else {
         int action = -1;

         try {
            // getGameAction throws for key codes with no game action; action then stays -1 and the
            // key falls to the key code switch.
            action = this.getGameAction(keyCode);
         } catch (Exception e) {
         }

         if (keyCode == 50) {
            action = 1;
         }

         if (keyCode == 52) {
            action = 2;
         }

         if (keyCode == 54) {
            action = 5;
         }

         if (keyCode == 56) {
            action = 6;
         }

         if (keyCode == 53) {
            action = 8;
         }

         // Forcing -1 keeps a device mapping of keys 1 and 3 from ever reaching the action cases.
         if (keyCode == 49 || keyCode == 51) {
            action = -1;
         }

         switch (action) {
         case 1:
            // A jump starts only in play, when neither falling nor already jumping.
            if (this.gameState == 1 && !this.falling
                  && this.jumpStep == this.jumpTable.length) {
               this.jumpStep = 0;
            }
            break;
         case 2:
            this.leftHeld = true;
            return;
         case 5:
            this.rightHeld = true;
            return;
         case 8:
            // One shot at a time: a new one starts half a sprite ahead of the player's centre in
            // the facing direction, at the player's mid height.
            if (this.shotX < -this.screenWidth / 2 || this.shotX > this.screenWidth / 2) {
               this.shotOriginX = this.playerX;
               if (this.facing == 0) {
                  this.shotX = this.playerWidth / 2;
               } else {
                  this.shotX = -this.playerWidth / 2;
               }

               this.shotOriginY = this.playerY + this.playerHeight / 2 - this.fireFrameHeight / 2;
            }
            break;
         default:
            switch (keyCode) {
            case 49:
               if (this.gameState == 1 && !this.falling
                     && this.jumpStep == this.jumpTable.length) {
                  this.jumpStep = 0;
               }

               this.key1Held = true;
               return;
            case 51:
               if (this.gameState == 1 && !this.falling
                     && this.jumpStep == this.jumpTable.length) {
                  this.jumpStep = 0;
               }

               this.key3Held = true;
               return;
            default:
            }
         }
      }

   }

   /**
    * Clears the held flags set by keyPressed, using the same number key mapping; jump, fire and
    * pause need no release handling.
    */
   protected void keyReleased(int keyCode) {
      int action = -1;

      try {
         action = this.getGameAction(keyCode);
      } catch (Exception e) {
      }

      if (keyCode == 50) {
         action = 1;
      }

      if (keyCode == 52) {
         action = 2;
      }

      if (keyCode == 54) {
         action = 5;
      }

      if (keyCode == 56) {
         action = 6;
      }

      if (keyCode == 53) {
         action = 8;
      }

      switch (action) {
      case 2:
         this.leftHeld = false;
         return;
      case 5:
         this.rightHeld = false;
         return;
      default:
         switch (keyCode) {
         case 49:
            this.key1Held = false;
            return;
         case 51:
            this.key3Held = false;
         default:
         }
      }
   }
}
