package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * This scene is for the hurdle race in our game
 */
public class HurdleScene {

	/**
	 * This variable holds the key codes checked by this event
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
	 * This variable denotes the last distance covered
	 */
	private int lastDistance = 0;

	/**
	 * This variable denotes the state of the event (0 = waiting for start, 1 and 2 = countdown, 3 = running, 4 = finished, 5 = result)
	 */
	private int state = 0;

	/**
	 * This variable denotes the time spent in the current state
	 */
	private int stateTime = 0;

	/**
	 * This variable holds the track layout, one entry per 30 pixels (10 = hurdle, 2 = jump sign, 11 = finish line, 12 = empty)
	 */
	private int[] track = new int[55];

	/**
	 * This variable holds the state of each hurdle (0 = standing, 1 = jumped, 2 = knocked down)
	 */
	private int[] hurdleState = new int[55];

	/**
	 * This variable denotes the running speed of the athlete
	 */
	private int speed = 40;

	/**
	 * This variabe holds the amount of speed left in fraction of the speed in milliseconds
	 */
	private int speedRemainder = 0;

	/**
	 * This variable holds the amount of distance left in fraction
	 */
	private int distanceRemainder = 0;

	/**
	 * This variable holds the current value of the stopwatch
	 */
	private int elapsedTime = 0;

	/**
	 * This sprite holds the sprite of the crowd
	 */
	private AnimatedSprite crowd;

	/**
	 * This variable holds the sprite of the clouds
	 */
	private AnimatedSprite clouds;

	/**
	 * This variable holds the sprite of the ground
	 */
	private AnimatedSprite ground;

	/**
	 * This variable holds the hurdle sprite
	 */
	private AnimatedSprite hurdle;

	/**
	 * This variable holds the knocked-down hurdle sprite
	 */
	private AnimatedSprite fallenHurdle;

	/**
	 * This variable holds the athlete sprite
	 */
	private AnimatedSprite runner;

	/**
	 * This variable holds the key number sprites
	 */
	private AnimatedSprite jumpSign;

	/**
	 * This variable holds the medal sprite
	 */
	private AnimatedSprite medal;

	/**
	 * This variable holds the finish banner sprite
	 */
	private AnimatedSprite finishBanner;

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
	public HurdleScene() {
		GameCanvas.clearKeyStates();
		this.crowd = TrackAndFieldScreen.loadSprite((short)9);
		this.clouds = TrackAndFieldScreen.loadSprite((short)11);
		this.ground = TrackAndFieldScreen.loadSprite((short)12);
		this.hurdle = TrackAndFieldScreen.loadSprite((short)15);
		this.runner = TrackAndFieldScreen.loadSprite((short)16);
		this.jumpSign = TrackAndFieldScreen.loadSprite((short)17);
		this.fallenHurdle = TrackAndFieldScreen.loadSprite((short)19);
		this.medal = TrackAndFieldScreen.loadSprite((short)47);
		this.finishBanner = TrackAndFieldScreen.loadSprite((short)46);
		this.hud = TrackAndFieldScreen.loadSprite((short)6);
		// every fifth slot holds a hurdle, with the jump sign right before it
		int emptySlots = 0;
		// Builds the course in 30-pixel slots. emptySlots counts four empty slots, the fifth gets a
		// hurdle, and the slot before it is turned into a jump sign. For example, slot 3 is a sign and
		// slot 4 a hurdle, then 8 and 9, and so on.
		for (int i = 0; i < this.track.length; ++i) {
			if (emptySlots < 4) {
				this.track[i] = 12;
				++emptySlots;
			}
			else {
				this.track[i] = 10;
				emptySlots = 0;
				this.track[i - 1] = 2;
			}
			this.hurdleState[i] = 0;
		}
		// Slot 54 would be a hurdle and slot 53 its sign, so both are overwritten with an empty
		// slot and the finish line. That leaves ten hurdles, at slots 4 through 49.
		this.track[this.track.length - 2] = 12;
		this.track[this.track.length - 1] = 11;
		this.bannerTop = new Message();
		this.bannerTop.show(true, 121);
		this.bannerBottom = new Message();
		this.bannerBottom.show(false, -1);
		// The bottom banner stays null until openMenu recreates it. paint and finish both check
		// for null.
		this.bannerBottom = null;
		this.dialogMessage = TrackAndFieldScreen.buildPauseMenu(140);
		this.alternateMessage = TrackAndFieldScreen.buildTitleMenu();
	}

