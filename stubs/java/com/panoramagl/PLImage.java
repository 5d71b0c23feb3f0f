// Stand-in for PanoramaGL's image, decoded from a file.
package com.panoramagl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

public class PLImage {
	private Bitmap bitmap;

	public PLImage(String path) {
		if (!new File(path).canRead() || (bitmap = BitmapFactory.decodeFile(path)) == null)
			throw new IllegalArgumentException("cannot read image " + path);
	}

	public Bitmap getBitmap() {
		return bitmap;
	}
}
