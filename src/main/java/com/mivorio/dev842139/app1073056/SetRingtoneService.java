/*
 * Handles one intent at a time on the IntentService worker thread. It reads the track, its asset
 * folder and the sound type from extras, inserts a MediaStore audio row flagged for that type, and
 * makes that row the system default. On Q and later the bytes are streamed into the new row;
 * earlier versions first copy the file into the public folder and register its path. Any
 * exception, including a missing item, ends in the error broadcast. Every non-null intent sends
 * exactly one local broadcast.
 */
package com.mivorio.dev842139.app1073056;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/** Makes a track the default ringtone, notification sound or alarm sound. */
public class SetRingtoneService extends IntentService {
    private static final String PREFIX = "com.mivorio.dev842139.app1073056.SetRingtoneService.";
    private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
    private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
    private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
    private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
    private static final String BROADCAST_ERROR = PREFIX + "ERROR";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        final AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
        final String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
        // Defaults to ringtone; a value other than notification or alarm also goes to the
        // Ringtones folder, but then none of the IS_ flags below is true.
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        // Starts as the error, so only a row that was inserted and made the default turns it into
        // success.
        String result = BROADCAST_ERROR;
        try {
            final ContentValues values = new ContentValues();
            // The last path segment names both the copy and the MIME lookup, e.g. "a/b/song.mp3"
            // gives "song.mp3".
            final String name = Uri.parse(item.uri).getLastPathSegment();
            InputStream in = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                // Scoped storage: no _data; the bytes go through the new row
                in = openTrack(item, folder);
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
                // RELATIVE_PATH places the new row under the type's public folder, e.g. Ringtones
                // for TYPE_RINGTONE.
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, publicFolder(type));
            } else {
                // Before Q the file must already be in place, since the row only points at it
                // through DATA and SIZE.
                final File file = copyToPublicFolder(item, folder, type);
                values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
                values.put(MediaStore.MediaColumns.SIZE, file.length());
            }
            // An empty or missing title falls back to the file name.
            values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : name);
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(name));
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final ContentResolver resolver = getContentResolver();
            try {
                // A null row means the insert failed; the result stays the error and the default
                // sound is left unchanged.
                final Uri row = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
                if (row != null) {
                    if (in != null) {
                        // in is open only on Q and later; copy closes the row's output stream, and
                        // the finally below closes in.
                        copy(in, resolver.openOutputStream(row));
                    }
                    // Set only after the bytes are written, so the default never points at an
                    // empty row.
                    RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
                    result = BROADCAST_RINGTONE_SET;
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
        } catch (Exception e) {
            result = BROADCAST_ERROR;
        }
        // A local broadcast reaches only receivers inside this app.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** The public Ringtones, Notifications or Alarms folder for that type. */
    private static String publicFolder(int type) {
        final String publicFolder;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            publicFolder = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            publicFolder = Environment.DIRECTORY_ALARMS;
        } else {
            publicFolder = Environment.DIRECTORY_RINGTONES;
        }
        return publicFolder;
    }

    /** Copy the track into the public Ringtones, Notifications or Alarms folder. */
    private File copyToPublicFolder(AudioItem item, String folder, int type) throws Exception {
        // If the folder cannot be made, opening the file below throws and the caller reports the
        // error.
        final File dir = Environment.getExternalStoragePublicDirectory(publicFolder(type));
        dir.mkdirs();
        // A track with the same name overwrites the earlier copy, because FileOutputStream
        // truncates the file.
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        final InputStream in = openTrack(item, folder);
        try {
            copy(in, new FileOutputStream(file));
        } finally {
            in.close();
        }
        return file;
    }

    /** Opens the track: an asset, the cached copy of a remote one, the remote one itself or a file. */
    private InputStream openTrack(AudioItem item, String folder) throws Exception {
        final InputStream in;
        // Asset paths are relative to the folder when one is given, e.g. folder "tones" and uri
        // "bell.mp3" open "tones/bell.mp3".
        if (item.isAsset()) {
            in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote() && AudioService.getCachedFile(item.uri) != null) {
            in = new FileInputStream(AudioService.getCachedFile(item.uri));
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        // Anything neither asset nor remote is read as a local path, with a "file:" scheme reduced
        // to its path.
        return in;
    }

    /** Copies in to out and closes out. */
    private static void copy(InputStream in, OutputStream out) throws Exception {
        try {
            // Reads run until read returns -1; each chunk writes only the count actually read.
            final byte[] buffer = new byte[8192];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
        } finally {
            // Only out is closed here; in stays with the caller that opened it.
            out.close();
        }
    }
}
