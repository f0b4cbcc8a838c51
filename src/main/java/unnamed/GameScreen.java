/*
 * Runs one long-jump event as a phase machine that goes from waiting through ready, set, run-up,
 * take-off, flight and landed, ending after the third landing. update advances the phase by frame
 * time and integrates run speed, the swinging launch angle and the ball's flight. onKeys starts a
 * run, scores each ruler marker against the key pressed, fires the launch and resets between
 * attempts, while paint draws the scene from the same shared fields. A pause menu with a help page
 * freezes update and takes all keys until it is closed; finish raises the flag that makes update
 * return false.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** The long jump event scene. */
public class GameScreen {
   /**
    * Spacing between ruler markers in distance units; marker i sits at distance 30 * i, which is
    * where it is centred under the runner.
    */
   private static final int BLOCK_SP = 30;
   private static final int INITIAL_POWER = 50;
   private static final int MAX_ANGLE = 80;
   private static final int MIN_ANGLE = 10;
   /**
    * Floor for power after penalties; rewards have no ceiling.
    */
   private static final int MIN_POWER = 35;
   /**
    * Downward change of velocityY per 1000 units of frame time during flight.
    */
   private static final int GRAVITY = 50;

   private static final int WAITING = 0;
   private static final int READY = 1;
   private static final int SET = 2;
   private static final int RUN_UP = 3;
   private static final int TAKE_OFF = 4;
   private static final int FLIGHT = 5;
   private static final int LANDED = 6;
   private static final int GAME_END = 7;

   /**
    * Indexed by a marker value, so markers 1 to 3 expect entries 1 to 3; the take-off board value
    * 10 is never looked up because onKeys skips it.
    */
   private static final int[] keyMasks = {16, 32, 64, 128, 256, 512, 1024, 2048, 4096, 8192};

   /**
    * Cosine of 0 to 90 degrees in 3-degree steps, scaled by 10000; callers index it with angle /
    * 3, so angles 10 to 80 use entries 3 to 26.
    */
   private static final int[] cosTable = {10000, 9986, 9945, 9877, 9781, 9659, 9511, 9336, 9135,
         8910, 8660, 8387, 8090, 7771, 7431, 7071, 6691, 6293, 5878, 5446, 5000, 4540, 4067, 3584,
         3090, 2588, 2079, 1564, 1045, 523, 0,};

   /**
    * Sine counterpart of cosTable with the same indexing and scale.
    */
   private static final int[] sinTable = {0, 523, 1045, 1564, 2079, 2588, 3090, 3584, 4067, 4540,
         5000, 5446, 5878, 6293, 6691, 7071, 7431, 7771, 8090, 8387, 8660, 8910, 9135, 9336, 9511,
         9659, 9781, 9877, 9945, 9986, 10000,};

   /**
    * Run-up position; it stops at 495 and also sets the scroll of the ruler and background.
    */
   private int distance = 0;
   /**
    * Distance before the latest run-up step; onKeys uses it to pick the marker the key press
    * applies to.
    */
   private int prevDistance = 0;
   
   /**
    * Each entry is 1 to 3, choosing the key that scores, except the last, which is the take-off
    * board value 10.
    */
   private int[] markers = new int[18];
   /**
    * Per-marker result: 0 untouched, 1 after the matching key, 2 after a wrong key or passing the
    * marker without input.
    */
   private int[] markResults = new int[markers.length];

