/*
 * Resolves files in the app's cache directory and writes streams or bitmaps to files. One instance
 * is created by buildInstance and fetched later through getInstance, which returns null until
 * buildInstance has run. The two write methods are static and need no instance.
 */
package com.weldaza.fma.util;

import android.content.Context;
import android.graphics.Bitmap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

import timber.log.Timber;

public class StorageManager {
	private static final String SDCARD = "/sdcard";
	/**
	 * Set once only: later buildInstance calls return the first instance and ignore their context.
	 */
	private static StorageManager instance;
	private Context ctx;

	private StorageManager(Context context) {
		ctx = context;
	}

	public static StorageManager buildInstance(Context context) {
		if (instance == null) {
			instance = new StorageManager(context);
		}
		return instance;
	}

	public static StorageManager getInstance() {
		return instance;
	}

	/**
	 * Falls back to the fixed /sdcard path only when the stored context is null.
	 */
	public File getCacheDir() {
		if (ctx == null)
			return new File(SDCARD);

		return ctx.getCacheDir();
	}

	/**
	 * For example, "avatar.png" resolves to the cache dir path plus "/avatar.png"; the file itself
	 * is not created.
	 */
	public synchronized File getCachedFile(String filename) {
		return new File(getCacheDir().getAbsolutePath() + File.separator + filename);
	}

	/**
	 * Copies one byte per read() until -1, then closes both streams. An IOException is logged
	 * rather than thrown, so callers cannot detect a partial write.
	 */
	public static void writeToFile(InputStream in, File outputFile) {
		try {
			FileOutputStream out = new FileOutputStream(outputFile);
			int byteRead;
			while ((byteRead = in.read()) != -1) {
				out.write(byteRead);
			}

			in.close();
			out.close();
		} catch (IOException e) {
			Timber.tag("Fitness").e("Cannot write to file " + outputFile.getAbsolutePath());
		}
	}
	
	public static void writeImageToFile(Bitmap bitmap, File outputFile) {
		// A null bitmap or a null file is ignored without logging.
		if (bitmap == null || outputFile == null) return;
		
		try {
			FileOutputStream out = new FileOutputStream(outputFile);
			
			// PNG is lossless, so the quality value of 100 has no effect on the output.
			boolean res = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			if (!res) {
				Timber.tag("Fitness").i("Error while compressing a bitmap");
			}

			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

}
