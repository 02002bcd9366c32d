// Stand-in under the app's obfuscated name com.a.a.b.d_2 that hands on to
// Universal-Image-Loader's ImageLoader (ImageLoader.getInstance()).
package com.a.a.b;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

public final class d_2 {
	private static final d_2 INSTANCE = new d_2(ImageLoader.getInstance());

	private final ImageLoader loader;

	private d_2(ImageLoader loader) {
		this.loader = loader;
	}

	/** The single loader (wraps ImageLoader.getInstance()). */
	public static d_2 a() {
		return INSTANCE;
	}

	/** ImageLoader.isInited(). */
	public boolean b() {
		return loader.isInited();
	}

	/** ImageLoader.init(configuration). */
	public void a(e_2 config) {
		loader.init(config.configuration);
	}

	/** ImageLoader.clearMemoryCache(). */
	public void c() {
		loader.clearMemoryCache();
	}

	/** ImageLoader.clearDiskCache(). */
	public void d() {
		loader.clearDiskCache();
	}

	/**
	 * ImageLoader.displayImage(uri, view, options, listener). The listener's a() runs when
	 * loading starts, b() when it fails or is cancelled, c() when it completes; it may be null.
	 */
	public void a(String uri, ImageView view, c_2 options, final com.a.a.b.f.c listener) {
		ImageLoadingListener uilListener = null;
		if (listener != null) {
			uilListener = new ImageLoadingListener() {
				@Override
				public void onLoadingStarted(String imageUri, View v) {
					listener.a();
				}

				@Override
				public void onLoadingFailed(String imageUri, View v, FailReason failReason) {
					listener.b();
				}

				@Override
				public void onLoadingComplete(String imageUri, View v, Bitmap loadedImage) {
					listener.c();
				}

				@Override
				public void onLoadingCancelled(String imageUri, View v) {
					listener.b();
				}
			};
		}
		loader.displayImage(uri, view, options == null ? null : options.options, uilListener);
	}
}
