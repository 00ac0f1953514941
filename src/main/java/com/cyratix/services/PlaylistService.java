package com.cyratix.services;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.app.TaskStackBuilder;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.cyratix.ArticleUtils;
import com.cyratix.CyraTixApplication;
import com.cyratix.PlaylistActivity;
import com.cyratix.R;
import com.cyratix.UrlDisplayActivity;
import com.squareup.picasso.Picasso;
import com.squareup.picasso.RequestCreator;

import app.storage.ArticleSyncer;
import app.storage.ReadingTimeCalculator;
import app.storage.StorageFiles;
import app.storage.ThemeColors;

import com.cyratix.PlayPauseListener;
import listener.PlaylistListener;

import app.ui.ArticleRef;

import org.jsoup.Jsoup;

import com.cyratix.TtsEngine;

import com.cyratix.TtsInitState;

import org.apache.commons.lang3.StringUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class PlaylistService extends Service implements TextToSpeech.OnUtteranceCompletedListener, TextToSpeech.OnInitListener {

	String currentUrlId;
	
	boolean ignoreUtterance;
	
	boolean skipPending =false;
	
	public boolean speaking = false;
	
	public int position = 0;
	
	public int selectedIndex = -1;
	
	public int notificationId = 1244;
	
	public PlaylistActivity activity;
	
	public PlaylistListener playlistListener;
	
	public PlayPauseListener playlistCallback;
	
	public int paragraphIndex = 0;
	
	public List<String> paragraphs;
		
	/**
	 * Listens for close in playlist notification
	 */
	CloseReceiver closeReceiver;
	
	PlayPauseReceiver playPauseReceiver;
	
	NextReceiver nextReceiver;
	
	PreviousReceiver previousReceiver;

	public TtsEngine tts;
	
	RemoteViews notificationViews = null;
	
	RemoteViews expandedNotificationViews = null;
	
	private static PlaylistService instance;
	
	/**
	 * The current article to be opened
	 */
	public ArticleRef currentItem;
	
	private ArticleRef pendingItem;
	
	private ArticleRef unusedItem = null;
	
	/**
	 * This is the unique View object id for statistics purposes
	 */
	private String screenName = "PlaylistScreen";
	
	
	private final IBinder binder = new PlaylistBinder();
	
	public TtsInitState ttsState = TtsInitState.NOT_REQUESTED;

	private boolean isOnline() {	
		return ArticleUtils.isNetworkAvailable(getApplicationContext());
	}
	
	/**
	 * Used to access the instance of the {@link PlaylistService} service in the same thread
	 * @return
	 */
	public static PlaylistService getInstance() {
		return instance;
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
					
		instance = this;
		
		// Defaults to -1 when the extra is missing; it is passed on to the listener in onInit.
		position = intent.getIntExtra("position", -1);
		
		pendingItem = new ArticleRef("", 
				intent.getStringExtra("domain"), 
				intent.getStringExtra("title"), 
				"", "", "", "", 0, "", "");
				
		showNotification(true, true);
		
		// The initial notification is shown paused.
		return START_STICKY_COMPATIBILITY;
	}
		
	/**
	 * The activity using the service binds to this
	 */
    public class PlaylistBinder extends Binder {

        public PlaylistService getService() {
            return PlaylistService.this;
        }
    }
	
    /**
     * The user clicked close from the {@link Notification}
     *
     */
	public class CloseReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			shutdown();
		}
	}
	
	/**
	 * The user clicked play/pause from the {@link Notification}
	 *
	 */
	public class PlayPauseReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
						
			if(speaking) {
				// Cancel speech and restore the notifications
				showNotification(true, false);
				showPlayButton();
				
				// When a callback is attached it owns stopping and restarting speech; otherwise
				// the service does it and updates the activity button itself.
				if(playlistCallback != null) {
					playlistCallback.onPlayPauseToggled(currentUrlId, true);
				}
				else {
					stopSpeech();
					
					if(activity != null) {
						activity.updatePlayPauseButton(true);
					}
				}
			}
			else {
				showPauseButton();
				
				showNotification(false, false);
				
				if(playlistCallback != null) {
					playlistCallback.onPlayPauseToggled(currentUrlId, false);
				}
				else {
					speakCurrentParagraph();
					
					if(activity != null) {
						activity.updatePlayPauseButton(false);
					}
				}
			}
				
		}
	}
	
	public class NextReceiver extends BroadcastReceiver {
		
		@Override	
		public void onReceive(Context context, Intent intent) {
			// The flush is sent as a stop so its completion is ignored and does not advance the
			// new item.
			speak("", TextToSpeech.QUEUE_FLUSH, true);
			playNextItem();		
		}
	}
	
	public class PreviousReceiver extends BroadcastReceiver {
		
		@Override	
		public void onReceive(Context context, Intent intent) {
			speak("", TextToSpeech.QUEUE_FLUSH, true);
			playPreviousItem();		
		}
	}
	
	private void recordProgress(int readPercent) {
		
		if(currentItem != null && currentItem.read != 2) {
			
			// Progress up to 80 percent is ignored; above it the item is marked read once, because
			// read 2 blocks later calls for the same item.
			if(readPercent <= 80) {
			 return;
			}
			
			if(isOnline()) {
				ArticleSyncer.sendReadStatus(activity, currentUrlId, currentItem.url, currentItem.readTime);
			}
			else {
				ArticleUtils.queueStatusReadSync(currentItem.urlId, currentItem.url, currentItem.readTime != null ? currentItem.readTime : "",activity);
			}
						
			// An empty folder id is recorded as "1".
			ArticleUtils.markUrlRead(currentItem.urlId, (StringUtils.isEmpty(currentItem.folderId) ? "1" : currentItem.folderId), activity);
			
			currentItem.read = 2;
		}
	}
	
	MediaPlayer mediaPlayer;
	
	private void playTransition(final boolean isNext) {
		
	   // With the transition sound, the advance waits for its completion callback; when
	   // MediaPlayer.create returned null in onCreate, the advance happens at once.
	   if(mediaPlayer != null) {
		   
		   mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			      public void onCompletion(MediaPlayer mp) {
			    	  
			       	if(isNext) {
			    		playNextItem();
			    	}
			    	else {
			    		playPreviousItem();
			    	}
			    }
			    });
		   
		   mediaPlayer.start();
	   }
	   else {
		   if(isNext) {
	    		playNextItem();
	    	}
	    	else {
	    		playPreviousItem();
	    	}
	   }
	}
		
	/**
	 * Sets the title, domain, progress and cover image of the notification views
	 */
	private void updateNotificationContent() {
		
		String title = "";
		String domain = "";
		
		if(currentItem != null) {
			title = currentItem.title;
			domain = currentItem.domain;
		}
		else if(pendingItem != null) {
			title = pendingItem.title;
			domain = pendingItem.domain;
			pendingItem = null;
		}
		
		notificationViews.setTextViewText(R.id.title, title);
		notificationViews.setTextViewText(R.id.playlistdomain, domain);
		
		expandedNotificationViews.setTextViewText(R.id.title, title);
		expandedNotificationViews.setTextViewText(R.id.playlistdomain, domain);

		int readPer =  ArticleUtils.computeReadPercent(paragraphIndex, paragraphs);
		updateProgress(readPer);
		
		// Without a current item (the first notification shows the pending item) no cover is loaded,
		// nor once shutdown has cleared the static instance, as a loaded cover posts the notification.
		if(currentItem == null || instance == null) return;
		
	    String imagePath = StorageFiles.getMainImagePath(currentItem.urlId, StorageFiles.getStorageLocation(getApplicationContext()), getApplicationContext());
	    
	    RequestCreator rc;
	    
		if (!StringUtils.isEmpty(imagePath)) {
			// Picasso reapplies the bitmap to the posted notification by notificationId once it
			// loads; an imageUrl of "0" is treated as no image.
			Picasso.with(instance).load("file://" + imagePath).into(notificationViews, R.id.cover, notificationId, notification);
			
			rc = Picasso.with(instance).load("file://" + imagePath);
		}
		
		else if(isOnline() && !StringUtils.isEmpty(currentItem.imageUrl) && !currentItem.imageUrl.equalsIgnoreCase("0")) {
			Picasso.with(instance).load(currentItem.imageUrl).into(notificationViews, R.id.cover, notificationId, notification);
			
			rc = Picasso.with(instance).load(currentItem.imageUrl);
		}
		else {
			Picasso.with(instance).load(R.drawable.no_image).into(notificationViews, R.id.cover, notificationId, notification);
			// The expanded view falls back to the launcher icon while the compact view uses
			// no_image.
			rc = Picasso.with(instance).load(R.drawable.ic_launcher);
		}
		
		// Fire off the expandable view
		rc.into(expandedNotificationViews, R.id.cover, notificationId, notification);
	}
	
	/**
	 * Creates the notification channel and keeps the service in the foreground with the current notification
	 * @param recreateChannel
	 */
	private void updateNotification(final boolean recreateChannel) {
		Handler handler = new Handler(Looper.getMainLooper()); 
		  handler.post(new Runnable() { 
		      public void run() {
		          // code that needs to be run on UI thread
		    		
		    		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		    		
		    		// The channel id must match the one passed to the builder in showNotification;
		    		// sound and vibration are off so each progress refresh stays silent.
		    		NotificationChannel ch = new NotificationChannel("ps_playlist", getString(R.string.playlist_title_notification), NotificationManager.IMPORTANCE_DEFAULT);
		    		ch.setSound(null, null); // Play no sounds
		    		ch.enableVibration(false);
		    		
		    		notificationManager.createNotificationChannel(ch);
		    		
		    		// Skipped once shutdown has cleared the static instance, so an update posted
		    		// before the shutdown does not bring the notification back.
		    		if(notification != null && PlaylistService.instance != null) {
		    			PlaylistService.instance.startForeground(notificationId, notification);
		    		}
		    		
		      }
		    }); 
	}
	
	/**
	 * Loads the cover thumbnail from disk, or from the web when online
	 * @param thumb
	 * @param remoteUrl
	 * @param urlId
	 * @param size
	 */
	private void loadThumbnail(ImageView thumb, String remoteUrl, String urlId, int size) {
		
		int location = StorageFiles.getStorageLocation(getApplicationContext());
		
		String imagePath =  StorageFiles.getMainImagePath(urlId, location, getApplicationContext());
		
		if (!StringUtils.isEmpty(imagePath)) {
			thumb.setVisibility(View.VISIBLE);
			// size is a dimension resource id, used for both width and height.
			Picasso.with(activity).load("file://" + imagePath).
			resizeDimen(size, size).centerCrop().placeholder(R.drawable.no_image).
			into(thumb);
		} 
		else if(!isOnline() || StringUtils.isEmpty(remoteUrl) || remoteUrl.equals("0")) {
		    Picasso.with(activity).load(R.drawable.no_image).
		    	resizeDimen(size, size).
		    	centerCrop().
		    	into(thumb);
		    
		      // The thumbnail is hidden whether or not the placeholder loads.
		      thumb.setVisibility(View.GONE);
		} else {
			
			Picasso.with(activity)
			.load(remoteUrl)
			.resizeDimen(size, size)
			.centerCrop()
			.placeholder(R.drawable.no_image)
			.into(thumb);
		    
		      thumb.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Updates the bottom playlist play view accordingly
	 */
	public void updateFooter() {
		
		if(activity != null) {
			try {
				// Views are touched on the activity's UI thread; any failure posting there is
				// ignored.
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ImageView plThumb = (ImageView) activity.findViewById(R.id.plFooterImage);
						
						if(currentItem != null) {
							loadThumbnail(plThumb, currentItem.imageUrl, currentItem.urlId, R.dimen.thumbnail_playlist_play);
						}
							
						TextView plTitle = (TextView) activity.findViewById(R.id.playlistFooterTitle);
						
						if(currentItem != null) {
							plTitle.setText(currentItem.title);
						}
					}
				});
			} catch (Exception e) {
			}
		}
	}

	
	public void showPlayButton() {
		
		if(activity != null) {
			try {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ImageView playImage = (ImageView) activity.findViewById(R.id.playPauseImage);
						playImage.setImageDrawable(ThemeColors.getThemeDrawable(activity, R.attr.ic_action_play));
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
	public void showPauseButton() {
		
		if(activity != null) {
			try {
				activity.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						ImageView playImage = (ImageView) activity.findViewById(R.id.playPauseImage);
						playImage.setImageDrawable(ThemeColors.getThemeDrawable(activity, R.attr.ic_action_pause));
					}
				});
			} catch (Exception e) {
			}
		}
	}
	
	public void setPlaylistCallback(PlayPauseListener playlistCallback) {
		this.playlistCallback = playlistCallback;
	}
	
	public void updateProgress(int percent) {
		
		if(expandedNotificationViews != null) {
			
			Handler handler = new Handler(Looper.getMainLooper()); 
			  handler.post(new Runnable() { 
			      public void run() {
			          // code that needs to be run on UI thread
			    	  expandedNotificationViews.setProgressBar(R.id.notify_progress_playlist, 100, percent, false);
			    	  updateNotification(false);
			      }
			    }); 
		}
	}
	
	public void showPauseIcons() {
		
		if(notificationViews != null) {
			notificationViews.setImageViewResource(R.id.play_pause, R.drawable.ic_action_pause);
		}
		
		if(expandedNotificationViews != null) {
			expandedNotificationViews.setImageViewResource(R.id.play_pause, R.drawable.ic_action_pause);
		}
		
		updateNotification(false);
	}
	
	public void showPlayIcons() {
		
		if(notificationViews != null) {
			notificationViews.setImageViewResource(R.id.play_pause, R.drawable.ic_action_play);
		}
		
		if(expandedNotificationViews != null) {
			expandedNotificationViews.setImageViewResource(R.id.play_pause, R.drawable.ic_action_play);
		}
		
		updateNotification(false);
	}
	
	public void attachActivity(PlaylistActivity activity) {
		this.activity = activity;
		this.playlistListener = activity;
	}
	
	public void shutdownTts() {
		if(tts != null) {
			tts.shutdown();
			tts.release();
		}
	}
	
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
	public void speak(String text, int type, boolean isStop) {
		HashMap<String, String> speechParams = new HashMap<String, String>();
		
		// Pass a dummy message for the stop speech command
		
		if(!isStop) {
			speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "playlistspeak");
			ignoreUtterance = false;
		}
		else {
			ignoreUtterance = true;
			speechParams.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, "stopspeak");
		}
		
        // Any queue mode other than QUEUE_FLUSH is passed on as QUEUE_ADD.
        int queueMode = type != TextToSpeech.QUEUE_FLUSH ? TextToSpeech.QUEUE_ADD : TextToSpeech.QUEUE_FLUSH;
        
        if(tts != null) {
			
        	speaking = true;
        	
			tts.setSpeechRate(ArticleUtils.getSpeechRate(this));
			
			tts.speak(text, queueMode, speechParams);
		}
	}
	
	/**
	 * Click an article and it plays
	 * @param ref
	 */
	public void playItem(ArticleRef ref) {
		
		// Playback needs a successfully initialised engine; before onInit succeeds, a toast is
		// shown and nothing changes.
		if(ttsState != TtsInitState.INIALIZED) {
			Toast.makeText(this,  R.string.tts_availabilityerror, Toast.LENGTH_LONG).show();
			return;
		}
				
		trackEvent(screenName, "playlist", "plarticleStart", "Playlist article clicked", 1);
		
		// First make sure you stop speech if it is playing
		speak("", TextToSpeech.QUEUE_FLUSH, true);
		
		paragraphIndex = 0;
		
		if(ref.getParagraphIndex() > 0) {
			paragraphIndex = ref.getParagraphIndex();
		}
		
		if(paragraphs != null) {
			paragraphs.clear();
		}
		
		this.currentItem = ref;
		
		loadItem(ref);
		
		showNotification(false, false);
		
		// Set last, after loadItem, so reaching the end of the playlist shuts the service down.
		autoAdvance = true;
	}
	
	/**
	 * The current item to be played
	 */
	public boolean speakCurrentParagraph() {
		
		// Returns false when nothing is parsed yet or the index is already past the last
		// paragraph.
		if(paragraphs != null &&
			paragraphs.size() > paragraphIndex) {
			
			String text = paragraphs.get(paragraphIndex);
			
			speak(text, TextToSpeech.QUEUE_FLUSH, false);
			
			showPauseIcons();
			
			return true;
		}
		
		return false;
	}
	
	/**
	 * Save the progress when an item that is playing in the playlist is closed
	 */
	public void stopPlayback() {
		
		// Stop any further speech
		if(tts != null) {
			tts.stop();
		}
		
		// Saves the progress on the playlist level
		if(activity != null && !StringUtils.isEmpty(currentUrlId)) {
			// Writes the same value used when the last paragraph finishes, so a closed item counts
			// as fully spoken and is skipped by playNextItem.
			ArticleUtils.saveSpeechProgress(activity, 1000, currentUrlId);
		}
		
		if(playlistListener != null && !StringUtils.isEmpty(currentUrlId)) {
			playlistListener.updateProgress(currentUrlId, 100, paragraphIndex);
		}
	}
	
	public boolean autoAdvance =false;
	
	/**
	 * Stops TTS and shuts the notification
	 */
	public void shutdown() {
		
		/* Remove the notification */
		removeNotification();
		
		/* Stop playlist */
		
		if(activity != null) {
			activity.unbindPlaybackService();
			activity.finish();
		}	
		
		// Cleared only after the notification is removed, since removeNotification depends on it.
		instance = null;
		
		stopSelf();
	}
	
	/**
	 * Just takes it down completely
	 */
	public void removeNotification() {
		NotificationManager mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		// Dereferences instance, so this must run before shutdown sets it to null.
		instance.stopForeground(true);
		mNotificationManager.cancel(notificationId);
		autoAdvance = false;
	}
	
	/**
	 * Drops the reference to the speech engine
	 */
	public void releaseTts() {
		tts = null;
	}
	
	/**
	 * Returns the speech engine
	 * @return
	 */
	public TtsEngine getTts() {
		return tts;
	}
	
	public void initTts() {
		// Only creates an engine when none exists; releaseTts drops the reference without shutting
		// the engine down.
		if(tts == null) {
			ttsState = TtsInitState.REQUESTED;
			tts = TtsEngine.create(this, this);
		}
	}
	
	public ArticleRef getNextItem(String startUrlId) {
		Vector<ArticleRef> items = ArticleUtils.loadPlaylist(this);
		
		int size = items.size();
		
		for(int i  = 0; i < size; ++i) {
			
			ArticleRef ref = items.get(i);
			
			// Returns null both when startUrlId is the last entry and when it is not in the playlist
			// at all. With 3 items, a match at i = 1 returns items[2] and a match at i = 2 returns
			// null.
			if(ref.urlId.equals(startUrlId)) {
				
				// It is the last item in the list so return null
				if(i == --size) {
					return null;
				}			
				
				return items.get(++i);
			}
		}
		
		return null;
	}
	
	/**
	 * Advance to the next item, skipping items whose speech has already completed
	 */
	private void playNextItem() {
		ArticleRef nextItem = getNextItem(currentUrlId);
		
		if(nextItem != null) {
			
			// Skip the item if its speech has already completed
			if(ArticleUtils.isSpeechComplete(activity, nextItem.urlId)) {
				currentUrlId = nextItem.urlId;
				playNextItem();
			}
			else {
				// Update the footer
				currentItem = nextItem;
				// Assumes an attached activity when moving to an item not yet spoken.
				activity.playingUrlId = currentItem.urlId;
				
				setCurrentItem(nextItem);
				
				loadItem(nextItem);
				
				activity.playlistAdapter.notifyDataSetChanged();
			}
		}
		else {
			speaking = false;
			showPlayButton();
			
			// Remove the notification for autoplay mode
			if(autoAdvance) {
				shutdown();
				autoAdvance = false;
			}
		}
	}
	
	private void setCurrentItem(ArticleRef ref) {
		paragraphIndex = 0;
		
		if(paragraphs != null) {
			paragraphs.clear();
		}
		
		this.currentItem = ref;
		
		if(autoAdvance) {
			showNotification(false, false);
			updateProgress(0);
		}
		
		// Now update the footer to show the next article
		updateFooter();
	}
	
	public ArticleRef getPreviousItem(String startUrlId) {
		Vector<ArticleRef> items = ArticleUtils.loadPlaylist(this);
				
		int size = items.size();
		
		for(int i  = 0; i < size; ++i) {
			
			ArticleRef ref = items.get(i);
			
			if(ref.urlId.equals(startUrlId)) {
				
				// Wrap around to the last item when at the start of the list
				try {
					// The first entry wraps to the last: with 3 items, a match at i = 0 returns
					// items[2]. An empty or changed list falls into the catch and gives null.
					if(i == 0) {
		        		
						return items.get(--size);
		        	}
					else {
					    return items.get(--i);
					}
				} catch (Exception e) {
					return null;
				}
			}
		}
		
		return null;
	}
	
	private void playPreviousItem() {
		currentItem = getPreviousItem(currentUrlId);
		
		if(currentItem != null) {
			
			if(activity != null) activity.playingUrlId = currentItem.urlId;
			
			setCurrentItem(currentItem);
			
			loadItem(currentItem);
			
			if(activity != null) activity.playlistAdapter.notifyDataSetChanged();
		}
		else {
			speaking = false;
			showPlayButton();
			
			// Remove the notification for autoplay mode
			if(autoAdvance) {
				shutdown();
				autoAdvance = false;
			}
		}
	}
	
	/**
	 * Fetches the app tracker; the event details are not sent
	 * @param screen
	 * @param screenCategory
	 * @param screenAction
	 * @param screenLabel
	 * @param screenValue
	 */
	private void trackEvent(String screen, String screenCategory,
			String screenAction, String screenLabel, int screenValue) {
		
		CyraTixApplication application = (CyraTixApplication) getApplication();
		application.getTracker(CyraTixApplication.TrackerId.APP_TRACKER);
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}
	
	
	@SuppressLint("WrongConstant")
	@Override
	public void onCreate() {
		
		initTts();
		
		closeReceiver = new CloseReceiver();
		registerReceiver(closeReceiver, 
				new IntentFilter("com.cyratix.notification.close"), Context.RECEIVER_NOT_EXPORTED);

		playPauseReceiver = new PlayPauseReceiver();
		registerReceiver(playPauseReceiver, 
				new IntentFilter("com.cyratix.notification.playpause"), Context.RECEIVER_NOT_EXPORTED);
		
		nextReceiver = new NextReceiver();
		registerReceiver(nextReceiver, 
				new IntentFilter("com.cyratix.notification.next"), Context.RECEIVER_NOT_EXPORTED);
		
		previousReceiver = new PreviousReceiver();
		registerReceiver(previousReceiver, 
				new IntentFilter("com.cyratix.notification.previous"), Context.RECEIVER_NOT_EXPORTED);
		
		// May be null, which playTransition treats as no transition sound.
		mediaPlayer = MediaPlayer.create(this, R.raw.play_transition);
				
	}
	
	@Override
	  public void onDestroy() {
		
		// Shuts down speech before the receivers go, and the transition player is released last.
		shutdownTts();  
		
		if(closeReceiver != null) 
		      unregisterReceiver(closeReceiver);
		    
		if(playPauseReceiver != null) 
			unregisterReceiver(playPauseReceiver);
		
		if(nextReceiver != null) {
			unregisterReceiver(nextReceiver);
		}
		
		if(previousReceiver != null) {
			unregisterReceiver(previousReceiver);
		}
		
		if(mediaPlayer != null) {
			mediaPlayer.release();
		}
		
		super.onDestroy();
	  }
	
	@Override
	public void onInit(int status) {
		if(status == TextToSpeech.SUCCESS) {
			ttsState = TtsInitState.INIALIZED;
			// The completion listener is attached only on success, but the playlist listener hears
			// about every result.
			tts.setOnUtteranceCompletedListener(this);
		}
		else if(status == TextToSpeech.ERROR) {
			ttsState = TtsInitState.ERROR;
			Toast.makeText(this, R.string.tts_initerror, Toast.LENGTH_LONG).show();
		}
		
		if(playlistListener != null) {
			playlistListener.onPlaylistServiceReady(status, position);
		}
	}
	
	/**
	 * Moves on to the next paragraph when one finishes, or to the next item at the end of the article
	 */
	@Override
	public void onUtteranceCompleted(String utteranceId) {
		
		// Consumes exactly one completion after a stop request, so the next completion from a real
		// paragraph is handled normally.
		if(ignoreUtterance) {
			ignoreUtterance = false;
			return;
		}
		
		if("stopspeak".equals(utteranceId)) {
			ignoreUtterance = false;
			return;
		}
		
		if("playlistspeak".equals(utteranceId) || "psspeak".equals(utteranceId)) {
			
			// skipParagraph has already moved paragraphIndex and started the new paragraph, so the
			// completion of the interrupted one must not move it again.
			if(!skipPending) {
				// Pre-increment: paragraphIndex itself advances here, before the bounds check, so
				// it can end up equal to paragraphs.size() at the end of the article.
				int nextIndex = ++paragraphIndex;
				
				if(paragraphs != null && nextIndex < paragraphs.size()) {
					ArticleUtils.saveSpeechProgress(activity, paragraphIndex, currentUrlId);
					
					int readPer = ArticleUtils.computeReadPercent(paragraphIndex, paragraphs);
					
					recordProgress(readPer);
					
					playlistListener.onParagraphUpdated(readPer, paragraphIndex, currentUrlId);
					
					updateProgress(readPer);
					
					speak(paragraphs.get(paragraphIndex), TextToSpeech.QUEUE_FLUSH, false);
				}
				else if(paragraphs != null && paragraphIndex >= paragraphs.size()) {
					// The article is done so save it as complete and move on
					ArticleUtils.saveSpeechProgress(activity, 1000, currentUrlId);
					
					recordProgress(100);
					
					playlistListener.updateProgress(currentUrlId, 100, paragraphIndex);
					
					updateProgress(100);
					
					playTransition(true);
				}
			}
			else {
				// A skipped paragraph finished, so ignore it once
				skipPending = false;
			}
		}
	}
	
	/**
	 * Stop any speech that is playing
	 * @return
	 */
	public boolean stopSpeech() {
		// Always returns true.
		speak("", TextToSpeech.QUEUE_FLUSH, true);
		
		speaking = false;
		
		showPlayIcons();
		
		return true;
	}
	
	/**
	 * Skips to the next paragraph, or to the next item after the last paragraph
	 */
	public void skipParagraph() {
		
		if(paragraphs != null) {
			
			if(++paragraphIndex < paragraphs.size()) {
				ArticleUtils.saveSpeechProgress(activity, paragraphIndex, currentUrlId);
				
				// When paused, only the index and saved progress move; speech restarts from the
				// new paragraph only if the engine is currently speaking.
				if(tts != null && tts.isSpeaking()) {
					skipPending = true;
					tts.stop();
					speak(paragraphs.get(paragraphIndex), TextToSpeech.QUEUE_FLUSH, false);
				}
				
				int readPer = ArticleUtils.computeReadPercent(paragraphIndex, paragraphs);
				
				recordProgress(readPer);
				
				playlistListener.onParagraphUpdated(readPer, paragraphIndex, currentUrlId);
				
				updateProgress(readPer);
			}
			else if(paragraphIndex >= paragraphs.size()) {
				// Past the last paragraph the item is read; the bar is reset to 0 before
				// stopPlayback saves the item as finished and the next item starts.
				recordProgress(100);
				
				updateProgress(0);
				
				stopPlayback();
				
				playTransition(true);
			}
		}
	}
	
	/**
	 * It CATERS for both the main view and the expandable on
	 * @param paused
	 */
	public void showNotification(final boolean paused, boolean recreateNotification) {
		
		if(notificationViews == null) {
			notificationViews = new RemoteViews(getPackageName(), R.layout.playlist_notification);
		}
		
		if(expandedNotificationViews == null) {
			expandedNotificationViews = new RemoteViews(getPackageName(), R.layout.playlist_notification_expandable);
		}
			
		  int piFlags = ArticleUtils.getPendingIntentFlags();
		
		  // All PendingIntents share request code 0; they stay distinct only because their actions
		  // differ, and those action strings must match the filters registered in onCreate.
		  PendingIntent piClose = PendingIntent.getBroadcast(
	              this, 0, new Intent("com.cyratix.notification.close"), piFlags);

		  // The close view
	      notificationViews.setOnClickPendingIntent(R.id.closeNotification, piClose);

	      // Expandable view
	      expandedNotificationViews.setOnClickPendingIntent(R.id.closeNotification, piClose);

	      // Previous button
	      PendingIntent piPrevious = PendingIntent.getBroadcast(
	              this, 0, new Intent("com.cyratix.notification.previous"), piFlags);
	      expandedNotificationViews.setOnClickPendingIntent(R.id.previous, piPrevious);
	      
	      // Next button
	      PendingIntent piNext = PendingIntent.getBroadcast(
	              this, 0, new Intent("com.cyratix.notification.next"), piFlags);
	      
	      notificationViews.setOnClickPendingIntent(R.id.next, piNext);
	      expandedNotificationViews.setOnClickPendingIntent(R.id.next, piNext);
	      
	      // The Main toggle view
	      PendingIntent piPlayPause = PendingIntent.getBroadcast(
	              this, 0, new Intent("com.cyratix.notification.playpause"), piFlags);
	      
	      notificationViews.setOnClickPendingIntent(R.id.play_pause, piPlayPause);
	      expandedNotificationViews.setOnClickPendingIntent(R.id.play_pause, piPlayPause);
	      
	      if(paused) {
	    	showPlayIcons();  
	      }
	      else {
	    	  showPauseIcons();
	      }
	      
	      NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
	      .setSmallIcon(R.drawable.ic_notif_playlist)
	      .setAutoCancel(false)
	      .setContent(notificationViews) // This sets only the regular notification
	      .setOngoing(true)
	      .setChannelId("ps_playlist");
	      
	      int version = Build.VERSION.SDK_INT;
	      
	      Intent resultIntent = new Intent(this, UrlDisplayActivity.class);
		  resultIntent.putExtra("customCall", true);

		  Intent playlistIntent = new Intent(this, PlaylistActivity.class);
		
		  // Create the TaskStackBuilder and add the intent, which inflates the back stack
		  TaskStackBuilder stackBuilder = TaskStackBuilder.create(this);
		  // Builds a back stack of UrlDisplayActivity under PlaylistActivity for the tap on the
		  // notification.
		  stackBuilder.addNextIntent(resultIntent);
		  stackBuilder.addNextIntent(playlistIntent);
		  
		  // From API 31 a PendingIntent needs an explicit mutability flag, so FLAG_MUTABLE is used
		  // there instead of FLAG_UPDATE_CURRENT.
		  int piFlagsMore = version >= Build.VERSION_CODES.S ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_UPDATE_CURRENT;
		  
		  // Get the PendingIntent containing the entire back stack
		  PendingIntent resultPendingIntent =
		          stackBuilder.getPendingIntent(0, piFlagsMore);
		  
		  builder.setContentIntent(resultPendingIntent);
		  
		  builder.setPriority(Notification.PRIORITY_DEFAULT);
	      
	      notification = builder.build();
	      
	      // Adding the big notification view
	      notification.bigContentView = expandedNotificationViews;
	            
	      // Handler posts on the main looper run in order, so the views are filled before the
	      // updateNotification post below calls startForeground.
	      new Handler(Looper.getMainLooper()).post(new Runnable() { 
		      public void run() {
		          // code that needs to be run on UI thread
		    	  updateNotificationContent();
		      }
		    }); 
	      
	      updateNotification(recreateNotification);
	}
	
	Notification notification = null;
	
	boolean foreground = false;
	
	/**
	 * This setups up the current play back body for the playlist
	 */
	public void parseArticle(Document document, String title) {

		AbstractCollection<org.jsoup.nodes.Element> paras = document.select(".articlepara");
		
		if(paras != null && !paras.isEmpty()) {
			
				List<String> paragraphs = new ArrayList<String>();
				
				String cleanedTitle = ReadingTimeCalculator.cleanText(title);
				
				if(!StringUtils.isEmpty(cleanedTitle)) {
					// The cleaned title is spoken first, so saved paragraph indexes count the
					// title as index 0 when it is not empty.
					paragraphs.add(cleanedTitle); // Add the title explicitly as the first item for read
				}

				for(org.jsoup.nodes.Element element : paras) {
					String paragraph = element.text();
					
					if(!StringUtils.isEmpty(paragraph)) {
						// Pipe characters are stripped from every paragraph before it is spoken.
						paragraphs.add(paragraph.replace("|", ""));
					}
				}
				
				this.paragraphs = paragraphs;
				
				// May be empty when the title is blank and every paragraph is empty.
				if(!paragraphs.isEmpty()) {
					
					// Check the progress to trigger
					paragraphIndex = ArticleUtils.getSpeechProgress(activity, currentUrlId, true);
					
					int startIndex = 0;
					
					// Guarantee that the paragraphIndex does not go over the number
					if(paragraphIndex > 0 && paragraphIndex < paragraphs.size()) {
						startIndex = paragraphIndex;
					}
					paragraphIndex = startIndex;
					
					// Call the callback where you can reseek to the right position
					int readPer = startIndex == 0 ? 0 : ArticleUtils.computeReadPercent(startIndex, paragraphs);
					
					// Call the initial method
					playlistListener.onParagraphChanged(currentUrlId, readPer);
					
					updateProgress(readPer); // This is for setting the notification progress
					
					// Start speaking from the saved paragraph
					speak(paragraphs.get(startIndex), TextToSpeech.QUEUE_FLUSH, false);					
				}
				else {
					// No usable paragraphs: silence any current speech and move on to the next
					// playlist item.
					speak("", TextToSpeech.QUEUE_FLUSH, true);
					
					playTransition(true);
				}
			}
			
			else {
				speak("", TextToSpeech.QUEUE_FLUSH, true);
				
				playTransition(true);
			}
	}
	
	/**
	 * Loads the file from disk for the URL
	 * @param ref
	 */
	public void loadItem(ArticleRef ref) {
		
		// The url id of the item being played
		currentUrlId = ref.urlId;
				
		// Reads currentItem.urlId rather than ref.urlId, so callers must set currentItem to ref first,
		// as playItem and setCurrentItem do.
		File file = StorageFiles.findArticleFile(currentItem.urlId, getApplicationContext());
		
		// A missing file skips forward through the playlist recursively; at the last item it
		// returns without speaking or updating the notification.
		if(file == null) {
			
			ArticleRef nextItem = getNextItem(currentItem.urlId);
			
			// There is no article. So take off
			if(nextItem == null) {
				return;
			}
			else {
				// Advance to the next item
				setCurrentItem(nextItem);
				
				loadItem(nextItem);
				
				return;
			}
		}
		
		FileInputStream is = null;
		InputStreamReader isr = null;
		String content = "";
		
		try {
			is = new FileInputStream(file);
			isr = new InputStreamReader(is);
			
			char[] buffer = new char[100];
			
			int charsRead = -1;
			
			// Reads in 100-char chunks until read returns -1; an IOException leaves content with
			// whatever was read so far, possibly empty.
			while((charsRead = isr.read(buffer)) > 0) {
				content += String.copyValueOf(buffer, 0, charsRead);
				buffer = new char[100]; // Reinstantiating buffer to clear bits
			}
			
			isr.close();
		} catch (IOException e) {
		};
		
		// Load parsed html and pass it onto the TTS
		try {
			Document document = Jsoup.parse(content);
			parseArticle(document, ref.title);
		} catch (Exception e) {
		}
	}
}
