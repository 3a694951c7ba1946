/*
 * Plays a silent looping clip by stacking an ImageView over a VideoView. setVideo shows a still
 * first frame in the image layer and points the video at a raw resource. The prepared listener
 * turns on looping and mutes the player, and the image layer is hidden only once the first video
 * frame renders. If the player reports an error, the image layer switches to the fallback picture
 * and stays shown. setActivity must come before setVideo, which builds the resource URI from the
 * activity's package name.
 */
package com.dalsatra.nixpaintPpg.util;

import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.VideoView;

// A looping, silent animation; shows the first frame until the video renders, and the fallback picture if it can't play
public class PassiveVideoView extends FrameLayout {
    private final VideoView videoView;
    private final ImageView imageView;
    private Activity activity;
    private int fallbackId;

    public PassiveVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        videoView = new VideoView(context);
        imageView = new ImageView(context);
        addView(videoView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // Added second, so the image draws above the video and covers it until rendering starts.
        addView(imageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        // On Android 8 and later this keeps the muted clip from taking audio focus and pausing
        // other apps' audio.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            videoView.setAudioFocusRequest(AudioManager.AUDIOFOCUS_NONE);
        videoView.setOnPreparedListener(mp -> {
            mp.setLooping(true);
            mp.setVolume(0, 0);
        });
        videoView.setOnInfoListener((mp, what, extra) -> {
            if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
                imageView.setVisibility(INVISIBLE);
            return false;
        });
        videoView.setOnErrorListener((mp, what, extra) -> {
            imageView.setImageResource(fallbackId);
            imageView.setVisibility(VISIBLE);
            return true;
        });
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    public void setVideo(int rawId, int fallbackId, int firstFrameId) {
        this.fallbackId = fallbackId;
        imageView.setImageResource(firstFrameId);
        imageView.setVisibility(VISIBLE);
        videoView.setVideoURI(Uri.parse("android.resource://" + activity.getPackageName() + "/" + rawId));
    }

    public void play() {
        videoView.start();
    }

    public void release() {
        videoView.stopPlayback();
    }
}
