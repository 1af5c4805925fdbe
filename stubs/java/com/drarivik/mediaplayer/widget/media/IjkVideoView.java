/*
 * Wraps Android's MediaPlayer behind the IjkVideoView calls: currentState follows the player,
 * targetState keeps the caller's last request, and the prepared callback replays a stored seek and
 * start; each player callback is passed on to the caller's IMediaPlayer listeners with the one
 * fixed playerHandle.
 */
package com.drarivik.mediaplayer.widget.media;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaFormat;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import com.drarivik.mediaplayer.player.IMediaPlayer;
import com.drarivik.mediaplayer.player.IjkMediaMeta;
import com.drarivik.mediaplayer.player.MediaInfo;
import com.drarivik.mediaplayer.player.misc.IMediaFormat;
import com.drarivik.mediaplayer.player.misc.ITrackInfo;
import com.drarivik.mediaplayer.player.misc.IjkMediaFormat;

/**
 * Stand-in for the ijkplayer media library's IjkVideoView (tv.danmaku.ijk.media.example.widget.media,
 * here under mediaplayer/; no registry serves it and it needs its native players). It plays one
 * file, content or network URL with Android's own MediaPlayer on a SurfaceView, with the calls of
 * android.widget.VideoView that the player controls use.
 * The player is opened on the next main-loop turn after setVideoPath, so listeners set right after
 * it see every event. start() and seekTo() made before the player is prepared are kept and applied
 * once it is. The player outlives the surface (the picture is attached again when the surface comes
 * back), so a paused video keeps its position; it is released when the view leaves the window.
 */
public class IjkVideoView extends FrameLayout implements SurfaceHolder.Callback {
    private static final int STATE_ERROR = -1;
    private static final int STATE_IDLE = 0;
    private static final int STATE_PREPARING = 1;
    private static final int STATE_PREPARED = 2;
    private static final int STATE_PLAYING = 3;
    private static final int STATE_PAUSED = 4;
    private static final int STATE_PLAYBACK_COMPLETED = 5;

    private SurfaceView surfaceView;
    private SurfaceHolder surfaceHolder;
    private MediaPlayer mediaPlayer;
    private String dataSource;
    private int currentState = STATE_IDLE;
    private int targetState = STATE_IDLE;
    private int seekWhenPrepared;
    private int bufferPercentage;
    private int videoWidth, videoHeight;
    private final Handler handler = new Handler(Looper.getMainLooper());

    /** The handle passed to the listeners; the callers never use it beyond identity. */
    private final IMediaPlayer playerHandle = new IMediaPlayer() {
    };

    private IMediaPlayer.OnPreparedListener onPreparedListener;
    private IMediaPlayer.OnCompletionListener onCompletionListener;
    private IMediaPlayer.OnErrorListener onErrorListener;
    private IMediaPlayer.OnInfoListener onInfoListener;

    private final Runnable openRunnable = new Runnable() {
        @Override
        public void run() {
            openVideo();
        }
    };

    public IjkVideoView(Context context) {
        super(context);
        init();
    }

