/*
 * Works on the IntentService worker thread, one intent at a time. It chooses an input stream by
 * source, copies it into the folder for the type, replaces the MediaStore row for that path and
 * sets it as the default. An IOException is printed and answered with ERROR, and an opened
 * connection is always disconnected.
 */
package com.ixlerel.dev484806.app739344;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Sets a track as the default ringtone, notification sound or alarm sound (RingtoneManager.TYPE_*).
 * It copies the track into the public Ringtones, Notifications or Alarms folder: an asset from the
 * playlist folder, a remote file from the offline cache when the cache index has it, else
 * downloaded. The copy goes into the MediaStore and becomes the default. It answers with a local
 * RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.AUDIO_ITEM");
        String folder = intent.getStringExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.AUDIO_FOLDER");
        // An absent type means a ringtone; any value besides TYPE_RINGTONE and TYPE_NOTIFICATION
        // is copied into the Alarms folder.
        int type = intent.getIntExtra("com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        // Becomes RINGTONE_SET only when the insert returns a row URI, so an IOException or a null
        // insert both answer ERROR.
        String result = "com.ixlerel.dev484806.app739344.SetRingtoneService.ERROR";
        // Declared outside the try so the finally can disconnect it; it stays null for asset and
        // cached sources.
        HttpURLConnection connection = null;
        try {
            InputStream in;
            // Null when nothing is registered under this name, and then every non-asset track is
            // downloaded.
            AudioCacheMap cacheMap = AudioCacheService.findMap("audio_cache.dat");
            // Folder "music" and uri "song.mp3" open "music/song.mp3"; a null or empty folder
            // opens the uri itself.
            if (item.isAsset()) {
                in = getAssets().open(folder == null || folder.isEmpty() ? item.uri : folder + "/" + item.uri);
            } else if (cacheMap != null && cacheMap.isCached(item.uri)) {
                in = new FileInputStream(cacheMap.getFilePath(item.uri));
            } else {
                connection = (HttpURLConnection) new URL(item.uri).openConnection();
                in = connection.getInputStream();
            }
            File directory = Environment.getExternalStoragePublicDirectory(type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS : Environment.DIRECTORY_ALARMS);
            // The result is ignored, because a missing directory shows up as a
            // FileNotFoundException, which is an IOException, when the file is opened.
            directory.mkdirs();
            // Named by the uri's last segment, so a uri ending in /a/tone.mp3 writes tone.mp3,
            // replacing any earlier copy of that name.
            File file = new File(directory, Uri.parse(item.uri).getLastPathSegment());
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                // Writes only the n bytes each read returns, and -1 ends the copy.
                for (int n; (n = in.read(buffer)) != -1; ) {
                    out.write(buffer, 0, n);
                }
            } finally {
                out.close();
                in.close();
            }

            // A file set before has a MediaStore row already; a second row for the same path
            // would not be inserted.
            getContentResolver().delete(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, MediaStore.MediaColumns.DATA + "=?", new String[] {file.getAbsolutePath()});
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // On a null row URI the default stays unchanged.
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                result = "com.ixlerel.dev484806.app739344.SetRingtoneService.RINGTONE_SET";
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
        // Sent in every case, and with CATEGORY_DEFAULT added only filters that list that category
        // match it.
        Intent broadcastIntent = new Intent(result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