   private int phase = WAITING;
   private int phaseTime = 0;
   /**
    * Run speed in distance units per 1000 units of frame time, changed by 3 per marker and tripled
    * into launch power.
    */
   private int power = 50;
   /**
    * The *Remainder fields carry the sub-unit leftover of each integer rate step into the next
    * frame so slow rates still accumulate.
    */
   private int distanceRemainder = 0;
   private int angle = MIN_ANGLE;
   private int angleRemainder = 0;
   private boolean angleIncreasing = true;
   /**
    * Release timing class set at launch: 0 early, 1 normal, 2 late; drawGauge shows a sprite for 0
    * and 2.
    */
   private int mode;
   private int attempts = 0;
   /**
    * Stays -1 until the first landing, so getBestHeight reports 0 before any jump.
    */
   private int bestHeight = -1;
   /**
    * Horizontal distance covered in flight; drawing shifts the camera and the runner by it.
    */
   private int height;
   private int heightRemainder = 0;
   /**
    * Screen y of the ball centre during flight, decreasing while the ball rises.
    */
   private int targetY;
   private int yRemainder = 0;
   private int velocityX;
   private int velocityY;
   private int velocityYRemainder = 0;
   private AnimatedSprite groundTile;
   private AnimatedSprite cloudTile;
   private AnimatedSprite rulerTile;
   private AnimatedSprite runnerSprite;
   private AnimatedSprite digitSprite;
   private AnimatedSprite metreSprite;
   private AnimatedSprite ballSprite;
   private AnimatedSprite windSprite;
   private AnimatedSprite powerBarSprite;
   private AnimatedSprite hitSprite;
   private AnimatedSprite missSprite;
   private AnimatedSprite titleSprite;

   private boolean menuOpen = false;
   private boolean showingHelp = false;
   private boolean finished = false;
   private boolean won = false;

   private Message pauseMenu;
   private Message helpPanel;
   private Message topMessage;
   private Message bottomMessage;

   public GameScreen() {
      GameCanvas.clearKeyStates();

      groundTile = TrackAndFieldScreen.loadSprite((short) 9);
      cloudTile = TrackAndFieldScreen.loadSprite((short) 11);
      rulerTile = TrackAndFieldScreen.loadSprite((short) 12);
      runnerSprite = TrackAndFieldScreen.loadSprite((short) 30);
      digitSprite = TrackAndFieldScreen.loadSprite((short) 17);
      windSprite = TrackAndFieldScreen.loadSprite((short) 33);
      powerBarSprite = TrackAndFieldScreen.loadSprite((short) 34);
      hitSprite = TrackAndFieldScreen.loadSprite((short) 47);
      missSprite = TrackAndFieldScreen.loadSprite((short) 46);
      metreSprite = TrackAndFieldScreen.loadSprite((short) 48);
      titleSprite = TrackAndFieldScreen.loadSprite((short) 6);
      ballSprite = TrackAndFieldScreen.loadSprite((short) 31);

      // nextInt may be negative, so the remainder lies in -2..2; abs plus 1 gives a value of 1 to
      // 3.
      for (int markerIndex = 0; markerIndex < markers.length; markerIndex++) {
         markers[markerIndex] = Math.abs(BitmapFont.random.nextInt() % 3) + 1;
         markResults[markerIndex] = 0;
      }
      // The last marker is the take-off board.
      markers[markers.length - 1] = 10;

      topMessage = new Message();
      topMessage.show(true, 121);
      // The bottom message is hidden and dropped, so paint skips it until openMenu creates a new
      // one.
      bottomMessage = new Message();
      bottomMessage.show(false, -1);
      bottomMessage = null;

      pauseMenu = TrackAndFieldScreen.buildPauseMenu(142);
      helpPanel = TrackAndFieldScreen.buildTitleMenu();
   }

   /**
    * Draw order sets the layering: scene, then ball, then runner, then gauge, distance and text,
    * with the menu and soft-key messages on top; messages are hidden once the game has ended.
    */
   public void paint(Graphics g) {
      drawBackground(g);
      drawRuler(g);
      drawPlayer(g);
      drawRunner(g);
      drawGauge(g);
      drawHeight(g);
      drawStatus(g);
      if (menuOpen) {
         drawOverlay(g);
      }
      if (phase != GAME_END && topMessage != null) {
         topMessage.paint(g);
      }
      if (phase != GAME_END && bottomMessage != null) {
         bottomMessage.paint(g);
      }
   }

