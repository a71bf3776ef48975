/*
 * Gives the other classes a single root path on external storage, which they use to find the app's
 * files.
 */
package com.brirevia.app;

import android.os.Environment;

public class AppConfig {

	/** The external storage root; the app's files live below it. */
	public static final String APP_ROOT_DIR = Environment.getExternalStorageDirectory()
			.getAbsolutePath();
}
