/*
 * Loads, expands and saves playlists in the background, one queued intent at a time, and reports
 * each outcome as a local broadcast. A LOAD reads a file and keeps the result only when its
 * timestamp is within the allowed age. An EXPAND rebuilds the current playlist with tracks taken
 * from string-array resources, and can then save it. A SAVE writes the current playlist to a file.
 * CANCEL is handled in onStartCommand on the main thread: it flags the running loader or builder
 * while its work still runs on the worker thread. Every status change is also written to
 * SharedPreferences, so the static getters can read progress from any component.
 */
package com.mivorio.dev794332.app1074802;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio628737_PlaylistManager extends IntentService
{
	/**
	 * Static so it outlives a single service instance: load and expand replace it, and save and
	 * expand read it.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;
	private volatile Playlist.PlaylistLoader fileLoader;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Once set, this flag is never cleared, so every later intent handled by the same instance
	 * takes a cancelled branch.
	 */
	private volatile boolean cancelled;

	public Audio628737_PlaylistManager()
	{
		super( "Audio628737_PlaylistManager" );
	}


	public static String getActionPrefix()
	{
		return "com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager.";
	}


	static void setCurrentPlaylist( Playlist playlist )
	{
		currentPlaylist = playlist;
	}


	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}


	@Override
	public void onCreate()
	{
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance( this );
	}


	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is left alone, so a write under way is not marked
		// cancelled when the service is destroyed.
		if ( status != PlaylistStatus.SAVING && fileLoader != null
			&& ( fileLoader.isReading() || fileLoader.isWriting() ) )
		{
			fileLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
		}

		if ( expander != null && ( expander.isPending() || expander.isRunning() ) )
		{
			expander.cancel();
		}

		super.onDestroy();
	}


	@Override
	public int onStartCommand( Intent intent, int flags, int startId )
	{
		if ( intent != null )
		{
			String action = intent.getAction();

			// onStartCommand runs before the intent is queued, so a cancel reaches the loader or
			// builder while an earlier intent is still being worked on.
			if ( "com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager.action.CANCEL"
				.equals( action ) )
			{
				cancelled = true;

				if ( fileLoader != null )
				{
					fileLoader.state = Playlist.PlaylistLoader.PlaylistFileState.CANCELLED;
				}

				if ( expander != null )
				{
					expander.cancel();
				}

				stopSelf();
			}
		}

		// The superclass queues the intent, so CANCEL also reaches onHandleIntent, where it does
		// nothing.
		return super.onStartCommand( intent, flags, startId );
	}


	@Override
	protected void onHandleIntent( Intent intent )
	{
		if ( intent == null )
		{
			return;
		}

		final String action = intent.getAction();

		if ( "com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager.action.LOAD".equals( action ) )
		{
			setStatus( PlaylistStatus.LOADING );
			String filename = intent.getStringExtra(
					"com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME" );
			// Defaults to one day when the extra is absent. createLoadIntent passes 0, which turns
			// the age check off.
			long maxAgeMillisecs = intent.getLongExtra(
					"com.mivorio.dev794332.app1074802.PlaylistManager.extra.MAX_AGE_MILLISECS",
					DateUtils.DAY_IN_MILLIS );

			if ( filename == null || "".equals( filename ) )
			{
				setStatus( PlaylistStatus.ERROR_LOADING );
				broadcastError( filename, null );
			}
			else
			{
				Playlist playlist = loadPlaylist( filename, maxAgeMillisecs );

				// Cancellation is checked first, so a cancelled load reports CANCELLED_LOADING
				// even if a playlist came back.
				if ( cancelled || fileLoader != null && fileLoader.isCancelled()
					|| expander != null && expander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_LOADING );
					broadcastError( filename, null );
				}
				else if ( playlist == null )
				{
					// A null playlist covers STALE, NOT_FOUND and ERROR_LOADING; the status extra
					// lets receivers tell these apart.
					Intent responseIntent = new Intent();
					responseIntent.setAction(
						"com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED" );
					responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
					responseIntent.putExtra( "com.mivorio.dev794332.app1074802.PlaylistManager.extra.STATUS",
						status.name() );
					responseIntent.putExtra( "com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME",
						filename );
					broadcastManager.sendBroadcast( responseIntent );
				}
				else if ( playlist != null )
				{
					Intent responseIntent = new Intent();
					responseIntent.setAction(
						"com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager.broadcast.PLAYLIST_LOADED" );
					responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
					// The playlist is stored before the broadcast, so receivers calling
					// getCurrentPlaylist see the new one.
					currentPlaylist = playlist;
					responseIntent.putExtra( "com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME",
						filename );
					responseIntent.putExtra( "com.mivorio.dev794332.app1074802.PlaylistManager.extra.PLAYLIST_ID",
						playlist.id );
					broadcastManager.sendBroadcast( responseIntent );
				}
			}
		}
		else if ( "com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager.action.EXPAND".equals( action ) )
		{
			setStatus( PlaylistStatus.EXPANDING );
			Playlist newPlaylist = null;
			Playlist oldPlaylist = currentPlaylist;
			String id = ( oldPlaylist == null ? null : oldPlaylist.id );
			final int filesResId = intent.getIntExtra(
					"com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILES_RES_ID", 0 );
			final int titlesResId = intent.getIntExtra(
					"com.mivorio.dev794332.app1074802.PlaylistManager.extra.TITLES_RES_ID", 0 );
			final int descriptionsResId = intent.getIntExtra(
					"com.mivorio.dev794332.app1074802.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0 );
			final int trackTypesResId = intent.getIntExtra(
					"com.mivorio.dev794332.app1074802.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0 );
			String filename = intent.getStringExtra(
					"com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME" );
			// A null filename still passes the empty-string test, so saving can be requested and
			// is then rejected by savePlaylist with ERROR_SAVING.
			boolean saveAfterExpanding = !"".equals( filename )
				&& intent.getBooleanExtra(
					"com.mivorio.dev794332.app1074802.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false );

			if ( oldPlaylist == null )
			{
				setStatus( PlaylistStatus.ERROR_EXPANDING );
				broadcastError( null, null );
			}
			else
			{
				// A cancel that arrived earlier stops the work before any building, and
				// currentPlaylist stays as it was.
				if ( cancelled )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, oldPlaylist.id );
					return;
				}
				else if ( oldPlaylist != null )
				{
					Resources resources = getResources();
					String[] files;
					String[] titles;
					String[] descriptions;
					String[] trackTypes;

					if ( resources != null )
					{
						// The id and name are kept, and the other metadata is copied below, so
						// only the track list changes. The tracks come from four parallel string
						// arrays.
						expander = new Playlist.PlaylistBuilder( oldPlaylist.id,
							oldPlaylist.name );

						if ( expander != null )
						{
							files = resources.getStringArray( filesResId );
							titles = resources.getStringArray( titlesResId );
							descriptions = resources.getStringArray(
									descriptionsResId );
							trackTypes = resources.getStringArray(
									trackTypesResId );
							expander.description = oldPlaylist.description;
							expander.imageUrl = oldPlaylist.imageUrl;
							expander.author = oldPlaylist.author;
							expander.link = oldPlaylist.link;
							newPlaylist = expander.addTracks( files, titles, descriptions,
									trackTypes ).build();
						}
					}
				}

				// A cancelled builder is reported even if build returned a playlist, and
				// currentPlaylist is not replaced.
				if ( expander != null && expander.isCancelled() )
				{
					setStatus( PlaylistStatus.CANCELLED_EXPANDING );
					broadcastError( null, id );
				}
				else if ( newPlaylist != null )
				{
					setStatus( PlaylistStatus.EXPANDED );

					// AudioService is handed the old playlist before currentPlaylist is swapped
					// for the new one.
					AudioService.onPlaylistExpanded( oldPlaylist );

					Intent responseIntent = new Intent();
					responseIntent.setAction(
						"com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager.broadcast.PLAYLIST_EXPANDED" );
					responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
					currentPlaylist = newPlaylist;
					responseIntent.putExtra( "com.mivorio.dev794332.app1074802.PlaylistManager.extra.PLAYLIST_ID",
						currentPlaylist.id );
					broadcastManager.sendBroadcast( responseIntent );

					if ( saveAfterExpanding )
					{
						// Saving runs after the EXPANDED broadcast, so the status then moves on to
						// SAVING and SAVED or ERROR_SAVING.
						savePlaylist( newPlaylist, filename );
					}
				}
				else
				{
					setStatus( PlaylistStatus.ERROR_EXPANDING );
					broadcastError( null, id );
				}
			}
		}
		else if ( "com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager.action.SAVE".equals( action ) )
		{
			// Saves whatever playlist is current; when none is set, savePlaylist reports
			// ERROR_SAVING.
			setStatus( PlaylistStatus.SAVING );
			savePlaylist( currentPlaylist, intent
				.getStringExtra( "com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME" ) );
		}
		else if ( "com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager.action.CANCEL".equals( action ) )
		{
			// Cancellation is handled in onStartCommand
		}
	}


	private Playlist loadPlaylist( String filename, long maxAgeMillisecs )
	{
		Playlist loadedPlaylist = null;
		// The loader is stored in the field so that onStartCommand and onDestroy can mark this
		// load cancelled.
		fileLoader = new Playlist.PlaylistLoader();

		if ( fileLoader != null )
		{
			try
			{
				// The time is taken before reading, so the file's age is measured from the start
				// of the request.
				final long now = System.currentTimeMillis();
				fileLoader.load( this, filename );

				// A cancelled read returns null and leaves the status at LOADING; a failed one is
				// ERROR_LOADING.
				if ( !fileLoader.isCancelled() && !fileLoader.hasFailed() )
				{
					long fileAgeMillisecs = now - fileLoader.timestamp;

					// The file is stale when its age exceeds the limit, or is negative because its
					// timestamp lies in the future. Example: a one-day limit and a file 25 hours
					// old give STALE and a null result.
					if ( maxAgeMillisecs > 0
						&& ( fileAgeMillisecs < 0 || fileAgeMillisecs > maxAgeMillisecs ) )
					{
						setStatus( PlaylistStatus.STALE );
					}
					else
					{
						loadedPlaylist = fileLoader.toPlaylist( this );
						setStatus( PlaylistStatus.FRESH );
						AudioService.onPlaylistLoaded( loadedPlaylist );
					}
				}
				else if ( fileLoader.hasFailed() )
				{
					setStatus( PlaylistStatus.ERROR_LOADING );
				}
			}
			catch ( FileNotFoundException fnfe )
			{
				// FileNotFoundException is a subclass of IOException, so it must be caught first
				// to get its own NOT_FOUND status.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch ( IOException e )
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}
		}

		return loadedPlaylist;
	}


	private void savePlaylist( Playlist playlist, String filename )
	{
		if ( playlist == null || filename == null || "".equals( filename ) )
		{
			setStatus( PlaylistStatus.ERROR_SAVING );
			broadcastError( filename, null );
		}
		else
		{
			setStatus( PlaylistStatus.SAVING );
			// A new loader wraps the playlist for writing and replaces any earlier loader in the
			// field.
			fileLoader = new Playlist.PlaylistLoader( playlist );

			if ( fileLoader != null )
			{
				try
				{
					fileLoader.save( this, filename );
					setStatus( PlaylistStatus.SAVED );
					broadcastSaved( filename );
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					setStatus( PlaylistStatus.ERROR_SAVING );
					broadcastError( filename, null );
				}
			}
		}
	}


	/**
	 * Keeps the in-memory status and the stored copy in step; every status change in this class
	 * goes through here.
	 */
	private void setStatus( PlaylistStatus status )
	{
		this.status = status;
		saveStatus( "STATUS", status );
	}


	private void saveStatus( final String action, final PlaylistStatus status )
	{
		SharedPreferences preferences = getSharedPreferences(
				"com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager", Context.MODE_PRIVATE );

		if ( preferences != null )
		{
			SharedPreferences.Editor prefsEd = preferences.edit();

			if ( prefsEd != null )
			{
				prefsEd.putString( action, status.name() );
				// commit writes synchronously, so another component calling getStatus right after
				// sees the new value.
				prefsEd.commit();
			}
		}
	}


	/**
	 * Returns UNKNOWN when no status has ever been stored; otherwise it returns the last value
	 * written by setStatus.
	 */
	static PlaylistStatus getStatus( ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context
				.getSharedPreferences( "com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager",
					Context.MODE_PRIVATE );

		if ( preferences != null && preferences.contains( "STATUS" ) )
		{
			status = PlaylistStatus.valueOf( preferences.getString( "STATUS", status
				.name() ) );
		}

		return status;
	}


	static boolean isExpanding( ContextWrapper context )
	{
		return getStatus( context ) == PlaylistStatus.EXPANDING;
	}


	static boolean isLoadingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.LOADING
			|| status == PlaylistStatus.EXPANDING;
	}


	static boolean isSavingOrExpanding( ContextWrapper context )
	{
		PlaylistStatus status = getStatus( context );
		return status == PlaylistStatus.SAVING
			|| status == PlaylistStatus.EXPANDING;
	}


	static Intent createLoadIntent( Context context, String filename )
	{
		Intent intent = new Intent( "com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager.action.LOAD",
				null, context, Audio628737_PlaylistManager.class );
		intent.putExtra( "com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", filename );
		// A maximum age of 0 skips the staleness check in loadPlaylist, so any readable file is
		// accepted.
		intent.putExtra( "com.mivorio.dev794332.app1074802.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L );

		return intent;
	}


	private void broadcastSaved( String filename )
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction(
			"com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager.broadcast.PLAYLIST_SAVED" );
		responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
		responseIntent.putExtra( "com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", filename );
		broadcastManager.sendBroadcast( responseIntent );
	}


	/**
	 * The broadcast always carries the current status name, which tells receivers which step
	 * failed. The filename and playlist id extras are added only when they are not null.
	 */
	private void broadcastError( String filename, String playlistId )
	{
		Intent responseIntent = new Intent();
		responseIntent.setAction(
			"com.mivorio.dev794332.app1074802.Audio628737.PlaylistManager.broadcast.ERROR" );
		responseIntent.addCategory( Intent.CATEGORY_DEFAULT );
		responseIntent.putExtra( "com.mivorio.dev794332.app1074802.PlaylistManager.extra.STATUS",
			status.name() );

		if ( filename != null )
		{
			responseIntent.putExtra( "com.mivorio.dev794332.app1074802.PlaylistManager.extra.FILENAME", filename );
		}

		if ( playlistId != null )
		{
			responseIntent.putExtra( "com.mivorio.dev794332.app1074802.PlaylistManager.extra.PLAYLIST_ID", playlistId );
		}

		broadcastManager.sendBroadcast( responseIntent );
	}
}