   /** Draws the parallax background that scrolls with the jump distance. */
   private void drawBackground(Graphics g) {
      int screenHeight = GameCanvas.getScreenHeight();
      int screenWidth = GameCanvas.getScreenWidth();

      // In flight the camera also follows height, which keeps the ball at screen centre while the
      // runner moves left.
      int scrollX;
      if (phase == FLIGHT || phase == LANDED || phase == GAME_END) {
         scrollX = height + distance - screenWidth / 2;
      } else {
         scrollX = distance - screenWidth / 2;
      }

      g.setColor(0x59BEFF);
      g.fillRect(0, 0, screenWidth, screenHeight);

      // Clouds scroll at 70% of scrollX for parallax. Java's % keeps the sign, so for negative
      // scroll one tile width is subtracted to keep tiles aligned and the left edge covered.
      int cloudX;
      if (scrollX > 0) {
         cloudX = -((scrollX * 70 / 100) % cloudTile.width);
      } else {
         cloudX = -((scrollX * 70 / 100) % cloudTile.width) - cloudTile.width;
      }

      for (; cloudX < screenWidth; cloudX += cloudTile.width) {
         cloudTile.setPosition(cloudX, screenHeight - groundTile.height * 2 - cloudTile.height);
         cloudTile.render(g);
      }

      int groundX;
      // Example with tile width 40: scrollX 50 gives -10 (world 40), scrollX -50 gives 10 - 40 =
      // -30 (world -80); both are tile-aligned positions at or left of the screen edge.
      if (scrollX > 0) {
         groundX = -(scrollX % groundTile.width);
      } else {
         groundX = -(scrollX % groundTile.width) - groundTile.width;
      }

      for (; groundX < screenWidth; groundX += groundTile.width) {
         groundTile.setFrame(0);
         groundTile.setPosition(groundX, screenHeight - groundTile.height * 2);
         groundTile.render(g);
         groundTile.setFrame(1);
         groundTile.setPosition(groundX, screenHeight - groundTile.height);
         groundTile.render(g);
      }

      titleSprite.setFrame(TrackAndFieldScreen.currentLane());
      titleSprite.setPosition(GameCanvas.getScreenWidth() - titleSprite.width, 0);
      titleSprite.render(g);
   }

   /** Draws the marker ruler and timing icons below the runner. */
   private void drawRuler(Graphics g) {
      int screenHeight = GameCanvas.getScreenHeight();
      int screenWidth = GameCanvas.getScreenWidth();

      int scrollX;
      if (phase == FLIGHT || phase == LANDED || phase == GAME_END) {
         scrollX = height + distance - screenWidth / 2;
      } else {
         scrollX = distance - screenWidth / 2;
      }

      int rulerX;
      if (scrollX > 0) {
         rulerX = -(scrollX % rulerTile.width);
      } else {
         rulerX = -(scrollX % rulerTile.width) - rulerTile.width;
      }

      // Ruler tiles stop at world x 495 plus two tiles, just past where the run-up ends.
      for (; rulerX < screenWidth && scrollX + rulerX < 495 + 2 * rulerTile.width; rulerX += rulerTile.width) {
         rulerTile.setPosition(rulerX, screenHeight - groundTile.height * 2 + (groundTile.height * 2 - rulerTile.height) / 2);
         rulerTile.render(g);
      }

      // Division truncates toward zero, so a negative scrollX can give a negative first index;
      // those indexes are skipped below while markerX still advances.
      int firstMarker = scrollX / BLOCK_SP;
      int lastMarker = (scrollX + screenWidth) / BLOCK_SP + 1;
      if (lastMarker >= markers.length) {
         lastMarker = markers.length - 1;
      }

      // With scrollX 50, marker 1 lands at screen x -20, which matches 30 * 1 - 50.
      int markerX = -(scrollX % BLOCK_SP);
      for (int markerIndex = firstMarker; markerX < screenWidth + rulerTile.width && markerIndex <= lastMarker; markerIndex++, markerX += BLOCK_SP) {
         if (markerIndex < 0) {
            continue;
         }

         // The take-off board is drawn with the ruler's second frame instead of a digit and never
         // shows a result icon.
         if (markers[markerIndex] == 10) {
            rulerTile.setFrame(1);
            rulerTile.setPosition(markerX - rulerTile.width / 2, rulerTile.y);
            rulerTile.render(g);
            rulerTile.setFrame(0);
         } else {
            digitSprite.setFrame(markers[markerIndex]);
            digitSprite.setPosition(markerX - digitSprite.width / 2, rulerTile.y + (rulerTile.height - digitSprite.height) / 2);
            digitSprite.render(g);

            // Result 2 is drawn with hitSprite and result 1 with missSprite.
            if (markResults[markerIndex] == 2) {
               int spriteY = digitSprite.y + (digitSprite.height - hitSprite.height) / 2;
               hitSprite.setPosition(digitSprite.x + (digitSprite.width - hitSprite.width) / 2, spriteY);
               hitSprite.render(g);
            } else if (markResults[markerIndex] == 1) {
               int spriteY = digitSprite.y + (digitSprite.height - missSprite.height) / 2;
               missSprite.setPosition(digitSprite.x + (digitSprite.width - missSprite.width) / 2, spriteY);
               missSprite.render(g);
            }
         }
      }
   }

