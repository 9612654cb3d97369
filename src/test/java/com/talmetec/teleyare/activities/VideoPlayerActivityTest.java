/*
 * Checks that the video screen reads the address from the EXTRA_LINK_OF_VIDEO extra, hands it to
 * its VideoView and starts playback during setup. Robolectric's video view shadow reports both the
 * address and the playback state without real media.
 */
package com.talmetec.teleyare.activities;

import android.content.Intent;
import android.widget.VideoView;

import com.talmetec.teleyare.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

import static org.junit.Assert.assertEquals;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

    @Test
    public void playsTheLinkGiven() {
        // Nothing is fetched from this address; the shadow only records the URI string.
        String link = "http://127.0.0.1:18080/files/att/intro.mp4";
        // as GalleryFragment starts it
        Intent intent = new Intent(getApplication(), VideoPlayerActivity.class).putExtra("EXTRA_LINK_OF_VIDEO", link);
        VideoPlayerActivity activity = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().get();

        ShadowVideoView video = shadowOf((VideoView) activity.findViewById(R.id.videoView));
        assertEquals(link, video.getVideoURIString());
        // START is the state the shadow records once start() is called, so playback was requested
        // during setup.
        assertEquals(ShadowVideoView.START, video.getCurrentVideoState());
    }
}
