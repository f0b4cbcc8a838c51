/*
 * Runs the game loop: run switches scenes, measures the frame time, turns queued key input into
 * scene calls, updates the scene and asks for a repaint. Each paint then queues run again through
 * callSerially, so frames follow one another for as long as painting goes on. Key callbacks turn
 * codes into bit masks gathered in held, released and changed, plus a queue of up to 16 masks.
 * updateKeys reads these once per run and clears what it reports. state holds 1 while running,
 * 0x02 while paused (with reason bits 0x20 and 0x40) and 4 once the application ends. sharedData
 * is a static byte buffer that sprites read their layout records from.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public class GameCanvas extends FullCanvas implements Runnable 
{
	private static int screenWidth;
    private static int screenHeight;
	
    private GameScene currentScreen;
    
    private GameScene nextScreen;
    
    private int state = 0;
    
    private final int bitLeft = 0x0010;
    private final int bitRight = 0x0020;
    private final int bitUp = 0x0040;
    private final int bitFire = 0x0001;
    private final int bitDown = 0x0002;
    private final int bitSoftKey = 0x13;
    private final int bitAux = 0x0004;
	
	public static byte[] sharedData;
    
    public static int frameTime;
    
    public static long lastTime;
    
    /**
     * Bits 0 to 3, which updateKeys reads as a pair of up and down bits and a pair of left and
     * right bits.
     */
    public int bitDirection = 0x000f;
    
    // number keys 2, 4, 6 and 8, which are turned into directions
    public int bitNumber = 0x1540;
    
    public GameCanvas() {
        BitmapFont.screen = this;
        this.init();
    }
    
    private void init() {
        this.initKeys();
        
        // State 1 lets run update the scene.
        this.state = 1;
        
        screenWidth = getWidth();
        screenHeight = getHeight();
		BitmapFont.resetClip(this);
		BitmapFont.setValue(FullCanvas.KEY_POUND);
    }
    
    protected void showNotify()
	{
        if(this.currentScreen != null)
            currentScreen.start();
    }

    protected void hideNotify(){
        if(this.currentScreen != null)
            currentScreen.stop();
    }
	
	/**
	 * Each cause of pausing sets its own bit, and play resumes only once both are cleared.
	 * Example: pausing with audioIll, then without it, gives 0x62; resuming without it leaves
	 * 0x42, still paused, and resuming with it gives 0x02, then 0x01.
	 */
	public void setPaused(boolean paused, boolean audioIll) {
        if(paused)
        {
            if((this.state & 0x02) == 0)
            {
                // Assigning rather than OR-ing drops the running bit 1, so run stops updating the
                // scene.
                this.state = 0x02;
                
                if(this.currentScreen != null)
                    currentScreen.setPaused(true);
            }
            
            this.state |= audioIll ? 0x0040 : 0x0020;
            
            return;
        }
        
        if((this.state & 0x02) == 0)
            return;
        
        this.state &= audioIll ? ~0x0040 : ~0x0020;
        
        if((this.state & 0x0060) != 0)
            return;
        
        this.state = 0x01;
        
        if(this.currentScreen != null)
            currentScreen.setPaused(false);
    }
	
	protected void keyPressed(int keyCode) 
	{
        int gameAction = 0;
        
        try{
            // getGameAction may throw for codes it does not know; the action then stays 0 and only
            // the raw code is mapped.
            gameAction = getGameAction(keyCode);
        }
        catch(IllegalArgumentException e){
            
        }
        onKeyDown(keyCode, gameAction);
    }
    
    protected void keyReleased(int keyCode){
        int gameAction = 0;
        
        try{
            gameAction = getGameAction(keyCode);
        }
        catch(IllegalArgumentException e){
            
        }
        onKeyUp(keyCode, gameAction);
    }
    
    public void setNextScreen(GameScene scene)
	{
		this.nextScreen = scene;
	}
    
    public void run()
	{
        // nextScreen must be set before the first run, since a null scene here fails at reset. Bit
        // 0x10 in state holds off any switch.
        if(currentScreen != nextScreen && (this.state & 0x0010) == 0)
        {
            if(currentScreen != null) {
                // The old scene is disposed and released before gc so its memory can be reclaimed
                // before the new scene's reset runs.
                currentScreen.dispose();
                currentScreen = null;
            }
            
            System.gc();
            
            currentScreen = nextScreen;
            currentScreen.reset();
            setHandler(currentScreen);
        }
        
        final long time = lastTime;
        
        lastTime = System.currentTimeMillis();
        
        // Clamped at 0 so a clock that moves back never gives a negative frame time; the first run
        // has no previous frame, so its frame time is 0.
        this.frameTime = time == 0 ? 0 : Math.max((int)(lastTime - time), 0);
        
        updateKeys();
        // Empties the key queue after the scene has seen it, so each press reaches handleKeys
        // once.
        this.resetKeys();
        
        boolean keepGoing = true;
        
        // A paused canvas skips the scene update but still repaints, which keeps the callSerially
        // loop alive.
        if(this.state == 1)
        {
            keepGoing = currentScreen.update();
        }
            
        if(!keepGoing)
        {
            // A false result from update ends the application.
            this.state = 4;
            BitmapFont.getMidlet().notifyDestroyed();
        }

        repaint();
    }
	
	protected synchronized void paint(Graphics g) 
	{
		try 
		{
            if(this.currentScreen != null)
                this.currentScreen.paint(g);
		}
		finally {
            final Display display = Display.getDisplay(BitmapFont.getMidlet());

            // Placed in finally, so the next run is queued even if the scene's paint throws.
            display.callSerially(this);
        }
	}
    
    public static int getScreenWidth()
	{
		return screenWidth;
	}

	public static int getScreenHeight()
	{
		return screenHeight;
	}
	
	public static void allocateData(int size)
	{
		sharedData = new byte[size];
		System.gc();
	}
	
	public static byte[] getData(int size)
	{
		return sharedData;
	}
    
    public static byte[] getSharedData()
	{
		return sharedData;
	}
    
    private static int[] keyStates;

	// number of queued key presses
	private static short keyCount;

	public void initKeys()
	{
		// 16 queue slots plus one, so a zero always follows the last queued mask.
		keyStates = new int[17];
		keyStates[0] = 0;
		keyCount = 0;
	}

	/**
	 * Resets the queued key states.
	 */
	public void resetKeys()
	{
		keyStates[0] = 0;
		keyCount = 0;
	}

	/**
	 * Clear all the key states.
	 */
	public static void clearKeyStates()
	{
		for (int i = 0; i < 17; i++)
			keyStates[i] = 0;

		keyCount = 0;
	}
	
	public void setHandler(GameScene sh)
	{
		this.handler = sh;
	}
	
	public final void onKeyDown(int code, int action)
	{
		final int mask = keyToMask(action, code);
		
		// Presses past 16 in one frame are dropped from the queue but still set the state bits.
		if (keyCount < 16)
		{
			keyStates[keyCount] = mask;
			keyStates[keyCount + 1] = 0;
			keyCount++;
		}
		pressed |= mask;
		held |= mask;
		changed |= mask;
	}
	
	public void onKeyUp(int code, int action)
	{
		final int mask = keyToMask(action, code);
		pressed &= ~mask;
		released |= mask;
		changed |= mask;
	}
	
	public void updateKeys()
	{
        handler.handleKeys(keyStates);
        
        // Turns number keys 2, 8, 4 and 6 into direction bits 0, 1, 2 and 3; for example, digit 6
        // gives 1 << (2 + (5 % 3) / 2) = bit 3.
        int numberKeys = changed & bitNumber;
        
        if (numberKeys != 0)
		{
			int bit = 0;

			while (numberKeys != 0)
			{
				int mask = (1 << bit) & numberKeys;

				if (mask != 0)
				{
					// Number key bits start at bit 4, so this gives the digit; for example key 8 is
					// bit 12 and digit 8.
					final int digit = bit - 4;

					int directions = 0;
					
					// translate the number key into its direction bits
					if (digit != 2 && digit != 8)
						directions |= 1 << (2 + ((digit - 1) % 3) / 2);
					if (digit != 4 && digit != 6)
						directions |= 1 << ((digit - 1) / 6);
					
					int heldBit = mask & held;
					int releasedBit = mask & released;

					if (heldBit != 0)
					{
						held |= directions;
						held &= ~mask;
					}
					else
					{
						released |= directions;
						released &= ~mask;
					}
					
					// A key both held and released in one frame keeps its changed bit, so this
					// frame reports the press and the next run reports the release.
					int changeMask = ~(heldBit & releasedBit) & mask;
					
					changed |= directions;
					changed &= ~changeMask;

					numberKeys &= ~mask;
				}
				
				bit++;
			}
		}

		if ((changed & bitDirection) != 0)
		{
			int heldDirections = (held & bitDirection);
			int releasedDirections = (released & bitDirection);

			// Each pair becomes -1, +1 or 0: bit 2 alone gives dx -1, bit 3 alone +1, and both or
			// neither give 0; likewise bits 0 and 1 give dy.
			int left = (heldDirections >> 2) & 0x03;
			int up   = heldDirections & 0x03;

			int dx   = (left % 3) != 0 ? (2 * left - 3) : 0;
			int dy   = (up   % 3) != 0 ? (2 * up   - 3) : 0;
			
			// All held direction bits are consumed now, but a direction also released in this
			// frame keeps its released and changed bits for the next run.
			int mask = ~(heldDirections & releasedDirections) & bitDirection;
			
			handler.setDirection(dx, dy);
			
			held &= ~bitDirection;
			released &= ~mask;
			changed &= ~mask;
		}

		int heldOthers = (held & ~(bitDirection | bitNumber));
		int releasedOthers = (released & ~(bitDirection | bitNumber));

		// Reports each remaining key bit from the lowest up, a press before a release, and stops
		// once no such changed bit is left.
		for (int i = 0; i < 32 && (changed & ~(bitDirection | bitNumber)) != 0; i++)
		{
			int otherMask = 1 << i;

			if ((otherMask & heldOthers) != 0)
			{
				handler.setKeyState(otherMask, true);
				held &= ~otherMask;
			}
			if ((otherMask & releasedOthers) != 0)
			{
				handler.setKeyState(otherMask, false);
				released &= ~otherMask;
			}

			changed &= ~otherMask;
		}
    }
	
	private final int keyToMask(int action, int code)
	{

		// Digits 0 to 9 take bits 4 to 13, star bit 14 and pound bit 15.
		if (code >= Canvas.KEY_NUM0 && code <= Canvas.KEY_NUM9)
			return (1 << (code - Canvas.KEY_NUM0 + 4));

		if (code == Canvas.KEY_STAR)
			return 0x4000;

		if (code == Canvas.KEY_POUND)
			return 0x8000;

		// negative device-specific key codes
		switch (code)
		{
			case -4:
			case -3:
			case -2:
			case -1:
				// -1 to -4 map to direction bits 0 to 3, for example -3 to 0x4.
				return 1 << (-code - 1);
			case -7:
				return 0x200000;
			case -6:
				return 0x400000;
			default:
				int mask = 0;
				// Game actions FIRE to GAME_D are shifted up by 8, so FIRE becomes bit 16.
				if (action >= Canvas.FIRE && action <= Canvas.GAME_D)
					mask |= (1 << (action + 8));
				return mask;
		}
	}
	
	private GameScene handler;
    private int pressed, changed, held, released;
}