   /** Draws the athlete in ready, run, flight, and final pose states. */
   private void drawRunner(Graphics g) {
      int frame;
      if (phase == WAITING) {
         frame = 0;
      } else if (phase == TAKE_OFF) {
         frame = 0;
      } else if (phase == FLIGHT || phase == LANDED || phase == GAME_END) {
         frame = 5;
      } else {
         // Cycles frames 0 to 4 once every 130 distance units; for example distance 60 gives 60 /
         // 26 = 2.
         frame = distance % 130 / 26;
         if (frame >= 5) {
            frame = 4;
         }
      }

      runnerSprite.setFrame(frame);

      int x;
      if (phase == FLIGHT || phase == LANDED || phase == GAME_END) {
         // Subtracting height keeps the runner fixed in world space while the camera follows the
         // ball.
         x = (GameCanvas.getScreenWidth() - runnerSprite.width) / 2 - height;
      } else {
         x = (GameCanvas.getScreenWidth() - runnerSprite.width) / 2;
      }

      runnerSprite.setPosition(x, rulerTile.y + rulerTile.height / 2 - runnerSprite.height);
      runnerSprite.render(g);
   }

   /** Draws the launch angle gauge or the timing mark of the launch. */
   private void drawGauge(Graphics g) {
      if (phase == TAKE_OFF) {
         // The bar's left edge starts at screen centre.
         powerBarSprite.setPosition(GameCanvas.getScreenWidth() / 2, GameCanvas.getScreenHeight() - powerBarSprite.height - 2);
         powerBarSprite.render(g);

         g.setColor(0xFFFF00);
         int x1 = powerBarSprite.x;
         int y1 = powerBarSprite.y + powerBarSprite.height;
         // A line of bar-width length from the bar's bottom-left corner points at the current
         // angle; y is subtracted because screen y grows downward.
         g.drawLine(x1, y1, x1 + powerBarSprite.width * cosTable[angle / 3] / 10000, y1 - powerBarSprite.width * sinTable[angle / 3] / 10000);
      } else if (phase == FLIGHT) {
         AnimatedSprite sprite = null;
         if (mode == 0) {
            sprite = missSprite;
         } else if (mode == 2) {
            sprite = hitSprite;
         }

         if (sprite != null) {
            // Shifting left by height keeps the sprite tied to the take-off point as the camera
            // follows the ball.
            sprite.setPosition((GameCanvas.getScreenWidth() + sprite.width) / 2 - height, GameCanvas.getScreenHeight() - 2 - powerBarSprite.height + (powerBarSprite.height - sprite.height) / 2);
            sprite.render(g);
         }
      }
   }

