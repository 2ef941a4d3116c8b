/*
 * Tests setting a track as ringtone, notification or alarm sound three ways: through the screen's
 * row context menu, through SetRingtoneService started directly, and through the cases the screen
 * refuses. setUp grants storage write permission, mounts external storage and reports a GSM phone,
 * so that by default nothing is refused. It also leaves MediaStore without a provider so that
 * inserts are recorded, and logs every ringtone-set or error broadcast. A success copies the
 * track's bytes into the public folder for its type, records one MediaStore insert and sets that
 * type's system default.
 */
package com.rentafen.khachiaa.Nasser.AlQatami;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.provider.MediaStore;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import streamserver.StreamServer;

/**
 * Setting a track as ringtone, notification or alarm sound from a row's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Broadcast actions in the order they arrive, checked as a whole at the end of a test.
     */
    private final List<String> broadcasts = new ArrayList<>();

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        phoneType(TelephonyManager.PHONE_TYPE_GSM);
        // The app targets API 28 (legacy storage, where MediaStore takes DATA). Robolectric's
        // scoped-storage fake MediaStore refuses DATA, so inserts are only recorded here.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, null);
        IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.BROADCAST_ACTION_ERROR);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        StartApp.broadcasts().registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    private void phoneType(int type) {
        // Changes the phone type the telephony shadow reports. PHONE_TYPE_NONE makes the screen
        // refuse a ringtone.
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setPhoneType(type);
    }

    /** Picks a context menu entry: group 1 ringtone, 2 notification, 3 alarm; id the row. */
    private static void select(Audio607624 activity, int group, int row) {
        // The item id names the row and the group names the sound type. No menu is shown; the
        // screen's handler is called directly.
        RoboMenuItem item = new RoboMenuItem(row);
        item.setGroupId(group);
        activity.onContextItemSelected(item);
    }

    @Test
    public void eachEntryMakesTheTrackThatDefaultSound() throws Exception {
        Audio607624 activity = StartApp.open();
        // The bytes of row 0's bundled asset. Each copy must match them exactly.
        byte[] asset = app.getAssets().open("tone_a.wav").readAllBytes();
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION,
                RingtoneManager.TYPE_ALARM};
        String[] folders = {Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS,
                Environment.DIRECTORY_ALARMS};
        String[] flags = {MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM};
        for (int i = 0; i < 3; i++) {
            // Each pass sets row 0, Tone A, as the next type. The copy is named from the track
            // title plus .wav, in that type's public folder.
            select(activity, i + 1, 0);
            StartApp.pump();
            File file = new File(Environment.getExternalStoragePublicDirectory(folders[i]), "Tone A.wav");
            assertArrayEquals(asset, Files.readAllBytes(file.toPath()));
            List<ShadowContentResolver.InsertStatement> inserts =
                    shadowOf(app.getContentResolver()).getInsertStatements();
            // One insert per pass, so after pass i there are i + 1. The row carries the file path,
            // the WAV mime type and the flag for that type.
            assertEquals(i + 1, inserts.size());
            ContentValues row = inserts.get(i).getContentValues();
            assertEquals(file.getAbsolutePath(), row.getAsString(MediaStore.MediaColumns.DATA));
            assertEquals("audio/x-wav", row.getAsString(MediaStore.MediaColumns.MIME_TYPE));
            assertTrue(row.getAsBoolean(flags[i]));
            // The default URI for the type ends in i + 1, the number of inserts so far.
            assertEquals(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1),
                    RingtoneManager.getActualDefaultRingtoneUri(app, types[i]).toString());
        }
        assertEquals(List.of(SetRingtoneService.BROADCAST_ACTION_RINGTONE_SET,
                SetRingtoneService.BROADCAST_ACTION_RINGTONE_SET,
                SetRingtoneService.BROADCAST_ACTION_RINGTONE_SET), broadcasts);
    }

    /**
     * Starts the service with a hand-built item and the alarm type, without going through the
     * screen's checks.
     */
    private void startService(String uri, AudioItem.Type type) {
        AudioItem item = new AudioItem();
        item.uri = uri;
        item.title = "Remote tone";
        item.type = type;
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_ALARM));
        StartApp.pump();
    }

    @Test
    public void serviceFetchesARemoteFileAndReportsFailures() throws Exception {
        File media = new File("stubs/media");
        // Serves the files under stubs/media. The port is read back from the server, and stop() in
        // finally runs even when an assertion fails.
        StreamServer server = StreamServer.start(0, media, 1);
        try {
            String base = "http://localhost:" + server.getPort() + "/";
            startService(base + "remote.wav", AudioItem.Type.REMOTE_FILE);
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                    "Remote tone.wav");
            assertArrayEquals(Files.readAllBytes(new File(media, "remote.wav").toPath()),
                    Files.readAllBytes(file.toPath()));
            // A file the server lacks, and an asset that is not bundled: ERROR, nothing set.
            file.delete();
            startService(base + "missing.wav", AudioItem.Type.REMOTE_FILE);
            startService("missing.wav", AudioItem.Type.ASSET);
        } finally {
            server.stop();
        }
        assertEquals(List.of(SetRingtoneService.BROADCAST_ACTION_RINGTONE_SET,
                SetRingtoneService.BROADCAST_ACTION_ERROR, SetRingtoneService.BROADCAST_ACTION_ERROR),
                broadcasts);
        // Only the first run inserts a row; the two failures insert nothing.
        assertEquals(1, shadowOf(app.getContentResolver()).getInsertStatements().size());
        assertFalse(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS),
                "Remote tone.wav").exists());
    }

    @Test
    public void screenRefusesWithAToastAndStartsNothing() {
        Audio607624 activity = StartApp.open();
        // Row 3 in the alarm group is a live stream. The screen refuses it with a toast naming the
        // sound type and starts no service.
        select(activity, 3, 3);
        assertEquals(activity.getString(R.string.unable_to_set_live_stream,
                activity.getString(R.string.alarm_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        // With external storage unmounted, even a bundled track is refused, and the toast names
        // the notification sound.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        select(activity, 2, 0);
        assertEquals(activity.getString(R.string.unable_to_set_no_external_storage,
                activity.getString(R.string.notification_sound)), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());

        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Storage is mounted again, but a phone type of none refuses a ringtone with its own
        // message.
        phoneType(TelephonyManager.PHONE_TYPE_NONE);
        select(activity, 1, 0);
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }
}
