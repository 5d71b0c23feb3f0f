// Stand-in for PanoramaGL's cube face names.
package com.panoramagl.enumerations;

public enum PLCubeFaceOrientation {
	PLCubeFaceOrientationFront, PLCubeFaceOrientationBack, PLCubeFaceOrientationLeft, PLCubeFaceOrientationRight, PLCubeFaceOrientationUp, PLCubeFaceOrientationDown
}
