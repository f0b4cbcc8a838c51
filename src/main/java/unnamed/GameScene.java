/*
 * Interface for a gameplay scene: a driver can run its lifecycle, advance and draw it each frame,
 * pass it direction and key input, pause it, and have it paint an overlay with a sprite.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The basic game scene interface for each gameplay in the game.
 */
public interface GameScene {
	public void reset();
	public void dispose();
	public boolean update();
	public void paint(final Graphics graphics);
	public void setDirection(final int dx, final int dy);
	public void setKeyState(final int key, final boolean pressed);
	public void handleKeys(final int[] array);
	public void start();
	public void stop();
	public void setPaused(final boolean paused);
	public void paintOverlay(final Graphics graphics, final AnimatedSprite sprite);
	
}
