// Host stand-in for the device's media provider (test class path only), as far as Android uses it
// when an app of target SDK 23 hands a file: uri to another app (ACTION_IMAGE_CAPTURE's EXTRA_OUTPUT):
// "scan_file" gives each scanned file a content uri of its own. Robolectric's media provider has no
// scanner.
package de.brirazo.leica.sketchlibrary;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public class MediaScannerHost extends ContentProvider {
    private final List<String> scanned = new ArrayList<>();

    @Override
    public Bundle call(String method, String path, Bundle extras) {
        if (!scanned.contains(path)) {
            scanned.add(path);
        }
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, Uri.withAppendedPath(MediaStore.Files.getContentUri("external"),
                String.valueOf(scanned.indexOf(path) + 1)));
        return out;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public String getType(Uri uri) {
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
