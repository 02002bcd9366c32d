// Stand-in under the app's obfuscated name com.a.a.b.a.g for Universal-Image-Loader's
// QueueProcessingType; com.a.a.b.e_2.a maps FIFO and LIFO to the same-named UIL constants.
package com.a.a.b.a;

public enum g {
	FIFO,
	LIFO
}
