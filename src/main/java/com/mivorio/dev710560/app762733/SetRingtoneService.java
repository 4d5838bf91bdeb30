/*
 * Handles each request on the IntentService worker: it reads the track, its asset folder and the
 * sound type from the extras, copies the track's bytes into shared media storage, registers them
 * with MediaStore and sets the result as the system default for that type. On Android 10 and later
 * the copy goes through a pending MediaStore entry; before that it is written as a file in the
 * public directory and then inserted by path. The outcome goes out as a package-restricted
 * broadcast with the set or the error action.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Copies a track into shared storage and makes it the default ringtone, notification sound or
 * alarm sound, as the RINGTONE_TYPE extra says. Reports RINGTONE_SET, or ERROR on any failure.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final AudioItem item = intent.getParcelableExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_ITEM");
        final String folder = intent.getStringExtra("com.mivorio.dev710560.app762733.SetRingtoneService.AUDIO_FOLDER");
        // A missing type counts as the phone ringtone.
        final int type = intent.getIntExtra("com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Stays the error action unless both the copy and setting the default succeed; a missing
        // item or url skips straight to the broadcast.
        String result = "com.mivorio.dev710560.app762733.SetRingtoneService.ERROR";
        if (item != null && item.url != null) {
            try {
                final Uri uri = copyToSharedStorage(item, folder, type);
                // Writing the default needs permission to change system settings; without it a
                // SecurityException is thrown and reported as an error.
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "com.mivorio.dev710560.app762733.SetRingtoneService.RINGTONE_SET";
            } catch (IOException e) {
                e.printStackTrace();
            } catch (SecurityException e) {
                e.printStackTrace();
            }
        }
        final Intent broadcast = new Intent(result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The package restriction keeps the result inside this app.
        broadcast.setPackage(getPackageName());
        sendBroadcast(broadcast);
    }

    private Uri copyToSharedStorage(AudioItem item, String folder, int type) throws IOException {
        final String name = item.stripPathFromUrl();
        final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(item.url));
        // Notification and alarm types get their own directories; any other type, ringtone
        // included, goes to the ringtones directory. For TYPE_ALARM the row is marked IS_ALARM
        // only.
        final String directory = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
        final ContentResolver resolver = getContentResolver();
        final ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The MIME type comes from the url's extension and is left out when it is not known.
        if (mimeType != null) {
            values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        }
        values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
        values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
        values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
        if (Build.VERSION.SDK_INT >= 29) {
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            // IS_PENDING hides the entry from other apps until the bytes are written, and is
            // cleared afterwards to publish it.
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            final Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            if (uri == null) {
                throw new IOException("Could not add " + name + " to the media store");
            }
            try {
                copy(item, folder, resolver.openOutputStream(uri));
            } catch (IOException e) {
                // A failed copy removes the half-made row before the error is passed on.
                resolver.delete(uri, null, null);
                throw e;
            }
            values.clear();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            resolver.update(uri, values, null, null);
            return uri;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        final File file = new File(dir, name);
        final OutputStream out = new FileOutputStream(file);
        try {
            copy(item, folder, out);
        } catch (IOException e) {
            // copy has already closed the stream, so the partial file can be deleted here.
            file.delete();
            throw e;
        }
        // Before Android 10 the row points at the file through its absolute path.
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        final Uri uri = resolver.insert(MediaStore.Audio.Media.getContentUriForPath(file.getAbsolutePath()), values);
        if (uri == null) {
            throw new IOException("Could not add " + file + " to the media store");
        }
        return uri;
    }

    /**
     * Copies the track, from its asset, its http(s) url or a content or file uri, into out, and
     * closes out.
     */
    private void copy(AudioItem item, String folder, OutputStream out) throws IOException {
        HttpURLConnection connection = null;
        InputStream in = null;
        try {
            final Uri uri = Uri.parse(item.url);
            // Assets are read under folder when one is given, e.g. folder "sounds" and url
            // "bell.mp3" open "sounds/bell.mp3".
            if (item.isAsset()) {
                in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.url : item.url);
            } else if ("http".equalsIgnoreCase(uri.getScheme()) || "https".equalsIgnoreCase(uri.getScheme())) {
                // Scheme matching ignores case; anything that is neither an asset nor http(s) is
                // opened through the content resolver, which covers content and file uris.
                connection = (HttpURLConnection) new URL(item.url).openConnection();
                in = connection.getInputStream();
            } else {
                in = getContentResolver().openInputStream(uri);
            }
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            if (in != null) {
                in.close();
            }
            // out is closed even when no input was opened, so callers do not close it themselves.
            out.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
    }
}
