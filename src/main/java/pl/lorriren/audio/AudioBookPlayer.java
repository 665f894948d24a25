/*
 * Plays an album of locally stored audio tracks through one Android MediaPlayer at a time.
 * setAlbum must be called first: it reads a serialized Album from the "ini" file and a
 * PlayerConfiguration from the "conf" file. The album folder is under the user folder, or under
 * the audiobook folder named by the MD5 of the album id. play(ind) builds a fresh player in
 * initPlayer, resumes a saved position, saves the configuration and starts a daemon seeker thread
 * (run) that reports the position once a second. When a track completes it is marked listened and
 * the next ready track plays; otherwise the service is stopped. Listener callbacks are posted
 * through a Handler bound to the thread that created this object.
 */
package pl.lorriren.audio;

import android.media.MediaPlayer;
import android.os.Handler;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import pl.ralsalor.pdf.viewer.activities.LuncherActivity;
import pl.ralsalor.pdf.viewer.audio.Album;
import pl.ralsalor.pdf.viewer.audio.Track;
import pl.lorriren.downloadmgr.DownloadManager;
import pl.lorriren.prod.Product;
import pl.lorriren.service.AudioBookPlayerService;
import pl.lorriren.structs.CompilationOwner;

public class AudioBookPlayer implements Runnable
{
	/**
	 * Null before the first play, after Dispose and after a third failed start; initPlayer
	 * releases and replaces it for each new track.
	 */
	private MediaPlayer				player;

	private AudioBookPlayerService		service;
	private Album						album;
	private boolean						albumReady			= false;
	/**
	 * Index of the track now loaded; -1 when nothing is loaded, after stop, or the last start attempt
	 * failed.
	 */
	private int							curPlaing			= -1;
	/**
	 * Daemon thread running this object's run(); created and started anew by each initPlayer, and
	 * interrupted before the player is swapped.
	 */
	private Thread						seeker;
	/**
	 * Last position posted, so the seeker skips a report when the position has not moved since the
	 * previous second.
	 */
	private int							lastSeek			= -1;
	/**
	 * Created at construction, so it posts to the looper of the constructing thread.
	 */
	private Handler						myHandler			= new Handler();
	private List<OnSeekChanged>			onseek				= new ArrayList<OnSeekChanged>();
	private List<OnCompletionListenerExt>	oncomplet			= new ArrayList<OnCompletionListenerExt>();
	private List<AudioStartStopListener>	newplay				= new ArrayList<AudioStartStopListener>();

	private PlayerConfiguration			configuration;
	/**
	 * Chooses the folder layout: the user folder plus album name, or the audiobook folder plus the
	 * MD5 of the album id.
	 */
	private boolean						user;
	/**
	 * Set only when pause() actually paused a playing player; the next play(int) resumes with
	 * start() before its index checks.
	 */
	private boolean						paused;

	/**
	 * STATE_PLAY is posted after a track starts, and STATE_PAUSE on stop, pause or a failed start. An
	 * exception in one listener is caught so the others still run.
	 */
	private void postNewState(final int state)
	{
		if (onseek == null)
		{
			return;
		}
		myHandler.post(new Runnable()
		{
			public void run()
			{
				for (AudioStartStopListener li : newplay)
				{
					try
					{
						li.onNewState(state);

					}
					catch (Exception e)
					{
						if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
					}
				}

			}

		});

	}

	/**
	 * cur is the zero-based track index, all the album's track count and caption the album name.
	 */
	private void postNewPlay(final int cur, final int all, final CharSequence caption)
	{
		if (newplay == null)
		{
			return;
		}
		myHandler.post(new Runnable()
		{
			public void run()
			{
				for (AudioStartStopListener li : newplay)
				{
					try
					{
						li.OnNewPlaing(cur, all, caption);

					}
					catch (Exception e)
					{
						if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
					}
				}

			}

		});

	}

	/**
	 * canNext tells listeners whether the following track was ready and has already been started.
	 */
	private void postComplite(final MediaPlayer mp, final boolean canNext)
	{
		if (oncomplet == null)
		{
			return;
		}
		myHandler.post(new Runnable()
		{
			public void run()
			{
				for (OnCompletionListenerExt li : oncomplet)
				{
					try
					{
						li.onCompletion(mp, canNext);

					}
					catch (Exception e)
					{
						if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
					}
				}

			}

		});

	}

