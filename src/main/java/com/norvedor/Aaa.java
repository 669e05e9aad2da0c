/*
 * Declares one native static entry point, GetString, whose byte result Drm decodes as the page
 * text it loads.
 */
package com.norvedor;

import android.content.Context;
import android.content.res.AssetManager;

public class Aaa {

	public native static byte[] GetString(int Id, String noteId, String nsecId, String FilesDirPath, String assDirName, AssetManager mgr, String lang, Context context, byte[] fileToMem);

	static {	// Loads the native library on class initialization.
		System.loadLibrary("Aaa");
	}
}
