/*
 * Plays the bundled introduction video once and finishes the activity when playback completes.
 */
package de.brirazo.leica.sketchlibrary;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;

import de.brirazo.leica.sketchlibrary.classes.StretchVideoView;

/**
 * The introduction: plays res/raw/introduction once and closes when it ends.
 */
public class TutorialActivity extends LeicaBaseActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tutorial);

		StretchVideoView video = (StretchVideoView) findViewById(R.id.videoView);
		video.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.introduction));
		video.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				finish();
			}
		});
		video.start();
	}
}