	private void postSeek(final int curP, final int maxP)
	{
		if (onseek == null)
		{
			return;
		}
		myHandler.post(new Runnable()
		{
			public void run()
			{
				for (OnSeekChanged li : onseek)
				{
					try
					{
						li.newPosition(curP, maxP);
					}
					catch (Exception e)
					{
						if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
					}
				}

			}

		});

	}

	public boolean isReady()
	{
		return albumReady;

	}

	/**
	 * The thread is only created here; initPlayer starts it right after the new player starts.
	 */
	private void createSeekerThread()
	{
		seeker = new Thread(this);
		seeker.setDaemon(true);

	}

	/**
	 * Interrupting wakes run() out of its sleep, and the caught InterruptedException ends the
	 * loop.
	 */
	private void destroySeekThread()
	{
		if (seeker != null)
		{
			try
			{
				seeker.interrupt();
				seeker = null;
			}
			catch (Exception e)
			{
				if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
			}
		}
	}

	/**
	 * With five tracks and curPlaing 3 this checks track 4; at 4 the next index 5 equals the count
	 * and gives false. With curPlaing -1 it checks track 0.
	 */
	public boolean canPlayNextTrack()
	{
		int next = curPlaing + 1;
		if (next < album.getCount())
		{
			if (album.getTrack(next).isReady())
			{
				return true;

			}
		}
		return false;
	}

	/**
	 * Null and duplicate listeners are ignored.
	 */
	public void addNewPlayListener(AudioStartStopListener li)
	{
		if (li == null)
		{
			return;
		}
		if (newplay.contains(li) == false)
		{
			newplay.add(li);
		}
	}

	public void removeNewPlayListener(AudioStartStopListener li)
	{
		if (newplay != null)
		{
			newplay.remove(li);
		}
	}

	public void removeOnCompletedListener(OnCompletionListenerExt li)
	{
		if (li != null)
		{
			oncomplet.remove(li);
		}
	}

	public void addOnCompletedListener(OnCompletionListenerExt li)
	{
		if (li == null)
		{
			return;
		}
		if (oncomplet.contains(li) == false)
		{
			oncomplet.add(li);
		}
	}

	public void removeOnSeekChangedListener(OnSeekChanged li)
	{
		if (li != null)
		{
			onseek.remove(li);
		}
	}

	public void addOnSeekChangedListener(OnSeekChanged li)
	{
		if (li == null)
		{
			return;
		}
		if (onseek.contains(li) == false)
		{
			onseek.add(li);
		}
	}

	public PlayerConfiguration getPlayerConfiguration()
	{
		return configuration;

	}

	/**
	 * Overwrites the conf file in the album folder and returns false on any IOException, for
	 * example when the folder does not exist.
	 */
	public boolean Serialize(PlayerConfiguration conf)
	{
		try
		{
			File f;
			if (user)
			{
				f = new File(CompilationOwner.getUserFolder() + "/"
						+ album.getName() + "/conf");
			}
			else
			{
				f = new File(CompilationOwner.getAudioBookFolder()
						+ "/"
						+ DownloadManager.MD5(String.valueOf(album.getId()))
						+ "/conf");
			}
			ObjectOutputStream oos;
			oos = new ObjectOutputStream(new FileOutputStream(f));
			oos.writeObject(conf);
			oos.flush();
			oos.close();
			return true;
		}
		catch (IOException e)
		{
			if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
		}
		return false;

	}

	/**
	 * Starts from a default configuration and keeps it if the file is absent or reading or casting
	 * fails.
	 */
	public PlayerConfiguration UnSerialize()
	{
		PlayerConfiguration result;
		result = loadDefault();
		try
		{
			File f;
			if (user)
			{
				f = new File(CompilationOwner.getUserFolder() + "/"
						+ album.getName() + "/conf");
			}
			else
			{
				f = new File(CompilationOwner.getAudioBookFolder()
						+ "/"
						+ DownloadManager.MD5(String.valueOf(album.getId()))
						+ "/conf");
			}
			if (f.exists())
			{
				ObjectInputStream ois = new ObjectInputStream(
						new FileInputStream(f));
				result = (PlayerConfiguration) ois.readObject();
				ois.close();
			}
		}
		catch (Exception e)
		{
			if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
		}
		return result;

	}

	private PlayerConfiguration loadDefault()
	{
		return new PlayerConfiguration();

	}

	public boolean isPlaying()
	{
		boolean result = false;
		if (player != null)
		{
			try
			{
				result = player.isPlaying();

			}
			catch (Exception e)
			{
				if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
			}
		}
		return result;

	}

