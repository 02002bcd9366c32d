// Stand-in under the app's obfuscated name com.a.a.b.c_2 that hands on to
// Universal-Image-Loader's DisplayImageOptions (and its Builder, as c_2.a).
package com.a.a.b;

import android.graphics.Bitmap;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

public final class c_2 {
	final DisplayImageOptions options;

	private c_2(DisplayImageOptions options) {
		this.options = options;
	}

	/** Builder: hands on to DisplayImageOptions.Builder. */
	public static class a {
		private final DisplayImageOptions.Builder builder = new DisplayImageOptions.Builder();

		public a() {
		}

		/** resetViewBeforeLoading(true). */
		public a a() {
			builder.resetViewBeforeLoading(true);
			return this;
		}

		/** cacheInMemory(true). */
		public a b() {
			builder.cacheInMemory(true);
			return this;
		}

		/** cacheOnDisk(true). */
		public a c() {
			builder.cacheOnDisk(true);
			return this;
		}

		/** considerExifParams(true). */
		public a d() {
			builder.considerExifParams(true);
			return this;
		}

		/** imageScaleType(ImageScaleType.EXACTLY). */
		public a e() {
			builder.imageScaleType(ImageScaleType.EXACTLY);
			return this;
		}

		/** bitmapConfig(config). */
		public a a(Bitmap.Config config) {
			builder.bitmapConfig(config);
			return this;
		}

		/** delayBeforeLoading(0): local thumbnails start decoding at once. */
		public a f() {
			builder.delayBeforeLoading(0);
			return this;
		}

		/** displayer(displayer). */
		public a a(com.a.a.b.c.b displayer) {
			builder.displayer(displayer);
			return this;
		}

		/** build(). */
		public c_2 g() {
			return new c_2(builder.build());
		}
	}
}