   /** Draws the current jump distance in metres. */
   private void drawHeight(Graphics g) {
      if (phase == FLIGHT || phase == LANDED || phase == GAME_END) {
         // Example: height 300 gives 21 metres, drawn as the digits 2 and 1 followed by the metre
         // sprite, centred on screen.
         int metres = height / 14;
         int y = GameCanvas.getScreenHeight() / 2 - 3;

         // Each branch centres its digit count plus the unit sprite; zero metres draws nothing.
         if (metres >= 100) {
            int x = (GameCanvas.getScreenWidth() - digitSprite.width * 3 - metreSprite.width) / 2;
            digitSprite.setFrame(metres / 100);
            digitSprite.setPosition(x, y);
            digitSprite.render(g);
            x += digitSprite.width;
            digitSprite.setFrame(metres % 100 / 10);
            digitSprite.setPosition(x, y);
            digitSprite.render(g);
            x += digitSprite.width;
            digitSprite.setFrame(metres % 10);
            digitSprite.setPosition(x, y);
            digitSprite.render(g);
            x += digitSprite.width;
            metreSprite.setPosition(x, y + digitSprite.height - metreSprite.height);
            metreSprite.render(g);
         } else if (metres >= 10) {
            int x = (GameCanvas.getScreenWidth() - digitSprite.width * 2 - metreSprite.width) / 2;
            digitSprite.setFrame(metres % 100 / 10);
            digitSprite.setPosition(x, y);
            digitSprite.render(g);
            x += digitSprite.width;
            digitSprite.setFrame(metres % 10);
            digitSprite.setPosition(x, y);
            digitSprite.render(g);
            x += digitSprite.width;
            metreSprite.setPosition(x, y + digitSprite.height - metreSprite.height);
            metreSprite.render(g);
         } else if (metres > 0) {
            int x = (GameCanvas.getScreenWidth() - digitSprite.width * 1 - metreSprite.width) / 2;
            digitSprite.setFrame(metres % 10);
            digitSprite.setPosition(x, y);
            digitSprite.render(g);
            x += digitSprite.width;
            metreSprite.setPosition(x, y + digitSprite.height - metreSprite.height);
            metreSprite.render(g);
         }
      }
   }

   /** Draws the launched jump ball. */
   private void drawPlayer(Graphics g) {
      if (phase == FLIGHT || phase == LANDED || phase == GAME_END) {
         // The frame follows the vertical speed: above 10 uses frame 0, below -10 uses frame 2,
         // otherwise frame 1.
         if (velocityY > 10) {
            ballSprite.setFrame(0);
         } else if (velocityY < -10) {
            ballSprite.setFrame(2);
         } else {
            ballSprite.setFrame(1);
         }

         ballSprite.setPosition((GameCanvas.getScreenWidth() - ballSprite.width) / 2, targetY - ballSprite.height / 2);

         // The wind sprite stays on the ground line under the ball's x while the ball moves
         // vertically.
         windSprite.setPosition(ballSprite.x - 3, GameCanvas.getScreenHeight() - groundTile.height - windSprite.height / 2);
         windSprite.render(g);

         ballSprite.render(g);
      } else if (phase == TAKE_OFF) {
         // The power bar is drawn by drawGauge().
      }
   }

   /** Draws the instruction and result lines near the top of the screen. */
   private void drawStatus(Graphics g) {
      if (menuOpen) {
         return;
      }

      // Up to three message ids, one per text line; -1 leaves a line empty.
      int[] ids = {-1, -1, -1};

      if (phase == WAITING) {
         // The first waiting line depends on how many attempts have been used, 0 to 2.
         switch (attempts) {
            case 0:
               ids[0] = 132;
               break;
            case 1:
               ids[0] = 133;
               break;
            case 2:
               ids[0] = 134;
               break;
         }

         ids[1] = 124;
         // Languages 1 and 2 get an extra line.
         if (TrackAndFieldScreen.language == 1 || TrackAndFieldScreen.language == 2) {
            ids[2] = 125;
         }
      } else if (phase == READY) {
         ids[0] = 126;
      } else if (phase == SET) {
         ids[0] = 127;
      } else if (phase == RUN_UP && phaseTime < 1000) {
         ids[0] = 128;
      } else if (phase == TAKE_OFF) {
         ids[0] = 130;
         if (TrackAndFieldScreen.language == 1 || TrackAndFieldScreen.language == 2) {
            ids[1] = 131;
         }
      } else if (phase == LANDED) {
         ids[0] = 123;
      } else if (phase == GAME_END) {
         ids[0] = 129;
         ids[1] = 123;
      }

      for (int line = 0; line < 3; line++) {
         if (ids[line] == -1) {
            continue;
         }

         int y;
         if (line == 0) {
            // The second line sits at a fifth of the screen height, with the first one font height
            // above and the third one below.
            y = GameCanvas.getScreenHeight() / 5 - BitmapFont.getFontHeight(3);
         } else if (line == 1) {
            y = GameCanvas.getScreenHeight() / 5;
         } else {
            y = GameCanvas.getScreenHeight() / 5 + BitmapFont.getFontHeight(3) + 1;
         }

         BitmapFont.selectFont(3);
         int textWidth = BitmapFont.stringWidth(GameCanvas.sharedData, TrackAndFieldScreen.imageIndexFor(ids[line]));
         BitmapFont.getFontHeight(3);

         g.setColor(0x991100);
         // Each line gets a full-width band behind the centred text.
         g.fillRect(0, y, GameCanvas.getScreenWidth(), BitmapFont.getFontHeight(3));
         BitmapFont.drawString(g, GameCanvas.sharedData, TrackAndFieldScreen.imageIndexFor(ids[line]), (GameCanvas.getScreenWidth() - textWidth) / 2, y, 0, Graphics.LEFT | Graphics.TOP);
      }
   }

