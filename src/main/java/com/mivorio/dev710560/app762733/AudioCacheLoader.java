package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the AudioCacheMap that AudioCacheSaver wrote into the app's private file FILENAME and
 * answers LOADED with it, or ERROR. A missing or unreadable file loads as an empty cache.
 */
public class AudioCacheLoader extends IntentService {

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FILENAME");
        // Creates the app's external files directory, which holds the download directory; from
        // API 30 the app may not create it itself.
        getExternalFilesDir(null);
        AudioCacheMap map = null;
        if (filename != null) {
            try {
                map = readCache(filename);
            } catch (FileNotFoundException e) {
                // First use of this file
                map = new AudioCacheMap();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent msg = new Intent();
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev710560.app762733.extra.FILENAME", filename);
        if (map != null) {
            msg.setAction("com.mivorio.dev710560.app762733.AudioCacheLoader.broadcast.LOADED");
            msg.putExtra("com.mivorio.dev710560.app762733.extra.AUDIO_CACHE", map);
        } else {
            msg.setAction("com.mivorio.dev710560.app762733.AudioCacheLoader.broadcast.ERROR");
        }
        sendBroadcast(msg);
    }

    private AudioCacheMap readCache(String filename) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        FileInputStream in = openFileInput(filename);
        try {
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
        } finally {
            in.close();
        }
        byte[] b = bytes.toByteArray();
        Parcel p = Parcel.obtain();
        try {
            p.unmarshall(b, 0, b.length);
            p.setDataPosition(0);
            return AudioCacheMap.CREATOR.createFromParcel(p);
        } catch (RuntimeException e) {
            // Malformed content
            e.printStackTrace();
            return new AudioCacheMap();
        } finally {
            p.recycle();
        }
    }
}
