package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * This scene is for the sprint event in our game
 */
public class SprintScene {

	/**
	 * This variable holds the key codes that can be asked for in this event
	 */
	private static final int[] keyMasks = {
		16,
		32,
		64,
		128,
		256,
		512,
		1024,
		2048,
		4096,
		8192,
	};

	/**
	 * This variable denotes the distance covered
	 */
	private int distance = 0;

	/**
	 * This variable denotes the state of the event (0 = waiting for start, 1 and 2 = countdown, 3 = running, 4 = finished, 5 = result)
	 */
	private int state = 0;

	/**
	 * This variable denotes the time spent in the current state
	 */
	private int stateTime = 0;

	/**
	 * This variable denotes the running speed of the athlete
	 */
	private int speed = 0;

	/**
	 * This variable holds the index of the key the player has to press next
	 */
	private int targetKey;
	
	/**
	 * This variable is used to store the current index of the animation of the athlete
	 */
	private int frame = 0;
	
	/**
	 * This variable is used to store the time measurement used for animation of the current frame
	 */
	private int frameTimer = 0;

	/**
	 * This is the athlete's pose variable
	 */
	private int pose = 3;

	/**
	 * This variable holds the current value of the stopwatch
	 */
	private int elapsedTime = 0;

	/**
	 * This variabe holds the amount of speed left in fraction of the speed in milliseconds
	 */
	private int speedRemainder = 0;

	/**
	 * This variable holds the amount of distance left in fraction
	 */
	private int distanceRemainder = 0;

	/**
	 * This sprite holds the sprite of the hills
	 */
	private AnimatedSprite hills;

	/**
	 * This variable holds the sprite of the clouds
	 */
	private AnimatedSprite clouds;

	/**
	 * This variable holds the sprite of the grounds
	 */
	private AnimatedSprite ground;

	/**
	 * This variable holds the athlete sprite
	 */
	private AnimatedSprite athlete;

	/**
	 * This variable holds the key number sprite that shows the key to press
	 */
	private AnimatedSprite keyNumber;

	/**
	 * This variable holds the key sprite that is used as prompter in this event.
	 */
	private AnimatedSprite keyPrompt;

	/**
	 * This variable holds the sprite of the scenery
	 */
	private AnimatedSprite scenery;

	/**
	 * This variable holds the HUD sprite drawn in the top-right corner
	 */
	private AnimatedSprite hud;

	/**
	 * This variable holds the menu state
	 */
	private boolean menuOpen = false;

	/**
	 * This variable holds if alternate menu for the scene is opened
	 */
	private boolean alternateMenu = false;

	/**
	 * This variable holds the state of the event. (whether it is finished or not...)
	 */
	private boolean finished = false;

	/**
	 * This variable is only used when the event is finished.
	 */
	private boolean result = false;

	/**
	 * This variable holds the dialog message object that is used if the menu is open.
	 */
	private Message dialogMessage;

	/**
	 * This varaible is used for holding the alternative message object that is used if the alternate menu is open.
	 */
	private Message alternateMessage;

	/**
	 * This variable holds the top-banner message
	 */
	private Message bannerTop;

	/**
	 *This variable holds the bottom-banner message 
	 */
	private Message bannerBottom;

	/**
	 * This constructor is used for initializing this scene object
	 */
	public SprintScene() {
		GameCanvas.clearKeyStates();
		// Math.abs of nextInt() % 6 lies in 0..5, so targetKey is 1..6 and keyMasks[0] is never
		// asked for.
		this.targetKey = (Math.abs(BitmapFont.random.nextInt() % 6) + 1);
		this.hills = TrackAndFieldScreen.loadSprite((short)9);
		this.clouds = TrackAndFieldScreen.loadSprite((short)11);
		this.ground = TrackAndFieldScreen.loadSprite((short)20);
		this.athlete = TrackAndFieldScreen.loadSprite((short)21);
		this.keyNumber = TrackAndFieldScreen.loadSprite((short)17);
		this.keyPrompt = TrackAndFieldScreen.loadSprite((short)22);
		this.scenery = TrackAndFieldScreen.loadSprite((short)36);
		this.hud = TrackAndFieldScreen.loadSprite((short)6);
		this.bannerTop = new Message();
		this.bannerTop.show(true, 121);
		this.bannerBottom = new Message();
		this.bannerBottom.show(false, -1);
		this.bannerBottom = null;
		this.dialogMessage = TrackAndFieldScreen.buildPauseMenu(138);
		this.alternateMessage = TrackAndFieldScreen.buildTitleMenu();
	}

