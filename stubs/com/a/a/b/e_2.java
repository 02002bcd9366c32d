// Stand-in under the app's obfuscated name com.a.a.b.e_2 that hands on to
// Universal-Image-Loader's ImageLoaderConfiguration (and its Builder, as e_2.a).
package com.a.a.b;

import android.content.Context;

import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.nostra13.universalimageloader.core.assist.QueueProcessingType;

public final class e_2 {
	final ImageLoaderConfiguration configuration;

	private e_2(ImageLoaderConfiguration configuration) {
		this.configuration = configuration;
	}

	/** Builder: hands on to ImageLoaderConfiguration.Builder. */
	public static class a {
		private final ImageLoaderConfiguration.Builder builder;

		public a(Context context) {
			builder = new ImageLoaderConfiguration.Builder(context);
		}

		/** denyCacheImageMultipleSizesInMemory(). */
		public a a() {
			builder.denyCacheImageMultipleSizesInMemory();
			return this;
		}

		/** diskCacheFileNameGenerator(generator). */
		public a a(com.a.a.a.a.b.c generator) {
			builder.diskCacheFileNameGenerator(generator);
			return this;
		}

		/** tasksProcessingOrder(...), FIFO -> QueueProcessingType.FIFO, LIFO -> QueueProcessingType.LIFO. */
		public a a(com.a.a.b.a.g order) {
			builder.tasksProcessingOrder(switch (order) {
				case FIFO -> QueueProcessingType.FIFO;
				case LIFO -> QueueProcessingType.LIFO;
			});
			return this;
		}

		/** build(). */
		public e_2 b() {
			return new e_2(builder.build());
		}
	}
}
