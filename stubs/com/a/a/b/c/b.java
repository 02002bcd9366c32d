// Stand-in under the app's obfuscated name com.a.a.b.c.b that hands on to
// Universal-Image-Loader's SimpleBitmapDisplayer (final in UIL 1.9.5, so wrapped, not extended).
package com.a.a.b.c;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.assist.LoadedFrom;
import com.nostra13.universalimageloader.core.display.BitmapDisplayer;
import com.nostra13.universalimageloader.core.display.SimpleBitmapDisplayer;
import com.nostra13.universalimageloader.core.imageaware.ImageAware;

public class b implements BitmapDisplayer {
	private final SimpleBitmapDisplayer delegate = new SimpleBitmapDisplayer();

	public b() {
	}

	@Override
	public void display(Bitmap bitmap, ImageAware imageAware, LoadedFrom loadedFrom) {
		delegate.display(bitmap, imageAware, loadedFrom);
	}
}
