/*
 * Base drawable with position, size and a visibility flag that starts true.
 */
package unnamed;

public abstract class Sprite
{
	public int x;
	public int y;
	public int width;
	public int height;
	public boolean visible;
	
	public Sprite(int w, int h) 
	{
		this.width = w;
        this.height = h;
        this.visible = true;
	}
	
	public void setPosition(int x, int y) {
		this.x = x;
		this.y = y;
    }
}