	public void paint(final Graphics graphics) {
		this.drawSky(graphics);
		this.drawTrack(graphics);
		this.drawRunner(graphics);
		this.drawTimer(graphics, false);
		this.hud.setFrame(TrackAndFieldScreen.currentLane());
		this.hud.setPosition(GameCanvas.getScreenWidth() - this.hud.width, 12);
		this.hud.render(graphics);
		this.drawStatusBanner(graphics);
		if (menuOpen) {
			this.drawDialog(graphics);
		}
		// No banners are drawn on the result screen (state 5).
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
		// Parallax: the clouds move at 70% of the runner's distance, the back crowd row at 85% and
		// the front row at 112%. Taking the modulo keeps the first tile starting within one tile
		// width left of the screen. For example, distance 200 with a 64-pixel tile gives 140 % 64
		// = 12, so tiling starts at -12.
		int cloudX = -(this.distance * 70 / 100 % this.clouds.width);
		while (cloudX < screenWidth) {
			this.clouds.setPosition(cloudX, screenHeight - this.crowd.height * 2 - this.clouds.height);
			this.clouds.render(graphics);
			cloudX += this.clouds.width;
		}
		for (int i = -(this.distance * 85 / 100 % this.crowd.width); i < screenWidth; i += this.crowd.width) {
			this.crowd.setFrame(0);
			this.crowd.setPosition(i, screenHeight - this.crowd.height * 2);
			this.crowd.render(graphics);
		}
		for (int j = -(this.distance * 112 / 100 % this.crowd.width); j < screenWidth; j += this.crowd.width) {
			this.crowd.setFrame(1);
			this.crowd.setPosition(j, screenHeight - this.crowd.height);
			this.crowd.render(graphics);
		}
	}

	private void drawTrack(final Graphics graphics) {
		final int screenHeight = GameCanvas.getScreenHeight();
		final int screenWidth = GameCanvas.getScreenWidth();
		int groundX = -(this.distance % this.ground.width);
		while (groundX < screenWidth) {
			this.ground.setPosition(groundX, screenHeight - this.crowd.height * 2 + (this.crowd.height * 2 - this.ground.height) / 2);
			this.ground.render(graphics);
			groundX += this.ground.width;
		}
		// World x at the left screen edge. This keeps the runner, drawn at screen centre, at world
		// x = distance. Slot i sits at world x i*30.
		final int leftEdge = this.distance - screenWidth / 2;
		int slot = leftEdge / 30;
		int lastSlot = (leftEdge + screenWidth) / 30;
		// Clamp so the slots read never go past the end of the track array.
		if (lastSlot >= this.track.length) {
			lastSlot = this.track.length - 1;
		}
		int slotX = -(leftEdge % 30);
		while (slotX < screenWidth) {
			if (slot > lastSlot) return;
			// Near the start the left edge is negative, so slots with a negative index are
			// skipped.
			if (slot >= 0) {
				final int slotCode = this.track[slot];
				if (slotCode == 10) {
					if (this.hurdleState[slot] != 2) {
						// Hurdle sprites are centred on their slot and stand on the bottom of the
						// ground strip.
						this.hurdle.setPosition(slotX - this.hurdle.width / 2, this.ground.y + this.ground.height - this.hurdle.height);
						this.hurdle.render(graphics);
					}
					else {
						this.fallenHurdle.setPosition(slotX - this.hurdle.width / 2, this.ground.y + this.ground.height - this.fallenHurdle.height);
						this.fallenHurdle.render(graphics);
					}
				}
				else if (slotCode == 11) {
					this.ground.setFrame(1);
					this.ground.setPosition(slotX - this.ground.width / 2, this.ground.y);
					this.ground.render(graphics);
					this.ground.setFrame(0);
				}
				else if (slotCode == 2) {
					// The frame number equals the slot code, which is always 2 here.
					this.jumpSign.setFrame(this.track[slot]);
					this.jumpSign.setPosition(slotX - this.jumpSign.width / 2, this.ground.y + (this.ground.height - this.jumpSign.height) / 2);
					this.jumpSign.render(graphics);
				}
			}
			++slot;
			slotX += 30;
		}
	}