	/**
	 * This method is used for painting user interface for this game event
	 * @param graphics The graphics object that is used for directing the painting process for this object
	 */
	public void paint(final Graphics graphics) {
		this.drawSky(graphics);
		// Scenery is drawn at world x 0 and again at 4500, the finish distance. This pass sits
		// behind the athlete; the matching pass after drawAthlete draws the foreground in front of
		// it.
		this.scenery.setPosition(-this.distance + (GameCanvas.getScreenWidth() - this.scenery.width) / 2, GameCanvas.getScreenHeight() - this.ground.height - this.scenery.height);
		this.scenery.render(graphics);
		this.scenery.setPosition(4500 - this.distance + (GameCanvas.getScreenWidth() - this.scenery.width) / 2, GameCanvas.getScreenHeight() - this.ground.height - this.scenery.height);
		this.scenery.render(graphics);
		this.drawAthlete(graphics);
		this.scenery.setPosition(-this.distance + (GameCanvas.getScreenWidth() - this.scenery.width) / 2, GameCanvas.getScreenHeight() - this.scenery.height);
		this.scenery.render(graphics);
		this.scenery.setPosition(4500 - this.distance + (GameCanvas.getScreenWidth() - this.scenery.width) / 2, GameCanvas.getScreenHeight() - this.scenery.height);
		this.scenery.render(graphics);
		this.drawKeyPrompt(graphics);
		this.drawTimer(graphics, false);
		this.hud.setFrame(TrackAndFieldScreen.currentLane());
		this.hud.setPosition(GameCanvas.getScreenWidth() - this.hud.width, 12);
		this.hud.render(graphics);
		this.drawStatusBanner(graphics);
		if (this.menuOpen) {
			this.drawDialog(graphics);
		}
		if (this.menuOpen) {
			this.drawDialog(graphics);
		}
		else if (this.state != 5) {
			this.bannerTop.paint(graphics);
		}
		if (this.state != 5 && this.bannerTop != null) {
			this.bannerTop.paint(graphics);
		}
		if (this.state != 5 && this.bannerBottom != null) {
			this.bannerBottom.paint(graphics);
		}
	}

	private void drawSky(final Graphics graphics) {
		final int screenHeight = GameCanvas.getScreenHeight();
		final int screenWidth = GameCanvas.getScreenWidth();
		graphics.setColor(89, 190, 255);
		graphics.fillRect(0, 0, screenWidth, screenHeight);
		int cloudX = -(this.distance * 70 / 100 % this.clouds.width);
		while (cloudX < screenWidth) {
			this.clouds.setPosition(cloudX, screenHeight - this.hills.height * 2 - this.clouds.height);
			this.clouds.render(graphics);
			cloudX += this.clouds.width;
		}
		for (int i = -(this.distance * 85 / 100 % this.hills.width); i < screenWidth; i += this.hills.width) {
			this.hills.setFrame(0);
			this.hills.setPosition(i, screenHeight - this.hills.height * 2);
			this.hills.render(graphics);
		}
		for (int j = -(this.distance * 100 / 100 % this.ground.width); j < screenWidth; j += this.ground.width) {
			this.ground.setPosition(j, screenHeight - this.ground.height);
			this.ground.render(graphics);
		}
	}

	private void drawAthlete(final Graphics graphics) {
		int pose = this.pose;
		// Clamps the pose to the last of the four athlete frames.
		if (pose >= 4) {
			pose = 3;
		}
		this.athlete.setFrame(pose);
		this.athlete.setPosition((GameCanvas.getScreenWidth() - this.athlete.width) / 2, this.ground.y + (this.ground.height - this.athlete.height) / 2);
		this.athlete.render(graphics);
	}

	private void drawKeyPrompt(final Graphics graphics) {
		if (this.state != 3) {
			return;
		}
		// The prompt bubble is only shown while running and sits up and to the right of the
		// athlete.
		this.keyPrompt.setPosition(this.athlete.x + 30, this.athlete.y - this.keyPrompt.height + 3);
		this.keyPrompt.render(graphics);
		this.keyNumber.setFrame(this.targetKey);
		this.keyNumber.setPosition(this.keyPrompt.x + (this.keyPrompt.width - this.keyNumber.width) / 2, this.keyPrompt.y + (this.keyPrompt.height - this.keyNumber.height) / 2 - 2);
		this.keyNumber.render(graphics);
	}

