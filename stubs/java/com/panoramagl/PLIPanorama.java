// Stand-in for PanoramaGL's panorama interface.
package com.panoramagl;

public interface PLIPanorama {
	/** The image the view shows: the front face, else the preview. */
	PLImage getViewImage();
}
