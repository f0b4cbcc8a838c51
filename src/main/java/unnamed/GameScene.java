package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The basic game scene interface for each gameplay in the game.
 */
public interface GameScene {
	/**
	 * Common contract for an event scene. update returns whether the scene should keep running.
	 */
	public void reset();
	public void dispose();
	public boolean update();
	public void paint(final Graphics graphics);
	public void setSize(final int n, final int n2);
	public void setPaused(final int n, final boolean b);
	public void handleKeys(final int[] array);
	public void start();
	public void stop();
	public void setActive(final boolean b);
	public void paintOverlay(final Graphics graphics, final AnimatedSprite sprite);
	
}