   /** Draws the temporary pause menu or help text. */
   private void drawOverlay(Graphics g) {
      if (menuOpen) {
         GameCanvas.getScreenHeight();
         GameCanvas.getScreenWidth();

         if (showingHelp) {
            helpPanel.paint(g);
         } else {
            pauseMenu.paint(g);
         }
      }
   }

   /** Handles timing input, menu selection, start, release, and restart keys. */
   public void onKeys(int[] keys) {
      // The array is read until a 0 entry, so callers must terminate it with 0.
      for (int index = 0; keys[index] != 0; index++) {
         // While the menu is open the first key is passed to the pause menu and then the method
         // returns, so any later keys in the array are dropped.
         if (menuOpen) {
            pauseMenu.handleKey(keys[index]);

            if (showingHelp) {
               // The same three key codes close the help page or the menu; the other code opens
               // help from the menu, or ends the game from the help page.
               if (keys[index] == 4194304 || keys[index] == 16777216 || keys[index] == 8388608) {
                  showingHelp = false;
                  topMessage.show(true, 51);
                  bottomMessage.show(false, 69);
               } else if (keys[index] == 2097152) {
                  finish(true);
               }
            } else {
               if (keys[index] == 4194304 || keys[index] == 16777216 || keys[index] == 8388608) {
                  menuOpen = false;
                  topMessage.show(true, 121);
                  bottomMessage.show(false, -1);
                  bottomMessage = null;
               } else if (keys[index] == 2097152) {
                  showingHelp = true;
                  topMessage.show(true, 54);
                  bottomMessage.show(false, 53);
               }
            }

            return;
         }

         // Opening the menu does not end this iteration, so the same key still reaches the phase
         // handling below; the run-up branch excludes these codes from penalties.
         if (keys[index] == 4194304 || keys[index] == 16777216 || keys[index] == 8388608) {
            if (phase != LANDED) {
               openMenu();
            }
         }

         if (phase == WAITING && keys[index] == 512) {
            phase = READY;
            phaseTime = 0;
            TrackAndFieldScreen.playSound(TrackAndFieldScreen.navSound);
         } else if (phase == RUN_UP) {
            // Marker i takes a key while prevDistance is between 30i-15 and 30i+14; outside that
            // window update scores it as passed.
            int markerIndex = (prevDistance + BLOCK_SP / 2) / BLOCK_SP;

            // Each marker can be scored once; the board is excluded.
            if (markerIndex < markers.length && markers[markerIndex] != 10 && markResults[markerIndex] == 0) {
               // Any other key, menu keys aside, counts as a wrong press: result 2, power down by
               // 3 and an error sound.
               if (keys[index] == keyMasks[markers[markerIndex]] && markResults[markerIndex] == 0) {
                  power += 3;
                  markResults[markerIndex] = 1;
               } else if (keys[index] != 4194304 && keys[index] != 16777216 && keys[index] != 8388608) {
                  markResults[markerIndex] = 2;
                  power -= 3;
                  if (power < MIN_POWER) {
                     power = MIN_POWER;
                  }
                  SoundPlayer.getDuration(TrackAndFieldScreen.startSound);
                  TrackAndFieldScreen.playSound(TrackAndFieldScreen.errorSound);
               }
            }
         } else if (phase == TAKE_OFF && (keys[index] == 512 || keys[index] == 65536)) {
            phase = FLIGHT;
            height = 0;
            targetY = runnerSprite.y + 25 - ballSprite.height / 2;

            // Release timing uses the time spent in take-off, and the launch speed splits into x
            // and y by the current angle; example: power 50 with full timing and angle 40 uses
            // index 13, so velocityX = 150 * 7771 / 10000 = 116 and velocityY = 94.
            int launchPower;
            // phaseTime here is the time spent in TAKE_OFF, so pressing early scales launch
            // power to 110% and sets mode 0. Pressing after 5257 scales it to 50% and sets mode 2;
            // anything between keeps full power with mode 1. With power 50 this gives 165, 75 or
            // 150.
            if (phaseTime <= 1314) {
               launchPower = 3 * power * 110 / 100;
               mode = 0;
               TrackAndFieldScreen.playSound(TrackAndFieldScreen.confirmSound);
            } else if (phaseTime > 5257) {
               launchPower = 3 * power * 50 / 100;
               mode = 2;
            } else {
               launchPower = 3 * power;
               mode = 1;
            }

            velocityX = launchPower * cosTable[angle / 3] / 10000;
            velocityY = launchPower * sinTable[angle / 3] / 10000;
            phaseTime = 0;
         } else if (phase == LANDED) {
            phase = WAITING;
            phaseTime = 0;
            distance = 0;
            prevDistance = 0;
            distanceRemainder = 0;
            power = INITIAL_POWER;
            angle = MIN_ANGLE;
            angleRemainder = 0;
            angleIncreasing = true;

            SoundPlayer.getCount();

            for (int markerIndex = 0; markerIndex < markers.length; markerIndex++) {
               markers[markerIndex] = Math.abs(BitmapFont.random.nextInt() % 3) + 1;
               markResults[markerIndex] = 0;
            }

            markers[markers.length - 1] = 10;
         } else if (phase == GAME_END) {
            finish(false);
         }
      }
   }

