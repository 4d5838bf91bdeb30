/*
 * Runs on the IntentService worker thread and stores one AudioCacheMap extra in a private file,
 * then broadcasts the outcome. The map is flattened into a Parcel, and its marshalled bytes are
 * written in a single call. The Parcel is recycled whether or not the write succeeds. The result
 * action starts as ERROR and becomes SAVED only after the stream closes without an IOException. A
 * missing filename or map skips the write but still broadcasts ERROR.
 */
package com.mivorio.dev710560.app762733;

import android.app.IntentService;
import android.content.Intent;
import android.os.Parcel;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes the AudioCacheMap it is given into the app's private file FILENAME, as the bytes of its
 * Parcel, and answers SAVED or ERROR with the same FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra("com.mivorio.dev710560.app762733.extra.FILENAME");
        AudioCacheMap map = intent.getParcelableExtra("com.mivorio.dev710560.app762733.extra.AUDIO_CACHE");
        String result = "com.mivorio.dev710560.app762733.AudioCacheSaver.broadcast.ERROR";
        if (filename != null && map != null) {
            Parcel p = Parcel.obtain();
            FileOutputStream out = null;
            try {
                map.writeToParcel(p, 0);
                out = openFileOutput(filename, MODE_PRIVATE);
                out.write(p.marshall());
                out.close();
                // Clearing out after a successful close stops the finally block from closing the
                // stream a second time.
                out = null;
                result = "com.mivorio.dev710560.app762733.AudioCacheSaver.broadcast.SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                p.recycle();
            }
        }
        Intent msg = new Intent();
        msg.setAction(result);
        msg.addCategory(Intent.CATEGORY_DEFAULT);
        msg.putExtra("com.mivorio.dev710560.app762733.extra.FILENAME", filename);
        sendBroadcast(msg);
    }
}
