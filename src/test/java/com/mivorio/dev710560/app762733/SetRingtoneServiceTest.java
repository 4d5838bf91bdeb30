/*
 * Checks that SetRingtoneService copies a packaged audio asset into the media store and makes it
 * the default ringtone, and that it broadcasts ERROR for a null item or a missing asset.
 * MediaStoreProvider is registered under the media authority, so the service's inserts and file
 * writes land in this test's cache directory. run() hands one intent straight to onHandleIntent
 * and returns the action of the newest broadcast.
 */
package com.mivorio.dev710560.app762733;

import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * The prefix shared by the service's extra keys and its broadcast actions.
     */
    private static final String P = "com.mivorio.dev710560.app762733.SetRingtoneService.";

    /** The device's media store: keeps each inserted row's bytes in a file of its own. */
    public static class MediaStoreProvider extends ContentProvider {
        /**
         * Counts inserts; each insert gets the next id, which names both its URI and its backing
         * file.
         */
        private int rows;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return ContentUris.withAppendedId(uri, ++rows);
        }

        @Override
        public String getType(Uri uri) {
            return "audio/x-wav";
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Row 1 is stored in the file media1; parseMode("w") includes create and truncate, so
            // a write opens a new, empty file.
            File file = new File(getContext().getCacheDir(), "media" + uri.getLastPathSegment());
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode));
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            // Always reports one row changed, whatever the values are.
            return 1;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    /**
     * Reads to the end of the stream in 4096-byte chunks and closes it, so each call needs a fresh
     * stream.
     */
    private static byte[] read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toByteArray();
    }

    private static String run(AudioItem item, int type) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        intent.putExtra(P + "AUDIO_FOLDER", (String) null);
        intent.putExtra(P + "RINGTONE_TYPE", type);
        // onHandleIntent is called directly, so the work runs synchronously on the test thread
        // before the broadcasts are read.
        Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
        List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
        // Only the newest broadcast counts, because the list also keeps those from earlier runs in
        // the same test.
        return sent.get(sent.size() - 1).getAction();
    }

    @Test
    public void setsTheDefaultRingtoneToACopyOfTheTrack() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registered before run() so that the service's media-store writes reach it.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        AudioItem item = new AudioItem("A", null, "tone_a440.wav", AudioItem.StreamType.ASSET);
        assertEquals(P + "RINGTONE_SET", run(item, RingtoneManager.TYPE_RINGTONE));
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // This is the first insert, so its id is 1.
        assertEquals("content://media/external/audio/media/1", String.valueOf(ringtone));
        assertArrayEquals(read(app.getAssets().open("tone_a440.wav")), read(app.getContentResolver().openInputStream(ringtone)));

        // A null item and an asset that cannot be opened both end in the ERROR broadcast.
        assertEquals(P + "ERROR", run(null, RingtoneManager.TYPE_ALARM));
        assertEquals(P + "ERROR", run(new AudioItem("B", null, "missing.wav", AudioItem.StreamType.ASSET), RingtoneManager.TYPE_ALARM));
    }
}