	private void drawTimer(final Graphics graphics, final boolean centered) {
		int x = 0;
		int y = 0;
		if (!centered) {
			graphics.setColor(0, 0, 0);
			graphics.fillRect(GameCanvas.getScreenWidth() - 31, 0, 31, 11);
		}
		else {
			graphics.setColor(153, 17, 0);
			graphics.fillRect(0, GameCanvas.getScreenHeight() / 4, GameCanvas.getScreenWidth(), BitmapFont.getFontHeight(3));
		}
		final int imageIndexFor = TrackAndFieldScreen.imageIndexFor(27);
		final int minutes = elapsedTime / 60000 % 10;
		final int seconds = elapsedTime % 60000 / 1000;
		final int tenths = elapsedTime % 1000 / 100;
		GameCanvas.sharedData[imageIndexFor + 0] = (byte)(48 + minutes);
		GameCanvas.sharedData[imageIndexFor + 2] = (byte)(48 + seconds / 10);
		GameCanvas.sharedData[imageIndexFor + 3] = (byte)(48 + seconds % 10);
		GameCanvas.sharedData[imageIndexFor + 5] = (byte)(48 + tenths);
		if (centered) {
			BitmapFont.selectFont(3);
			final int stringWidth = BitmapFont.stringWidth(GameCanvas.sharedData, imageIndexFor);
			BitmapFont.getFontHeight(3);
			x = (GameCanvas.getScreenWidth() - stringWidth) / 2;
			y = GameCanvas.getScreenHeight() / 4;
		}
		else {
			final int left = GameCanvas.getScreenWidth() - 31;
			BitmapFont.selectFont(1);
			BitmapFont.stringWidth(GameCanvas.sharedData, imageIndexFor);
			final int fontHeight = BitmapFont.getFontHeight(1);
			x = (31 - 20) / 2 + left;
			y = (11 - fontHeight) / 2 + 0;
		}
		BitmapFont.drawString(graphics, GameCanvas.sharedData, imageIndexFor, x, y, 0, Graphics.LEFT | Graphics.TOP);
	}

	private void drawDialog(final Graphics graphics) {
		if (!this.menuOpen) return;
		GameCanvas.getScreenHeight();
		GameCanvas.getScreenWidth();
		if (this.alternateMenu) {
			this.alternateMessage.paint(graphics);
			return;
		}
		this.dialogMessage.paint(graphics);
	}

	private void drawStatusBanner(final Graphics graphics) {
		if (this.menuOpen) {
			return;
		}
		final int[] array = { -1, -1 };
		if (this.state == 0) {
			array[0] = 124;
			if (TrackAndFieldScreen.language == 1 || TrackAndFieldScreen.language == 2) {
				array[1] = 125;
			}
		}
		else if (this.state == 1) {
			array[0] = 126;
		}
		else if (this.state == 2) {
			array[0] = 127;
		}
		else if (this.state == 3 && this.stateTime < 1000) {
			array[0] = 128;
		}
		else if (this.state == 4) {
			array[0] = 129;
			this.drawTimer(graphics, true);
		}
		else if (this.state == 5) {
			array[0] = 123;
			this.drawTimer(graphics, true);
		}
		for (int i = 0; i < 2; ++i) {
			if (array[i] == -1) continue;
			int rowY;
			if (i == 0) {
				rowY = GameCanvas.getScreenHeight() / 4 - BitmapFont.getFontHeight(3);
			}
			else {
				rowY = GameCanvas.getScreenHeight() / 4;
			}
			BitmapFont.selectFont(3);
			final int stringWidth = BitmapFont.stringWidth(GameCanvas.sharedData, TrackAndFieldScreen.imageIndexFor(array[i]));
			BitmapFont.getFontHeight(3);
			graphics.setColor(153, 17, 0);
			graphics.fillRect(0, rowY, GameCanvas.getScreenWidth(), BitmapFont.getFontHeight(3));
			BitmapFont.drawString(graphics, GameCanvas.sharedData, TrackAndFieldScreen.imageIndexFor(array[i]), (GameCanvas.getScreenWidth() - stringWidth) / 2, rowY, 0, Graphics.LEFT | Graphics.TOP);
		}
	}

