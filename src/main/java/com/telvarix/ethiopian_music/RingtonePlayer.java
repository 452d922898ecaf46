/*
 * Drives one in-app audio player bound to a supplied layout. play() tears down any earlier
 * MediaPlayer, shows the title and artwork, and prepares the URL asynchronously; once preparation
 * completes, the controls are enabled and playback starts. The play/pause button, the seek bar and
 * a one-second CountDownTimer all share the single mediaplayer field, so each acts on whichever
 * track play() last created. loadTimer() reads the duration, so it needs a prepared player; it
 * also installs the completion listener that sets isCompleted, which the button then uses to
 * restart a finished track. stop() and destroyMediaPlayer() are the outside ways to halt playback,
 * and destroy also cancels the timer and nulls the player.
 */
package com.telvarix.ethiopian_music;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.wang.avi.AVLoadingIndicatorView;

import java.io.File;
import java.io.IOException;

public class RingtonePlayer {

    /**
     * Moves the seek bar forward; replaced on each loadTimer() call and cancelled on completion
     * and in destroyMediaPlayer().
     */
    CountDownTimer countDownTimer;
    /**
     * Null before the first play() and after destroyMediaPlayer(); every play() call creates a new
     * instance.
     */
    MediaPlayer mediaplayer;
    /**
     * Last toast shown, kept so that a new message cancels the previous one instead of queuing
     * behind it.
     */
    Toast toast;

    private Context context;
    private View view;
    private SeekBar seekBar;
    private TextView textViewPlayerTitle;
    private ImageView imageViewPlayerButton, imageViewProfileImg;
    private AVLoadingIndicatorView avLoadingIndicatorView;
    /**
     * Set by the completion listener and cleared by play() and startPlaying(); while true, a
     * button click restarts the track and reinstalls the timer instead of toggling pause.
     */
    private boolean isCompleted = false;

    /**
     * Set by destroyMediaPlayer() and cleared by play() right after its own destroy call;
     * onPrepared starts playback only while it is false.
     */
    boolean isMediaPlayerDestroyed = false;

    /**
     * Binds to an already inflated view; the controls start disabled until a track is prepared.
     */
    public RingtonePlayer(final Context context, final View view) {
        this.context = context;
        this.view = view;
        loadView();
    }