	public Album getAlbum()
	{
		return album;

	}

	public int getCurPalingDuration()
	{
		int result = 0;
		if (player != null)
		{
			try
			{
				result = player.getDuration();

			}
			catch (Exception e)
			{
				if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
			}
		}
		return result;
	}

	/**
	 * Example: 3725000 ms is 3725 s, so h = 1, m = 2, s = 5, giving "01:02:05". "#00" pads to two
	 * digits but does not cap hours, so 100 hours prints "100".
	 */
	public static String convertDurationToHMS(int duration)
	{
		int h, m, s;
		h = (duration / 1000) / 3600;
		m = ((duration / 1000) % 3600) / 60;
		s = ((duration / 1000) % 3600) % 60;
		NumberFormat formatter = new DecimalFormat("#00");
		return formatter.format(h) + ":" + formatter.format(m) + ":"
				+ formatter.format(s);

	}

	/**
	 * Reads each ready track's duration on a daemon thread by preparing a throwaway MediaPlayer,
	 * then posts the index and its H:M:S text to pos on the handler. Tracks that are not ready, or
	 * that fail to open, produce no callback. A poz outside 0..count-1 scans every track.
	 */
	public void getStatus(final AudioStatusPosesed pos, final int poz)
	{
		if (album != null)
		{
			Thread t = new Thread(new Runnable()
			{

				public void run()
				{
					for (int i = 0; i < album.getCount(); i++)
					{
						try
						{
							// A valid poz restricts the scan to that single track
							if ((poz >= 0)
									&& (poz < album.getCount())
									&& (poz != i))
							{
								continue;
							}
							Track t = album.getTrack(i);
							if (t.isReady())
							{
								MediaPlayer mp = new MediaPlayer();
								File file = new File(t.getLocalPath());
								FileInputStream fis = new FileInputStream(file);
								mp.setDataSource(fis.getFD());
								fis.close();
								mp.prepare();
								final int poz1 = i;
								int tm = mp.getDuration();
								// The temporary player is freed as soon as its duration has been
								// read.
								mp.reset();
								mp.release();
								final String sformat = convertDurationToHMS(tm);
								myHandler.post(new Runnable()
								{

									public void run()
									{
										pos.posesed(poz1, sformat);
									}
								});
							}
						}
						catch (Exception e)
						{
							if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
						}
					}
				}

			});
			t.setDaemon(true);
			t.start();
		}
	}

	/**
	 * Returns false if the folder or its ini file is missing, or if any step throws; albumReady is
	 * set only after the album and configuration have loaded.
	 */
	public boolean setAlbum(String folder, boolean user, AudioBookPlayerService service)
	{
		this.service = service;
		this.user = user;
		try
		{
			String folderPath;
			if (user)
			{
				folderPath = CompilationOwner.getUserFolder() + "/" + folder;
			}
			else
			{
				folderPath = CompilationOwner.getAudioBookFolder() + "/"
						+ folder;
			}
			File dir = new File(folderPath);
			if (!dir.isDirectory())
			{
				return false;
			}
			File ini = new File(folderPath + "/ini");
			if (!ini.exists())
			{
				return false;
			}
			FileInputStream fis = new FileInputStream(folderPath + "/ini");
			ObjectInputStream ois = new ObjectInputStream(fis);
			if (fis.available() > 0)
			{
				album = (Album) ois.readObject();
			}
			// UnSerialize builds its path from album and user, so it has to follow the album read
			// and the assignment of user.
			configuration = UnSerialize();
			configuration.syncLisened(album);
			fis.close();
		}
		catch (Exception e)
		{
			if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
			return false;
		}
		setVolume(100);
		albumReady = true;
		return true;

	}

	/**
	 * Leaves the player object unreleased, so Dispose is still needed to free it.
	 */
	public void stop()
	{
		try
		{
			destroySeekThread();
			postNewState(AudioStartStopListener.STATE_PAUSE);
			player.stop();
			seeker.interrupt();
		}
		catch (Exception e)
		{
			if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
		}
		// A stopped player can't be started again, so the next play() prepares the track anew.
		curPlaing = -1;
		paused = false;

	}

	public int getCurPlaingNumber()
	{
		return curPlaing;

	}

