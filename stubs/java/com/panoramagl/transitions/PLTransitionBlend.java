// Stand-in for PanoramaGL's blend transition between panoramas.
package com.panoramagl.transitions;

public class PLTransitionBlend {
	private float duration;

	public PLTransitionBlend(float duration) {
		this.duration = duration;
	}

	public float getDuration() {
		return duration;
	}
}
