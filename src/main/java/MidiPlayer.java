/*
 * Loads a MIDI resource, named by a string from FontRenderer.readString, into a Player and wraps
 * its playback and volume. The constructor loads the player only for one exact flags value, while
 * every later call acts only when bit 0x10000000 of flags is set. Exceptions are swallowed, so
 * failures pass silently.
 */
import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MidiPlayer
{
	private Player player;
	private VolumeControl volumeControl;

	/**
	 * Overwritten by the constructor; its 0x10000000 bit gates play, stop, isStopped and the
	 * volume methods.
	 */
	private int flags = -1;
	/**
	 * Last level stored by setVolume, clamped to 0..100; stays -1 until then.
	 */
	private int volume = -1;
	private boolean enabled = true;

	public MidiPlayer(int resource, int flags)
	{
		this.flags = flags;

		String url = FontRenderer.readString(resource);

		if (this.flags == 0x10000004)
		{
			loadPlayer(url, "audio/midi");
		}
	}

	private void loadPlayer(String name, String mediaType)
	{
		try
		{
			player = Manager.createPlayer(getClass().getResourceAsStream(name), mediaType);
			// The spin until REALIZED comes before fetching VolumeControl.
			player.realize();
			while (player.getState() != Player.REALIZED);
			volumeControl = (VolumeControl) player.getControl("VolumeControl");
		}
		catch (IOException e)
		{
		}
		catch (MediaException e)
		{
		}
	}

	public final void play(int loop)
	{
		if (!enabled)
		{
			return;
		}

		// stop deallocates the player, so each play prefetches it again before starting.
		stop();

		try
		{
			if ((flags & 0x10000000) == 0)
			{
				return;
			}

			player.prefetch();

			while (player.getState() != Player.PREFETCHED)
			{
			}

			Thread.sleep(0L);

			// Counts plays, so 2 plays the track twice and -1 repeats indefinitely.
			player.setLoopCount(loop);
			player.start();
		}
		catch (MediaException e)
		{
		}
		catch (Exception e)
		{
		}
	}

	public final void stop()
	{
		try
		{
			if ((flags & 0x10000000) == 0)
			{
				return;
			}

			if (player.getState() == Player.STARTED)
			{
				player.stop();
			}

			player.deallocate();
		}
		catch (MediaException e)
		{
		}
		catch (Exception e)
		{
		}
	}

	/* Returns true while the player exists and is not in the started state. */
	public final boolean isStopped()
	{
		return (flags & 0x10000000) != 0 && player.getState() != Player.STARTED;
	}

	public final int getVolume()
	{
		int ret = -1;
		try
		{
			if ((flags & 0x10000000) != 0)
			{
				ret = volume;
			}
		}
		catch (Exception e)
		{
		}

		return ret;
	}

	public final void setVolume(int volume)
	{
		try
		{
			if ((flags & 0x10000000) == 0)
			{
				return;
			}

			this.volume = volume;
			// Clamped before reaching the control, so 150 becomes 100 and -5 becomes 0.
			if (this.volume < 0)
			{
				this.volume = 0;
			}
			else if (this.volume > 100)
			{
				this.volume = 100;
			}

			volumeControl.setLevel(this.volume);
		}
		catch (Exception e)
		{
		}
	}
}