    /**
     * Looks up the player widgets in the layout and wires the button and seek bar listeners; runs
     * once, from the constructor.
     */
    private void loadView() {

        // Get control
        seekBar = (SeekBar) view.findViewById(R.id.seekBar2);
        textViewPlayerTitle = (TextView) view.findViewById(R.id.textViewPlayerTitle);
        // Selecting the title lets it scroll when the layout gives it marquee ellipsizing.
        textViewPlayerTitle.setSelected(true);
        imageViewPlayerButton = (ImageView) view.findViewById(R.id.imageViewPlayerBtn);
        imageViewProfileImg = (ImageView) view.findViewById(R.id.imageViewProfileImg);
        avLoadingIndicatorView = (AVLoadingIndicatorView) view.findViewById(R.id.playerAvLoadingIndicator);

        // Disable views
        disableViews();


        // Button frame play, stop, seek event
        imageViewPlayerButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A completed player plays from the beginning on start(), and loadTimer() runs
                // again because the completion listener cancelled the previous timer.
                if(isCompleted) {
                    if(mediaplayer != null) {
                        startPlaying();

                        loadTimer();

                    }
                } else {
                    // Otherwise the button toggles between pause and resume, based on the player's
                    // live state.
                    if (mediaplayer.isPlaying()) {
                        pause();
                    } else {
                        startPlaying();
                    }
                }
            }
        });

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Seeks only on user drags, and only while playing; the timer's own setProgress
                // calls arrive with fromUser false, so they don't feed back into seekTo. Progress
                // is in milliseconds, since setMax receives the duration.
                if(mediaplayer.isPlaying() && fromUser) {
                    mediaplayer.seekTo(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

    }

    /**
     * Shows the bundled ring drawable at once, then replaces it with the image loaded through the
     * shared Volley ImageLoader from Config.DOMAIN_URL plus imagePath; on a load error the default
     * image stays.
     */
    private void setProfileImage(String imagePath) {
        try {

            // Set default image
            imageViewProfileImg.setImageResource(R.drawable.ring);

            ImageLoader imageLoader = AppSingleton.getInstance(context).getImageLoader();
            String url = Config.DOMAIN_URL + imagePath;
            imageLoader.get(url, new ImageLoader.ImageListener() {
                @Override
                public void onErrorResponse(VolleyError error) {

                }

                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {

                    // Volley can first call this with a null bitmap while the request is still in
                    // flight, so only a real bitmap replaces the default.
                    if(response.getBitmap() != null) {
                        imageViewProfileImg.setImageBitmap(response.getBitmap());
                    }
                }
            });

        } catch (Exception e) {}
    }

    /**
     * Reads the icon named after the title from the icons folder under Config.RINGTONE_PATH on
     * external storage; for title X the file is RINGTONE_PATH + "/icons/X" + ICON_EXTENSION. Falls
     * back to the ring drawable when no such file exists.
     */
    private void setLocalIcon(String title) {

        try {

            File sdCardRoot = Environment.getExternalStorageDirectory();
            File ringtoneIcon = new File(sdCardRoot, Config.RINGTONE_PATH + "/icons/" + title + Config.ICON_EXTENSION);

            if(ringtoneIcon.exists()) {
                Bitmap bitmap =
                        BitmapFactory.decodeFile(ringtoneIcon.getAbsolutePath());
                imageViewProfileImg.setImageBitmap(bitmap);
            } else {
                imageViewProfileImg.setImageResource(R.drawable.ring);
            }

        } catch (Exception e) {}
    }

    private void showLoading(boolean value) {
        if(value) {
            avLoadingIndicatorView.setVisibility(View.VISIBLE);
        } else {
            avLoadingIndicatorView.setVisibility(View.GONE);
        }
    }

    public void play(String url, String title, String imagePath) {

        isCompleted = false;

        // Show play button
        imageViewPlayerButton.setImageResource(R.drawable.player_play_btn);

        // Set title
        textViewPlayerTitle.setText(title);

        // A url equal to imagePath is treated as a stored ringtone whose icon is read from
        // storage; otherwise imagePath is fetched from the server.
        if(url.equals(imagePath)) {
            setLocalIcon(title);
        } else {
            setProfileImage(imagePath);
        }

        // The spinner stays up until onPrepared, onError or a setup exception hides it.
        showLoading(true);

        // kill player first, playing, paused or still preparing
        destroyMediaPlayer();
        // Cleared so the new track starts once prepared, even after an earlier stop or destroy.
        isMediaPlayerDestroyed = false;

        // Reset
        disableViews();

        mediaplayer = new MediaPlayer();
        mediaplayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

        // play mediaplayer
        try {

            // Exceptions from setDataSource or prepareAsync are reported as a toast; the listeners
            // below are still attached afterwards.
            mediaplayer.setDataSource(url);
            mediaplayer.prepareAsync();

        } catch (IllegalArgumentException e) {
            errorDetect(e.getMessage());
        } catch (SecurityException e) {
            errorDetect(e.getMessage());
        } catch (IllegalStateException e) {
            errorDetect(e.getMessage());
        } catch (IOException e) {
            errorDetect(e.getMessage());
        } catch (Exception e) {
            errorDetect(e.getMessage());
        }

        // On preparation the controls are enabled, the button shows pause, the seek bar range
        // becomes the duration in ms and the timer starts.
        mediaplayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mediaPlayer) {

                enableViews();

                if(!isMediaPlayerDestroyed) {
                    mediaplayer.start();
                }

                // Set pause image
                imageViewPlayerButton.setImageResource(R.drawable.pause_btn); // pause button

                // set max
                seekBar.setMax(mediaPlayer.getDuration());

                loadTimer();

                //Stop progress bar
                showLoading(false);
            }
        });

        mediaplayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                showLoading(false);
                // Returning false makes MediaPlayer go on to call the completion listener, if one
                // is set.
                return false;
            }
        });

    }

    /**
     * Hides the spinner and shows the exception message as a toast.
     */
    private void  errorDetect(String errorMessage) {
        showLoading(false);
        showToastMessage(errorMessage);
    }

    private void loadTimer() {

        // Ticks every 1000 ms and copies the player position in ms onto the seek bar. Each call
        // replaces the countDownTimer field with a new timer, after stopping the one it held.
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        // The countdown length is the track duration, so one run spans the whole track; a 30000 ms
        // track gets about 30 ticks.
        countDownTimer = new CountDownTimer(mediaplayer.getDuration(), 1000) {

            @Override
            public void onTick(long millisUntilFinished) {
                seekBar.setProgress(mediaplayer.getCurrentPosition());
            }

            @Override
            public void onFinish() {
                // At the end of a run, the timer restarts itself while the track is playing or
                // paused past 1 ms, so a paused track keeps its seek bar updates.
                boolean isPaused = !mediaplayer.isPlaying() && (mediaplayer.getCurrentPosition() > 1);
                if (mediaplayer.isPlaying() || isPaused)
                    countDownTimer.start();
            }
        };
        countDownTimer.start();

        // Completion resets the seek bar, flags the track as finished so the next click restarts
        // it, and stops the timer.
        mediaplayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                seekBar.setProgress(0);
                isCompleted = true;
                imageViewPlayerButton.setImageResource(R.drawable.player_play_btn);
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
            }
        });

    }

    /**
     * A playing player is only stopped. Otherwise it is destroyed. Either way the controls stay
     * disabled until play() prepares a track, since a stopped player can't start again.
     */
    public void stop() {
        try {

            if (mediaplayer != null) {
                // The controls are turned off before the player is touched, so they stay off even
                // if the stop call throws.
                disableViews();
                if (mediaplayer.isPlaying())
                    mediaplayer.stop();
                else
                    destroyMediaPlayer();
            }

        } catch (Exception e) { }
    }

    /**
     * Pauses only a playing player and switches the button to the play image; a null or idle
     * player is left as is.
     */
    public void pause() {
        try {

            if (mediaplayer != null && mediaplayer.isPlaying()) {
                mediaplayer.pause();
                imageViewPlayerButton.setImageResource(R.drawable.player_play_btn);
            }

        } catch (Exception e) { }
    }

    /**
     * Shared by the button's resume and restart paths; clearing isCompleted makes the next click
     * toggle pause again.
     */
    private void startPlaying() {
        enableViews();
        mediaplayer.start();
        imageViewPlayerButton.setImageResource(R.drawable.pause_btn);
        isCompleted = false;
    }

    /**
     * With both controls disabled, no click or drag reaches a player that is absent, preparing or
     * stopped.
     */
    private void disableViews() {
        seekBar.setEnabled(false);
        imageViewPlayerButton.setEnabled(false);
    }

    private void enableViews() {
        seekBar.setEnabled(true);
        imageViewPlayerButton.setEnabled(true);
    }

    /**
     * Cancelling the previous toast means that rapid messages replace each other instead of
     * stacking up.
     */
    private void showToastMessage(String msg) {
        if(toast != null) {
            toast.cancel();
        }
        toast = Toast.makeText(context, msg, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Stops the seek bar timer and releases the player, whatever its state, so no tick or
     * callback reaches it afterwards.
     */
    public void destroyMediaPlayer() {
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
        if(mediaplayer != null) {
            // stop() is called only while playing; release() then frees the player in any state,
            // and nulling the field makes stop() and pause() skip it.
            if (mediaplayer.isPlaying()) {
                mediaplayer.stop();
            }
            mediaplayer.release();
            mediaplayer = null;
        }

        // Set even when no player existed.
        isMediaPlayerDestroyed = true;
    }

}
