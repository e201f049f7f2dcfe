/*
 * Serves the single file update.apk from the app cache directory for any requested URI, so an
 * installer can read a downloaded APK through a content URI. It is read-only: the file always
 * opens in read-only mode and the write methods change nothing.
 */
package app.peldator.stock;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.Objects;

/**
 * 對外提供 cache/update.apk 的 ContentProvider，讓安裝程式可以
 * 透過 content:// 讀到已下載好的 APK。
 */
public class UpdateApkProvider extends ContentProvider {
	@Override public boolean onCreate() { return true; }
	@Override public String getType(Uri uri) { return "application/vnd.android.package-archive"; }

	@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File f = new File(Objects.requireNonNull(getContext()).getCacheDir(), "update.apk");
		// The requested mode is ignored; a missing file makes open throw FileNotFoundException.
		return ParcelFileDescriptor.open(f, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override public Cursor query(Uri uri, String[] proj, String sel, String[] selArgs, String order) {
		File f = new File(Objects.requireNonNull(getContext()).getCacheDir(), "update.apk");
		MatrixCursor c = new MatrixCursor(new String[]{ OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE });
		// The projection is ignored and one row is always returned; File.length reports 0 when the
		// file is absent.
		c.addRow(new Object[]{ "update.apk", f.length() });
		return c;
	}

	@Override public int delete(Uri uri, String sel, String[] selArgs) { return 0; }
	@Override public Uri insert(Uri uri, ContentValues values) { return null; }
	@Override public int update(Uri uri, ContentValues values, String sel, String[] selArgs) { return 0; }
}
