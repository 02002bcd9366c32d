// Stand-in under the app's obfuscated name com.a.a.b.f.c for Universal-Image-Loader's
// ImageLoadingListener; com.a.a.b.d_2 adapts it to the real listener.
package com.a.a.b.f;

public interface c {
	/** Loading started. */
	void a();

	/** Loading failed or was cancelled. */
	void b();

	/** Loading completed. */
	void c();
}
