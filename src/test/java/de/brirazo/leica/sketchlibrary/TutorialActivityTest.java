/*
 * Opens the tutorial screen and checks that it plays the bundled introduction video, sizes the
 * video view from the clip the player reports and closes when playback ends. Robolectric's shadow
 * of the view holds its prepared and completion listeners. The test calls these itself to report
 * the clip size and the end of playback.
 */
package de.brirazo.leica.sketchlibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;

import de.brirazo.leica.sketchlibrary.classes.StretchVideoView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVideoView;

@RunWith(RobolectricTestRunner.class)
public class TutorialActivityTest {
    @Test
    public void theIntroductionPlaysFittedToTheScreenAndClosesAtItsEnd() {
        Activity activity = Robolectric.buildActivity(TutorialActivity.class).setup().get();
        StretchVideoView video = activity.findViewById(R.id.videoView);
        assertEquals("android.resource://" + activity.getPackageName() + "/" + R.raw.introduction, shadowOf(video).getVideoURIString());
        assertEquals(ShadowVideoView.START, shadowOf(video).getCurrentVideoState());

        // the player reports a 1920x1080 clip: it is shown as wide as the screen, keeping its shape
        shadowOf(video).getOnPreparedListener().onPrepared(new MediaPlayer() {
            @Override
            public int getVideoWidth() {
                return 1920;
            }

            @Override
            public int getVideoHeight() {
                return 1080;
            }
        });
        int width = video.getWidth();
        // Measured with no limits, the view keeps the width it already had and takes a height in
        // the clip's 16:9 shape. For example, a width of 1080 gives 1080 * 9 / 16 = 607 in integer
        // arithmetic.
        video.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        assertEquals(width, video.getMeasuredWidth());
        assertEquals(width * 9 / 16, video.getMeasuredHeight());

        // Reporting completion is enough to make the activity finish.
        shadowOf(video).getOnCompletionListener().onCompletion(null);
        assertTrue(activity.isFinishing());
    }
}