	private void drawRunner(final Graphics graphics) {
		// Index of the hurdle nearest to the runner. Hurdles are 150 pixels apart at slots 4, 9,
		// 14 and so on. For example, distance 125 gives (125+75)/150*5-1 = 4, with an offset of 125-120
		// = 5.
		int hurdleSlot = (this.distance + 150 / 2) / 150 * 5 - 1;
		int offset = this.distance - hurdleSlot * 30;
		int frame = 0;
		if (hurdleSlot >= 0 && hurdleSlot < this.track.length - 1 && Math.abs(offset) <= 12) {
			// Within 12 pixels of a hurdle the jump frames are used. An offset of -12 gives frame
			// 0, and offsets from about 1 up to 12 give frame 1.
			frame = (offset + 12) * 2 / 25;
			if (frame >= 2) {
				frame = 1;
			}
		}
		else if (this.state == 1 || this.state == 0) {
			frame = 3;
		}
		else if (this.state == 2) {
			frame = 3;
		}
		else if (this.state == 5 || this.state == 4) {
			frame = 3;
		}
		else {
			// The running cycle steps one frame every 13 pixels over a 65-pixel stride, giving
			// frames 2 to 6.
			frame = this.distance % 65 / 13 + 2;
			if (frame >= 7) {
				frame = 6;
			}
		}
		this.runner.setFrame(frame);
		this.runner.setPosition((GameCanvas.getScreenWidth() - this.runner.width) / 2, this.ground.y + this.ground.height / 2 - this.runner.height);
		this.runner.render(graphics);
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
		// Splits milliseconds into a minutes digit, two seconds digits and a tenths digit. For
		// example, 83450 gives 1, 23 and 4. These are written as ASCII digits (48 is '0') at
		// offsets 0, 2, 3 and 5 of the shared text buffer, leaving offsets 1 and 4 untouched.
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
			// Centres a 20-pixel-wide time string inside the 31x11 black box in the top-right
			// corner.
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
		// Two banner rows. Row 0 sits just above the quarter-height line and row 1 just below it.
		// -1 means the row is left empty.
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
		else if (this.state == 3 && this.stateTime < 1500) {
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
			// The key keys is terminated by a 0 entry.
			final int n2 = array[n];
			if (n2 == 0) {
				break;
			}
			// While the menu is open only the first queued key is handled, then the method
			// returns.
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
					// Closing the menu drops the bottom banner again, so openMenu has to recreate
					// it.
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
			if (this.state == 3) {
				// A jump counts only for a standing hurdle 1 to 59 pixels ahead. Each hurdle is
				// rewarded once because its state moves to 1. A jump with no hurdle in range costs
				// 4 speed, with a floor of 20.
				if (array[n] == keyMasks[2]) {
					boolean b = false;
					for (int i = 1; i < 11; ++i) {
						final int n3 = i * 5 - 1;
						final int n4 = n3 * 30 - this.distance;
						if (n4 > 0 && n4 < 60 && this.hurdleState[n3] == 0) {
							this.speed += 4;
							this.hurdleState[n3] = 1;
							TrackAndFieldScreen.playSound(TrackAndFieldScreen.confirmSound);
							b = true;
						}
					}
					if (!b) {
						this.speed -= 4;
						if (this.speed < 20) {
							this.speed = 20;
						}
					}
				}
				if (array[n] == keyMasks[1]) {
					this.speed += 4;
				}
			}
			// On the result screen any key ends the scene with result false.
			if (this.state == 5) {
				this.finish(false);
			}
			++n;
		}
	}

	/**
	 * Returns false once finish has run, so the caller can leave the scene. Nothing advances while
	 * the menu is open.
	 */
	public boolean update() {
		if (this.menuOpen) return !this.finished;
		this.stateTime += GameCanvas.frameTime;
		if (this.state == 1) {
			if (this.stateTime > 1500) {
				this.state = 2;
				this.stateTime = 0;
				TrackAndFieldScreen.playSound(TrackAndFieldScreen.navSound);
			}
		}
		else if (this.state == 2) {
			if (this.stateTime > 1500) {
				this.state = 3;
				this.stateTime = 0;
				SoundPlayer.getDuration(TrackAndFieldScreen.navSound);
				TrackAndFieldScreen.playSound(TrackAndFieldScreen.startSound);
			}
		}
		else if (this.state == 3) {
			this.lastDistance = this.distance;
			// Speed is in pixels per second and frameTime in milliseconds. The remainder carries
			// the sub-pixel part forward. For example, speed 40 over 33 ms gives 1320, so 1 pixel
			// plus 320 carried.
			this.distance += (this.speed * GameCanvas.frameTime + this.distanceRemainder) / 1000;
			this.distanceRemainder = (this.speed * GameCanvas.frameTime + this.distanceRemainder) % 1000;
			// Constant slowdown of 20 per second. The remainder here is never positive, because
			// Java's % keeps the sign of the dividend.
			this.speed += (-20 * GameCanvas.frameTime + this.speedRemainder) / 1000;
			this.speedRemainder = (-20 * GameCanvas.frameTime + this.speedRemainder) % 1000;
			if (this.speed < 20) {
				this.speed = 20;
			}
			this.elapsedTime += GameCanvas.frameTime;
			// 1650 is 55 slots of 30 pixels, the full track length.
			if (this.distance > 1650) {
				this.state = 4;
				this.stateTime = 0;
			}
			int slot = (this.distance + 15) / 30;
			if (slot < this.track.length) {
				final int slotCode = this.track[slot];
				// A hurdle still standing once the runner passes its x is knocked down, which
				// costs 20 speed with a floor of 20.
				if (slotCode == 10 && this.hurdleState[slot] == 0 && this.distance > slot * 30) {
					this.hurdleState[slot] = 2;
					this.speed -= 20;
					if (this.speed < 20) {
						this.speed = 20;
					}
				}
			}
		}
		else if (this.state == 4) {
			if (this.stateTime > 2000) {
				this.state = 5;
				this.stateTime = 0;
			}
		}
		return !this.finished;
	}

	/**
	 * quit is true when leaving through the alternate menu and false after the result screen. Both
	 * banners are hidden first.
	 */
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
		// Truncates to tenths of a second, the resolution the timer shows. For example, 12345
		// becomes 12300.
		return this.elapsedTime / 100 * 100;
	}

	public void openMenu() {
		if (!this.menuOpen) {
			this.menuOpen = true;
			this.bannerTop.show(true, 51);
			// Recreates the bottom banner, which is nulled whenever the menu closes.
			if (this.bannerBottom == null) {
				this.bannerBottom = new Message();
			}
			this.bannerBottom.show(false, 69);
		}
	}
}
