// Stand-in under the app's obfuscated name com.a.a.a.a.b.c that hands on to
// Universal-Image-Loader's Md5FileNameGenerator (disk-cache file names).
package com.a.a.a.a.b;

import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;

public class c extends Md5FileNameGenerator {
	public c() {
		super();
	}
}