   /** Advances the current phase; returns false once the screen has finished. */
   public boolean update() {
      // Nothing advances while the menu is open, including phaseTime.
      if (menuOpen) {
         return !finished;
      }

      phaseTime += GameCanvas.frameTime;

      // READY and SET each last just over 1000 units of time before moving on.
      if (phase == READY) {
         if (phaseTime > 1000) {
            phase = SET;
            phaseTime = 0;
            TrackAndFieldScreen.playSound(TrackAndFieldScreen.navSound);
         }
      } else if (phase == SET) {
         if (phaseTime > 1000) {
            phase = RUN_UP;
            phaseTime = 0;
            SoundPlayer.getDuration(TrackAndFieldScreen.navSound);
            TrackAndFieldScreen.playSound(TrackAndFieldScreen.startSound);
         }
      } else if (phase == RUN_UP) {
         prevDistance = distance;
         // Example: power 50 and frameTime 33 gives 1650, so distance grows by 1 with 650 carried;
         // the next frame totals 2300, so it grows by 2 with 300 carried.
         distance += (power * GameCanvas.frameTime + distanceRemainder) / 1000;
         distanceRemainder = (power * GameCanvas.frameTime + distanceRemainder) % 1000;

         // The run ends at 495, which is also where the ruler stops being tiled. Entering
         // TAKE_OFF here starts the angle swing, and phaseTime restarts to time the release.
         if (distance > 495) {
            distance = 495;
            phase = TAKE_OFF;
            phaseTime = 0;
            // A negative height while in TAKE_OFF has no effect on drawing, because height is
            // only used in the flight phases. It is set back to 0 at launch.
            height = -runnerSprite.width;
            targetY = runnerSprite.y + 32;
         }

         // This index lags the one in onKeys by one, so a marker is judged once distance passes
         // 30i+15. Distance is capped at 495, so the index reaches 16 at most and never the board.
         int markerIndex = (distance + BLOCK_SP / 2) / BLOCK_SP - 1;
         if (markerIndex < 0 || markResults[markerIndex] != 0) {
            // No new penalty can be applied until another marker is reached.
         } else {
            markResults[markerIndex] = 2;
            power -= 3;
            if (power < MIN_POWER) {
               power = MIN_POWER;
            }
         }
      } else if (phase == TAKE_OFF) {
         // The angle swings between 10 and 80 at 46 degrees per 1000 time units and bounces at
         // each limit; frameTime 100 moves it 4 degrees with 600 carried, and an overshoot to 82
         // reflects to 78 and reverses direction.
         if (angleIncreasing) {
            angle += (46 * GameCanvas.frameTime + angleRemainder) / 1000;
            angleRemainder = (46 * GameCanvas.frameTime + angleRemainder) % 1000;
            if (angle > MAX_ANGLE) {
               angle = MAX_ANGLE - (angle - MAX_ANGLE);
               angleIncreasing = false;
            }
         } else {
            angle -= (46 * GameCanvas.frameTime + angleRemainder) / 1000;
            angleRemainder = (46 * GameCanvas.frameTime + angleRemainder) % 1000;
            if (angle < MIN_ANGLE) {
               angle = MIN_ANGLE + (MIN_ANGLE - angle);
               angleIncreasing = true;
            }
         }
      } else if (phase == FLIGHT) {
         // The ball keeps moving until its centre reaches the ground line, one ground tile plus
         // half a ball above the screen bottom.
         if (targetY < GameCanvas.getScreenHeight() - groundTile.height - ballSprite.height / 2) {
            height += (velocityX * GameCanvas.frameTime + heightRemainder) / 1000;
            heightRemainder = (velocityX * GameCanvas.frameTime + heightRemainder) % 1000;

            // velocityY counts upward, so it is subtracted from screen y.
            targetY -= (velocityY * GameCanvas.frameTime + yRemainder) / 1000;
            yRemainder = (velocityY * GameCanvas.frameTime + yRemainder) % 1000;

            velocityY += (-GRAVITY * GameCanvas.frameTime + velocityYRemainder) / 1000;
            velocityYRemainder = (-GRAVITY * GameCanvas.frameTime + velocityYRemainder) % 1000;

            // On touchdown the ball is clamped to the ground, the best distance is kept and the
            // attempt counted; the third one ends the game.
            if (targetY >= GameCanvas.getScreenHeight() - groundTile.height - ballSprite.height / 2) {
               targetY = GameCanvas.getScreenHeight() - groundTile.height - ballSprite.height / 2;
               if (height > bestHeight) {
                  bestHeight = height;
               }

               attempts++;
               if (attempts >= 3) {
                  phase = GAME_END;
                  phaseTime = 0;
               } else {
                  phase = LANDED;
                  phaseTime = 0;
               }
            }
         } else {
            targetY = GameCanvas.getScreenHeight() - groundTile.height - ballSprite.height / 2;
         }
      }

      return !finished;
   }

   /** Ends the jump minigame and clears the soft-key messages. */
   private void finish(boolean won) {
      finished = true;
      this.won = won;

      if (topMessage != null) {
         topMessage.show(true, -1);
      }

      if (bottomMessage != null) {
         bottomMessage.show(false, -1);
      }
   }

   /** Returns the flag the screen was finished with. */
   public boolean isWon() {
      return won;
   }

   /** Returns the best jump distance in metres. */
   public int getBestHeight() {
      // The same scale of 14 units per metre as drawHeight; integer division turns the initial -1
      // into 0.
      return bestHeight / 14;
   }

   /**
    * Does nothing when the menu is already open; otherwise shows the menu soft keys, recreating
    * the bottom message if it was dropped.
    */
   public void openMenu() {
      if (!menuOpen) {
         menuOpen = true;
         topMessage.show(true, 51);

         if (bottomMessage == null) {
            bottomMessage = new Message();
         }
         bottomMessage.show(false, 69);
      }
   }
}
