package com.peltevo.carpool.driver.util;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

public class BitmapUtil {

	/** width and height of an image file, null when it can't be read */
	public static Point getBitmapSize(String path) {
		if (path == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		if (opts.outWidth <= 0 || opts.outHeight <= 0) {
			return null;
		}
		return new Point(opts.outWidth, opts.outHeight);
	}

	public static boolean saveBitmap(Bitmap bitmap, String path) {
		return saveJpeg(bitmap, path);
	}

	public static boolean saveJpeg(Bitmap bitmap, String path) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bos);
		return write(bos, path);
	}

	/**
	 * Decodes src scaled down to fit maxW x maxH and writes it to dst as JPEG, lowering the
	 * quality until it is under maxBytes. Returns dst, or null when it fails.
	 */
	public static String compress(int maxW, int maxH, int maxBytes, String src, String dst) {
		Point sz = getBitmapSize(src);
		if (sz == null || dst == null) {
			return null;
		}
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		while (sz.x / opts.inSampleSize > maxW || sz.y / opts.inSampleSize > maxH) {
			opts.inSampleSize *= 2;
		}
		Bitmap bitmap = BitmapFactory.decodeFile(src, opts);
		if (bitmap == null) {
			return null;
		}
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		int quality = 90;
		bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		while (bos.size() > maxBytes && quality > 10) {
			quality -= 10;
			bos.reset();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bos);
		}
		bitmap.recycle();
		return write(bos, dst) ? dst : null;
	}

	private static boolean write(ByteArrayOutputStream bos, String path) {
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(path);
			bos.writeTo(fos);
			return true;
		} catch (Exception e) {
			return false;
		} finally {
			try {
				if (fos != null) fos.close();
			} catch (Exception e) {
			}
		}
	}
}
