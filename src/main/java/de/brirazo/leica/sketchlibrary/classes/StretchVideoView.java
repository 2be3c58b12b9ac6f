/*
 * A VideoView that measures itself from the video's own size once the player is prepared.
 * onMeasure divides both video sides by the larger of the video-to-view ratios, so the video fits
 * inside the view's last laid-out size with its aspect ratio kept. Until the video size is known,
 * it measures like a plain VideoView.
 */
package de.brirazo.leica.sketchlibrary.classes;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.widget.VideoView;

public class StretchVideoView extends VideoView
{
    private int mVideoWidth;
    private int mVideoHeight;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        if (mVideoWidth > 0 && mVideoHeight > 0)
        {
            // getWidth and getHeight are the size from the previous layout. Example: a 1920x1080
            // video in a 1080x1080 view gives heightRatio 1.0 and widthRatio 1.778. The width
            // branch runs and measures 1080x608, because 607.5 is rounded up.
            float heightRatio = (float) mVideoHeight / (float) getHeight();
            float widthRatio = (float) mVideoWidth / (float) getWidth();
            if(heightRatio > widthRatio)
            {
                int scaledHeight = (int)Math.ceil((float) mVideoHeight / heightRatio);
                int scaledWidth = (int)Math.ceil((float) mVideoWidth / heightRatio);
                setMeasuredDimension(scaledWidth, scaledHeight);
            }
            else
            {
                int scaledHeight = (int)Math.ceil((float) mVideoHeight / widthRatio);
                int scaledWidth = (int)Math.ceil((float) mVideoWidth / widthRatio);
                setMeasuredDimension(scaledWidth, scaledHeight);
            }
        }
        else
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    protected StretchVideoView() {
        super(null);
    }

    public StretchVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The video size is known once the player is prepared; onMeasure uses it from then on.
        setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            @Override
            public void onPrepared(MediaPlayer mp) {
                mVideoWidth = mp.getVideoWidth();
                mVideoHeight = mp.getVideoHeight();
                requestLayout();
            }
        });
    }
}
