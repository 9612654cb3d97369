package com.talmetec.teleyare.activities;

import android.net.Uri;
import android.os.Bundle;
import android.widget.MediaController;
import android.widget.VideoView;

import com.talmetec.teleyare.R;

/**
 * Plays the video at the link GalleryFragment passes under EXTRA_LINK_OF_VIDEO, with the platform's
 * playback controls.
 */
public class VideoPlayerActivity extends BaseActivity {

    private static final String EXTRA_LINK_OF_VIDEO = "EXTRA_LINK_OF_VIDEO";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);

        VideoView videoView = (VideoView) findViewById(R.id.videoView);
        MediaController mediaController = new MediaController(this);
        mediaController.setAnchorView(videoView);
        videoView.setMediaController(mediaController);
        // A link that cannot be played makes VideoView show its own error dialog.
        videoView.setVideoURI(Uri.parse(getIntent().getStringExtra(EXTRA_LINK_OF_VIDEO)));
        videoView.start();
    }
}
