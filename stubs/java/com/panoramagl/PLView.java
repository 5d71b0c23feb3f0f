// Stand-in for PanoramaGL's OpenGL view: an ImageView shows the panorama's front face.
package com.panoramagl;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.panoramagl.transitions.PLTransitionBlend;

public class PLView extends Activity {
	private ImageView image;
	private PLCamera camera;
	private PLIPanorama panorama;
	private boolean locked;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		FrameLayout frame = new FrameLayout(this);
		image = new ImageView(this);
		frame.addView(image);
		camera = new PLCamera(image);
		setContentView(onContentViewCreated(frame));
	}

	protected View onContentViewCreated(View contentView) {
		return contentView;
	}

	public PLCamera getCamera() {
		return camera;
	}

	public void setLocked(boolean locked) {
		this.locked = locked;
		if (!locked)
			show();
	}

	public void reset() {
		camera.setFov(90f);
	}

	public void setPanorama(PLIPanorama panorama) {
		this.panorama = panorama;
		if (!locked)
			show();
	}

	public void startTransition(PLTransitionBlend transition, PLIPanorama panorama) {
		image.setAlpha(0f);
		image.animate().alpha(1f).setDuration((long) (transition.getDuration() * 1000));
		setPanorama(panorama);
	}

	/** The bitmap the view shows now, or null. */
	public Bitmap getShownBitmap() {
		return image.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) image.getDrawable()).getBitmap() : null;
	}

	private void show() {
		PLImage shown = panorama == null ? null : panorama.getViewImage();
		image.setImageBitmap(shown == null ? null : shown.getBitmap());
	}
}
