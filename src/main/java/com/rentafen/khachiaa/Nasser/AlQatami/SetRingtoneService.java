package com.rentafen.khachiaa.Nasser.AlQatami;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Makes a track the device's default ringtone, notification sound or alarm sound. The track is
 * copied into the public folder of that sound type under its title, added to the MediaStore and
 * set with RingtoneManager. The result goes out as a local RINGTONE_SET or ERROR broadcast.
 */
public class SetRingtoneService extends IntentService {

    private static final String TAG = "SetRingtoneService";

    /**
     * The extra holding the AudioItem to set.
     */
    public static final String EXTRA_AUDIO_ITEM =
            "com.rentafen.khachiaa.Nasser.AlQatami.SetRingtoneService.AUDIO_ITEM";

    /**
     * The extra holding the playlist's asset folder; null or empty for the assets' root.
     */
    public static final String EXTRA_AUDIO_FOLDER =
            "com.rentafen.khachiaa.Nasser.AlQatami.SetRingtoneService.AUDIO_FOLDER";

    /**
     * The extra holding the RingtoneManager sound type.
     */
    public static final String EXTRA_RINGTONE_TYPE =
            "com.rentafen.khachiaa.Nasser.AlQatami.SetRingtoneService.RINGTONE_TYPE";

    /**
     * Broadcast once the track is the default sound of its type.
     */
    public static final String BROADCAST_ACTION_RINGTONE_SET =
            "com.rentafen.khachiaa.Nasser.AlQatami.SetRingtoneService.RINGTONE_SET";

    /**
     * Broadcast when any step fails.
     */
    public static final String BROADCAST_ACTION_ERROR =
            "com.rentafen.khachiaa.Nasser.AlQatami.SetRingtoneService.ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action = BROADCAST_ACTION_ERROR;
        try {
            AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
            String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
            int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, 0);
            if (item != null && setSound(item, folder, type)) {
                action = BROADCAST_ACTION_RINGTONE_SET;
            }
        } catch (Exception e) {
            Log.e(TAG, "Could not set the sound", e);
        }
        Intent result = new Intent(action);
        result.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }

    /**
     * Copies the track, adds it to the MediaStore and sets it. False for an unknown type.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flag;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                directory = Environment.DIRECTORY_RINGTONES;
                flag = MediaStore.Audio.Media.IS_RINGTONE;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                directory = Environment.DIRECTORY_NOTIFICATIONS;
                flag = MediaStore.Audio.Media.IS_NOTIFICATION;
                break;
            case RingtoneManager.TYPE_ALARM:
                directory = Environment.DIRECTORY_ALARMS;
                flag = MediaStore.Audio.Media.IS_ALARM;
                break;
            default:
                return false;
        }

        // The file takes the track's title and the extension of the uri's last segment.
        String name = Uri.parse(item.uri).getLastPathSegment();
        String extension = "";
        if (name != null && name.lastIndexOf('.') != -1) {
            extension = name.substring(name.lastIndexOf('.') + 1);
        }
        File dir = Environment.getExternalStoragePublicDirectory(directory);
        dir.mkdirs();
        File file = new File(dir, extension.length() > 0 ? item.title + "." + extension : item.title);

        InputStream in = openTrack(item, folder);
        try {
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        values.put(MediaStore.MediaColumns.MIME_TYPE,
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension.toLowerCase()));
        values.put(flag, true);
        Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
        if (uri == null) {
            return false;
        }
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }

    /**
     * Opens a bundled asset under the folder, else the downloaded copy, else the remote file.
     */
    private InputStream openTrack(AudioItem item, String folder) throws IOException {
        if (item.isAsset()) {
            String path = item.uri;
            if (folder != null && !"".equals(folder)) {
                path = folder + "/" + path;
            }
            return getAssets().open(path);
        }
        String downloaded = AudioCacheService.getDownloadedPath(this, item.uri);
        if (downloaded != null) {
            return new FileInputStream(downloaded);
        }
        return new URL(item.uri).openStream();
    }
}