	/**
	 * Returns -1 when there is no player or the query fails.
	 */
	public int getCurPosition()
	{
		int poz = -1;
		if (player != null)
		{
			try
			{
				poz = player.getCurrentPosition();
			}
			catch (Exception e)
			{
				if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
			}
		}
		return poz;

	}

	/**
	 * Does nothing unless the player is playing, so a repeated pause leaves the state unchanged.
	 */
	public void pause()
	{
		try
		{
			if (player != null && player.isPlaying())
			{
				player.pause();
				paused = true;
				postNewState(AudioStartStopListener.STATE_PAUSE);
			}
		}
		catch (Exception e)
		{
			if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
		}
	}

	/**
	 * -1 until setAlbum has succeeded.
	 */
	public int getCount()
	{
		return albumReady ? album.getCount() : -1;

	}

	/**
	 * Replays the current index; after stop() that index is -1, so play(-1) fails and posts
	 * STATE_PAUSE.
	 */
	public void play()
	{
		try
		{
			play(getCurPlaingNumber());
		}
		catch (Exception e)
		{
			if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
		}

	}

	public boolean play(int ind)
	{
		boolean result;
		// Resuming happens first; when ind is the loaded track, the branch below then sees it
		// playing and returns true without reloading.
		if (paused)
		{
			try
			{
				paused = false;
				player.start();
			}
			catch (Exception e)
			{
				if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
			}
		}
		// Out-of-range indexes clear curPlaing and report failure; album must already be set.
		if (ind < 0 || ind >= album.getCount())
		{
			curPlaing = -1;
			result = false;
		}
		else if (ind == curPlaing && player != null)
		{
			// The same track is still loaded, so it is only restarted if stopped, with no reload
			// or seek.
			try
			{
				if (player.isPlaying() == false)
				{
					player.start();
					result = true;
				}
				else
				{
					result = true;
				}
			}
			catch (Exception e)
			{
				if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
				result = false;
			}
		}
		else
		{
			// A different track is loaded only if its isReady() is true; otherwise nothing changes
			// except curPlaing becoming -1.
			Track t = album.getTrack(ind);
			if (!t.isReady())
			{
				curPlaing = -1;
				result = false;
			}
			else
			{
				// Up to three attempts, one second apart, to start the track
				try
				{
					initPlayer(ind, t);
					result = true;

				}
				catch (Exception e)
				{
					try
					{
						Thread.sleep(1000);
						initPlayer(ind, t);
						result = true;

					}
					catch (Exception e2)
					{
						try
						{
							Thread.sleep(1000);
							initPlayer(ind, t);
							result = true;

						}
						catch (Exception e3)
						{
							// After the third failure the player is released and set to null, so
							// later calls see no player.
							curPlaing = -1;
							result = false;
							try
							{
								if (player != null)
								{
									player.reset();
									player.release();
								}
							}
							catch (Exception e4)
							{
								if (LuncherActivity.DEBUG_MODE) e4.printStackTrace();
							}
							player = null;

						}
					}
				}
			}
		}
		// On success listeners get the new track first and then STATE_PLAY.
		if (result)
		{
			postNewPlay(ind, album.getCount(), album.getName());
			postNewState(AudioStartStopListener.STATE_PLAY);
		}
		else
		{
			postNewState(AudioStartStopListener.STATE_PAUSE);
		}
		return result;

	}

	/**
	 * Any exception propagates to play(int), which retries. curPlaing is assigned only at the very
	 * end, so a failed attempt keeps the previous index.
	 */
	private void initPlayer(final int index, Track t) throws InterruptedException, IllegalArgumentException, IllegalStateException, IOException
	{
		destroySeekThread();
		if (player != null)
		{
			if (player.isPlaying())
			{
				player.stop();
				
				
			}
			player.reset();
			player.release();
			
		}
		player = null;
		System.gc();
		player = new MediaPlayer();
		// The listener captures index, so it marks and advances from the track this player was
		// built for.
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener()
			{
				public void onCompletion(MediaPlayer mp)
				{
					album.getTrack(index).setLisened();
					configuration.seLisened(index);
					// Saving runs on its own daemon thread so the file write stays off the
					// completion callback.
					Thread t = new Thread(new Runnable()
					{
						public void run()
						{
							Serialize(configuration);
						}
					});
					t.setDaemon(true);
					t.start();
					boolean canNext = canPlayNextTrack();
					if (!canNext)
					{
						if (service != null)
						{
							service.RemoveNotification();
							service.stopSelf();
						}
					}
					else
					{
						// Advances to the next index; canPlayNextTrack has already confirmed that
						// track is ready.
						int track = getCurPlaingNumber();
						if (track < getCount())
						{
							track++;
							play(track);
						}
					}
					// Listeners are notified after the next track has been started, or after the
					// service was stopped.
					postComplite(mp, canNext);
				}
			});
			setVolume(100);
			File file = new File(t.getLocalPath());
			FileInputStream fis = new FileInputStream(file);
			player.setDataSource(fis.getFD());
			fis.close();
			player.prepare();
			