    public IjkVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public IjkVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        surfaceView = new SurfaceView(getContext());
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT,
                Gravity.CENTER));
    }

    public void setVideoPath(String path) {
        dataSource = path;
        seekWhenPrepared = 0;
        handler.removeCallbacks(openRunnable);
        handler.post(openRunnable);
        requestLayout();
        invalidate();
    }

    public String getDataSource() {
        return mediaPlayer != null ? dataSource : null;
    }

    public void setOnPreparedListener(IMediaPlayer.OnPreparedListener l) {
        onPreparedListener = l;
    }

    public void setOnCompletionListener(IMediaPlayer.OnCompletionListener l) {
        onCompletionListener = l;
    }

    public void setOnErrorListener(IMediaPlayer.OnErrorListener l) {
        onErrorListener = l;
    }

    public void setOnInfoListener(IMediaPlayer.OnInfoListener l) {
        onInfoListener = l;
    }

    public void start() {
        if (isInPlaybackState()) {
            mediaPlayer.start();
            currentState = STATE_PLAYING;
        }
        targetState = STATE_PLAYING;
    }

    public void pause() {
        if (isInPlaybackState() && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            currentState = STATE_PAUSED;
        }
        targetState = STATE_PAUSED;
    }

    public void seekTo(int msec) {
        if (isInPlaybackState()) {
            mediaPlayer.seekTo(msec);
            seekWhenPrepared = 0;
        } else {
            seekWhenPrepared = msec;
        }
    }

    /** -1 until the player is prepared. */
    public int getDuration() {
        return isInPlaybackState() ? mediaPlayer.getDuration() : -1;
    }

    public int getCurrentPosition() {
        return isInPlaybackState() ? mediaPlayer.getCurrentPosition() : 0;
    }

    public int getBufferPercentage() {
        return mediaPlayer != null ? bufferPercentage : 0;
    }

    /**
     * What Android's player tells of the opened media: its duration, as "duration_us". Null until
     * the player is prepared.
     */
    public MediaInfo getMediaInfo() {
        if (!isInPlaybackState()) {
            return null;
        }
        MediaInfo info = new MediaInfo();
        info.mMediaPlayerName = "AndroidMediaPlayer";
        Bundle meta = new Bundle();
        meta.putString("duration_us", Long.toString(mediaPlayer.getDuration() * 1000L));
        info.mMeta = new IjkMediaMeta(meta);
        return info;
    }

    /** The tracks Android's player found, or null when there is no player or it can't tell. */
    public ITrackInfo[] getTrackInfo() {
        if (mediaPlayer == null) {
            return null;
        }
        MediaPlayer.TrackInfo[] tracks;
        try {
            tracks = mediaPlayer.getTrackInfo();
        } catch (RuntimeException e) {
            return null;
        }
        if (tracks == null) {
            return null;
        }
        ITrackInfo[] result = new ITrackInfo[tracks.length];
        for (int i = 0; i < tracks.length; i++) {
            final MediaPlayer.TrackInfo track = tracks[i];
            result[i] = new ITrackInfo() {
                @Override
                public int getTrackType() {
                    return track.getTrackType();
                }

                @Override
                public IMediaFormat getFormat() {
                    if (Build.VERSION.SDK_INT < 19) {
                        return null;
                    }
                    MediaFormat format = track.getFormat();
                    return format != null ? new IjkMediaFormat(format) : null;
                }
            };
        }
        return result;
    }

    private boolean isInPlaybackState() {
        return mediaPlayer != null && currentState != STATE_ERROR && currentState != STATE_IDLE
                && currentState != STATE_PREPARING;
    }

    private void openVideo() {
        if (dataSource == null) {
            return;
        }
        release();
        try {
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(preparedListener);
            mediaPlayer.setOnCompletionListener(completionListener);
            mediaPlayer.setOnErrorListener(errorListener);
            mediaPlayer.setOnInfoListener(infoListener);
            mediaPlayer.setOnBufferingUpdateListener(bufferingListener);
            mediaPlayer.setOnVideoSizeChangedListener(sizeChangedListener);
            bufferPercentage = 0;
            Uri uri = Uri.parse(dataSource);
            if (uri.getScheme() == null) {
                mediaPlayer.setDataSource(dataSource);
            } else {
                mediaPlayer.setDataSource(getContext(), uri);
            }
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            // Unlike android.widget.VideoView, whose openVideo returns while it has no surface
            // holder, this stub prepares the player without a surface, and surfaceCreated attaches
            // the display later.
            if (surfaceHolder != null) {
                mediaPlayer.setDisplay(surfaceHolder);
            }
            mediaPlayer.setScreenOnWhilePlaying(true);
            mediaPlayer.prepareAsync();
            currentState = STATE_PREPARING;
        } catch (Exception e) {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            errorListener.onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    private void release() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
            currentState = STATE_IDLE;
        }
    }

    private final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            currentState = STATE_PREPARED;
            videoWidth = mp.getVideoWidth();
            videoHeight = mp.getVideoHeight();
            if (onPreparedListener != null) {
                onPreparedListener.onPrepared(playerHandle);
            }
            if (seekWhenPrepared != 0) {
                seekTo(seekWhenPrepared);
            }
            if (targetState == STATE_PLAYING) {
                start();
            }
            requestLayout();
        }
    };

    private final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            currentState = STATE_PLAYBACK_COMPLETED;
            targetState = STATE_PLAYBACK_COMPLETED;
            if (onCompletionListener != null) {
                onCompletionListener.onCompletion(playerHandle);
            }
        }
    };

    /** Always handled here, so the player does not report a completion after an error. */
    private final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
        @Override
        public boolean onError(MediaPlayer mp, int what, int extra) {
            currentState = STATE_ERROR;
            targetState = STATE_ERROR;
            if (onErrorListener != null) {
                // The listener's boolean result is dropped and no error dialog appears, unlike
                // android.widget.VideoView, which shows one when the error listener returns false.
                onErrorListener.onError(playerHandle, what, extra);
            }
            return true;
        }
    };

    private final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
            return onInfoListener != null && onInfoListener.onInfo(playerHandle, what, extra);
        }
    };

    private final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
        @Override
        public void onBufferingUpdate(MediaPlayer mp, int percent) {
            bufferPercentage = percent;
        }
    };

    private final MediaPlayer.OnVideoSizeChangedListener sizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
            videoWidth = width;
            videoHeight = height;
            requestLayout();
        }
    };

    /** The picture keeps the video's aspect ratio, as large as fits, centred. */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        if (videoWidth > 0 && videoHeight > 0 && width > 0 && height > 0) {
            if (videoWidth * height > width * videoHeight) {
                height = width * videoHeight / videoWidth;
            } else {
                width = height * videoWidth / videoHeight;
            }
            surfaceView.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        handler.removeCallbacks(openRunnable);
        release();
        super.onDetachedFromWindow();
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        surfaceHolder = holder;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(holder);
        }
    }

    /**
     * Size changes are ignored here, while android.widget.VideoView starts a pending playback,
     * with its stored seek, once the surface size matches the video size.
     */
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        surfaceHolder = null;
        if (mediaPlayer != null) {
            mediaPlayer.setDisplay(null);
        }
    }
}
