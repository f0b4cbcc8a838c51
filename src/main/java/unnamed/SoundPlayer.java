/*
 * Keeps a fixed-size static table of sounds in parallel arrays. allocate sizes it once, load puts
 * a type-1 sound into the first free slot, and play and stop choose the handler by the stored
 * type. Only one sound is tracked as playing, and starting another stops it first. Before
 * allocate, capacity is -1, so no free slot is found and load returns -1.
 */
package unnamed;

import com.nokia.mid.sound.Sound;

public class SoundPlayer
{
    public static boolean enabled = false;
    
    private static int        pending    = -1; // pending play
	private static int        playing    = -1; // currently playing sound
    
	private static int        capacity   = -1;
	private static Object [ ] sounds     = null;
	private static String [ ] names      = null;
	private static byte [ ][] data       = null;

	private static int    [ ] loops      = null;
	private static int    [ ] types      = null;
	private static boolean[ ] flags      = null;
 
    public static void enable(){enabled = true;}
    public static void disable(){enabled = false;}
    
    public static void allocate(int count)
    {
		// Later calls are ignored, so the table keeps its first size.
		if (capacity == -1)
		{
			capacity = count;

			sounds     = new Object  [count];
			names      = new String  [count];
			loops      = new int     [count];
			types      = new int     [count];
			flags      = new boolean [count];
			data       = new byte[ count ][];
		}
	}
    
    public static int load( byte [] sound, int type, int repeat, boolean multiPlay )
	{
		int index = -1;
		
        // Only type 1 is handled; any other type returns -1 and stores nothing.
        if (type == 1)
		{
			index = createSound( sound);
		}
		
		if ( index != -1 )
		{
			data[ index ] = sound;
			types[ index ]    = type;
			loops[ index ]    = repeat;
			flags[ index ]    = multiPlay;
		}
		
		return index;
	}
    
    private static int createSound(byte [] sound)
	{
		int index = getFreeIndex();
        
        if(index != -1 && sounds[index] == null)
        {
            Sound mySound = new Sound(sound, 1);
            if(mySound != null)
                sounds[index] = mySound;
        }
        
		return index;
	}
    
    private static int getFreeIndex()
	{
		for (int i = 0; i < capacity; i++ )
		{
			if( sounds[ i ] == null )
			{
				return i;
			}
		}
		return -1;
	}
    
    	public static boolean play( int index, int loop )
	{
		// The requested index is recorded even when nothing ends up playing.
		pending = index;
		
		final int stype = types[ index ];
		boolean ok = false;
		
        if ( stype == 1 )
		{
			ok = playSound( index, loop );
		}
		
		return ok;
	}
    
    public static int getDuration( int index )
	{
		int duration = 0;
		
		return duration;
	}
    
    
    public static int getCount()
	{
		return 0;
	}
    
    private static boolean playSound( int index, int loop )
	{
		boolean ok = false;
		Sound sound = (Sound) sounds[ index ];
		if (enabled && sound != null)
		{
			// A sound already playing is not restarted when loop is 1; in every other case the
			// current sound is stopped and this one starts with the repeat count given at load,
			// not with loop.
			if ( !( playing == index && loop == 1 && sound.getState() == Sound.SOUND_PLAYING ) )
			{
				stop( playing );
				
				sound.play( loops[index] );
				playing = index;
				ok = true;
			}
		}
		
		return ok;
	}
    public static boolean stop( int index )
	{
		// -1 is the value of playing when nothing is playing, so stopping then does nothing and
		// returns false.
		if ( index == -1 )
			return false;

		boolean ok = false;
		final int stype = types[ index ];

		if ( stype == 1)
		{
			ok = stopSound( index );
		}

		return ok;
	}
    
    private static boolean stopSound( int index )
	{
		boolean ok = false;
        Sound sound = (Sound) sounds[ index ];
		if (sound != null)
		{
			sound.stop();
			ok = true;
		}
		
		return ok;
	}
}
