/*
 * Runs a timed aiming mini-game: an obstacle sprite crosses the screen on a randomized arc while
 * the player steers a sprite around the upper half of the screen and presses a key to hit the
 * obstacle when near it. The host feeds input through setDirection and handleKeys, calls update
 * once per tick and render to draw, and stops once update returns false after endGame. Key 512
 * moves the state from READY to PLAYING; finishing 25 obstacles, hit or missed, moves it to WIN,
 * and 2000 time units later to LOSE, where any key ends the game. The gameOver flag works as a
 * pause: while set, update freezes and keys drive the pause and quit menus.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public class BirdGame {
    private static final int GAME_STATE_READY = 0;
    private static final int GAME_STATE_PLAYING = 1;
    private static final int GAME_STATE_WIN = 2;
    private static final int GAME_STATE_LOSE = 3;

    /**
     * Per-third pixel offsets from the height indicator's origin for the flash sprite; the row is
     * picked by which third of the screen width holds the player's centre.
     */
    private static final int[][] BIRD_OFFSETS = {{2, -4}, {14, -6}, {24, -4}};

    /**
     * Obstacle progress from -maxX/2 to maxX/2, advanced by frameTime each playing tick; zero is
     * the top of the arc at mid-screen.
     */
    private int gapMoveIndex;
    /**
     * Y of the arc's top in pixels, randomized to 5..24 per obstacle.
     */
    private int pipeGapCurrent;
    /**
     * Set to -frameTime on each hit-key press so the next update brings it to 0; the flash shows
     * while it is under 150, and the starting 10000 keeps it hidden before any press.
     */
    private int pipeGapTimer = 10000;
    /**
     * Counts update calls; the first three return before any time passes.
     */
    private int currentFrame = 0;
    /**
     * How many pixels lower the obstacle sits at either end of the arc than at its top, randomized
     * to 5..31.
     */
    private int gapMoveRange;
    /**
     * Length of one crossing in frameTime units; each new obstacle takes 82 off, so it is 3450
     * once 25 obstacles have passed.
     */
    private int maxX = 5500;
    private boolean leftToRight;
    /**
     * -10000 means the current obstacle is unhit; after a hit it counts time since the hit,
     * starting at -frameTime.
     */
    private int obstacleX = -10000;
    /**
     * Reset on entering PLAYING, WIN and LOSE; only read to end WIN after 2000.
     */
    private int stateTimer = 0;
    private int gameState = GAME_STATE_READY;
    private int[] position = {42, 10};
    /**
     * Leftover thousandths of a pixel per axis, carried between ticks; left and right share one
     * slot, up and down the other.
     */
    private int[] subpixel_position = {0, 0};
    /**
     * Held directions, indexed up, down, left, right as set by setDirection.
     */
    private boolean[] direction = {false, false, false, false};
    /**
     * Obstacles finished, hit or missed; reaching 25 at a level reset moves the game to WIN.
     */
    private int obstaclesPassed = 0;
    /**
     * Rises only together with obstaclesPassed, so it never exceeds it and both stay within two
     * digits.
     */
    private int score = 0;
    /**
     * Presses left for the current obstacle; each press uses one, hit or miss, and resetLevel
     * restores two.
     */
    private int self_lives = 2;
    private AnimatedSprite waterBg;
    private AnimatedSprite groundSprite;
    private AnimatedSprite heightSprite;
    private AnimatedSprite playerSprite;
    private AnimatedSprite pipeSprite;
    private AnimatedSprite pipeFinishSprite;
    private AnimatedSprite leavesSprite;
    private AnimatedSprite pauseSprite;
    private AnimatedSprite fontSprite;
    private AnimatedSprite finishedPipeSprite;
    private boolean gameOver = false;
    private boolean doConfirmationDialog = false;
    /**
     * True only when the quit confirmation ended the game; reported by isWon.
     */
    private boolean quit = false;
    /**
     * Set by endGame on either path; update returns its negation.
     */
    private boolean won = false;
    private Message effectMessage;
    private Message effectConfirmMessage;
    private Message quitConfirmMessage;
    private Message hintMessage;

    public BirdGame() {
        GameCanvas.clearKeyStates();

        waterBg = TrackAndFieldScreen.loadSprite((short) 9);
        groundSprite = TrackAndFieldScreen.loadSprite((short) 23);
        heightSprite = TrackAndFieldScreen.loadSprite((short) 24);
        playerSprite = TrackAndFieldScreen.loadSprite((short) 25);
        pipeSprite = TrackAndFieldScreen.loadSprite((short) 26);
        pipeFinishSprite = TrackAndFieldScreen.loadSprite((short) 49);
        finishedPipeSprite = TrackAndFieldScreen.loadSprite((short) 50);
        leavesSprite = TrackAndFieldScreen.loadSprite((short) 51);

        pauseSprite = TrackAndFieldScreen.loadSprite((short) 6);
        fontSprite = TrackAndFieldScreen.loadSprite((short) 17);

        // Sets up the first obstacle as resetLevel does, but with maxX left at 5500.
        this.gapMoveRange = Math.abs(BitmapFont.random.nextInt()) % 27 + 5;
        this.gapMoveIndex = -maxX/2;
        this.pipeGapCurrent = Math.abs(BitmapFont.random.nextInt()) % 20 + 5;
        this.leftToRight = BitmapFont.random.nextInt() >= 0;

        effectMessage = new Message();
        effectMessage.show(true, 121);

        hintMessage = new Message();
        hintMessage.show(false, -1);

        // The hint message exists only from a pause until play resumes; triggerGameOver recreates
        // it.
        hintMessage = null;

        effectConfirmMessage = TrackAndFieldScreen.buildPauseMenu(136);
        quitConfirmMessage = TrackAndFieldScreen.buildTitleMenu();
    }


    /**
     * Draws back to front: scenery, obstacle, height indicator, the player only while PLAYING,
     * lives, state text, score, then the pause menus and the two messages, which are hidden in
     * LOSE.
     */
    public void render(Graphics g_inst) {
        drawBackground(g_inst);
        drawPipe(g_inst);
        drawTitle(g_inst);
        if(gameState == GAME_STATE_PLAYING) {
            // handleKeys reads this sprite position for its hit test, so hits are judged where the
            // player was last drawn.
            playerSprite.setPosition(position[0], position[1]);
            playerSprite.render(g_inst);
        }
        drawLives(g_inst);
        drawMessage(g_inst);
        drawScore(g_inst);
        if(gameOver) {
            drawEndScreen(g_inst);
        }
        if(gameState != GAME_STATE_LOSE && effectMessage != null) {
            effectMessage.paint(g_inst);
        }
        if(gameState != GAME_STATE_LOSE && hintMessage != null) {
            hintMessage.paint(g_inst);
        }

    }

    /**
     * Fills the sky colour, tiles the water sprite in two rows along the bottom edge with frame 0
     * above frame 1, centres the ground sprite on the bottom and puts the pause sprite in the
     * bottom-right corner.
     */
    private void drawBackground(Graphics row) {
        int screenHeight = GameCanvas.getScreenHeight();
        int screenWidth = GameCanvas.getScreenWidth();
        int col = 0;
        row.setColor(89,190,255);
        row.fillRect(0, 0, screenWidth, screenHeight);
        for(int x = 0; x < screenWidth; x+= waterBg.width) {
            waterBg.setFrame(0);
            waterBg.setPosition(x, screenHeight - waterBg.height*2);
            waterBg.render(row);
            waterBg.setFrame(1);
            waterBg.setPosition(x, screenHeight - waterBg.height);
            waterBg.render(row);
        }
        groundSprite.setPosition((screenWidth-groundSprite.width)/2, screenHeight-groundSprite.height-col);
        groundSprite.render(row);
        pauseSprite.setFrame(TrackAndFieldScreen.currentLane());
        pauseSprite.setPosition(screenWidth-pauseSprite.width, screenHeight-pauseSprite.height);
        pauseSprite.render(row);
    }

    private void drawTitle(Graphics row) {
        int birdScreenPosPercent;
        int screenHeight = GameCanvas.getScreenHeight();
        int screenWidth = GameCanvas.getScreenWidth();
        // Gives 0..2, since clamping keeps the centre below screenWidth. Example: width 176,
        // centre 100 gives 300/176 = 1, the middle third.
        birdScreenPosPercent = (position[0] + playerSprite.width/2)*3/screenWidth;
        int x = (screenWidth-heightSprite.width )/2;
        int y = screenHeight-heightSprite.height-0  - 0;
        // The timer is negative right after a press, so the flash shows from the press until 150
        // units have passed.
        if(pipeGapTimer < 150) {
            pipeFinishSprite.setPosition(x+BIRD_OFFSETS[birdScreenPosPercent][0], y+BIRD_OFFSETS[birdScreenPosPercent][1]);
            pipeFinishSprite.render(row);
        }
        heightSprite.setFrame(birdScreenPosPercent);
        heightSprite.setPosition(x, y);
        heightSprite.render(row);
    }

    private void drawPipe(Graphics row) {
        // Adds gapMoveRange scaled by (gapMoveIndex/(maxX/2))². With maxX 5500 and range 31: at
        // index 0 nothing is added; at ±2750, 7562500 × 31 / 7562500 adds 31, and the product
        // 234437500 stays within int.
        int y = pipeGapCurrent + (gapMoveIndex*gapMoveIndex*gapMoveRange/(maxX*maxX/4));
        int x;
        if(leftToRight) {
            // Runs linearly from -pipeSprite.width, just off the left edge, to screenWidth, just
            // off the right; at index 0 it is (screenWidth - pipeSprite.width)/2, centred.
            x = (GameCanvas.getScreenWidth()+pipeSprite.width)*(gapMoveIndex+maxX/2)/maxX -pipeSprite.width;
        } else {
            // Mirror image of the left-to-right path, so the obstacle enters from the right.
            x = GameCanvas.getScreenWidth() - pipeSprite.width - ((GameCanvas.getScreenWidth()+pipeSprite.width)*(gapMoveIndex+maxX/2)/maxX -pipeSprite.width);
        }
        // Once hit, pipeSprite keeps its last position, which the hit test ignores since it needs
        // obstacleX at -10000.
        if(obstacleX != -10000) {
            finishedPipeSprite.setPosition(x, y);
            finishedPipeSprite.render(row);
        } else {
            pipeSprite.setPosition(x, y);
            pipeSprite.render(row);
        }
    }

    /**
     * Score digits end one font width from the left, frame 10 sits at twice the font width, and
     * obstaclesPassed starts at three font widths; only one or two digits are handled.
     */
    private void drawScore(Graphics row) {
        if(gameState != GAME_STATE_PLAYING && gameState != GAME_STATE_WIN && gameState != GAME_STATE_LOSE) {
            return;
        }
        int x = (5*fontSprite.width)/2;
        int y = 0  + 0;
        if(score < 10) {
            fontSprite.setFrame(score);
            fontSprite.setPosition(x-(3*fontSprite.width)/2, y);
            fontSprite.render(row);
        } else {
            fontSprite.setFrame(score/10);
            fontSprite.setPosition(x-(5*fontSprite.width)/2, y);
            fontSprite.render(row);
            fontSprite.setFrame(score%10);
            fontSprite.setPosition(x-(3*fontSprite.width)/2, y);
            fontSprite.render(row);
        }
        fontSprite.setFrame(10);
        fontSprite.setPosition(x-fontSprite.width/2, y);
        fontSprite.render(row);
        if(obstaclesPassed < 10) {
            fontSprite.setFrame(obstaclesPassed);
            fontSprite.setPosition(x+fontSprite.width/2, y);
            fontSprite.render(row);
        } else {
            fontSprite.setFrame(obstaclesPassed/10);
            fontSprite.setPosition(x+fontSprite.width/2, y);
            fontSprite.render(row);
            fontSprite.setFrame(obstaclesPassed%10);
            fontSprite.setPosition(x+(3*fontSprite.width)/2, y);
            fontSprite.render(row);
        }
    }

    /**
     * Prints one or two centred lines of font 3 text chosen by state, each on a dark red
     * full-width band below the score row; nothing shows while paused or in PLAYING.
     */
    private void drawMessage(Graphics g_inst) {
        if(gameOver) {
            return;
        }
        int[] message = {-1, -1};
        if(gameState == GAME_STATE_READY) {
            message[0] = 124;
            // The second line is shown only for language 1 or 2.
            if(TrackAndFieldScreen.language == 1 || TrackAndFieldScreen.language == 2) {
                message[1] = 125;
            }
        } else if(gameState == GAME_STATE_WIN) {
            message[0] = 129;
        } else if(gameState ==  GAME_STATE_LOSE) {
            message[0] = 123;
        }
        for(int i = 0; i < 2; i++) {
            if(message[i] == -1) {
                continue;
            }
            int y = i==0?fontSprite.height:(fontSprite.height+BitmapFont.getFontHeight(3));
            BitmapFont.selectFont(3);
            int messageWidth = BitmapFont.stringWidth(GameCanvas.sharedData, TrackAndFieldScreen.imageIndexFor(message[i]));
            int messageHeight = BitmapFont.getFontHeight(3);
            g_inst.setColor(153, 17, 0);
            g_inst.fillRect(0, y, GameCanvas.getScreenWidth(), BitmapFont.getFontHeight(3));
            BitmapFont.drawString(g_inst,
                    GameCanvas.sharedData,
                    TrackAndFieldScreen.imageIndexFor(message[i]),
                    (GameCanvas.getScreenWidth()-messageWidth)/2,
                    y,
                    0,
                    Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * Stacks one life sprite per remaining press down the right edge, one pixel apart.
     */
    private void drawLives(Graphics row) {
        int x;
        int y;
        if(gameState != GAME_STATE_PLAYING) {
            return;
        }
        x = GameCanvas.getScreenWidth() - leavesSprite.width;
        y = 0 + 0;
        for(int i = 0; i < self_lives; i++) {
            leavesSprite.setPosition(x, y);
            leavesSprite.render(row);
            y += leavesSprite.height + 1;
        }
    }

    private void drawEndScreen(Graphics row) {
        // Draw the pause dialog or the quit confirmation
        if (gameOver) {
            int screenHeight = GameCanvas.getScreenHeight();
            int screenWidth = GameCanvas.getScreenWidth();
            if(doConfirmationDialog) {
                quitConfirmMessage.paint(row);
            } else {
                effectConfirmMessage.paint(row);
            }
        }
    }

    /**
     * Reads keys until a zero entry, so the array must end with 0.
     */
    public void handleKeys(int[] keys) {
        for(int i = 0; keys[i] != 0; i++) {
            if(gameOver) {
                // The pause menu gets the key even while the quit confirmation is what is drawn.
                effectConfirmMessage.handleKey(keys[i]);
                // The quit confirmation is shown
                if(doConfirmationDialog) {
                    // Soft keys go back to the pause dialog
                    if(keys[i] == 4194304 ||
                            keys[i] == 16777216 ||
                            keys[i] == 8388608) {
                        doConfirmationDialog = false;
                        effectMessage.show(true, 51);
                        hintMessage.show(false, 69);
                    } else if(keys[i] == 2097152) {
                        endGame(true);
                    }
                } else { // The pause dialog is shown
                    // Soft keys resume the game
                    if(keys[i] == 4194304 ||
                            keys[i] == 16777216 ||
                            keys[i] == 8388608) {
                        gameOver = false;
                        effectMessage.show(true, 121);
                        hintMessage.show(false, -1);
                        hintMessage = null;
                    } else if(keys[i] == 2097152) {
                        // Ask for quit confirmation
                        doConfirmationDialog = true;
                        effectMessage.show(true, 54);
                        hintMessage.show(false, 53);
                    }
                }
                // While paused only the first key is used; the rest are dropped.
                return;
            }

            // A soft key pauses, except in LOSE, where it falls through and ends the game like any
            // other key.
            if(keys[i] == 4194304 ||
                    keys[i] == 16777216 ||
                    keys[i] == 8388608) {
                if(gameState != GAME_STATE_LOSE) {
                    triggerGameOver();
                }
            }

            if(gameState == GAME_STATE_READY && keys[i] == 512) {
                gameState = GAME_STATE_PLAYING;
                stateTimer = 0;
            } else if(gameState == GAME_STATE_PLAYING) {
                if(keys[i] == 65536 || keys[i] == 512) {
                    if(self_lives > 0) {
                        pipeGapTimer = - GameCanvas.frameTime;
                        self_lives--;
                        // A hit needs the player's centre within 6 pixels of the obstacle's last
                        // drawn rectangle and the obstacle unhit; it scores, counts the obstacle
                        // and starts the delay before the next one.
                        int birdX = playerSprite.x + playerSprite.width/2;
                        int birdY = playerSprite.y + playerSprite.height/2;
                        if(birdX >= pipeSprite.x - 6 && birdX <= pipeSprite.x+pipeSprite.width + 6 && birdY >= pipeSprite.y - 6 && birdY <= pipeSprite.y+pipeSprite.height + 6 && obstacleX == -10000) {
                            score++;
                            obstacleX = -GameCanvas.frameTime;
                            obstaclesPassed++;
                            TrackAndFieldScreen.playSound(TrackAndFieldScreen.confirmSound);
                        } else {
                            TrackAndFieldScreen.playSound(TrackAndFieldScreen.errorSound);
                        }
                    }
                }
            } else if(gameState == GAME_STATE_LOSE) {
                endGame(false);
            }
        }
    }

    /**
     * Only 1 or -1 sets a flag; any other value clears both flags of that axis. Outside PLAYING
     * the flags keep their last values.
     */
    public void setDirection(int x, int y) {
        if(gameState != GAME_STATE_PLAYING) {
            return;
        }
        if(x == 1) {
            this.direction[3] = true;
        } else {
            this.direction[3] = false;
        }
        if(x == -1) {
            this.direction[2] = true;
        } else {
            this.direction[2] = false;
        }
        if(y == 1) {
            this.direction[1] = true;
        } else {
            this.direction[1] = false;
        }
        if(y == -1) {
            this.direction[0] = true;
        } else {
            this.direction[0] = false;
        }
    }

    /**
     * Returns true while the game should go on, false once endGame has run; nothing moves while
     * paused.
     */
    public boolean update() {
        if(gameOver) {
            return !won;
        }
		this.currentFrame++;
		if(this.currentFrame < 4) {
		    return !won;
		}
        this.stateTimer += GameCanvas.frameTime;
        this.pipeGapTimer += GameCanvas.frameTime;
        // The level resets once the value had already passed 400. With frameTime 100 it runs -100,
        // 0, …, 500, and the reset comes on the tick after 500.
        if(obstacleX != -10000) {
            int oldObstacleX = obstacleX;
            obstacleX+= GameCanvas.frameTime;
            if(oldObstacleX > 400) {
                resetLevel();
            }
        }
        if(this.direction[3]) {
            // Moves 50 pixels per 1000 units. With frameTime 33: 1650 gives 1 pixel, leftover 650;
            // next tick 2300 gives 2, leftover 300.
            position[0] += (50 * GameCanvas.frameTime + subpixel_position[0])/1000;
            subpixel_position[0] = (50 * GameCanvas.frameTime + subpixel_position[0])%1000;
            if(position[0] > GameCanvas.getScreenWidth()-playerSprite.width) {
                position[0] = GameCanvas.getScreenWidth()-playerSprite.width;
            }
        }
        if(this.direction[2]) {
            position[0] -= (50 * GameCanvas.frameTime + subpixel_position[0])/1000;
            subpixel_position[0] = (50 * GameCanvas.frameTime + subpixel_position[0])%1000;
            if(position[0] < 0) {
                position[0] = 0;
            }
        }
        if(this.direction[1]) {
            position[1] += (50 * GameCanvas.frameTime + subpixel_position[1])/1000;
            subpixel_position[1] = (50 * GameCanvas.frameTime + subpixel_position[1])%1000;
            // Vertical movement stays in the upper half of the screen.
            if(position[1] > GameCanvas.getScreenHeight()/2-playerSprite.height) {
                position[1] = GameCanvas.getScreenHeight()/2-playerSprite.height;
            }
        }
        if(this.direction[0]) {
            position[1] -= (50 * GameCanvas.frameTime + subpixel_position[1])/1000;
            subpixel_position[1] = (50 * GameCanvas.frameTime + subpixel_position[1])%1000;
            if(position[1] < 0) {
                position[1] = 0;
            }
        }
		advanceScroll();
		if(gameState == GAME_STATE_WIN && stateTimer > 2000) {
			gameState = GAME_STATE_LOSE;
			stateTimer = 0;
		}
        return !won;
    }

    /**
     * Starts the next obstacle with a shorter crossing, a fresh random arc and direction, unhit
     * and with two presses; at 25 obstacles it moves to WIN instead.
     */
    private void resetLevel() {
        this.maxX -= 82;
        this.gapMoveRange = Math.abs(BitmapFont.random.nextInt()) % 27 + 5;
        this.gapMoveIndex = -maxX/2;
        this.pipeGapCurrent = Math.abs(BitmapFont.random.nextInt()) % 20 + 5;
        this.leftToRight = BitmapFont.random.nextInt() >= 0;
        if(this.obstaclesPassed >= 25) {
            gameState = GAME_STATE_WIN;
            stateTimer = 0;
        }
        obstacleX = -10000;
        self_lives = 2;
    }

    private void advanceScroll() {
        if(gameState != GAME_STATE_PLAYING) {
            return;
        }
        gapMoveIndex += GameCanvas.frameTime;
        if(this.gapMoveIndex > maxX/2) {
            // A hit obstacle was counted at the hit, so only an unhit one is counted here, without
            // scoring.
            if(obstacleX == -10000) {
                obstaclesPassed++;
            }
            resetLevel();
        }
    }

    /**
     * Ends the game with both messages cleared; quit records whether the quit confirmation led
     * here.
     */
    private void endGame(boolean quit) {
        won = true;
        this.quit = quit;
        if(effectMessage != null) {
            effectMessage.show(true, -1);
        }
        if(hintMessage != null) {
            hintMessage.show(false, -1);
        }
    }

    public boolean isWon() {
        return quit;
    }

    public int getScore() {
        return score;
    }

    /**
     * Pauses once; repeated calls while paused do nothing.
     */
    public void triggerGameOver() {
        if(!gameOver) {
            gameOver = true;
            effectMessage.show(true, 51);
            if(hintMessage == null) {
                hintMessage = new Message();
            }
            hintMessage.show(false, 69);
        }
    }
}
