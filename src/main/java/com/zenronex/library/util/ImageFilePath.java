package com.zenronex.library.util;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * Turns a picked image's Uri (file, media, downloads or external-storage document) into a file
 * path.
 */
public class ImageFilePath {

	/**
	 * @return the file path, or null when the Uri names no file this code can find
	 */
	public static String getPath(Context context, Uri uri) {
		if (context == null || uri == null) return null;

		if ("file".equalsIgnoreCase(uri.getScheme())) return uri.getPath();

		if (DocumentsContract.isDocumentUri(context, uri)) {
			String docId = DocumentsContract.getDocumentId(uri);
			String authority = uri.getAuthority();
			if ("com.android.externalstorage.documents".equals(authority)) {
				// "primary:DCIM/x.jpg"
				String[] split = docId.split(":", 2);
				if ("primary".equalsIgnoreCase(split[0]) && split.length > 1) {
					return Environment.getExternalStorageDirectory() + "/" + split[1];
				}
				return null;
			} else if ("com.android.providers.downloads.documents".equals(authority)) {
				if (docId.startsWith("raw:")) return docId.substring(4);
				try {
					Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.parseLong(docId));
					return getDataColumn(context, contentUri, null, null);
				} catch (NumberFormatException e) {
					return null;
				}
			} else if ("com.android.providers.media.documents".equals(authority)) {
				// "image:42"
				String[] split = docId.split(":", 2);
				Uri contentUri;
				if ("image".equals(split[0])) contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				else if ("video".equals(split[0])) contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				else if ("audio".equals(split[0])) contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				else return null;
				if (split.length < 2) return null;
				return getDataColumn(context, contentUri, "_id=?", new String[]{split[1]});
			}
			return null;
		}

		if ("content".equalsIgnoreCase(uri.getScheme())) {
			// Google Photos hands out the original content Uri as its last path segment.
			if ("com.google.android.apps.photos.content".equals(uri.getAuthority())) return uri.getLastPathSegment();
			return getDataColumn(context, uri, null, null);
		}
		return null;
	}

	private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
		final String column = MediaStore.MediaColumns.DATA;
		try (Cursor cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null)) {
			if (cursor != null && cursor.moveToFirst()) {
				int index = cursor.getColumnIndex(column);
				if (index >= 0) return cursor.getString(index);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
}
