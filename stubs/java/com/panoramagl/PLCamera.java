// Stand-in for PanoramaGL's camera: its field of view is the zoom.
package com.panoramagl;

import android.view.View;

public class PLCamera {
	private float fov = 90f;
	private View target;

	PLCamera(View target) {
		this.target = target;
	}

	public float getFov() {
		return fov;
	}

	public void zoomIn(boolean animated) {
		setFov(Math.max(30f, fov - 10f));
	}

	public void zoomOut(boolean animated) {
		setFov(Math.min(90f, fov + 10f));
	}

	void setFov(float f) {
		fov = f;
		target.setScaleX(90f / f);
		target.setScaleY(90f / f);
	}
}
