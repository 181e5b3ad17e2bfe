/*
 * Plays the phone-side alert for TrackrService, either as a looping alarm-stream sound or as a
 * repeating vibration. The outer class holds the service and forwards calls to a private
 * MediaPlayerManager, which owns the MediaPlayer, the vibrator and the volume key. The expected
 * order is bind to load and prepare a sound, then startAlert and stopAlert any number of times,
 * then unbind to release the player and drop the service. Start and stop report ringing changes
 * back to the service through onPhoneRinging and onPhoneNoLongerRinging.
 */
package com.tallelor.trackr;

import android.content.ContentResolver;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import com.tallelor.common.Log;
import com.tallelor.itemtracker.ItemtrackerApplication;
import com.tallelor.itemtracker.R;

import java.io.IOException;

public class TrackrAlertManager
{
    private static final String LOG_TAG = "TrackrAlertManager";

    private final MediaPlayerManager mediaPlayerManager;

    public interface Factory
    {
        TrackrAlertManager getInstance( VolumeManager volumeManager );
    }

    private TrackrService trackrService;

    TrackrAlertManager(VolumeManager volumeManager, final TrackrService trackrService)
    {
        this.trackrService = trackrService;
        mediaPlayerManager = new MediaPlayerManager( volumeManager );
    }

    void setMediaPlayer(MediaPlayer mediaPlayer){
        mediaPlayerManager.setMediaPlayer(mediaPlayer);
    }

    public void bind()
    {
        // Builds an android.resource URI whose authority is the app package and whose single path
        // segment is the raw resource id in decimal, a form MediaPlayer.setDataSource can open.
        Uri defaultAlertUri = new Uri.Builder().scheme(ContentResolver.SCHEME_ANDROID_RESOURCE).authority(
                ItemtrackerApplication.Companion.getPACKAGE_NAME()).appendPath(Integer.toString(R.raw.ph_sfx_007_shortened)).build();
        bind( defaultAlertUri );
    }

    protected void bind( final Uri alertUri )
    {
        try
        {
            setupMediaPlayer( trackrService, alertUri );
        }
        catch( IOException e )
        {
            // A failure is only logged. oldAlarmUri is then not updated, so a later bind with the
            // same URI tries again.
            Log.w(LOG_TAG, "Failed to set up media player.");
        }
    }

    synchronized boolean startAlert( final boolean vibrateModeEnabled )
    {
        return mediaPlayerManager.startPlayback( vibrateModeEnabled );
    }

    void setupMediaPlayer(Context context, final Uri alertSoundUri) throws IOException{
        mediaPlayerManager.setup( context, alertSoundUri );
    }

    public void unbind()
    {
        mediaPlayerManager.release();
        trackrService = null;
    }

    void stopAlert()
    {
        mediaPlayerManager.stopPlayback();
    }

    TrackrService getService(){
        return trackrService;
    }

    private class MediaPlayerManager implements MediaPlayer.OnErrorListener
    {
        private MediaPlayer mediaPlayer;
        /**
         * The last URI handed to the player; setup compares against it to skip reloading the same
         * sound.
         */
        Uri oldAlarmUri;
        private boolean isVibrateMode = false;
        /**
         * Key returned by acquireMaxVolume, held while playing and handed back to releaseMaxVolume
         * on stop.
         */
        private int volumeManagerKey;
        private Vibrator vibrator;
        private boolean isPlaying = false;
        private final VolumeManager volumeManager;


        MediaPlayerManager(VolumeManager volumeManager) {
            this.volumeManager = volumeManager;
        }

        /**
         * An injected player goes through configureMediaPlayer only when setup resets it.
         */
        private void setMediaPlayer(MediaPlayer mediaPlayer){
            this.mediaPlayer = mediaPlayer;
        }

        private void configureMediaPlayer() {
            Log.v(LOG_TAG, "MediaPlayerManager.configureMediaPlayer()");
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            mediaPlayer.setLooping(true);
        }

        /**
         * Safe to call more than once
         *
         * @param context
         *            scope for MediaPlayer
         * @param oldAlarmUri
         *            Which sound to use as alarm
         *
         * @throws java.io.IOException
         *             if the data source cannot be set
         */
        public synchronized void setup(Context context, final Uri oldAlarmUri) throws IOException {
            Log.v(LOG_TAG, "MediaPlayerManager.setup(..., " + oldAlarmUri + ")");
            // A null URI or the URI already loaded returns at once, so repeated calls keep the
            // current player untouched.
            if(oldAlarmUri != null && !oldAlarmUri.equals(this.oldAlarmUri)){

                if (mediaPlayer == null) {
                    mediaPlayer = new MediaPlayer();
                    configureMediaPlayer();
                }
                else {
                    // reset returns a used player to its idle state, which setDataSource requires;
                    // configureMediaPlayer runs again so the alarm stream and looping apply to the
                    // reloaded player.
                    mediaPlayer.reset();
                    configureMediaPlayer();
                }
                mediaPlayer.setOnErrorListener(this);
                mediaPlayer.setDataSource(context, oldAlarmUri);
                mediaPlayer.prepareAsync();
                this.oldAlarmUri = oldAlarmUri;
            }
        }

        synchronized boolean startPlayback( final boolean vibrateModeEnabled )
        {
            Log.v(LOG_TAG,
                  "MediaPlayerManager.startPlayback(), isPlaying: " + isPlaying + " isVibrateModeEnabled: " +
                          vibrateModeEnabled);

            // The vibrate flag is stored on every call, even while already playing, and
            // stopPlayback uses the latest value to choose between cancelling vibration and
            // pausing the player.
            isVibrateMode = vibrateModeEnabled;
            // While ringing, a second call returns false and neither acquires volume again nor
            // notifies the service twice.
            if( !isPlaying )
            {
                isPlaying = true;

                volumeManagerKey = volumeManager.acquireMaxVolume();
                mediaPlayer.setVolume( 1, 1 );
                if( isVibrateMode )
                {
                    vibrator = (Vibrator) trackrService.getSystemService( Context.VIBRATOR_SERVICE );
                    // The pattern starts at once, vibrates for 20 ms, and repeat index 0 loops it
                    // until stopPlayback cancels it.
                    vibrator.vibrate(new long[]{0L, 20L}, 0);
                } else
                {
                    mediaPlayer.start();
                }

                trackrService.onPhoneRinging();
                return true;
            }

            return false;
        }

        synchronized void stopPlayback()
        {
            Log.v(LOG_TAG, "MediaPlayerManager.stopPlayback(), isPlaying: " + isPlaying);
            if( isPlaying )
            {
                isPlaying = false;

                if( isVibrateMode && vibrator != null )
                {
                    vibrator.cancel();
                } else
                {
                    // Seeking to the start before pausing makes the next start play the sound from
                    // its beginning instead of where it stopped.
                    mediaPlayer.seekTo( 0 );
                    mediaPlayer.pause();
                }

                trackrService.onPhoneNoLongerRinging();
                volumeManager.releaseMaxVolume( volumeManagerKey );
            }
        }

        synchronized void release()
        {
            Log.v(LOG_TAG, "release()");

            if( mediaPlayer != null )
            {
                if( isPlaying )
                {
                    // Stopping first releases the volume key and tells the service ringing ended
                    // before the player goes away.
                    stopPlayback();
                }
                mediaPlayer.release();
                // Nulling the field lets a later setup with a new URI create a fresh player.
                mediaPlayer = null;
            }
        }

        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            Log.e(LOG_TAG, "MediaPlayer error: " + what + ", " + extra);
            return false; // Force invocation of OnCompletionListener
        }
    }
}
