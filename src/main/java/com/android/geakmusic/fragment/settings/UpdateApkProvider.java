/*
 * Serves the one downloaded update package to the system installer through a content URI. On
 * Android 7 and later, UpdateManager.installApk passes APK_URI with a read grant, and openFile
 * resolves it to the same path that UpdateManager.apkFile gives the download.
 */
package com.android.geakmusic.fragment.settings;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

/**
 * Lets the system installer read the update that UpdateManager downloaded, read-only, through the
 * read grant of the install intent. Only that one file is served.
 */
public class UpdateApkProvider extends ContentProvider {
	static final String AUTHORITY = "com.android.geakmusic.update";
	/**
	 * Must equal the URI installApk hands out, because openFile matches it exactly; its only path
	 * segment is the package file name.
	 */
	static final Uri APK_URI = Uri.parse("content://" + AUTHORITY + "/" + UpdateManager.UPDATE_APKNAME);

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public String getType(Uri uri) {
		return "application/vnd.android.package-archive";
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Any other URI, such as another name or an extra segment, is reported as not found.
		if (!APK_URI.equals(uri)) {
			throw new FileNotFoundException(uri.toString());
		}
		// Opened read-only, so the installer cannot change the downloaded package.
		return ParcelFileDescriptor.open(UpdateManager.apkFile(getContext()), ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
