// Stand-in for PanoramaGL's six-face cube panorama.
package com.panoramagl;

import com.panoramagl.enumerations.PLCubeFaceOrientation;

public class PLCubicPanorama implements PLIPanorama {
	private PLImage preview;
	private PLImage[] faces = new PLImage[6];

	public void setPreviewImage(PLImage image) {
		preview = image;
	}

	public void setImage(PLImage image, PLCubeFaceOrientation face) {
		faces[face.ordinal()] = image;
	}

	public PLImage getViewImage() {
		PLImage front = faces[PLCubeFaceOrientation.PLCubeFaceOrientationFront.ordinal()];
		return front != null ? front : preview;
	}
}
