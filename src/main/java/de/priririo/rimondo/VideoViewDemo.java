package de.priririo.rimondo;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

/**
 * Plays the video whose URL or file path arrives in the "videoUrl" extra.
 */
public class VideoViewDemo extends Activity {

	private VideoView mVideoView;

	private String path="";

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);

		setContentView(R.layout.video);

		mVideoView = (VideoView) findViewById(R.id.VideoView);
		// With no extras, or no such key, path is empty or null and only the toast is shown.
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
		    path = extras.getString("videoUrl");
		}

        //
        // Set the path variable to a streaming video URL or a local media file
        // path.
        //

        if (TextUtils.isEmpty(path)) {
            // Tell the user to provide a media file URL.
            Toast.makeText(VideoViewDemo.this,
                "Please edit VideoViewDemo Activity, and set path"
                    + " variable to your media file URL/path",
                Toast.LENGTH_LONG).show();

        } else {

            // Media Controller to enable play, pause, forward, etc options.
            MediaController mc = new MediaController(this);
            // Anchoring to the video view places the play and seek controls over it.
            mc.setAnchorView(mVideoView);

            // VideoView gets focused.
            Uri video = Uri.parse(path);
            mVideoView.setMediaController(mc);
            mVideoView.requestFocus();
            // The source is set before start, and playback begins once it is prepared.
            mVideoView.setVideoURI(video);
            mVideoView.start();
        }
	}

}
