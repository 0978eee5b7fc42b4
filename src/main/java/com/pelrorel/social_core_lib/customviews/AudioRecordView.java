/*
 * Hold-to-record voice clip panel. Pressing the record view starts a MediaRecorder that writes AAC
 * in MPEG-4 to this view's file, and a 50 ms timer that fills a progress stripe toward a 60 second
 * limit. Releasing the press, or reaching the limit, calls finishRecording, which stops the
 * recorder one second later. It then either shows the clip length with a play button and enables
 * send, or resets the panel when the clip is too short. Play toggles a MediaPlayer on the same
 * file with a 500 ms countdown timer, and progressExecutor is shared by the record and playback
 * timers, so starting one replaces the other. Send hands the recording id and cancel deletes the
 * file, through listeners set with setListeners; the context must be an Activity, and a
 * BaseActivity for the playback timer.
 */
package com.pelrorel.social_core_lib.customviews;


import com.pelrorel.resources.R;
import android.app.Activity;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.pelrorel.social_core_lib.activities.BaseActivity;
import com.pelrorel.social_core_lib.utils.AppUtils;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class AudioRecordView extends LinearLayout implements View.OnClickListener {

    private OnAudioSendListener sendListener;
    private OnAudioCancelListener cancelListener;

    private TextView
            cancelView,
            sendView,
            recordView,
            holdHintView,
            startTimeView,
            totalTimeView;

    private RelativeLayout upperLeftLayout, stripeWrapperLayout;

    private ImageView playButtonView;

    private View stripeFillView, stripeEmptyView;

    private long recordStartTime = 0;
    private ScheduledExecutorService progressExecutor;
    /**
     * Upper limit of one take in ms; each press resets maxDuration to this value.
     */
    private final long defaultMaxDuration = 60000;
    private long maxDuration = defaultMaxDuration;
    /**
     * Period of the recording timer; the playback timer uses its own 500 ms period.
     */
    private long updateIntervalMs = 50;

    private MediaRecorder recorder;
    private String outputPath;
    /**
     * Created once per view, so every take of this view, including a start-over, writes the same
     * file, and send always reports the same id.
     */
    String recordingId;
    boolean shortRecording = true;

    private MediaPlayer player;
    private boolean playing = false;

    public AudioRecordView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        recordingId = UUID.randomUUID().toString();
        // The path is fixed at construction as <external files dir>/audio/<recordingId>.mp4.
        outputPath = context.getExternalFilesDir(null).getAbsolutePath() + "/audio/";
        outputPath += recordingId + ".mp4";
        setBackgroundColor(getResources().getColor(R.color.white));
        setOrientation(VERTICAL);
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.audio_record_layout, this, true);
        findViews();
        setLabels();
        bindClickListeners();
        bindRecordTouch();

        // Consume all touches so they don't reach the views underneath
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });
    }

    public void setListeners(OnAudioCancelListener cancelListener, OnAudioSendListener sendListener){
        this.cancelListener = cancelListener;
        this.sendListener = sendListener;
    }

    private void findViews() {
        holdHintView = findViewById(R.id.holdToRecord);
        sendView = findViewById(R.id.audioRecSend);
        cancelView = findViewById(R.id.audioRecCancel);
        recordView = findViewById(R.id.record);
        upperLeftLayout = findViewById(R.id.upperLeft);
        stripeWrapperLayout = findViewById(R.id.stripeWrapper);
        totalTimeView = findViewById(R.id.recordAudioTimeTotal);
        stripeFillView = findViewById(R.id.stripeFill);
        stripeEmptyView = findViewById(R.id.stripeEmpty);
        startTimeView = findViewById(R.id.recordAudioTimeStart);
        playButtonView = findViewById(R.id.playButton);
    }

    private void setLabels() {
        holdHintView.setText(AppUtils.translate(getContext(), "hold_to_record"));
        sendView.setText(AppUtils.translate(getContext(), "send5"));
        cancelView.setText(AppUtils.translate(getContext(), "cancel8"));
        recordView.setText(AppUtils.translate(getContext(), "record"));
    }

    @Override
    public void onClick(View v) {
        // Cancel stops any playback, deletes the clip file and then notifies, but all of this
        // happens only when a cancel listener is set.
        if (v.getId() == R.id.audioRecCancel){
            if (cancelListener != null){
                if (playing) {
                    stopPlayback();
                }
                File audioFile = new File(outputPath);
                if (audioFile != null){
                    audioFile.delete();
                }

                cancelListener.onCancel();
            }
        }
        else if (v.getId() == R.id.playButton){
            // playing is set before startPlayback so that stopPlayback, run on completion or by
            // the timer, acts on it; startPlayback clears it again if preparing fails.
            if (!playing){
                playing = true;
                playButtonView.setImageResource(R.drawable.audiorecord_stop);
                startPlayback();
            }
            else{
                playButtonView.setImageResource(R.drawable.audiorecord_play);
                stopPlayback();
            }
        }
        else if (v.getId() == R.id.audioRecSend){
            // Playback is stopped so the player is released before the id is handed to the
            // listener.
            if (playing) {
                stopPlayback();
            }
            sendListener.onSend(recordingId);
        }
    }

    private void bindClickListeners() {
        cancelView.setOnClickListener(this);
        sendView.setOnClickListener(this);
        playButtonView.setOnClickListener(this);
    }

    private void bindRecordTouch() {
        AppUtils.enableTouchFade(sendView);
        AppUtils.enableTouchFade(cancelView);
        AppUtils.enableTouchFade(playButtonView);
        recordView.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // A press starts a new take: send stays disabled until finishRecording accepts the
                // clip, and the stripe and timers are shown while the hint is hidden.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    shortRecording = true;

                    sendView.setEnabled(false);
                    sendView.setTextColor(getResources().getColor(R.color.rec_audio_send_transparent));

                    recordView.setText(AppUtils.translate(getContext(), "release_record"));
                    recordView.setBackgroundColor(getResources().getColor(R.color.rec_audio_button_pressed));
                    upperLeftLayout.setVisibility(View.VISIBLE);
                    stripeWrapperLayout.setVisibility(View.VISIBLE);
                    totalTimeView.setVisibility(View.VISIBLE);
                    startTimeView.setVisibility(View.VISIBLE);
                    playButtonView.setVisibility(INVISIBLE);
                    holdHintView.setVisibility(View.GONE);

                    // Wall-clock start of the take; both timers and finishRecording measure
                    // elapsed time from it.
                    recordStartTime = Calendar.getInstance().getTimeInMillis();
                    // Any timer still running, from playback or an earlier take, is shut down
                    // first; stopPlayback does nothing unless a clip is playing.
                    if (progressExecutor != null && !progressExecutor.isShutdown()) {
                        progressExecutor.shutdown();
                        stopPlayback();
                    }

                    progressExecutor = Executors.newSingleThreadScheduledExecutor();
                    maxDuration = defaultMaxDuration;


                    // The timer starts with no initial delay, before the recorder; if prepare
                    // fails, startRecording shuts it down again.
                    progressExecutor.scheduleWithFixedDelay(recordTimerTask, 0, updateIntervalMs, TimeUnit.MILLISECONDS);

                    startRecording();
                } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                    if (recorder != null) {
                        finishRecording();
                    }
                }
                return true;
            }
        });
    }

    /**
     * The stop is delayed by one second on its own executor, so the recorder keeps capturing for
     * that second after the release or limit.
     */
    private void finishRecording() {
        ScheduledExecutorService ses = Executors.newSingleThreadScheduledExecutor();
        ses.schedule(new Runnable() {
            @Override
            public void run() {
                // The timer stops before the recorder so no stripe update follows the stop.
                progressExecutor.shutdownNow();

                stopRecording();

                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // This includes the one-second delay: a 3000 ms hold gives about 4000 ms,
                        // shown as 0:04.
                        final long timeDiff = Calendar.getInstance().getTimeInMillis() - recordStartTime;
                        Log.d(getClass().getName(), "timeDiff: " + timeDiff);
                        // Recordings of 1.2 seconds or less are not offered for playback
                        if (timeDiff > 1200){
                            shortRecording = false;
                            Calendar diff = Calendar.getInstance();
                            // The elapsed millis are formatted as a date, so 75000 ms reads 1:15;
                            // the minutes field wraps after 59; the format uses UTC so the time
                            // zone offset does not shift it.
                            diff.setTimeInMillis(timeDiff);
                            startTimeView.setText("0:00");
                            totalTimeView.setText(minutesSeconds(diff));

                            recordView.setText(AppUtils.translate(getContext(), "start_over"));
                            startTimeView.setVisibility(INVISIBLE);
                            playButtonView.setVisibility(View.VISIBLE);
                            playButtonView.setImageResource(R.drawable.audiorecord_play);
                            // The clip is stopped and written by now: it can be sent.
                            sendView.setEnabled(true);
                            sendView.setTextColor(getResources().getColor(R.color.rec_audio_send));
                        }
                        else{
                            sendView.setEnabled(false);
                            sendView.setTextColor(getResources().getColor(R.color.rec_audio_send_transparent));

                            upperLeftLayout.setVisibility(INVISIBLE);
                            stripeWrapperLayout.setVisibility(INVISIBLE);
                            totalTimeView.setVisibility(INVISIBLE);
                            startTimeView.setVisibility(INVISIBLE);
                            playButtonView.setVisibility(INVISIBLE);
                            holdHintView.setVisibility(View.VISIBLE);
                        }

                        // Both branches restore the unpressed button colour and the record label.
                        recordView.setBackgroundColor(getResources().getColor(R.color.rec_audio_button_unpressed));
                        recordView.setText(AppUtils.translate(getContext(), "record"));

                    }
                });
            }
        }, 1, TimeUnit.SECONDS);
        // shutdown still lets the already scheduled delayed task run, by the default
        // ScheduledThreadPoolExecutor policy, and the thread ends after it.
        ses.shutdown();
    }

    /** Elapsed millis as m:ss, formatted in UTC so the time zone offset does not shift them. */
    private static String minutesSeconds(Calendar elapsed) {
        SimpleDateFormat format = new SimpleDateFormat("m:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(elapsed.getTime());
    }

    /**
     * Sets up mic, MPEG-4 container, output file and AAC encoder in that order before prepare.
     * When a recorder still exists, such as during the one-second stop delay, no new take starts.
     */
    private void startRecording() {
        if (recorder == null) {
            recorder = new MediaRecorder();
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setOutputFile(outputPath);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);

            try {
                recorder.prepare();
            } catch (IOException e) {
                Log.e(getClass().getName(), "prepare() failed");
                recorder.release();
                recorder = null;
                // With no recorder, the stripe timer started by the press is stopped too.
                progressExecutor.shutdownNow();
                return;
            }

            // start is only reached when prepare succeeded.
            recorder.start();
        }
    }

    private void stopRecording() {
        if (recorder != null) {
            // The recorder is stopped before release so the MPEG-4 file is finalised.
            recorder.stop();
            recorder.release();
            // A new recording makes a new recorder.
            recorder = null;
        }
    }

    /**
     * Plays the file at outputPath from the start, with a new player each time.
     */
    private void startPlayback() {
        player = new MediaPlayer();
        try {
            player.setDataSource(outputPath);
            player.prepare();
            // Replaces progressExecutor with the playback timer, which updates the stripe and
            // countdown every 500 ms.
            progressExecutor = Executors.newSingleThreadScheduledExecutor();
            progressExecutor.scheduleWithFixedDelay(playbackTimerTask, 0, 500, TimeUnit.MILLISECONDS);
            player.start();
            // Completion runs stopPlayback, which resets the labels and releases the player.
            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    stopPlayback();
                }
            });
    } catch (IOException e) {
            // On failure the player, the playing flag and the icon are reset so the next tap can
            // try again.
            Log.e(getClass().getName(), "prepare() failed");
            player.release();
            player = null;
            playing = false;
            playButtonView.setImageResource(R.drawable.audiorecord_play);
        }
    }

    /**
     * Acts only while playing, so repeated calls from completion, the timer or buttons are
     * harmless. It shows the full clip length again: a duration of 4200 ms reads 0:04.
     */
    private void stopPlayback() {
        if (playing) {
            if (progressExecutor != null && !progressExecutor.isShutdown()){
                progressExecutor.shutdownNow();
            }
            playing = false;
            Calendar durationCalendar = Calendar.getInstance();
            durationCalendar.setTimeInMillis(player.getDuration());
            startTimeView.setText("0:00");
            totalTimeView.setText(minutesSeconds(durationCalendar));

            playButtonView.setImageResource(R.drawable.audiorecord_play);
            player.release();
            player = null;
        }
    }

    /**
     * Runs every 50 ms on progressExecutor during a take, and either ends the take at the limit or
     * redraws the stripe and elapsed time.
     */
    private Runnable recordTimerTask = new Runnable() {
        @Override
        public void run() {
            final long timeDiff = Calendar.getInstance().getTimeInMillis() - recordStartTime;
            // Reaching maxDuration stops the timer and finishes the recording; this runs on the
            // executor thread, so the send view is updated on the UI thread.
            if (timeDiff >= maxDuration) {
                // shutdown stops further ticks, while finishRecording still waits its one second
                // before stopping the recorder.
                progressExecutor.shutdown();
                finishRecording();
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendView.setEnabled(true);
                        sendView.setTextColor(getResources().getColor(R.color.rec_audio_send));
                    }
                });
            } else {
                // The stripe is two views whose layout weights split the bar: 15000 ms elapsed of
                // 60000 gives weights 15000 and 45000, so a quarter is filled.
                final LinearLayout.LayoutParams oldFillParams = (LinearLayout.LayoutParams) stripeFillView.getLayoutParams();
                final LinearLayout.LayoutParams oldEmptyParams = (LinearLayout.LayoutParams) stripeFillView.getLayoutParams();
                ((Activity) getContext()).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        stripeFillView.setLayoutParams(new LinearLayout.LayoutParams(oldFillParams.width, oldFillParams.height, timeDiff));
                        stripeEmptyView.setLayoutParams(new LinearLayout.LayoutParams(oldEmptyParams.width, oldEmptyParams.height, maxDuration - timeDiff));
                        Calendar diff = Calendar.getInstance();
                        diff.setTimeInMillis(timeDiff);
                        startTimeView.setText(minutesSeconds(diff));
                    }
                });
            }
        }
    };

    /**
     * Runs every 500 ms during playback, stopping it at the end and redrawing the stripe and
     * remaining time.
     */
    private Runnable playbackTimerTask = new Runnable() {
        @Override
        public void run() {
            // Remaining ms: duration 4200 at position 1000 gives 3200, shown as 0:03.
            final int countBack = player.getDuration() - player.getCurrentPosition();
            final int position = player.getCurrentPosition();
            if (player.getCurrentPosition() >= player.getDuration()) {
                // player is nulled by stopPlayback, so the UI block posted below uses the
                // position read here.
                stopPlayback();
            }

            final LinearLayout.LayoutParams oldFillParams = (LinearLayout.LayoutParams) stripeFillView.getLayoutParams();
            final LinearLayout.LayoutParams oldEmptyParams = (LinearLayout.LayoutParams) stripeEmptyView.getLayoutParams();
            ((Activity) getContext()).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    stripeFillView.setLayoutParams(new LinearLayout.LayoutParams(oldFillParams.width, oldFillParams.height, position));
                    // Weights are measured against maxDuration, not the clip length: position
                    // 30000 fills half the bar whatever the clip's duration.
                    stripeEmptyView.setLayoutParams(new LinearLayout.LayoutParams(oldEmptyParams.width, oldEmptyParams.height, maxDuration-  position));
                    Calendar diff = Calendar.getInstance();
                    diff.setTimeInMillis(countBack);
                    totalTimeView.setText(minutesSeconds(diff));

                    // The cast requires the context to be a BaseActivity.
                    if(((BaseActivity) getContext()).isDebugLogging()){
                        Log.d(getClass().getName(), "countBack = " + countBack);
                    }
                }
            });
        }
    };

    public interface OnAudioSendListener {
        void onSend(String recordingId);
    }

    public interface OnAudioCancelListener {
        void onCancel();
    }
}
