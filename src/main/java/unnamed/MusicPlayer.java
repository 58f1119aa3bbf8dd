/*
 * Plays one MIDI resource at a time through an MMAPI Player and keeps the last path and loop count
 * so the track can be restarted. play closes any previous player before creating the next one.
 * setMuted(true) closes the player and blocks later play calls, and stop clears the loop count.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer implements PlayerListener
{
	public Player player;
	public VolumeControl volumeControl;
	public String resourcePath;
	private int volume;
	/**
	 * Set by each construction and registered as the listener on every player; the listener
	 * callback does nothing.
	 */
	private static MusicPlayer instance;
	public int loopCount;
	public boolean muted;

	public MusicPlayer()
	{
		this.player = null;
		this.volumeControl = null;
		this.resourcePath = null;
		instance = this;
		this.volume = 50;
		this.loopCount = -1;
		this.muted = false;
	}

	public final void playerUpdate(Player player, String event, Object eventData)
	{
	}

	public final void closePlayer()
	{
		try
		{
			if(null != this.player)
			{
				// Stopping a started player leaves it prefetched, so deallocate then frees its
				// resources before close.
				if(this.player.getState() == Player.STARTED)
				{
					this.player.stop();
				}

				if(this.player.getState() == Player.PREFETCHED)
				{
					this.player.deallocate();
				}

				this.player.close();
				this.player = null;
			}
			System.gc();
		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("关闭音乐").append(e.toString()).toString());
		}
	}

	public final void play(String path, int loops)
	{
		// Path and loops are stored before the null and mute checks, so resume can replay them
		// later.
		this.loopCount = loops;
		this.resourcePath = path;
		if(path == null)
		{
			return;
		}
		if(this.muted)
		{
			return;
		}
		this.closePlayer();
		InputStream stream = null;
		try
		{
			stream = this.getClass().getResourceAsStream(path);
			this.player = Manager.createPlayer(stream, "audio/midi");
			// Realize and then prefetch bring the player to the ready state before start. The
			// stored volume, 50 by default, is applied each time.
			if(this.player.getState() == Player.UNREALIZED)
			{
				this.player.realize();
			}

			if(this.player.getState() == Player.REALIZED)
			{
				this.player.prefetch();
			}

			this.player.addPlayerListener(instance);
			this.player.setLoopCount(loops);
			this.volumeControl = null;
			this.volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
			this.volumeControl.setLevel(this.volume);
			this.player.start();

		}
		catch(Exception e)
		{
			System.out.println(new StringBuffer().append("sound").append(e.toString()).toString());
		}
		finally
		{
			// the stream is closed whether the play started or failed
			try
			{
				stream.close();
			}
			catch(Exception closeError)
			{
			}
		}
	}

	public final void setMuted(boolean muted)
	{
		this.muted = muted;
		if(this.muted)
		{
			this.closePlayer();
		}
	}

	public final void stop()
	{
		this.loopCount = -1;
		this.closePlayer();
	}

	public final void resume()
	{
		// Replays only when loopCount is -1, the MMAPI value for endless looping, which stop also
		// sets.
		if(this.loopCount == -1)
		{
			this.play(this.resourcePath, this.loopCount);
		}
	}
}
