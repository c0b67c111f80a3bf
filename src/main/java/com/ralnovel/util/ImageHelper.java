/*
 * Reads, writes and prunes image files kept in one folder, "images" under IMAGES_BASE_DIR on
 * external storage. A lookup by name returns null, without throwing, when the name is null,
 * storage is not mounted, or the file cannot be opened. Storing returns the file's absolute path,
 * or null on failure.
 */
package com.ralnovel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImageHelper {
	String sdCardState;
	static final String IMAGES_BASE_DIR = "/Android/data/com.ralnovel.activity/cache/";
	
	public ImageHelper(){
		// The storage state is read once here, so a later mount or unmount goes unseen by this
		// instance.
		sdCardState = Environment.getExternalStorageState();
	}

	public Bitmap getBitMapForImageNameFromFile(String imageName){
		Bitmap myBitmap = null;
		if(imageName == null){
			return myBitmap;
		}
		
		if (sdCardState.equals(Environment.MEDIA_MOUNTED)) {
			try{
				File photoFile = getPictureFile(imageName);
				FileInputStream in = new FileInputStream(photoFile);
				// decodeStream returns null when the file is not a decodable image, and that null
				// is passed back.
				myBitmap = BitmapFactory.decodeStream(in);
				in.close();
			}catch(IOException io){
				// unreadable image: fall through and return null
			}
		}
		return myBitmap;
	}
	
	private File getPictureFile(String imageName) {
		File externalFile = Environment.getExternalStorageDirectory();
		File photoFolder = new File(externalFile, IMAGES_BASE_DIR+"images");
		// The folder is created here, so even a lookup leaves the directory in place.
		if (!photoFolder.exists()) {
			photoFolder.mkdirs();
		}

		return new File(photoFolder, imageName);
	}
	
	/**
	 * Deletes all files last modified before a certain date
	 */
	public void cleanup(long boundaryTime) {
		File externalFile = Environment.getExternalStorageDirectory();
		File imageFolder = new File(externalFile, IMAGES_BASE_DIR+"images");
		// listFiles returns null when the folder is missing, and then nothing is deleted.
		File[] filesArray = imageFolder.listFiles();

		if (filesArray != null) {
			for (File file : filesArray) {
				// boundaryTime is in milliseconds since the epoch, like lastModified; a file
				// modified exactly at the boundary is kept.
				if (file.lastModified() < boundaryTime) {
					if (!file.delete()) {
						Log.e("ImageHelper", "Could not delete "
								+ file.getAbsolutePath());
					}
				}
			}
		}
	}

	public String storeBitmap(Bitmap bmp, String imageName,
			Bitmap.CompressFormat resolution, int quality) {
		String path = null;
		try {
			File externalFile = Environment.getExternalStorageDirectory();
			File photoFolder = new File(externalFile, IMAGES_BASE_DIR+"images");
			if (!photoFolder.exists()) {
				photoFolder.mkdirs();
			}

			File f = new File(photoFolder, imageName);

			// A file with the same name is overwritten; quality runs from 0 to 100 and matters for
			// lossy formats.
			BufferedOutputStream bos = new BufferedOutputStream(
			new FileOutputStream(f));
			bmp.compress(resolution, quality, bos);

			bos.flush();
			bos.close();
			
			path = f.getAbsolutePath();

		} catch (IOException e) {
			e.printStackTrace();
		}

		return path;
	}	
}
