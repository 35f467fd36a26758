/*
 * Checks under Robolectric that the ringtone service copies an app asset into the media store and
 * makes it the default sound of the requested type. setUp registers a local receiver for the
 * service's two result actions. set runs the service once per call. row reads the stored row back
 * as one string, so a single assertEquals covers the three flags, the folder and the title. Both
 * tests read the shared broadcasts list, which each run of the service appends to in arrival
 * order.
 */
package com.mivorio.dev842139.app1073056;

import static com.mivorio.dev842139.app1073056.ScreenHost.runService;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    /**
     * Prefix of every action and extra name the service uses; each name below is this prefix plus
     * a suffix.
     */
    private static final String P = "com.mivorio.dev842139.app1073056.SetRingtoneService.";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Actions in arrival order; the first test expects exactly two entries, one per set call.
     */
    private final List<String> broadcasts = new ArrayList<String>();

    @Before
    public void setUp() {
        IntentFilter filter = new IntentFilter(P + "RINGTONE_SET");
        filter.addAction(P + "ERROR");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Only the action is kept, so assertions compare action strings and never extras.
                broadcasts.add(intent.getAction());
            }
        }, filter);
    }

    /** Runs the service on the intent the screens send it, for one of the app's assets. */
    private void set(String uri, int type) {
        // The title is derived from the uri, so "chime.wav" is stored as "Track chime.wav", which
        // the row assertions expect.
        AudioItem item = new AudioItem(uri, "Track " + uri, "", AudioItem.TrackType.ASSET);
        Intent intent = new Intent(app, SetRingtoneService.class);
        intent.putExtra(P + "AUDIO_ITEM", item);
        // The asset is read from this folder: "chime.wav" is compared against
        // "Audio625499/chime.wav" in the first test.
        intent.putExtra(P + "AUDIO_FOLDER", "Audio625499");
        intent.putExtra(P + "RINGTONE_TYPE", type);
        runService(SetRingtoneService.class, intent);
    }

    /** The row's flags, folder and title, as the host's media store keeps them. */
    private String row(Uri row) {
        try (Cursor cursor = app.getContentResolver().query(row, new String[] {MediaStore.Audio.AudioColumns.IS_RINGTONE,
                MediaStore.Audio.AudioColumns.IS_NOTIFICATION, MediaStore.Audio.AudioColumns.IS_ALARM,
                MediaStore.MediaColumns.RELATIVE_PATH, MediaStore.MediaColumns.TITLE}, null, null, null)) {
            // Fails the test instead of reading an empty cursor when the uri matches no row.
            assertTrue(cursor.moveToFirst());
            // Flags come back as 0 or 1 and are joined with spaces, e.g. a ringtone stored in
            // Ringtones reads "1 0 0 Ringtones Track chime.wav".
            return cursor.getInt(0) + " " + cursor.getInt(1) + " " + cursor.getInt(2) + " " + cursor.getString(3) + " " + cursor.getString(4);
        }
    }

    @Test
    public void anAssetTrackBecomesTheDefaultRingtoneAndAnotherTheNotificationSound() throws IOException {
        set("chime.wav", RingtoneManager.TYPE_RINGTONE);
        Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE);
        // The default must point at a row in the shared external audio collection, not at the
        // asset itself.
        assertTrue(ringtone.toString().startsWith(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
        assertEquals("1 0 0 Ringtones Track chime.wav", row(ringtone));
        try (InputStream in = app.getContentResolver().openInputStream(ringtone);
                InputStream chime = app.getAssets().open("Audio625499/chime.wav")) {
            // Equal bytes show the stored row holds the asset's full content.
            assertArrayEquals(chime.readAllBytes(), in.readAllBytes());
        }

        set("bell.wav", RingtoneManager.TYPE_NOTIFICATION);
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
        assertEquals("0 1 0 Notifications Track bell.wav", row(sound));
        // Setting the notification sound inserts a second row instead of reusing the ringtone's
        // row, and the ringtone default stays as before.
        assertNotEquals(ringtone, sound);
        assertEquals(ringtone, RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
        // Each successful run sends one RINGTONE_SET and no ERROR.
        assertEquals(Arrays.asList(P + "RINGTONE_SET", P + "RINGTONE_SET"), broadcasts);
    }

    @Test
    public void aTrackThatCannotBeCopiedLeavesTheDefaultAndBroadcastsError() {
        set("missing.wav", RingtoneManager.TYPE_ALARM);
        // The test expects the copy of this name to fail, and the alarm default to stay unset,
        // which reads back as null.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
        // Only the first broadcast is checked, and it must be ERROR.
        assertEquals(P + "ERROR", broadcasts.get(0));
    }
}
