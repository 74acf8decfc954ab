/*
 * Drives an audio playlist screen. It builds or loads a playlist, shows it in a RecyclerView, and
 * sends play, pause, stop, previous and next requests to AudioService as Intents, while also
 * binding to that service to read its state directly. Expandable playlists are loaded, expanded
 * and saved through Audio169832_PlaylistManager, and the results come back as broadcasts to
 * PlaylistManagerReceiver; AudioServiceReceiver copies playback state into the seek bar, title and
 * play/pause buttons. onStart binds two services and registers three receivers, and onStop
 * releases each of them. CacheStatusTask matches AudioCacheService entries against files on disk
 * and against what the player is doing.
 */
package com.dortario.jalakkebo;

import android.Manifest;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.graphics.PorterDuff.Mode;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

/**
 * The activity is the click listener for the transport and mode buttons, and also the track-click
 * and context-menu listener for AudioPlaylistAdapter. That is why refreshPlaylistView passes this
 * to the adapter constructor three times.
 */
public class Audio169832 extends AndromoActivity implements View.OnClickListener,
		AudioPlaylistAdapter.OnTrackClickListener, AudioPlaylistAdapter.OnTrackContextMenuListener
{
	// For preferences reading and writing
	private static final String PREFS_NAME = "com.dortario.jalakkebo.AudioActivity";
	
	// Saved user choices
	private static final String PLAYLIST_MODE   = "PLAYLIST_MODE";
	/**
	 * PLAYLIST_MODE stores a ShuffleMode name and REPEAT_MODE a RepeatMode name in the PREFS_NAME
	 * preferences file. loadShuffleMode and loadRepeatMode parse them back with Enum.valueOf,
	 * which throws IllegalArgumentException for a name that no longer matches a constant, so
	 * renaming an enum constant affects values already stored on devices.
	 */
	private static final String REPEAT_MODE     = "REPEAT_MODE";
	
	// Intent request codes
	private static final int REQUEST_FOR_WRITE_SETTINGS_PERMISSION 	 = 50;

	// Permission request codes
	private static final int PERMISSION_REQUEST_SET_RINGTONE 		 = 1;
	/**
	 * These three codes serve as the requestPermissions request code and come back in
	 * onRequestPermissionsResult, where each maps to a RingtoneManager type. The same value sits
	 * in pendingRequestCode while a write-settings request is open.
	 */
	private static final int PERMISSION_REQUEST_SET_NOTIFICATION 	 = 2;
	private static final int PERMISSION_REQUEST_SET_ALARM 			 = 3;

	// Dialog IDs
	static final int DIALOG_TRACK_INFO                    = 2;
	/**
	 * Ids of the managed dialogs built in onCreateDialog and filled in onPrepareDialog. Preparing
	 * DIALOG_GETTING_TRACK_INFO is the step that starts the metadata lookup, so showing that
	 * dialog also starts the fetch.
	 */
	static final int DIALOG_GETTING_TRACK_INFO            = 3;
	
	// Context menu groups
	private static final int RINGTONE_GROUP_ID     = 1;
	/**
	 * The group id selects the action in onContextItemSelected, and the item id carries the track
	 * position. Two menu entries for the same track therefore differ only by group, and a new
	 * action needs a group number that no other entry uses.
	 */
	private static final int NOTIFICATION_GROUP_ID = 2;
	private static final int ALARM_GROUP_ID        = 3;
	private static final int SHARE_GROUP_ID        = 4;
	
	private static final int TRACK_INFO_GROUP_ID   = 6;
	
	private static boolean initialLaunch = true;
	
	// Cache the menu item for the refresh button so we can setup animation
	private MenuItem refreshMenuItem;
	/**
	 * Set when showProgress runs before the options menu exists. onCreateOptionsMenu then calls
	 * showProgress again once refreshMenuItem is known. The flag is also kept across recreation in
	 * the saved state.
	 */
	private boolean progressPending;
	
	// Whether the refresh action is shown in the action bar
	private boolean needRefreshAction;
	
	// Display rotation at creation time
	private int  displayRotation  = -1;
	
	// Parent reachability object so we don't have to check it again and again
	private static AndromoActivity.ParentReachability parentReachability = new AndromoActivity.ParentReachability();

	// Toolbar color
	private int		toolbarColor;
	
	/**
	 * The playlist shown in the list. onServiceConnected may replace it with the service's own
	 * Playlist object when the two match by isSameAs, and from then on an index change made
	 * through either reference is seen by both.
	 */
	private Playlist playlist;
	
	/**
	 * True from the moment bindService is called in onStart, not only after the connection
	 * callback, so onStop calls unbindService once for each bind request.
	 */
	private boolean cacheServiceBound;
	
	private AudioService                        audioService;
	protected RecyclerView                      recyclerView;
	protected LinearLayoutManager               layoutManager;
	/**
	 * At most one CacheStatusTask is kept here: syncCacheStatus cancels the previous task before
	 * starting a new one, and onStop cancels it and clears the field.
	 */
	private   CacheStatusTask                   cacheSyncTask;
	private   AudioCacheStore                   cacheStore;
	private   AudioCacheService                 audioCacheService;
	private   AudioServiceReceiver              audioServiceReceiver;
	private   SetRingtoneReceiver               setRingtoneReceiver;
	private   PlaylistManagerReceiver           playlistManagerReceiver;
	/**
	 * pendingRequestCode and pendingTrackIndex carry a ringtone request across the rationale
	 * dialog, the system permission prompt and the write-settings screen. A value of -1 means no
	 * request is pending. The dialogs, onRequestPermissionsResult and onActivityResult reset both
	 * fields when a request ends.
	 */
	private   int                               pendingRequestCode  = -1;
	private   int                               pendingTrackIndex   = -1;
	
	// Index of this activity in the activity class list
	int activityIndex = -1;
	
	/**
	 * Refreshed from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType 	= PlayerType.STREAM;
	
	// Time and title views
	private SeekBar               seekBar;
	private TextView			  currentTimeView;
	private TextView              totalTimeView;
	private TextView              trackTitleView;
	private ImageButton           playButton;
	private ImageButton           pauseButton;
	private Toast                 statusToast     = null;
	/**
	 * Starting tints for controls and indicators. applyToolbarColors replaces them with values
	 * taken from the toolbar theme or from the color passed in.
	 */
	private int iconColor		  = -536870913;
	private int indicatorColor	  = -536870913;
	/**
	 * The last text put into the title view. It is saved in onSaveInstanceState and applied again
	 * in onCreate, so the title stays after rotation even before the service sends new now-playing
	 * text.
	 */
	private String				  statusText;
	
	// Is audio service bound to this activity?
	private boolean serviceBound 		= false;
	/**
	 * Set as soon as bindService is called. This stops onStart and playTrackAt from binding twice
	 * before onServiceConnected runs, and lets onStop release a bind that has not connected yet.
	 */
	private boolean serviceBindRequested = false;
	/**
	 * True when the playlist comes from Audio169832_PlaylistManager instead of the resource
	 * arrays. It decides whether onStop saves the list to file and whether onRestart reloads or
	 * re-expands it.
	 */
	private boolean playlistExpandable;
	/**
	 * When true, the next refreshPlaylistView or service connection starts track 0 and clears the
	 * flag; onCreate sets it to false.
	 */
	private boolean pendingPlaylistRefresh;

	// Whether menu items are enabled
	private boolean ringtoneEnabled     = true;
	/**
	 * These flags control which context-menu entries are added and whether a chosen entry is acted
	 * on. shareMenuEnabled instead controls whether the share action stays in the options menu.
	 */
	private boolean notificationSoundEnabled     = true;
	private boolean alarmSoundEnabled     = true;
	private boolean shareEnabled        = true;
	private boolean shareMenuEnabled    = true;
	
	// For displaying track info dialog
	private View trackInfoView;
	/**
	 * Contents of the track-info dialog. They are kept in fields so that onPrepareDialog can fill
	 * a newly inflated view and onSaveInstanceState can carry them across recreation.
	 * trackInfoScrollY restores the scroll position of the description.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * The track whose information is being fetched. It is set before DIALOG_GETTING_TRACK_INFO is
	 * shown and saved as a Parcelable, so onPrepareDialog can start the lookup again after the
	 * activity is recreated.
	 */
	AudioItem pendingTrackItem;
	/**
	 * The running lookup task. It is kept so that cancelling the progress dialog or destroying the
	 * activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Compared in isNewHtml. When a live stream's address equals this value, onPrepareDialog skips
	 * the Shoutcast query and shows the dialog with TrackResult.none(). The value is restored from
	 * and saved to the instance state under the LastBad7Html key.
	 */
	volatile String lastBadHtml;
	boolean showingTrackInfo;
	
	// Whether the activity has been retained
	private boolean retainedInstance;

	/**
	 * Flipped on every blink tick; a tick shows the time text when the flag is true and hides it
	 * otherwise.
	 */
	private boolean titleVisible = false;
	
	/**
	 * Created together with the activity on the main thread. Posting to it therefore runs lookup
	 * results and dialog removal on the UI thread.
	 */
	private final Handler handler = new Handler();

	
	/***********************************************************************
	 * Private methods
	 ***********************************************************************/
	
	private String formatTrackLabel(AudioItem trackItem)
	{
		// Label is "<Title> (<album>, <artist>, <year>)" with only the available
		// metadata, followed by the address for remote tracks.
		// Without a title, the address alone is used.
		
		String displayTrackText = "";
		
		// A null trackItem falls through to an empty label, which is still wrapped by listening_to
		// at the end.
		if (trackItem != null)
		{
			String trackTitle = trackItem.title;
			if (trackTitle != null && trackTitle.length() > 0)
			{
				String albumName    = trackItem.album;
				String artistName   = trackItem.artist;
				String releaseYear  = trackItem.year;
				boolean hasAlbum    = (albumName   != null) && (albumName.length()   > 0);
				boolean hasArtist   = (artistName  != null) && (artistName.length()  > 0);
				boolean hasYear     = (releaseYear != null) && (releaseYear.length() > 0);
			
				// Only the metadata present is joined with commas inside parentheses. With title
				// Song, no album, artist A and year 1999 the result is Song (A, 1999). With only a
				// year it is Song (1999). With none of album, artist or year there are no
				// parentheses at all.
				displayTrackText = trackTitle;
				if (hasAlbum || hasArtist || hasYear)
				{
					displayTrackText += " (";
					if (hasAlbum)
					{
						displayTrackText += albumName;
						if (hasArtist)
						{
							displayTrackText += ", " + artistName;
							if (hasYear)
							{
								displayTrackText += ", " + releaseYear;
							}
						}
						else
						{
							if (hasYear)
							{
								displayTrackText += ", " + releaseYear;
							}
						}
					}
					else if (hasArtist)
					{
						displayTrackText += artistName;
						if (hasYear)
						{
							displayTrackText += ", " + releaseYear;
						}
					}
					else if (hasYear)
					{
						displayTrackText += releaseYear;
					}
				
					displayTrackText += ")";
				}
			
				// For a remote track the address is added after a space, for example Song (A)
				// followed by the stream or file address. Local tracks get no address.
				if (trackItem.isRemote())
				{
					// Append the track address
					if (displayTrackText.length() > 0)
					{
						displayTrackText += " ";
					}
					displayTrackText += trackItem.address;
				}			
			}
			else
			{
				// A track without a title falls back to its address alone, local or remote, and to
				// an empty string when it has no address either.
				boolean hasAddress = (trackItem.address != null) && (trackItem.address.length() > 0);
				displayTrackText = hasAddress ? trackItem.address : "";
			}
		}
		
		// The label is always wrapped in the listening_to string resource, even when it is empty.
		return getString(R.string.listening_to, displayTrackText);
	}
	
	/**
	 * Sets a track as ringtone, notification or alarm sound once WRITE_EXTERNAL_STORAGE is
	 * granted. typeToSet is one of the PERMISSION_REQUEST codes and is also the permission request
	 * code, so onRequestPermissionsResult can tell which RingtoneManager type to apply. The
	 * request is stored in the pending fields first, because the rationale dialog and the system
	 * prompt both finish later in callbacks.
	 */
	private void setRingtoneWithPermission(final int typeToSet, final int trackIndex)
	{	
		pendingRequestCode = typeToSet;
		pendingTrackIndex  = trackIndex;
		
		// Check if we have write external storage permissions
		int permissionCheck =
		ContextCompat.checkSelfPermission(this,
						Manifest.permission.WRITE_EXTERNAL_STORAGE);
		
		// Without the permission, the code either explains first and asks only after OK, or asks
		// directly. In both cases the answer arrives in onRequestPermissionsResult, which uses
		// pendingTrackIndex.
		if (permissionCheck != PackageManager.PERMISSION_GRANTED)
		{	
			boolean showRationale = ActivityCompat.shouldShowRequestPermissionRationale(this,
							Manifest.permission.WRITE_EXTERNAL_STORAGE);
			if (showRationale)
			{
				String message = getString(R.string.file_save_permission_request);
				DialogInterface.OnClickListener okCancelListener =
				new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						switch (which)
						{
						case DialogInterface.BUTTON_POSITIVE:
							// Uses the stored pendingRequestCode as the request code; it was set
							// to typeToSet at the top of this method.
							ActivityCompat.requestPermissions(Audio169832.this,
								new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
								pendingRequestCode);
							break;
						
						// Cancel or any other button clears the pending request, so a later
						// permission result cannot act on a stale track.
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackIndex  = -1;
							break;
						
						default:
							pendingRequestCode = -1;
							pendingTrackIndex  = -1;
						}
					}
				};
				
				DialogInterface.OnCancelListener cancelListener =
				new DialogInterface.OnCancelListener()
				{
					// Closing the dialog with back or an outside touch clears the pending request
					// too.
					public void onCancel(DialogInterface dialog)
					{
						pendingRequestCode = -1;
						pendingTrackIndex = -1;
					}
				};
				
				showConfirmDialog(message, okCancelListener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						typeToSet);
			}
		}
		else
		{
			// Permission has been granted, so call setAsRingtone() directly
			switch (typeToSet)
			{
			// With the permission already held, each code maps straight to a RingtoneManager type;
			// an unknown code sets nothing.
			case PERMISSION_REQUEST_SET_RINGTONE:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
				
			case PERMISSION_REQUEST_SET_NOTIFICATION:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case PERMISSION_REQUEST_SET_ALARM:
				setAsRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
			}

			// A direct call leaves nothing waiting for a callback, so both pending fields return
			// to -1.
			pendingRequestCode = -1;
			pendingTrackIndex  = -1;
		}
	}
	
	/**
	 * Asks Audio169832_PlaylistManager to load the saved playlist JSON file, passing
	 * maxAgeInMillisecs along as an extra. The outcome arrives as a PLAYLIST_LOADED or
	 * PLAYLIST_NOT_LOADED broadcast, which PlaylistManagerReceiver handles.
	 */
	private void loadPlaylistService(long maxAgeInMillisecs)
	{
		Intent serviceIntent = new Intent("com.dortario.jalakkebo.Audio169832.PlaylistManager.action.LOAD", null,
				                          this, Audio169832_PlaylistManager.class);
		String filePath = "Audio169832_playlist.json";
		serviceIntent.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.FILENAME", filePath);
		serviceIntent.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.MAX_AGE_MILLISECS",
							   maxAgeInMillisecs);
		startService(serviceIntent);
	}
	
	/**
	 * Ends a track-info lookup. The task and pending item are cleared right away. On the main
	 * thread the progress dialog is then swapped for the info dialog, and the title and stream
	 * block are filled from trackResult. Artist, album and year are always reset to empty here, so
	 * only title, stream data and description appear.
	 */
	void showTrackInfo(final AudioItem trackItem, final TrackResult trackResult)
	{
		trackInfoTask = null;
		pendingTrackItem = null;
		
		if (handler != null)
		{	
			// Marshall this back to main thread
			handler.post
			(
				new Runnable()
				{
					public void run()
					{
						// About to show something so remove current dialog first
						removeDialog(DIALOG_GETTING_TRACK_INFO);
						
						// TrackResult.none() is compared by reference with !=, so only an object
						// returned by that call counts as no result.
						if (trackResult != null && trackResult != TrackResult.none())
						{
							String newLine = System.getProperty("line.separator");
							
							// A non-empty stream title goes below the track title after a blank
							// line, for example Radio, an empty line, then the current song.
							if (trackResult.getStreamTitle().length() > 0)
							{
								trackInfoTitle = trackItem.title + newLine + newLine
						                				 	 + trackResult.getStreamTitle();
							}
							else
							{
								trackInfoTitle = trackItem.title;
							}
						
							// Builds five lines from string resources: online or offline (any
							// non-zero streamStatus counts as online), current and unique
							// listeners, peak listeners, maximum listeners and bitrate.
							String shoutcastInfo =
								  (trackResult.streamStatus != 0 ? getString(R.string.metadata_status_online) 
										 					  : getString(R.string.metadata_status_offline)) + newLine
								+ getString(R.string.metadata_current_listeners,
										    trackResult.currentListeners, trackResult.uniqueListeners) + newLine
								+ getString(R.string.metadata_peak_listeners,
								 		    trackResult.peakListeners) + newLine
								+ getString(R.string.metadata_max_listeners,
								            trackResult.maxListeners) + newLine
								+ getString(R.string.metadata_bitrate,
								 		    trackResult.bitrate);
						
							trackInfoShoutcast = shoutcastInfo;
						}
						else
						{
							trackInfoTitle = trackItem.title;
							trackInfoShoutcast = "";
						}
						
						trackInfoArtist = "";
						trackInfoAlbum = "";
						trackInfoYear = "";
						
						trackInfoDescription = trackItem.description;
						
						// New content starts scrolled to the top. showingTrackInfo must be true or
						// onPrepareDialog leaves the view unfilled.
						trackInfoScrollY = 0;
						showingTrackInfo = true;
						
						showDialog(DIALOG_TRACK_INFO);
						
						isNewHtml(trackItem.address);
					}
				}
			);
		}
	}
	
	/**
	 * Tints the shuffle button. SHUFFLE uses iconColor and keeps the current drawable. SEQUENTIAL
	 * and any other mode set the plain shuffle icon in indicatorColor.
	 */
	private void updateShuffleIndicator(Playlist.ShuffleMode mode)
	{
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			switch (mode)
			{
			case SEQUENTIAL:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(indicatorColor, Mode.SRC_IN);
				break;
				
			case SHUFFLE:
				shuffleButton.setColorFilter(iconColor, Mode.SRC_IN);
				break;
			
			default:
				shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
				shuffleButton.setColorFilter(indicatorColor, Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies a shuffle mode to both the activity's playlist and the service's playlist, then
	 * updates the button, stores the mode name under PLAYLIST_MODE and shows optionalMessage if it
	 * is non-empty. For SHUFFLE the service playlist reuses the activity's order when the sizes
	 * agree, so both lists play the same sequence.
	 */
	private void setShuffleMode(Playlist.ShuffleMode mode, String optionalMessage)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = mode;
			
			// For shuffle, create random indices
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				// shuffle() is called on every switch to SHUFFLE, so choosing it again makes a new
				// order.
				playlist.shuffle();
			}
		}	
		
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = mode;
			
			// For SHUFFLE, create random indices if Audio169832 doesn't have any
			if (mode == Playlist.ShuffleMode.SHUFFLE)
			{
				boolean indexCopied = false;
				
				// Check if Audio169832's playlist has same shuffle indices
				if (playlist != null)
				{
					// The copy is made when the activity has shuffle indices and the service list
					// is null, empty or the same size, for example 12 indices for 12 service
					// items. new ArrayList gives the service its own list, so later reshuffles of
					// one do not change the other.
					if (playlist.shuffleIndices != null &&
						(servicePlaylist.items == null                            ||
						servicePlaylist.items.size() == 0                         ||
						(playlist.shuffleIndices.size() == servicePlaylist.items.size())))
					{
						servicePlaylist.shuffleIndices = new ArrayList<>(playlist.shuffleIndices);
						indexCopied = true;
					}
				}
				
				// Called if:
				// 1) Activity has no playlist OR
				// 2) Activity playlists is different (in size) with the service's OR
				// 3) Activity has no indices
				if (!indexCopied)
				{
					servicePlaylist.shuffle();
				}
			}
		}
		
		updateShuffleIndicator(mode);
		
		// onClick and onPrepareOptionsMenu read the mode back from these preferences, not from the
		// playlist, so the stored value is what the toggle button and the checked menu item
		// follow.
		SharedPreferences prefs       = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit = null;	        	
		if (prefs != null)
		{
			edit = prefs.edit();	        	
			if (edit != null)
			{
				String shuffleModeString = mode.name();		        	
				edit.putString(PLAYLIST_MODE, shuffleModeString);
				edit.commit();
			}
		}
		
		// Show toast
		if (optionalMessage != null && optionalMessage.length() > 0)
		{
			showToast(optionalMessage);
		}
	}
	
	/**
	 * Sets the repeat icon and tint. ONE_TRACK gets the repeat-one icon and the other modes the
	 * plain icon. iconColor marks ALL_TRACKS and ONE_TRACK as active, and indicatorColor marks OFF
	 * and any other value.
	 */
	private void updateRepeatIndicator(Playlist.RepeatMode mode)
	{
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			switch (mode)
			{
			case ALL_TRACKS:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(ThemeUtils.getColor(this,
						R.attr.colorPrimary));
				repeatIcon.setColorFilter(iconColor, Mode.SRC_IN);
				break;
				
			case OFF:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(indicatorColor, Mode.SRC_IN);
				break;
				
			case ONE_TRACK:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
				repeatIcon.setColorFilter(iconColor, Mode.SRC_IN);
				break;
			
			default:
				repeatIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
				repeatIcon.setColorFilter(indicatorColor, Mode.SRC_IN);
				break;
			}
		}
	}
	
	/**
	 * Applies a repeat mode to the service through setRepeatMode and to the activity's playlist,
	 * updates the icon, and stores the mode name under REPEAT_MODE, which onClick reads to pick
	 * the next mode in the cycle.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String optionalMessage)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		
		if (playlist != null)
		{
			playlist.repeatMode = mode;
		}
		
		updateRepeatIndicator(mode);
		
		// Save the change in shared preferences
		SharedPreferences prefs       = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		SharedPreferences.Editor edit = null;	        	
		if (prefs != null)
		{
			edit = prefs.edit();	        	
			if (edit != null)
			{
				String repeatModeString = mode.name();		        	
				edit.putString(REPEAT_MODE, repeatModeString);
				edit.commit();
			}
		}
		
		// Show toast
		if (optionalMessage != null && optionalMessage.length() > 0)
		{
			showToast(optionalMessage);
		}
	}
	
	/**
	 * Shows an OK/Cancel dialog. Both buttons go to okListener, which tells them apart by its
	 * which argument; cancelListener covers closing by back or an outside touch.
	 */
	private void showConfirmDialog
	(
			String message,
			DialogInterface.OnClickListener okListener,
			DialogInterface.OnCancelListener cancelListener)
	{
		// Build a confirmation dialog
		android.support.v7.app.AlertDialog.Builder builder =
				new android.support.v7.app.AlertDialog.Builder(this)
		.setMessage(message)
		.setPositiveButton(android.R.string.ok, okListener);

		// Manually set the Cancel button
		builder.setNegativeButton(android.R.string.cancel, okListener);

		// Cancel listener
		android.support.v7.app.AlertDialog dialog = builder.setOnCancelListener(cancelListener).create();
		dialog.show();
	}
	
	/**
	 * Shows exactly one of play and pause. Pause is visible only while isPlaying is true and the
	 * service is playing this activity's playlist, so playback started elsewhere leaves play
	 * visible here. The two views are looked up on first use and kept in the fields.
	 */
	private void updatePlayPauseButtons(boolean isPlaying)
	{
		boolean playing = isPlaying && isPlayingCurrentPlaylist();
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		
		if (playButton != null)
		{
			if (playing)
			{
				playButton.setVisibility(View.GONE);
			}
			else
			{
				playButton.setVisibility(View.VISIBLE);
			}
		}
		
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		
		if (pauseButton != null)
		{
			if (playing)
			{
				pauseButton.setVisibility(View.VISIBLE);
			}
			else
			{
				pauseButton.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * True only when the cache service is bound, the address is non-empty, and a file exists at
	 * the path the cache service gives for that address.
	 */
	private boolean isCachedFileAvailable(String address)
	{
		return audioCacheService != null && address != null && address.length() > 0
				&& new File(audioCacheService.getFilePath(address)).exists();
	}

	/**
	 * True for a non-null address that differs from lastBadHtml; a null address is never new.
	 */
	private boolean isNewHtml(String html)
	{
		return (html != null && !html.equals(lastBadHtml));
	}
	
	/**
	 * Used on Android 6.0 and later when WRITE_SETTINGS is missing. It stores the request, asks in
	 * a dialog, and on OK opens the system screen for this package. onActivityResult then checks
	 * canWriteSettings again and continues through setRingtoneWithPermission.
	 */
	private void requestWriteSettingsPermission(final int typeToSet, final int trackIndex)
	{
		pendingRequestCode = typeToSet;
		pendingTrackIndex  = trackIndex;
		
		// Ask the user to allow modifying system settings
		String message = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener okCancelListener = new DialogInterface.OnClickListener()
		{
			public void onClick(DialogInterface dialog, int which)
			{
				switch (which)
				{
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
					// The package: URI opens the settings page for this app only.
					intent.setData(Uri.parse("package:com.dortario.jalakkebo"));
					startActivityForResult(intent, REQUEST_FOR_WRITE_SETTINGS_PERMISSION);
				break;
				
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackIndex  = -1;
					break;
				
				default:
					pendingRequestCode = -1;
					pendingTrackIndex  = -1;
				}
			}
		};
				
		DialogInterface.OnCancelListener cancelListener =
		new DialogInterface.OnCancelListener()
		{
			public void onCancel(DialogInterface dialog)
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		};
				
		showConfirmDialog(message, okCancelListener, cancelListener);
	}
	
	/**
	 * Hands a freshly loaded playlist to the service while keeping its current track. If the
	 * service holds a playlist that neither equals this activity's list field by field nor
	 * isSameAs savedPlaylist, it returns without changing anything. Otherwise it looks for the
	 * playing track in savedPlaylist, first by object equality and then by address ignoring case,
	 * sets that index, and copies the play state. With no service playlist, savedPlaylist is
	 * handed over directly.
	 */
	private void syncPlaylistWithService(Playlist savedPlaylist)
	{
		if (audioService != null && savedPlaylist != null)
		{
			Playlist servicePlaylist = audioService.getPlaylist();
			
			if (servicePlaylist != null)
			{
				Playlist.getTransientStates();
				
				// Check if the service playlist == Audio169832's playlist
				// First check whether they are the same object,
				// if not, compare their contents
				boolean samePlaylist;
				// Checks identity first, then each field through ObjectUtils.equal, so two
				// separate loads with identical contents count as the same playlist.
				if (playlist == servicePlaylist)
				{
					samePlaylist = true;
				}
				else if (playlist != null)
				{
					samePlaylist = ObjectUtils.equal(servicePlaylist.type, playlist.type) &&
								   ObjectUtils.equal(servicePlaylist.identifier, playlist.identifier) &&
								   ObjectUtils.equal(servicePlaylist.ownerClassName, playlist.ownerClassName) &&
								   ObjectUtils.equal(servicePlaylist.folder, playlist.folder) &&
								   ObjectUtils.equal(servicePlaylist.shuffleMode, playlist.shuffleMode) &&
								   ObjectUtils.equal(servicePlaylist.title, playlist.title) &&
								   ObjectUtils.equal(servicePlaylist.repeatMode, playlist.repeatMode) &&
								   ObjectUtils.equal(servicePlaylist.sourceType, playlist.sourceType) &&
								   ObjectUtils.equal(servicePlaylist.items, playlist.items) &&
								   ObjectUtils.equal(servicePlaylist.shuffleIndices, playlist.shuffleIndices);
				}
				else
				{
					samePlaylist = false;
				}

				if (!samePlaylist)
				{
					// A service playing some other list is left with it; returning here skips
					// setPlaylist.
					if (!servicePlaylist.isSameAs(savedPlaylist))
					{
						return;
					}
					
					// Find the track the service is playing in the saved playlist
					int trackIndex = servicePlaylist.getCurrentIndex();
					// The service's own index is used only if the item at that index matches
					// getCurrentItem; otherwise the current item is searched for in savedPlaylist.
					if (trackIndex == -1 ||
						!AudioItem.isSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem()))
					{
						trackIndex = -1;
						AudioItem mediaObject = audioService.getCurrentItem();
						if (mediaObject != null)
						{
							// Try accurate searching for the track object
							if (savedPlaylist.items != null)
							{
								int size = savedPlaylist.items.size();
								for (int index = 0; index < size; index++)
								{
									if (mediaObject.equals(savedPlaylist.items.get(index)))
									{
										trackIndex = index;
										break;
									}
								}
							}
							
							// If we can't find it, try searching for the track address
							if (trackIndex == -1)
							{
								// Fallback match by address ignoring case. It covers a re-expanded
								// list whose item objects are new but whose addresses match.
								String mediaAddress = mediaObject.address;
								if (savedPlaylist.items != null && mediaAddress != null)
								{
									int size = savedPlaylist.items.size();
									for (int index = 0; index < size; index++)
									{
										if (mediaAddress.equalsIgnoreCase(savedPlaylist.items.get(index).address))
										{
											trackIndex = index;
											break;
										}
									}
								}
							}
						}
					}
					
					// If neither search matched, trackIndex stays -1 and savedPlaylist keeps its
					// existing index.
					if (savedPlaylist.isValidIndex(trackIndex))
					{
						savedPlaylist.setCurrentIndex(trackIndex);
					}
				}
				
				// The play state is copied even when the playlists matched, so the list shows
				// playing or paused correctly.
				savedPlaylist.playState = audioService.getState();
			}
			
			// Also reached when the service has no playlist, so it always ends up with
			// savedPlaylist.
			audioService.setPlaylist(savedPlaylist);
			audioService.retryCount = 0;
		}
	}
	
	/**
	 * Reuses one Toast instance and only updates its text; null or empty messages are ignored.
	 */
	private void showToast(String message)
	{
		if (message != null && message.length() > 0)
		{
			if (statusToast == null)
			{
				// Create toast using the activity's context rather than that of the service
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			
			if (statusToast != null)
			{
				// Show the message
				statusToast.setText(message);
				statusToast.show();
			}
		}
	}

	/**
	 * Sets iconColor from color, or from the toolbar theme when color is -1. It then derives
	 * indicatorColor from the theme, falling back to iconColor, and tints every control. With -1
	 * and no toolbar theme, iconColor keeps its previous value.
	 */
	private void applyToolbarColors(int color)
	{
		if (color == -1)
		{
			int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
			if (toolbarTheme != 0)
			{
				String toolbarClass = ThemeUtils.getThemeName(this, toolbarTheme);
				iconColor = ThemeUtils.getIconColor(toolbarClass);
			}
		}
		else
		{
			iconColor = color;
		}
					
		// Pick indicator color
		indicatorColor = iconColor;
		// The indicator color always comes from the toolbar theme when one is set, regardless of
		// the color argument.
		int toolbarTheme = ThemeUtils.getThemeResId(this, R.attr.toolbar_theme);
		if (toolbarTheme != 0)
		{
			String toolbarClass = ThemeUtils.getThemeName(this, toolbarTheme);
			indicatorColor = ThemeUtils.getIndicatorColor(toolbarClass, iconColor);
		}
					
		// Set icon colors
		ImageView playIcon = findViewById(R.id.play);
		if (playIcon != null)
		{
			playIcon.setColorFilter(iconColor, Mode.SRC_IN);
		}
					
		ImageView pauseIcon = findViewById(R.id.pause);
		if (pauseIcon != null)
		{
			pauseIcon.setColorFilter(iconColor, Mode.SRC_IN);
		}
					
		TextView trackTitle = findViewById(R.id.track_title);
		if (trackTitle != null)
		{
			trackTitle.setTextColor(iconColor);
		}
					
		TextView currentTime = findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(iconColor);
		}
					
		ImageView prevIcon = findViewById(R.id.prev);
		if (prevIcon != null)
		{
			prevIcon.setColorFilter(iconColor, Mode.SRC_IN);
		}
					
		ImageView nextIcon = findViewById(R.id.next);
		if (nextIcon != null)
		{
			nextIcon.setColorFilter(iconColor, Mode.SRC_IN);
		}
					
		ImageView shuffleIcon = findViewById(R.id.indicator_shuffle);
		if (shuffleIcon != null)
		{
			shuffleIcon.setColorFilter(indicatorColor, Mode.SRC_IN);
		}
					
		ImageView repeatIcon = findViewById(R.id.indicator_repeat);
		if (repeatIcon != null)
		{
			repeatIcon.setColorFilter(indicatorColor, Mode.SRC_IN);
		}
					
		TextView totalTime = findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(iconColor);
		}
	}
	
	/**
	 * Checks the request before handing it to SetRingtoneService. External storage must be
	 * mounted, the playlist and item must exist, the item must not be a live stream, and
	 * TYPE_RINGTONE needs telephony. Each failure shows a long toast. On success it only starts
	 * the service with the item, the playlist folder and the type.
	 */
	private void setAsRingtone(int trackIndex, int type)
	{
		String state = Environment.getExternalStorageState();
		if (Environment.MEDIA_MOUNTED.equals(state))
		{
			if (playlist != null)
			{
				AudioItem item = null;
				if (playlist.isValidIndex(trackIndex))
				{
					item = playlist.getItem(trackIndex);
				}
				
				if (item != null)
				{
					boolean isLiveStream = item.type.isLiveStream();
					if (isLiveStream)
					{
						// Show toast for unable to set
						String liveStreamString = getString(R.string.unable_to_set_live_stream,
								getRingtoneTypeName(type));
						Toast.makeText(this, liveStreamString, Toast.LENGTH_LONG).show();
					}
					else
					{
						// A device without a phone radio gets a toast for ringtones only;
						// notification and alarm sounds still go through.
						if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE)
						{
							Toast.makeText(this,
								           R.string.unable_to_set_ringtone_on_wifi,
								           Toast.LENGTH_LONG).show();
						}
						else
						{
							// Set ringtone
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.dortario.jalakkebo.SetRingtoneService.AUDIO_ITEM", item);
							intent.putExtra("com.dortario.jalakkebo.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
							intent.putExtra("com.dortario.jalakkebo.SetRingtoneService.RINGTONE_TYPE", type);
							startService(intent);
						}
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
							       Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		}
		else
		{
			String ioString = getString(R.string.unable_to_set_no_external_storage,
					                    getRingtoneTypeName(type));
			Toast.makeText(this, ioString, Toast.LENGTH_LONG).show();
		}
	}
	
	private void setTotalTimeText(String totalTime)
	{
		if (totalTimeView == null)
		{
			totalTimeView = findViewById(R.id.time_total);
		}
		
		if (totalTimeView != null)
		{
			totalTimeView.setText(totalTime);
		}
	}
	
	/**
	 * Starts playback at trackIndex. It sets the activity playlist's index, reads the item from
	 * the adapter's playlist, hands the activity playlist to the service, and sends the play
	 * action carrying the index. Nothing is sent without an item or a bound service.
	 */
	private void playTrackAt(int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}

		AudioItem trackItem = null;
		
		// The adapter is the AudioPlaylistAdapter set in refreshPlaylistView; before that it is
		// null and no item is found.
		AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
		if (adapter != null)
		{
			// Get the item from the adapter's playlist
			if (adapter.playlist != null)
			{
				trackItem = adapter.playlist.getItem(trackIndex);
			}
		}
		
		if (trackItem != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.retryCount = 0;
			audioService.setStartPaused(false);
			String playAction = audioService.getPlayAction();
			Intent intent = new Intent(playAction, null,
					                   this, audioService.getClass());
			intent.putExtra("com.dortario.jalakkebo.extra.TRACK_INDEX", trackIndex);
			startService(intent);
		
			// Clear variable
			trackTitleView = null;
		
			// If the service hasn't been bound, bind now
			if (!serviceBound)
			{
				// Flag set before binding so onStart does not bind again; the same intent that
				// starts playback is used for the bind.
				serviceBindRequested = true;
				bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				// Service is already bound, but the service callback will not be called.
				// We have to make sure to update UI here
				updateSeekBar();
			}
		}
	}

	private void setCurrentTimeText(String currentTime)
	{
		if (currentTimeView == null)
		{
			currentTimeView = findViewById(R.id.time_current);
		}
		
		if (currentTimeView != null)
		{
			currentTimeView.setText(currentTime);
		}
	}
	
	/**
	 * Maps a RingtoneManager type to its label. Any other value throws IllegalArgumentException,
	 * so callers must pass one of the three types.
	 */
	private String getRingtoneTypeName(int rType)
	{
		String typeString = "";
		
		switch (rType)
		{
		case RingtoneManager.TYPE_RINGTONE:
			typeString = getString(R.string.ringtone);
			break;
			
		case RingtoneManager.TYPE_NOTIFICATION:
			typeString = getString(R.string.notification_sound);
			break;
			
		case RingtoneManager.TYPE_ALARM:
			typeString = getString(R.string.alarm_sound);
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + rType);
		}
		
		return typeString;
	}
	
	/**
	 * Asks Audio169832_PlaylistManager to rebuild the playlist from the track resource arrays and
	 * save it. The built playlist carries the identifier, type, stored modes and owner class, and
	 * goes to the manager through its static setPlaylist. The outcome arrives as PLAYLIST_EXPANDED
	 * or ERROR, and the refresh spinner stays until hideProgress.
	 */
	private void expandPlaylist()
	{
		// Expand the playlist
		Intent serviceIntent  = new Intent("com.dortario.jalakkebo.Audio169832.PlaylistManager.action.EXPAND", null,
				                           getApplicationContext(), Audio169832_PlaylistManager.class);
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.identifier	= "Audio169832/playlist_643158_643747_169832";
		
		builder.type 		= Playlist.Type.AUTOMATIC;
		
		// Get saved shuffle and repeat modes from previous playlist
		builder.shuffleMode	= loadShuffleMode();
		builder.repeatMode   = loadRepeatMode();
		
		builder.ownerClassName  		= getClass().getName();
		
		Playlist builtPlaylist = builder.build();
		
		// Passed through a static setter rather than the intent, so this call must come before
		// startService.
		Audio169832_PlaylistManager.setPlaylist(builtPlaylist);
		
		// All internal files
		serviceIntent.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.FILES_RES_ID",
				               R.array.Audio169832_track_files);
		serviceIntent.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.TITLES_RES_ID",
				               R.array.Audio169832_track_titles);
		serviceIntent.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                               R.array.Audio169832_track_descriptions);
		serviceIntent.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	                           R.array.Audio169832_track_types);	
	                 
		// File to save the expanded playlist
		String filePath = "Audio169832_playlist.json";
		serviceIntent.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.FILENAME", filePath);
		// Because of this flag, PlaylistManagerReceiver does not save again on PLAYLIST_EXPANDED,
		// while it does on PLAYLIST_LOADED.
		serviceIntent.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		
		startService(serviceIntent);
		
		showProgress();
	}
	
	private void setTrackTitle(String trackTitle)
	{
		// Save the title label so it can be restored on configuration change
		statusText = trackTitle;
		
		// Refresh title text view
		if (trackTitleView == null)
		{
			trackTitleView = findViewById(R.id.track_title);
		}
		
		if (trackTitleView != null)
		{
			trackTitleView.setText(trackTitle);
		}
	}
	
	/**
	 * Puts playlist into the list, creating the adapter on the first call and calling setPlaylist
	 * after that. It then scrolls to the row stored by savePlaylistState, may start track 0, and
	 * resyncs cache statuses. It reads getPreferences, the activity's own file, not the PREFS_NAME
	 * file.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView != null)
		{
			if (recyclerView.getAdapter() == null)
			{
				// Create an adapter and set the list's adapter
				AudioPlaylistAdapter adapter = new AudioPlaylistAdapter(this, this, this, playlist);
				recyclerView.setAdapter(adapter);
			}
			else
			{
				AudioPlaylistAdapter list = (AudioPlaylistAdapter) recyclerView.getAdapter();
				if (list != null)
				{
					// Adapter is available, just update parameters
					list.setPlaylist(playlist);
				}
			}
			
			// Get the last item position and set the list to that position
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				// Defaults to row 0 when nothing was saved.
				int firstVisiblePosition = prefs.getInt("listIndex", 0);
				if (layoutManager != null)
				{
					layoutManager.scrollToPosition(firstVisiblePosition);
				}
			}
			
			if (pendingPlaylistRefresh && playlist != null && audioService != null)
			{
				boolean isSameTag = playlist.isSameAs(audioService.getPlaylist());
				
				// Track 0 starts when the service is stopped, or paused on some other playlist; a
				// pause on this playlist is left as it is.
				if (audioService.isStopped() || (audioService.isPaused() && !isSameTag))
				{
					playTrackAt(0);
				}
				
				pendingPlaylistRefresh = false;
			}
			
			// Runs after every list update, so statuses match the new list.
			syncCacheStatus();
		}
	}
	
	/**
	 * Reads the stored repeat mode, with OFF when nothing is stored. valueOf either returns a
	 * constant or throws, so the fallback chain below runs only when no preferences object comes
	 * back.
	 */
	private Playlist.RepeatMode loadRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString(REPEAT_MODE,
					                                         Playlist.RepeatMode.OFF.name()));
		}
		
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		
		return repeatMode;
	}
	
	/**
	 * Same pattern as loadRepeatMode for shuffle, with SEQUENTIAL as the stored default and the
	 * last fallback.
	 */
	private Playlist.ShuffleMode loadShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		
		// Shuffle mode
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null)
		{
			shuffleMode = Playlist.ShuffleMode.valueOf(prefs.getString(PLAYLIST_MODE,
					                                          Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		
		// If shuffleMode is still null, force to SEQUENTIAL as the last resort
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		
		return shuffleMode;
	}
	
	/**
	 * Stores the first fully visible row and, when there is a playlist, the play state name and
	 * current index in the activity preferences. refreshPlaylistView reads listIndex back; nothing
	 * is saved when there is no layout manager.
	 */
	private void savePlaylistState()
	{
		// Save the list view and current playing position
		if (layoutManager != null)
		{
			// Get the first visible item index
			int firstVisiblePosition = layoutManager.findFirstCompletelyVisibleItemPosition();
			// NO_POSITION means no item is fully visible, so the list restores to the top.
			if (firstVisiblePosition == RecyclerView.NO_POSITION)
			{
				firstVisiblePosition = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null)
			{
				SharedPreferences.Editor edit = prefs.edit();
				if (edit != null)
				{
					edit.putInt("listIndex", firstVisiblePosition);
					if (playlist != null)
					{
						edit.putString("playerState", playlist.playState.name());
						edit.putInt("currentTrack", playlist.getCurrentIndex());
					}
					
					edit.commit();
				}
			}
		}
	}

	/**
	 * False whenever the service is unbound or this screen has no playlist. Most UI updates from
	 * the service are gated on this check.
	 */
	private boolean isPlayingCurrentPlaylist()
	{
		// Check if Audio169832 owns the audio service's playlist
		return audioService != null && playlist != null && playlist.isSameAs(audioService.getPlaylist());
	}

	/**
	 * Always true below Android 6.0, where setting a ringtone needs no extra settings permission.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			// From Android 6.0, setting a ringtone needs the permission to write system settings
			canWrite = Settings.System.canWrite(this);
		}
		
		return canWrite;
	}

	private boolean hasTelephony()
	{
		TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// A missing TelephonyManager counts as telephony present; only PHONE_TYPE_NONE returns
		// false.
		return telManager == null || telManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}
	
	/**
	 * Replaces the refresh action with an indeterminate spinner. Before onCreateOptionsMenu has
	 * run it only records progressPending.
	 */
	private void showProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, R.layout.actionbar_indeterminate_progress);
			progressPending = false;
		}
		else
		{
			progressPending = true;
		}
	}
	
	/**
	 * Cancels the pending blink tick and forces the time text visible, because the blink may have
	 * stopped in the hidden phase. It does nothing unless currentTimeView has been looked up.
	 */
	private void stopBlinking()
	{
		if (blinkTimer != null && currentTimeView != null)
		{
			blinkTimer.handler.removeCallbacks(blinkTimer.runnable);
			blinkTimer.running = false;
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Clears the spinner and the pending flag, so a later menu creation shows no spinner.
	 */
	void hideProgress()
	{
		if (refreshMenuItem != null)
		{
			MenuItemCompat.setActionView(refreshMenuItem, null);
		}
		
		progressPending = false;
	}

	/**
	 * Refreshes the seek bar from the service when it is playing this playlist and disables the
	 * bar otherwise. With a ready player it sets max to the duration, the progress and both time
	 * labels (a value of -1 from the service shows 0:00), and while playing schedules
	 * seekBarUpdater for one second later. It also installs the drag listener and updates the
	 * play/pause buttons.
	 */
	private void updateSeekBar()	
	{
		seekBar = findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService != null && isPlayingCurrentPlaylist())
			{
				seekBar.setEnabled(true);
				
				boolean playerReady = audioService.isPlayerReady();
				if (playerReady)
				{
					// The bar range equals the duration in the service's units, and the same units
					// feed TimeUtils.formatTime.
					seekBar.setMax(audioService.getDuration());
					
					if (trackTitleView == null)
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					
					int position = audioService.getCurrentPosition();
					if (position != -1)
					{
						seekBar.setProgress(position);
						setCurrentTimeText(TimeUtils.formatTime(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTimeText("0:00");
					}
					
					int duration = audioService.getDuration();
					if (duration != -1)
					{
						setTotalTimeText(TimeUtils.formatTime(duration));
					}
					else
					{
						setTotalTimeText("0:00");
					}

					// Post updating next time if we're playing
					if (audioService.isPlaying())
					{
						seekBar.postDelayed(seekBarUpdater, 1000);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				
				// Installed on every call; the listener replaces the previous one.
				seekBar.setOnSeekBarChangeListener
				(
					new SeekBar.OnSeekBarChangeListener()
					{
						public void onProgressChanged(SeekBar seekBar,int progress,boolean fromUser)
						{
							// Only user drags move playback; setProgress calls from this class
							// also reach the listener with fromUser false and are ignored.
							if (fromUser && audioService != null)
							{
								// Dragging while another playlist plays only moves the time label,
								// not playback.
								if (isPlayingCurrentPlaylist())
								{
									// Call this when user grabs the seekbar
									// to update the service about the new position
									audioService.seekTo(progress);
								}
								
								setCurrentTimeText(TimeUtils.formatTime(progress));
							}
						}
						
						public void onStartTrackingTouch(SeekBar seekBar)
						{
						}
						
						public void onStopTrackingTouch(SeekBar seekBar)
						{
						}
					}
				);
				
				updatePlayPauseButtons(audioService.isPlaying());
			}
			else
			{
				seekBar.setEnabled(false);
			}
		}
	}

	/**
	 * Puts the bar and current time back to zero, looking the bar up if it is not cached yet.
	 */
	private void resetSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = findViewById(R.id.seekbar);
		}
		
		if (seekBar != null)
		{
			seekBar.setProgress(0);
		}
		
		setCurrentTimeText("0:00");
	}

	/**
	 * Saves the current playlist to the same JSON file that loadPlaylistService reads; success is
	 * broadcast as PLAYLIST_SAVED.
	 */
	private void savePlaylistToFile()
	{
		// Save the current playlist to file
		Intent serviceIntent    = new Intent("com.dortario.jalakkebo.Audio169832.PlaylistManager.action.SAVE", null,
                					         this, Audio169832_PlaylistManager.class);
		String filePath         = "Audio169832_playlist.json";
		serviceIntent.putExtra("com.dortario.jalakkebo.PlaylistManager.extra.FILENAME", filePath);
		// Must come before startService, since the playlist is passed through the static setter
		// and not the intent.
		Audio169832_PlaylistManager.setPlaylist(playlist);
		startService(serviceIntent);
	}

	/**
	 * Runs CacheStatusTask afresh, cancelling one that still runs.
	 */
	private void syncCacheStatus()
	{
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
		}
		cacheSyncTask = new CacheStatusTask();
		// Set before execute, because doInBackground reads the activity's fields right away.
		cacheSyncTask.activity = this;
		cacheSyncTask.execute();
	}

	/**
	 * The running flag prevents a second chain of ticks; the first tick comes after
	 * blinkTimer.interval.
	 */
	private void startBlinking()
	{
		if (blinkTimer != null)
		{
			if (!blinkTimer.running)
			{
				blinkTimer.handler.postDelayed(blinkTimer.runnable, blinkTimer.interval);
				blinkTimer.running = true;
			}
		}
	}

	/**
	 * Both indicators follow the stored preferences, not the playlist fields.
	 */
	private void updateModeIndicators()
	{
		updateShuffleIndicator(loadShuffleMode());
		updateRepeatIndicator(loadRepeatMode());
	}

	/***********************************************************************
	 * Public methods
	 ***********************************************************************/

	
	/**
	 * AudioService has been bound to Audio169832. However, the service might be
	 * switching between playlists/tracks so always check the audioService object
	 * for null.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		// Takes the service from the binder's serviceRef, refreshes the seek bar and starts
		// blinking if paused. It then reconciles playlists: an equal non-empty service playlist
		// becomes this activity's object, and an empty or missing one is replaced by this
		// activity's playlist.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService) ((LocalBinder) binder).serviceRef.get();
			serviceBound = true;
			updateSeekBar();
			
			if (audioService.getState() == AudioService.PlaybackState.Paused)
			{
				startBlinking();
			}
			
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					// Sharing one object means index changes made by the service show in the list
					// without any copying.
					if (playlist.isSameAs(servicePlaylist))
					{
						// Use the service's playlist object
						playlist = servicePlaylist;
						audioService.retryCount = 0;
						audioService.setStartPaused(false);
						
						AudioPlaylistAdapter adapter = (AudioPlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					// A service with no tracks gets this playlist, so the play button can start
					// from it.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					audioService.setStartPaused(false);
				}
				
				// A refresh requested before the service connected starts track 0 now.
				if (pendingPlaylistRefresh)
				{
					playTrackAt(0);
					pendingPlaylistRefresh = false;
				}
			}
			
			updateModeIndicators();
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Only the flag changes; audioService keeps its last reference.
			serviceBound = false;
		}
	};

	
	/**
	 * CacheServiceConnection
	 * This is to bind to the cache service directly instead of doing startService
	 */
	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		// On connection, makes the cache service hold this screen's cache file. If nothing is
		// loaded, it loads the file. If another file is loaded, it saves that one and sets
		// pendingLoadFile to this name. If this file is already loaded, it clears pendingLoadFile.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioCacheService = (AudioCacheService) ((LocalBinder) binder).serviceRef.get();
			cacheServiceBound = true;
			
			String cacheFileName = "Audio169832_cache.dat";
			if (cacheFileName.length() > 0)
			{
				// The save comes first so the loaded cache is written before it is replaced by the
				// pending file.
				if (audioCacheService.loadedFile != null && audioCacheService.loadedFile.length() != 0)
				{
					if (!cacheFileName.equals(audioCacheService.loadedFile))
					{
						// Save the current cache before switching to this one
						audioCacheService.pendingLoadFile = cacheFileName;
						audioCacheService.saveCache(audioCacheService.loadedFile);
					}
					else
					{
						audioCacheService.pendingLoadFile = "";
					}
				}
				else
				{
					audioCacheService.loadCache(cacheFileName);
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			// Clearing the flag keeps onStop from unbinding a connection that is already gone.
			cacheServiceBound = false;
			cacheStore = null;
		}
	};

	
	// Time view for blinking
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable()
    {
		// One blink step shows or hides the time text according to titleVisible and flips the
		// flag. A missing view skips the step without flipping.
		public void run()
		{
	        if (currentTimeView != null)
	        {
	        	// Toggle the visibility of the current time text
	        	if (titleVisible)
	        	{
	        		currentTimeView.setVisibility(View.VISIBLE);
	        	}
	        	else
	        	{
	        		currentTimeView.setVisibility(View.INVISIBLE);
	        	}
	        	
	        	titleVisible = !titleVisible;
	        }
		}
    });

    private Runnable seekBarUpdater = new Runnable()
	{
	    // Runs once a second: copies the service position into the bar and label, and posts itself
	    // again only while the service is playing, so a pause or stop ends the loop.
	    public void run()
	    {
	    	if (audioService != null)
	    	{
	    		if (seekBar != null)
	    		{
			    	int position = audioService.getCurrentPosition();
			    	if (position != -1)
			    	{
			    		seekBar.setProgress(position);
			    		setCurrentTimeText(TimeUtils.formatTime(position));
			    	}
			    	else
			    	{
			    		seekBar.setProgress(position);
			    		setCurrentTimeText("0:00");
			    	}
					
					// The next tick is scheduled only here and in updateSeekBar.
					if (audioService.isPlaying())
			    	{
			    		seekBar.postDelayed(seekBarUpdater, 1000);
			    	}
			    }
	    	}
	    }
	};

	@Override
	public final void onTrackClick(int position)
	{
		// Negative positions such as RecyclerView.NO_POSITION (-1) are ignored.
		if (position >= 0)
		{
			playTrackAt(position);
		}
	}

	@Override
	public final void onCreateTrackContextMenu(ContextMenu menu, int position)
	{
		// Each entry carries the track position as its id and the action as its group;
		// onContextItemSelected reads both back. An invalid position adds no entries.
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(TRACK_INFO_GROUP_ID, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			
			// The ringtone entry also needs telephony, matching the check in setAsRingtone.
			if (ringtoneEnabled && hasTelephony())
			{
				menu.add(RINGTONE_GROUP_ID, position, 0, R.string.audio_context_menu_ringtone);
			}
			
			if (notificationSoundEnabled)
			{
				menu.add(NOTIFICATION_GROUP_ID, position, 0, R.string.audio_context_menu_notification_sound);
			}
			
			if (alarmSoundEnabled)
			{
				menu.add(ALARM_GROUP_ID, position, 0, R.string.audio_context_menu_alarm_sound);
			}
			
			if (shareEnabled)
			{
				menu.add(SHARE_GROUP_ID, position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return parentReachability.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Return from the system write-settings screen. If the permission now holds, the stored
		// request continues; otherwise it is dropped. The result code is not checked, only
		// canWriteSettings.
		if (requestCode == REQUEST_FOR_WRITE_SETTINGS_PERMISSION)
		{
			if (canWriteSettings())
			{
				if (pendingRequestCode != -1 && pendingTrackIndex != -1)
				{
					setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestCode = -1;
				pendingTrackIndex = -1;
			}
		}
		
		// Other request codes go only to the superclass.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	@Override
	public void onClick(View view)
	{
		if (view != null)
		{
			int id = view.getId();
			if (id == R.id.play)
			{
				if (audioService != null)
				{
					// Play hands the playlist to the service again and starts at its current
					// index, or at 0 without a playlist.
					audioService.setPlaylist(playlist);
					audioService.retryCount = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.dortario.jalakkebo.extra.TRACK_INDEX",
							playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.dortario.jalakkebo.extra.PLAYER_TYPE", 0);
					startService(intent);
				}
			}
			else if (id == R.id.pause)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.stop)
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
			}
			else if (id == R.id.prev)
			{
				// With this playlist active and not stopped in the service, previous goes to the
				// service. Otherwise it only moves the playlist's position and redraws the list,
				// without starting playback.
				if (isPlayingCurrentPlaylist() && !audioService.isStopped())
				{
					startService(new Intent(audioService.getPreviousAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					playlist.moveToPrevious();
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.next)
			{
				if (isPlayingCurrentPlaylist() && !audioService.isStopped())
				{
					startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
				}
				else if (playlist != null)
				{
					// Same rule as previous; MANUAL is passed as the reason for moving.
					playlist.moveToNext(Playlist.AdvanceReason.MANUAL);
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (id == R.id.indicator_shuffle)
			{
				// The toggle reads the stored mode, not the playlist field, so the button follows
				// PLAYLIST_MODE.
				if (loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			}
			else if (id == R.id.indicator_repeat)
			{
				// Each tap cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for
				// the new mode.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				switch (repeatMode)
				{
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;
					
				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;
					
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
					
				default:
					break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		// itemId is the track position set in onCreateTrackContextMenu, and the group chooses the
		// action. An id of -1 goes straight to the superclass.
		int itemId = item.getItemId();
		boolean handled;
		if (itemId != -1)
		{
			switch (item.getGroupId())
			{
			case RINGTONE_GROUP_ID:
				if (ringtoneEnabled)
				{
					// With write-settings access, the storage permission is checked next. Without
					// it, the settings request comes first and onActivityResult continues the
					// flow.
					if (canWriteSettings())
					{
						setRingtoneWithPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
						break;
					}
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_RINGTONE, itemId);
				}
				break;
				
			case NOTIFICATION_GROUP_ID:
				if (notificationSoundEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
						break;
					}
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_NOTIFICATION, itemId);
				}
				break;
				
			case ALARM_GROUP_ID:
				if (alarmSoundEnabled)
				{
					if (canWriteSettings())
					{
						setRingtoneWithPermission(PERMISSION_REQUEST_SET_ALARM, itemId);
						break;
					}
					requestWriteSettingsPermission(PERMISSION_REQUEST_SET_ALARM, itemId);
				}
				break;
				
			case SHARE_GROUP_ID:
				if (shareEnabled)
				{
					Intent intent;
					if (playlist != null)
					{
						AudioItem trackItem = playlist.getItem(itemId);
						if (trackItem != null)
						{
							// When the label is empty, the text falls back to listening to the
							// activity title.
							String label = formatTrackLabel(trackItem);
							String shareText = label.length() == 0
									? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex))
									: label;
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							intent = null;
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						intent = null;
					}
					
					if (intent != null)
					{
						startActivity(intent);
					}
				}
				break;
				
			case TRACK_INFO_GROUP_ID:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null)
					{
						trackItem.type.isLiveStream();
						// pendingTrackItem must be set before showDialog, because onPrepareDialog
						// reads it to start the lookup.
						pendingTrackItem = trackItem;
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
				
			// Groups 11 and 12 download a downloadable, non-live track, with autoplay true and
			// false respectively. They go through the bound cache service when it is present,
			// otherwise through a DOWNLOAD intent to AudioCacheService.
			case 11:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(trackItem.address, false, true);
							break;
						}
						Intent intent = new Intent("com.dortario.jalakkebo.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dortario.jalakkebo.extra.FROM_URI", trackItem.address);
						intent.putExtra("com.dortario.jalakkebo.extra.AUTOPLAY", true);
						startService(intent);
					}
				}
				break;
				
			case 12:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null && trackItem.isDownloadable() && !trackItem.type.isLiveStream())
					{
						if (audioCacheService != null)
						{
							audioCacheService.download(trackItem.address, false, false);
							break;
						}
						Intent intent = new Intent("com.dortario.jalakkebo.AudioCache.action.DOWNLOAD", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dortario.jalakkebo.extra.FROM_URI", trackItem.address);
						intent.putExtra("com.dortario.jalakkebo.extra.AUTOPLAY", false);
						startService(intent);
					}
				}
				break;
				
			// Group 13 sends CANCEL to FileDownloader for the track's address when its cache
			// status is DOWNLOADING; it needs the cache service to be bound.
			case 13:
				if (playlist != null && audioCacheService != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null)
					{
						// Cancel a running download
						String address = trackItem.address;
						if (audioCacheService.cache != null && address != null && address.length() > 0)
						{
							CacheItem.Status status = audioCacheService.cache.getStatus(address);
							if (status != CacheItem.Status.QUEUED && status == CacheItem.Status.DOWNLOADING)
							{
								Intent intent = new Intent("com.dortario.jalakkebo.FileDownloader.action.CANCEL",
										null, audioCacheService.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.dortario.jalakkebo.extra.FROM_URI", address);
								audioCacheService.startService(intent);
							}
						}
					}
				}
				break;
				
			// Groups 14 and 15 both play the track at itemId.
			case 14:
				playTrackAt(itemId);
				break;
				
			case 15:
				playTrackAt(itemId);
				break;
				
			// Groups 16 and 17 pause or stop only when the track is the current one in the
			// playlist the service is playing; other tracks are ignored.
			case 16:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setStartPaused(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
				
			case 17:
				if (audioService != null && playlist != null
						&& playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.retryCount = 0;
					audioService.setStartPaused(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
				
			// Group 18 rewinds. For the playing track it seeks the service to 0 and resets the
			// cached position. For any other track it only resets the cached position. The list
			// redraws only if one of these happened.
			case 18:
				if (audioService != null && playlist != null)
				{
					boolean changed;
					if (playlist.isSameAs(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.retryCount = 0;
						audioService.setStartPaused(false);
						audioService.seekTo(0);
						if (audioCacheService != null)
						{
							audioCacheService.setItemPosition(playlist.getAddress(itemId), 0);
						}
						changed = true;
					}
					else if (audioCacheService != null)
					{
						audioCacheService.setItemPosition(playlist.getAddress(itemId), 0);
						changed = true;
					}
					else
					{
						changed = false;
					}
					
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
				
			// Group 19 deletes the track from the cache, directly or through a DELETE intent.
			case 19:
				if (playlist != null)
				{
					AudioItem trackItem = playlist.getItem(itemId);
					if (trackItem != null)
					{
						if (audioCacheService != null)
						{
							audioCacheService.deleteItem(trackItem.address);
							break;
						}
						Intent intent = new Intent("com.dortario.jalakkebo.AudioCache.action.DELETE", null,
								getApplicationContext(), AudioCacheService.class);
						intent.putExtra("com.dortario.jalakkebo.extra.FROM_URI", trackItem.address);
						startService(intent);
					}
				}
				break;
				
			default:
				return super.onContextItemSelected(item);
			}
			// Every group above counts as handled, even when its checks skipped the action.
			handled = true;
		}
		else
		{
			handled = super.onContextItemSelected(item);
		}
		
		return handled;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setToolbarTitle(R.string.Audio169832_activity_title);
		
		// Inflate the music controls
		ViewStub stub = findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated controls keep the ids from the music_controls layout.
			// findViewById(R.id.music_controls) in onToolbarSwatchReady relies on this.
			stub.setInflatedId(View.NO_ID);
			// If inflation returns null, the stub is hidden.
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}
		
		if (playButton == null)
		{
			playButton = findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		
		if (pauseButton == null)
		{
			pauseButton = findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		
		ImageButton prevButton = findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		
		ImageButton nextButton = findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		
		ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			shuffleButton.setOnClickListener(this);
		}
		
		ImageButton repeatButton = findViewById(R.id.indicator_repeat);
		if (repeatButton != null)
		{
			repeatButton.setOnClickListener(this);
		}
		
		// Used without a null check, so the content layout must contain R.id.recycler.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);
		
		// Find the index of this activity in the activity class list
		if (activityIndex == -1)
		{
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String className = getClass().getName();
			String packagePrefix = getPackageName() + ".";
			int index = -1;
			// Example: with class entries Home and Audio169832 and this package, the name
			// com.dortario.jalakkebo.Audio169832 matches entry 1. No match leaves -1.
			for (int i = 0; i < classNames.length; i++)
			{
				if (className.equals(packagePrefix + classNames[i]))
				{
					index = i;
					break;
				}
			}
			activityIndex = index;
		}
		
		boolean restoringTrackInfo;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
			// True if either a lookup was in progress or the info dialog was open. The playlist
			// load below then uses a max age of 0 instead of 24 hours.
			restoringTrackInfo = pendingTrackItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			// The spinner state is restored here and shown once the options menu is created.
			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		else
		{
			restoringTrackInfo = false;
		}
		
		// A refresh is never pending right after creation.
		pendingPlaylistRefresh = false;
		
		// When the manager is idle, an expandable playlist is loaded from file and any other
		// playlist is built from the resource arrays at once. When the manager is already loading
		// or expanding, its broadcast will supply the playlist, so only the flags and spinner are
		// restored.
		if (!Audio169832_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// 86400000 ms is 24 hours; restored track info passes 0 instead.
				loadPlaylistService(!showingTrackInfo && !restoringTrackInfo ? 86400000L : 0L);
			}
			else
			{
				// Build the playlist from the resources
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.identifier = "Audio169832/playlist_643158_643747_169832";
				// The resource arrays give files, titles, descriptions and track types for each
				// track, in that order.
				builder.sourceType = Playlist.PlaylistBuilder.SourceType.RESOURCES;
				Resources resources = getResources();
				builder.setTracks(resources.getStringArray(R.array.Audio169832_track_files),
						resources.getStringArray(R.array.Audio169832_track_titles),
						resources.getStringArray(R.array.Audio169832_track_descriptions),
						resources.getStringArray(R.array.Audio169832_track_types));
				builder.type = Playlist.Type.AUTOMATIC;
				builder.shuffleMode = loadShuffleMode();
				builder.repeatMode = loadRepeatMode();
				builder.ownerClassName = getClass().getName();
				playlist = builder.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				// Without saved state, the flags are computed here, since the load that would set
				// them is already in progress.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this);
			}
			
			if (Audio169832_PlaylistManager.isExpanding(this))
			{
				showProgress();
			}
		}
		
		// The volume keys control the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdManager.loadContentAd(this, findViewById(R.id.contentAdLayout));
		
		Display defaultDisplay = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null)
		{
			displayRotation = defaultDisplay.getRotation();
		}
		
		// -1 makes applyToolbarColors take the icon color from the toolbar theme;
		// onToolbarSwatchReady later applies it again with the swatch text color.
		applyToolbarColors(-1);
	}

	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case DIALOG_TRACK_INFO:
			{
				// The inflated view is kept in trackInfoView so onPrepareDialog and
				// onSaveInstanceState can reach its children.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface dialogInterface, int which)
					{
						// OK and cancel both clear showingTrackInfo, which onPrepareDialog checks
						// before filling the view.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			
		case DIALOG_GETTING_TRACK_INFO:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the progress dialog cancels the lookup and drops the pending item, so
				// showTrackInfo is never reached for it.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public void onCancel(DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
						}
					}
				});
				break;
			}
			
		default:
			dialog = super.onCreateDialog(id);
			break;
		}
		
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		
		// When enabled, the share item is always shown as an action with the share icon; otherwise
		// it is removed from the menu.
		if (shareMenuEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		
		// refreshMenuItem is kept only for expandable playlists. A spinner requested earlier is
		// shown now that the item exists.
		if (needRefreshAction)
		{
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (progressPending)
			{
				showProgress();
			}
		}
		else
		{
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}
		
		// Passes the inflater and menu on to the superclass variant with false as the last
		// argument.
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		
		// Dropping audioService after super.onDestroy keeps later callbacks from reaching the
		// service.
		pendingTrackItem = null;
		audioService = null;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
		// The share text prefers the service's now-playing text unless it is the no_track
		// placeholder, with the address added for remote items. Without a ready player it uses the
		// current track's label. With neither, it falls back to listening to the activity title.
		case R.id.share:
			{
				String shareLabel = "";
				if (audioService != null && audioService.isPlayerReady())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0
							&& !nowPlaying.equals(getString(R.string.no_track)))
					{
						shareLabel = getString(R.string.listening_to, nowPlaying);
					}
					
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.isRemote())
					{
						if (shareLabel.length() > 0)
						{
							shareLabel = shareLabel + " ";
						}
						shareLabel = shareLabel + currentItem.address;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					shareLabel = formatTrackLabel(playlist.getCurrentItem());
				}
				
				String shareText = shareLabel.length() == 0
						? getString(R.string.listening_to, ActivityTitles.getTitle(this, activityIndex))
						: shareLabel;
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(intent);
				handled = true;
				break;
			}
			
		case R.id.stop:
			if (audioService != null)
			{
				startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
			}
			handled = true;
			break;
			
		// The scroll position is saved before expanding, so refreshPlaylistView can scroll back to
		// it.
		case R.id.refresh:
			savePlaylistState();
			expandPlaylist();
			handled = true;
			break;
			
		// handled stays false for the shuffle items, so super.onOptionsItemSelected receives them
		// as well.
		case R.id.shuffle_mode_on:
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
			handled = false;
			break;
			
		case R.id.shuffle_mode_off:
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
			handled = false;
			break;
			
		// The repeat items count as handled only when there is a playlist; otherwise the
		// superclass receives them.
		case R.id.repeat_mode_off:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				handled = true;
				break;
			}
			handled = false;
			break;
			
		case R.id.repeat_mode_single:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				handled = true;
				break;
			}
			handled = false;
			break;
			
		case R.id.repeat_mode_all:
			if (playlist != null)
			{
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				handled = true;
				break;
			}
			handled = false;
			break;
			
		// This item only shows a toast.
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
			
		default:
			handled = false;
			break;
		}
		
		return handled || super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Runs on every pause, so the scroll row and play state are stored before the screen can
		// be destroyed.
		savePlaylistState();
		retainedInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		
		// For the info dialog, each section (artist, album, year, stream status, description) is
		// shown only when its text is non-empty. When it is empty, its heading, divider and text
		// are hidden together.
		if (id == DIALOG_TRACK_INFO)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					if (trackInfoTitle != null && trackInfoTitle.length() > 0)
					{
						titleText.setText(trackInfoTitle);
					}
					else
					{
						titleText.setText(getString(R.string.track_has_no_title));
					}
				}
				
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = trackInfoView.findViewById(R.id.artist_text);
				// Artist, album and year are always empty after showTrackInfo, so those sections
				// stay hidden unless the saved state carries text.
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						
						// Restore the scroll position
						final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// The scroll is posted so it runs after the ScrollView has laid out
							// the new text; scrolling earlier would have no content height to
							// scroll into.
							scrollView.post(new Runnable()
							{
								@Override
								public void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO)
		{
			// Preparing the progress dialog starts the lookup for pendingTrackItem. A live stream
			// gets a Shoutcast query when its address is new, and the dialog without stream data
			// otherwise. A file gets an asset task or a remote task with a metadata listener.
			final AudioItem trackItem = pendingTrackItem;
			if (trackItem != null)
			{
				// The listener receives the activity and the track, so its result can come back
				// through showTrackInfo.
				if (trackItem.type.isLiveStream())
				{
					if (isNewHtml(trackItem.address))
					{
						pendingTrackItem = trackItem;
						TrackInfoTask.Listener listener = new Audio169832_ShoutcastInfoListener(this, trackItem);
						ShoutcastInfoTask task = new ShoutcastInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.address});
					}
					else
					{
						showTrackInfo(trackItem, TrackResult.none());
					}
				}
				else
				{
					pendingTrackItem = trackItem;
					TrackInfoTask.Listener listener = new Audio169832_MetadataInfoListener(this, trackItem);
					
					// Asset tracks are opened from the APK assets, all others are fetched by
					// address.
					if (trackItem.isAsset())
					{
						AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
						trackInfoTask = task;
						try
						{
							String address = trackItem.address;
							String folder = playlist.folder;
							// Example: folder audio and address a.mp3 open audio/a.mp3; a null or
							// empty folder opens a.mp3 as it is.
							String path = folder != null && !"".equals(folder) ? folder + "/" + address : address;
							task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
						}
						catch (IOException e)
						{
							// When the asset cannot be opened, the lookup state is cleared and the
							// fallback Runnable is posted to the handler.
							e.printStackTrace();
							trackInfoTask = null;
							pendingTrackItem = null;
							if (handler != null)
							{
								handler.post(new Audio169832_ItemInfoFallback(this, trackItem));
							}
						}
					}
					else
					{
						RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
						trackInfoTask = task;
						task.execute(new String[]{trackItem.address});
					}
				}
			}
			else if (handler != null)
			{
				// With no pending item, removal of the progress dialog is posted instead of being
				// done while the dialog is being prepared.
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				});
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Checks the submenu entries that match the stored modes each time the menu is prepared.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(loadShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
						? R.id.shuffle_mode_off
						: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				// Any mode other than ONE_TRACK and ALL_TRACKS checks the OFF entry.
				Playlist.RepeatMode repeatMode = loadRepeatMode();
				int checkedId;
				switch (repeatMode)
				{
				case OFF:
					checkedId = R.id.repeat_mode_off;
					break;
					
				case ONE_TRACK:
					checkedId = R.id.repeat_mode_single;
					break;
					
				case ALL_TRACKS:
					checkedId = R.id.repeat_mode_all;
					break;
					
				default:
					checkedId = R.id.repeat_mode_off;
					break;
				}
				
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		// pendingTrackIndex supplies the track, since the permission result does not carry one. A
		// denial or an empty result array does nothing except clear the pending fields.
		switch (requestCode)
		{
		case PERMISSION_REQUEST_SET_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			}
			break;
			
		case PERMISSION_REQUEST_SET_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
			
		case PERMISSION_REQUEST_SET_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
			{
				setAsRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			}
			break;
			
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}
		
		// Cleared for every request code, including ones handled by the superclass.
		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart()
	{
		super.onRestart();
		
		// For expandable playlists, reads the manager status again. EXPANDED starts a new
		// expansion and SAVED a file load with a 24 hour max age; other statuses do nothing.
		if (playlistExpandable)
		{
			AdManager.onActivityRestart();
			PlaylistStatus status = Audio169832_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylistService(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		// Records that the instance is being kept across a configuration change; onPause clears
		// the flag again.
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		
		// Saved so that onCreate restores it and the restored progress dialog starts the lookup
		// again.
		if (pendingTrackItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackItem);
		}
		
		outState.putString("LastBad7Html", lastBadHtml);
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				// The scroll is read from the live view, so the restored dialog returns to the
				// same place.
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", progressPending);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
		
		// Read again on each start, so a change made elsewhere applies on return.
		playerType = PodcastPreferences.getPlayerType(this);
		
		// Bind to the audio service
		if (!serviceBound && !serviceBindRequested)
		{
			serviceBindRequested = true;
			Intent intent = new Intent("com.dortario.jalakkebo.audio.action.START", null, this,
					AudioService.class);
			// PLAYER_TYPE is sent as 0 here and in the play button's intent.
			intent.putExtra("com.dortario.jalakkebo.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Bind to the cache service beside it
		if (!cacheServiceBound)
		{
			// Counts as bound from the request on, so that onStop releases a bind not yet connected.
			cacheServiceBound = bindService(new Intent(this, AudioCacheService.class), cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
		// Receivers are registered on every start and unregistered on every stop, so broadcasts
		// sent while the screen is stopped are missed. updateSeekBar at the end of onStart catches
		// up with the current state.
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dortario.jalakkebo.broadcast.STATE_CHANGED");
			filter.addAction("com.dortario.jalakkebo.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.dortario.jalakkebo.broadcast.POSITION_CHANGED");
			filter.addAction("com.dortario.jalakkebo.broadcast.TRACK_CHANGED");
			filter.addAction("com.dortario.jalakkebo.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		
		if (setRingtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dortario.jalakkebo.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.dortario.jalakkebo.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null)
			{
				registerReceiver(setRingtoneReceiver, filter);
			}
		}
		
		if (playlistManagerReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null)
			{
				registerReceiver(playlistManagerReceiver, filter);
			}
		}
		
		// Brings the bar, title and buttons up to date with any change that happened while
		// stopped.
		updateSeekBar();
	}

	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Saves an expandable playlist unless the manager is already saving or expanding it.
		if (playlistExpandable && !Audio169832_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistToFile();
		}
		
		if (cacheSyncTask != null)
		{
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		
		// A requested bind is released too, whether it has not connected yet or was disconnected.
		if (serviceBound || serviceBindRequested)
		{
			// Unbinding while the flags are still set keeps onStart able to bind again on the next
			// start.
			unbindService(audioServiceConnection);
			serviceBound = false;
			serviceBindRequested = false;
		}
		
		if (cacheServiceBound)
		{
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
		}
		
		if (audioServiceReceiver != null)
		{
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		
		if (setRingtoneReceiver != null)
		{
			unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}
		
		if (playlistManagerReceiver != null)
		{
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}
		
		// Cached views are dropped so they are looked up again after a restart; hideProgress
		// clears the spinner state.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
	}

	@Override
	protected void onToolbarSwatchReady(int color, int textColor)
	{
		// A color of -1 means no swatch color, so the controls' background stays unchanged while
		// the text and icon colors are still applied.
		if (color != -1)
		{
			toolbarColor = color;
			LinearLayout controls = findViewById(R.id.music_controls);
			if (controls != null)
			{
				controls.setBackgroundColor(toolbarColor);
			}
		}
		
		applyToolbarColors(textColor);
	}

	@Override
	protected void onUserLeaveHint()
	{
	}

	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	/**
	 * AudioServiceReceiver
	 * Broadcast receiver called whenever the audio service's state changes
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{	
		/**
		 * Broadcasts are ignored unless the service is playing this activity's playlist, so
		 * playback from another screen does not change this UI.
		 */
		public void onReceive(Context context, Intent intent)
		{	
			String action = intent.getAction();
			boolean isPlayingThisPlaylist = isPlayingCurrentPlaylist();
			if (isPlayingThisPlaylist)
			{
				if ("com.dortario.jalakkebo.broadcast.STATE_CHANGED".equals(action))
				{
					// Update UI components as to what the service is currently doing
					String stateString = intent.getStringExtra(
							                                   "com.dortario.jalakkebo.extra.STATE");
					intent.getIntExtra("com.dortario.jalakkebo.extra.PLAYER_TYPE", 0);

					// valueOf throws for a missing or unknown state name, so the sender must put a
					// PlaybackState name in the STATE extra.
					AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);
					switch (state)
					{				
					case Stopped:
						// Refresh timer and buttons
						if (seekBar == null)
						{
							seekBar = findViewById(R.id.seekbar);
						}
						
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						
						setCurrentTimeText("0:00");
						
						updatePlayPauseButtons(false);
						
						// Stop time blinking
						stopBlinking();

						// Clear title
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							// The title is cleared unless it already shows no_track.
							setTrackTitle("");
						}
						break;
						
					// Preparing shows the pause button before audio actually starts and resets the
					// time to zero.
					case Preparing:
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayPauseButtons(true);
						
						stopBlinking();
				        
						// Clear time display
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
						
					// Paused starts the blinking time display; Playing restarts the seek tracker
					// and stops the blinking.
					case Paused:
						updatePlayPauseButtons(false);
						
						// Start blinking when paused
						startBlinking();
				        break;
						
					case Playing:
						// Start tracker upon playing
						updateSeekBar();
						
						updatePlayPauseButtons(true);
						
						// Stop blinking when playing is detected
						stopBlinking();
				        break;
				        
					default:
						break;
					}
				
					// Refresh adapter to update statuses
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
					syncCacheStatus();
				}
				else if ("com.dortario.jalakkebo.broadcast.POSITION_CHANGED".equals(action))
				{
					if (seekBar != null)
					{
						// The seek position in the broadcast drives both the bar and the time
						// label.
						int seekPosition = intent.getIntExtra("com.dortario.jalakkebo.extra.SEEK_POSITION", 0);
						seekBar.setProgress(seekPosition);
						setCurrentTimeText(TimeUtils.formatTime(seekPosition));
					}
				}
				else if ("com.dortario.jalakkebo.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
				{
					String nowPlayingText =
							intent.getStringExtra("com.dortario.jalakkebo.extra.NOW_PLAYING_TEXT");
					
					// Empty text becomes no_track. While the service is stopped, any other text is
					// blanked unless the title already shows no_track.
					boolean isStopped = (audioService != null) &&
										 (audioService.getState() ==
												   AudioService.PlaybackState.Stopped);
					if (nowPlayingText == null || nowPlayingText.length() == 0)
					{
						nowPlayingText = getString(R.string.no_track);
					}
					else if (isStopped)
					{
						// Playback is stopped
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							nowPlayingText = "";
						}
					}
					
					setTrackTitle(nowPlayingText);
				}
				else if ("com.dortario.jalakkebo.broadcast.TRACK_CHANGED".equals(action))
				{
				}
				else if ("com.dortario.jalakkebo.broadcast.ERROR".equals(action))
				{
					// Error text replaces the title; a broadcast without a message changes
					// nothing.
					String errorMessage = intent.getStringExtra("com.dortario.jalakkebo.extra.ERROR_MESSAGE");
					if (errorMessage != null)
					{
						// Show error on the status label view
						setTrackTitle(errorMessage);
					}
				}	
			}
		}
	}
	
	/**
	 * AudioCacheServiceReceiver
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{	
		public void onReceive(Context context, Intent intent)
		{	
		}
	}

	/**
	 * SetRingtoneReceiver
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{	
		public void onReceive(Context context, Intent intent)
		{	
			String action = intent.getAction();
			if ("com.dortario.jalakkebo.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.dortario.jalakkebo.SetRingtoneService.ERROR".equals(action))
			{
			}	
		}
	}
	
	/**
	 * PlaylistManagerReceiver
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{	
		/**
		 * Handles manager results. LOADED and EXPANDED adopt the manager's playlist with the
		 * stored modes and pass it to the list and the service; LOADED also saves it back to file.
		 * NOT_LOADED starts an expansion. ERROR hides the spinner when the status is
		 * ERROR_EXPANDING.
		 */
		public void onReceive(Context context, Intent intent)
		{	
			String action = intent.getAction();
			if ("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// dataSourceSet is decided before playlist is replaced, by comparing the service's
				// playlist with the old one. An empty service, or one playing this screen's
				// earlier list, is given the new list.
				boolean dataSourceSet = false;
				
				// Service was already bound to an audio track
				if (audioService != null)
				{
					// Check if the tag for audio service and Audio169832 are the same
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null ||
						(servicePlaylist != null && servicePlaylist.isSameAs(playlist)))
					{
						dataSourceSet = true;
					}
				}
				
				// Get saved shuffle and repeat modes from previous playlist
				Playlist.RepeatMode repeatMode   = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode  = loadShuffleMode();
				
				// The manager passes its result through a static getter; a null result leaves the
				// current playlist in place.
				Playlist tagPlaylist = Audio169832_PlaylistManager.getPlaylist();
				if (tagPlaylist != null)
				{
					playlist = tagPlaylist;
					
					playlist.repeatMode     = repeatMode;
					playlist.shuffleMode  = shuffleMode;
					// The stored modes override whatever the loaded file carried, then the
					// service's current track is kept.
					syncPlaylistWithService(playlist);
					
					// Update view
					refreshPlaylistView();
					
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
					
					// Save the just-loaded playlist
					savePlaylistToFile();
					
					// setPlaylist is called again after syncPlaylistWithService, with the retry
					// count reset.
					if (dataSourceSet)
					{
						// Update the service with the new data source
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
					
					updateSeekBar();
					
			        // Blinking starts again if the service is paused on this playlist.
			        if (audioService != null && isPlayingCurrentPlaylist() &&
			        	audioService.getState() == AudioService.PlaybackState.Paused)
			        {
			        	// Start blinking when paused
			        	startBlinking();
			        }
				}
			}
			else if ("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// Playlist is just being created
				expandPlaylist();
			}
			else if ("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean dataSourceSet = false;
				
				// Service was already bound to an audio track
				if (audioService != null)
				{
					// Check if the tag for audio service and Audio169832 are the same
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null ||
						(servicePlaylist != null && servicePlaylist.isSameAs(playlist)))
					{
						dataSourceSet = true;
					}
				}
				
				// Get saved shuffle and repeat modes from previous playlist
				Playlist.RepeatMode repeatMode   = loadRepeatMode();
				Playlist.ShuffleMode shuffleMode  = loadShuffleMode();
				
				Playlist tagPlaylist = Audio169832_PlaylistManager.getPlaylist();
				if (tagPlaylist != null)
				{
					playlist = tagPlaylist;
					
					playlist.repeatMode     = repeatMode;
					playlist.shuffleMode  = shuffleMode;
				
					syncPlaylistWithService(playlist);
					
					// Update view
					refreshPlaylistView();
					
					updateShuffleIndicator(loadShuffleMode());
					updateRepeatIndicator(loadRepeatMode());
						
					if (dataSourceSet)
					{
						// Update the service with the new data source
						audioService.setPlaylist(playlist);
						audioService.retryCount = 0;
					}
				}					

				// The spinner is hidden even when the manager returned no playlist.
				hideProgress();
			}
			else if ("com.dortario.jalakkebo.Audio169832.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusName = intent.getStringExtra(
						                                  "com.dortario.jalakkebo.PlaylistManager.extra.STATUS");
				if (statusName != null)
				{
					// valueOf throws for a status name that is not a PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(statusName);
					switch (status)
					{
					case ERROR_EXPANDING:
						hideProgress();
						break;
						
					default:
						break;
					}
				}
			}	
		}
	}

	/**
	 * CacheStatusTask
	 * For syncing the cached statuses of all items in the playlist.
	 */
	final class CacheStatusTask extends AsyncTask
	{
		/**
		 * Set by syncCacheStatus before execute. doInBackground reads this activity's fields from
		 * the task's worker thread.
		 */
		Audio169832 activity = null;

		@Override
		protected final Object doInBackground(Object[] objectList)
		{
			boolean cacheChanged = false;
			
			if ((activity.playlist != null) && (activity.audioCacheService != null))
			{
				// Check that storage is mounted before doing expensive checks for file existence
				String state = Environment.getExternalStorageState();
				// Read-only storage still counts as mounted, since only file existence is checked.
				boolean storageMounted = Environment.MEDIA_MOUNTED.equals(state) ||
										 Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
				
				// Queued downloads are started only while connected.
				boolean connected = ConnectivityChecker.isConnected();
				
				if (activity.audioService != null)
				{
					// Check if the service playlist and Audio169832's playlist are the same
					boolean tagIsTheSame = activity.playlist.isSameAs(activity.audioService.getPlaylist());
					
					AudioItem currentTrackItem;
					if (tagIsTheSame)
					{
						currentTrackItem = activity.audioService.getCurrentItem();
					}
					else
					{
						// When another playlist is playing, the empty item stands for the current
						// track, so no row normally matches it.
						currentTrackItem = AudioItem.empty();
					}
					
					int size = activity.playlist.size();
					// The loop stops early once the task is cancelled.
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String address = item.address;
							
							boolean isCurrent;
							if (currentTrackItem != null &&
								item.address != null &&
								currentTrackItem.address != null)
							{
								// Addresses are normalized and compared ignoring case, so two
								// spellings of one address that normalize to the same string
								// match.
								isCurrent = AudioItem.normalizeAddress(item.address).equalsIgnoreCase(
														  AudioItem.normalizeAddress(currentTrackItem.address));
							}
							else
							{
								isCurrent = false;
							}
							
							// Update track's cache status if it's in the cache
							if (activity.audioCacheService.containsItem(address))
							{
								// A downloaded flag is cleared when storage is unavailable or the
								// cached file no longer exists.
								CacheItem cacheItem = activity.audioCacheService.getItem(address);
								
								// If the cache says this is cached, check if file exists
								if (cacheItem.downloaded && !(storageMounted && activity.isCachedFileAvailable(address)))
								{
									activity.audioCacheService.setItemFlag(address, false);
									cacheChanged = true;
								}
								
								CacheItem.Status status = cacheItem.status;
								// Queued items start downloading when connected. PLAYING or
								// STREAMING entries that are not the service's current track are
								// set to STOPPED.
								if (connected &&
									status == CacheItem.Status.QUEUED)
								{
									// Start downloading items that are queued
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.audioCacheService.download(item.address, false, false);
									}
								}
								else if ((status == CacheItem.Status.PLAYING ||
										  status == CacheItem.Status.STREAMING) &&
										 (!tagIsTheSame || !isCurrent))
								{
									// The service is no longer playing this item
									activity.audioCacheService.setItemStatus(address,
											                                 CacheItem.Status.STOPPED);
									cacheChanged = true;
								}
							}
							
							// The current item's status follows the service: STREAMING or PLAYING
							// while it plays, PAUSED while it is paused. A stopped service leaves
							// the status unchanged.
							if (tagIsTheSame && isCurrent)
							{
								// This is current so update the cache status
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.audioCacheService.
												setItemStatus(address,
										CacheItem.Status.STREAMING);
										cacheChanged = true;
									}
									else
									{
										activity.audioCacheService.
												setItemStatus(address,
														CacheItem.Status.PLAYING);
										cacheChanged = true;
									}
								}
								else if (activity.audioService.isPaused())
								{
									activity.audioCacheService.
											setItemStatus(address,
													CacheItem.Status.PAUSED);
									cacheChanged = true;
								}
							}
						}
					}
				}
				else
				{
					// Without a bound audio service, only the downloaded flags are checked against
					// the files.
					int size = activity.playlist.size();
					for (int i = 0; i < size && !isCancelled(); i++)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String address = item.address;
							
							// If the cache says this is cached, check if file exists
							if (activity.audioCacheService.containsItem(address) &&
								activity.audioCacheService.getItem(address).downloaded &&
								!(storageMounted && activity.isCachedFileAvailable(address)))
							{
								activity.audioCacheService.setItemFlag(address, false);
								cacheChanged = true;
							}
						}
					}
				}
			}
			
        	// The flag tells onPostExecute whether any entry changed.
        	return new Boolean(cacheChanged);
		}
		
		@Override
		protected final void onCancelled()
		{
		}
		
		@Override
		protected final void onPostExecute(Object object)
		{
			Boolean changesMade = (Boolean) object;
			// Redraws only if something changed and the task was not cancelled; a null adapter
			// skips the redraw.
			if (!isCancelled() && changesMade && activity.recyclerView != null)
			{
				// Redraw views for all items
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
	
}
