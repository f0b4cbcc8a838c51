/*
 * Draws one frame of an image strip or sheet, clipped to the sprite's box, to the frame's cut
 * rectangle and to the visible screen area. The frame comes either from the frame field or, when a
 * timeline is set, from (time, frame) pairs that advance steps through. With dataOffset at -1,
 * frames are equal grid cells counted across all images through frameRanges. Otherwise a record in
 * GameCanvas shared data gives the layout flags, a frame lookup table and, for untiled sprites, a
 * cut rectangle and offset per frame. setImages must run before render, because render reads
 * frameRanges for the image width.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class AnimatedSprite extends Sprite
{
	/**
	 * render saves the caller's clip here and restores it at its end; the array is static, so one
	 * render must finish before another starts.
	 */
	protected static int[] clipBuffer = new int[4];
    /**
     * Pairs of entries: the even one is a time compared with elapsed, and the odd one after it is
     * the frame index render shows.
     */
    private int[] timeline;
    /**
     * Bit 0x02 makes advance restart at the end of the timeline and bit 0x80 makes render call
     * advance; init sets only bit 0x01.
     */
    private int flags;
    private int elapsed;
    private int index;
    
    protected Image[] frames;
    /**
     * Two ints per image: its pixel width, then the running total of grid frames up to and
     * including that image, or -1 when frames are not grid cells.
     */
    protected int[] frameRanges;
    protected int frameCount;
    protected int frame;
    protected GameScene fallback;
    /**
     * -1 selects plain grid frames; any other value is where this sprite's record starts in
     * GameCanvas shared data.
     */
    protected int dataOffset;

	public AnimatedSprite(Image image, int frameWidth, int frameHeight) {
        super(frameWidth, frameHeight);
        this.init(new Image[]{image}, -1, false);
    }

    private void init(Image[] frames, int offset, boolean compressed) {
        this.dataOffset = offset;
        
        // With compressed set, frames stays null and render hands drawing to fallback.
        if(frames != null && !compressed)
            this.setImages(frames);
        
        this.flags = 0x0001;
    }
	
	public void setFrame(int index) {
        this.frame = index;
    }
	
    public void reset() {
        this.elapsed = 0;
        this.index = 0;
    }
	
    /**
     * elapsed is never reduced when a pair is passed, so times are cumulative; for example, with
     * {100, 0, 250, 1}, frame 0 shows until elapsed reaches 100 and frame 1 until 250. Only one
     * pair is passed per call.
     */
    public void advance(int deltaTime) {
        final int time = timeline[index];
        
        if(this.elapsed >= time) {
            
            // The last pair stays on screen unless the looping bit sends elapsed and index back to
            // 0.
            if(timeline.length - index == 2) {
                if((this.flags & 0x02) != 0)//looping
                    this.reset();
                
                return;
            }
            
            this.index += 2;
        }
        
        elapsed += deltaTime;
    }
	
	public void setImages(Image[] frames) {

        final int length = frames.length;
        frameRanges = new int[length * 2];

        boolean isTiled = true;
        boolean isFixed = false;

        if(dataOffset != -1)
        {
            byte flags = GameCanvas.getSharedData()[dataOffset + 4];
            isTiled = (flags & 0x0001) != 0;//is type tiled
            isFixed = (flags & 0x0004) != 0;//is cut fixed
        }

        this.frameCount = 0;

        for (int i = 0; i < length; ++i) {

            final Image frame = frames[i];
            final int w = frame.getWidth();
            final int h = frame.getHeight();

            // Example: a 64x32 image with 16x16 cells holds 4*2 = 8 frames, so a 128x16 image
            // after it takes the total to 16.
            if (isTiled && !isFixed) {
                final int a = w / super.width;
                final int b = h / super.height;
                this.frameCount += a * b;
                frameRanges[i * 2 + 1] = this.frameCount;
            }
            else {
                frameRanges[i * 2 + 1] = -1;
            }

            frameRanges[i * 2 + 0] = w;
        }

        // Fixed cuts take their frame count from byte 3 of the record instead of from the image
        // sizes.
        if (isFixed)
            this.frameCount = GameCanvas.getSharedData()[this.dataOffset + 3];

        this.frames = frames;
    }
	
	public final void render(Graphics g)
	{
		if (!super.visible)
			return;

		// Translation is negative scrolling, so negating it gives the world position of the
		// screen's top-left corner.
		final int viewX = -g.getTranslateX();
		final int viewY = -g.getTranslateY();
		final int screenWidth = GameCanvas.getScreenWidth();
		final int screenHeight = GameCanvas.getScreenHeight();
		
		// Skips drawing when the sprite's box lies wholly outside the screen area.
		if (super.x + super.width < viewX     || super.y + super.height < viewY || 
		    super.x              >= viewX + screenWidth || super.y              >= viewY + screenHeight)
		{
			return;
		}

		if (this.frames != null)
		{
			if (timeline != null)
			{
				this.frame = timeline[this.index + 1];
				if ((this.flags & 0x00000080) != 0)
					advance(GameCanvas.frameTime);
			}

			int frameIndex = this.frame;
			int imageIndex = 0;
			boolean isTiled = true;

			if (dataOffset != -1)
			{
				byte[] data = GameCanvas.getSharedData();
				int size = data[dataOffset + 2];
				int flags = data[this.dataOffset + 4];
				isTiled = (flags & 0x0001) != 0;

				if (isTiled)
				{
					imageIndex = 0;
					// Tiled records map the frame through a two-byte-per-frame table to a grid
					// cell of image 0.
					frameIndex = data[this.dataOffset + 5 + frameIndex * 2];
				}
				else
				{
					// Untiled records map the frame through a table placed after size 7-byte cut
					// records; byte 0 of the chosen cut names the image.
					frameIndex = data[this.dataOffset + 5 + size * 7 + frameIndex * 2];	// secondary index
					imageIndex = data[this.dataOffset + 5 + frameIndex * 7];
				}
			}
			else
			{
				imageIndex = 0;
				int prev = 0;
                // Finds the image whose running total is above the frame, then makes the frame
                // local to it; with totals 8 and 16, frame 10 becomes frame 2 of image 1. The
                // frame must stay below frameCount, or the search passes the last image.
                while (frameIndex >= frameRanges[imageIndex * 2 + 1])
                {
                    prev = frameRanges[imageIndex * 2 + 1];
                    ++imageIndex;
				}
                frameIndex -= prev;
			}

			
			
			BitmapFont.getClipState(g, clipBuffer);

			BitmapFont.intersectClip(g, super.x, super.y, super.width, super.height);

			int srcX = 0;
			int srcY = 0;
			int cutWidth = 0;
			int cutHeight = 0;
			int ox = 0;
			int oy = 0;

			final int imgWidth = this.frameRanges[imageIndex * 2];

			if (isTiled)
			{
				// Cells run left to right, then wrap to the next row: frame 2 of 16-wide cells in
				// a 128-wide image starts at (32, 0).
				srcX = (frameIndex * super.width) % imgWidth;
				srcY = ((frameIndex * super.width) / imgWidth) * super.height;
				cutWidth = super.width;
				cutHeight = super.height;
			}
			else
			{
				byte[] data = GameCanvas.getSharedData();
				// Cut record bytes 1 to 6 are srcX, srcY, width, height and the x and y drawing
				// offsets, masked to 0 to 255.
				final int i = this.dataOffset + 5 + frameIndex * 7;
				srcX = data[i + 1] & 0x00FF;
				srcY = data[i + 2] & 0x00FF;
				cutWidth = data[i + 3] & 0x00FF;
				cutHeight = data[i + 4] & 0x00FF;
				ox = data[i + 5] & 0x00FF;
				oy = data[i + 6] & 0x00FF;
			}

			// The whole image is drawn shifted so that (srcX, srcY) lands at the sprite position
			// plus offset, and the narrowed clip lets only the cut show.
			BitmapFont.intersectClip(g, super.x + ox, super.y + oy, cutWidth, cutHeight);
			BitmapFont.intersectClip(g, viewX, viewY, screenWidth, screenHeight);

			g.drawImage(
				this.frames[imageIndex],
				super.x - srcX + ox,
				super.y - srcY + oy,
				Graphics.LEFT | Graphics.TOP
			);
		}
		else
		{
			fallback.paintOverlay(g, this);
		}

		// Restores the clip saved in clipBuffer, whether or not a frame was drawn.
		BitmapFont.applyClip(g, clipBuffer);
	}

	
}