	public void handleKeys(final int[] array) {
		int n = 0;
		while (true) {
			final int n2 = array[n];
			if (n2 == 0) {
				break;
			}
			if (this.menuOpen) {
				this.dialogMessage.handleKey(array[n]);
				if (this.alternateMenu) {
					if (array[n] == 4194304 || array[n] == 16777216 || array[n] == 8388608) {
						this.alternateMenu = false;
						this.bannerTop.show(true, 51);
						this.bannerBottom.show(false, 69);
					}
					else if (array[n] == 2097152) {
						this.finish(true);
					}
				}
				else if (array[n] == 4194304 || array[n] == 16777216 || array[n] == 8388608) {
					this.menuOpen = false;
					this.bannerTop.show(true, 121);
					this.bannerBottom.show(false, -1);
					this.bannerBottom = null;
				}
				else if (array[n] == 2097152) {
					this.alternateMenu = true;
					this.bannerTop.show(true, 54);
					this.bannerBottom.show(false, 53);
				}
				return;
			}
			if ((n2 == 4194304 || n2 == 16777216 || n2 == 8388608) && this.state != 5) {
				this.openMenu();
			}
			if (this.state == 0 && array[n] == 512) {
				this.state = 1;
				this.stateTime = 0;
				TrackAndFieldScreen.playSound(TrackAndFieldScreen.navSound);
			}
			if (this.state == 5) {
				this.finish(false);
			}
			// Each correct key advances the pose 0 to 3. A completed cycle, back to pose 0, adds
			// 40 speed. The next key is redrawn until it differs from the previous one, so the
			// prompt always changes.
			if (array[n] == SprintScene.keyMasks[this.targetKey]) {
				if (this.state == 3) {
					if (++this.pose >= 4) {
						this.pose = 0;
					}
					if (this.pose == 0) {
						this.speed += 40;
					}
					// pick a new key that differs from the previous one
					final int previousKey = this.targetKey;
					do {
						this.targetKey = (Math.abs(BitmapFont.random.nextInt() % 6) + 1);
					} while (previousKey == this.targetKey);
				}
			}
			else if (this.state == 3) {
				this.speed -= 6;
				if (this.speed < 0) {
					this.speed = 0;
				}
			}
			++n;
		}
	}

	public boolean update() {
		if (this.menuOpen) return !this.finished;
		this.stateTime += GameCanvas.frameTime;
		if (this.state == 1 && this.stateTime > 1000) {
			this.state = 2;
			this.stateTime = 0;
			TrackAndFieldScreen.playSound(TrackAndFieldScreen.navSound);
		}
		else if (this.state == 2 && this.stateTime > 1000) {
			this.state = 3;
			this.stateTime = 0;
			SoundPlayer.getDuration(TrackAndFieldScreen.navSound);
			TrackAndFieldScreen.playSound(TrackAndFieldScreen.startSound);
		}
		else if (this.state == 4 && this.stateTime > 2000) {
			this.state = 5;
			this.stateTime = 0;
		}
		if (this.state == 3 || this.state == 4 || this.state == 5) {
			// Distance keeps growing after the finish (states 4 and 5) so the athlete coasts to a
			// stop. It uses the same millisecond carry as the speed updates.
			this.distance += (this.speed * GameCanvas.frameTime + this.distanceRemainder) / 1000;
			this.distanceRemainder = (this.speed * GameCanvas.frameTime + this.distanceRemainder) % 1000;
			if (this.state == 3) {
				// Drag grows with speed. For example, speed 200 gives -15*250/250 = -15 per
				// second, while speed 0 still gives -3.
				final int drag = -15 * (this.speed + 50) / 250;
				this.speed += (drag * GameCanvas.frameTime + this.speedRemainder) / 1000;
				this.speedRemainder = (drag * GameCanvas.frameTime + this.speedRemainder) % 1000;
			}
			else if (this.state == 5 || this.state == 4) {
				// Hard braking of 350 per second once the race is over.
				this.speed += (-350 * GameCanvas.frameTime + this.speedRemainder) / 1000;
				this.speedRemainder = (-350 * GameCanvas.frameTime + this.speedRemainder) % 1000;
			}
			if (this.speed < 0) {
				this.speed = 0;
			}
			// The race also ends at 540000 ms (9 minutes), which keeps the single minutes digit of
			// the timer valid.
			if (this.state == 3 && (this.distance > 4500 || this.elapsedTime >= 540000)) {
				this.state = 4;
				this.stateTime = 0;
			}
			// The stopwatch runs only during the race, not during the countdown or coast-down.
			if (this.state == 3) {
				this.elapsedTime += GameCanvas.frameTime;
			}
		}
		this.frameTimer += GameCanvas.frameTime;
		// Cycles frame 0 to 2, stepping once more than 100 ms has passed.
		if (this.frameTimer > 100) {
			this.frameTimer = 0;
			if (++this.frame >= 3) {
				this.frame = 0;
			}
		}
		return !this.finished;
	}

	private void finish(final boolean quit) {
		this.finished = true;
		this.result = quit;
		if (this.bannerTop != null) {
			this.bannerTop.show(true, -1);
		}
		if (this.bannerBottom != null) {
			this.bannerBottom.show(false, -1);
		}
	}

	public boolean isCompleted() {
		return this.result;
	}

	public int getElapsedTime() {
		return this.elapsedTime / 100 * 100;
	}

	public void openMenu() {
		if (!this.menuOpen) {
			this.menuOpen = true;
			this.bannerTop.show(true, 51);
			if (this.bannerBottom == null) {
				this.bannerBottom = new Message();
			}
			this.bannerBottom.show(false, 69);
		}
	}
}
