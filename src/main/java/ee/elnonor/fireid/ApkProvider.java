/*
 * Serves downloaded APKs from the app's cache directory to other apps as read-only content URIs.
 * uri builds a URI whose last segment is a hex id plus ".apk". file maps that segment back to a
 * cache file only when it is exactly 64 lowercase hex characters followed by ".apk", so no other
 * cache file is reachable. openFile and query both resolve their file through it, and insert,
 * update and delete throw.
 */
package ee.elnonor.fireid;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

public final class ApkProvider extends ContentProvider {
    static final String TYPE = "application/vnd.android.package-archive";

    static Uri uri(String id) {
        return Uri.parse("content://ee.elnonor.fireid.verified/" + id + ".apk");
    }

    private File file(Uri uri) {
        String name = uri.getLastPathSegment();
        // An uppercase hex name, or a temporary name such as "download123.apk", fails this match
        // and throws.
        if (name == null || !name.matches("[0-9a-f]{64}[.]apk")) throw new IllegalArgumentException();
        return new File(getContext().getCacheDir(), name);
    }

    @Override public boolean onCreate() { return true; }
    @Override public String getType(Uri uri) { return TYPE; }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        // Any mode other than exactly "r", such as "rw" or "w", is refused.
        if (!mode.equals("r")) throw new FileNotFoundException();
        return ParcelFileDescriptor.open(file(uri), ParcelFileDescriptor.MODE_READ_ONLY);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        File file = file(uri);
        if (projection == null) projection = new String[]{OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};
        MatrixCursor cursor = new MatrixCursor(projection);
        MatrixCursor.RowBuilder row = cursor.newRow();
        for (String column : projection) {
            // Size comes from the file on disk and is 0 if the file does not exist. Every file
            // gets the same display name, and any other requested column gets null.
            row.add(column.equals(OpenableColumns.SIZE) ? file.length()
                    : column.equals(OpenableColumns.DISPLAY_NAME) ? "ElnoNor.apk" : null);
        }
        return cursor;
    }

    @Override public Uri insert(Uri uri, ContentValues values) { throw new UnsupportedOperationException(); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { throw new UnsupportedOperationException(); }
    @Override public int delete(Uri uri, String selection, String[] args) { throw new UnsupportedOperationException(); }
}