			// Example: with saved part 2 and poz 60000, play(2) seeks to 60000 ms; play(3) resets
			// poz to 0 and then records part 3.
			if (configuration.getPart() == index)
			{
				player.seekTo(configuration.getPoz());
				
			}
			else
				configuration.setPoz(0);
			configuration.setDuration(getCurPalingDuration());
			configuration.setPart(index);
			// The new part, position and duration are written before playback starts.
			Serialize(configuration);
			player.start();
			createSeekerThread();
			seeker.start();
			curPlaing = index;
		
		
	}

	/**
	 * Frees the player and stops the seeker; the album, configuration and listeners stay.
	 */
	public void Dispose()
	{
		if (player != null)
		{
			try
			{
				destroySeekThread();
				player.reset();
				player.release();
			}
			catch (Exception e)
			{
				if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
			}
			player = null;
		}
	}

	/**
	 * MediaPlayer.seekTo takes milliseconds; the call is ignored when no track is loaded
	 * (curPlaing -1).
	 */
	public void setPosition(int poz)
	{
		if (player != null && curPlaing >= 0)
		{
			try
			{
				player.seekTo(poz);
			}
			catch (Exception e)
			{
				if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
			}
		}
	}

	/**
	 * Same behaviour as setPosition.
	 */
	public void setPositionMSec(int poz)
	{
		if (player != null && curPlaing >= 0)
		{
			try
			{
				player.seekTo(poz);
			}
			catch (Exception e)
			{
				if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
			}
		}
	}

	/**
	 * Maps 0–100 to 0.0–1.0 on both channels, so 50 gives 0.5; the configuration is updated only
	 * when a player exists.
	 */
	public void setVolume(int volume)
	{
		if (player != null)
		{
			try
			{
				configuration.setVolume(volume);
				float v2 = volume * 1.0f / 100.0f;
				player.setVolume(v2, v2);
			}
			catch (Exception e)
			{
				if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
			}
		}
	}

	// Seeker thread: reports the playback position to listeners once a second until interrupted
	public void run()
	{
		try
		{
			while (true)
			{
				Thread.sleep(1000);
				// Only a playing player is polled, so a paused or stopped player produces no
				// reports.
				if (player != null && player.isPlaying())
				{
					int curP = player.getCurrentPosition();
					int maxP = player.getDuration();
					if (lastSeek != curP)
					{
						lastSeek = curP;
						postSeek(curP, maxP);
					}
				}
			}
		}
		catch (Exception e)
		{
			if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
		}
	}

	/**
	 * User files count as ready without any check. Otherwise it loads the Album from the ini file
	 * in the MD5 folder and returns true as soon as one track is ready. A missing folder or ini
	 * file, or any exception, returns false.
	 */
	public static boolean AudioHasEvenOneReady(Product p)
	{
		if (p == null)
		{
			return false;

		}
		Album al = null;
		boolean result;
		if (p.isUserFile())
		{
			result = true;
		}
		else
		{
			String folder = DownloadManager.MD5(String.valueOf(p.getId()));
			try
			{
				String folderPath = CompilationOwner.getAudioBookFolder()
						+ "/"
						+ folder;
				File dir = new File(folderPath);
				if (!dir.isDirectory())
				{
					result = false;

				}
				else
				{
					File ini = new File(folderPath + "/ini");
					if (ini.exists())
					{
						FileInputStream fis = new FileInputStream(folderPath
								+ "/ini");
						ObjectInputStream ois = new ObjectInputStream(fis);
						if (fis.available() > 0)
						{
							al = (Album) ois.readObject();
						}
						fis.close();
						for (int i = 0; i < al.getCount(); i++)
						{
							if (al.getTrack(i).isReady())
							{
								return true;

							}
						}
						return false;

					}
					result = false;

				}
			}
			catch (Exception e)
			{
				if (LuncherActivity.DEBUG_MODE) e.printStackTrace();
				result = false;

			}
		}
		return result;
	}
}
