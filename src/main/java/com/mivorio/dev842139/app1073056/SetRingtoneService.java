package com.mivorio.dev842139.app1073056;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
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
        final int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        String result = BROADCAST_ERROR;
        try {
            final File file = copyToPublicFolder(item, folder, type);
            final ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DATA, file.getAbsolutePath());
            values.put(MediaStore.MediaColumns.TITLE, (item.title != null && item.title.length() > 0) ? item.title : file.getName());
            values.put(MediaStore.MediaColumns.SIZE, file.length());
            final String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(file.getName()));
            values.put(MediaStore.MediaColumns.MIME_TYPE, (mimeType != null) ? mimeType : "audio/*");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            final ContentResolver resolver = getContentResolver();
            final Uri table = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            final Uri row = resolver.insert(table, values);
            if (row != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, row);
                result = BROADCAST_RINGTONE_SET;
            }
        } catch (Exception e) {
            result = BROADCAST_ERROR;
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(result));
    }

    /** Copy the track into the public Ringtones, Notifications or Alarms folder. */
    private File copyToPublicFolder(AudioItem item, String folder, int type) throws Exception {
        final String publicFolder;
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            publicFolder = Environment.DIRECTORY_NOTIFICATIONS;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            publicFolder = Environment.DIRECTORY_ALARMS;
        } else {
            publicFolder = Environment.DIRECTORY_RINGTONES;
        }
        final File dir = Environment.getExternalStoragePublicDirectory(publicFolder);
        dir.mkdirs();
        final File file = new File(dir, Uri.parse(item.uri).getLastPathSegment());
        final InputStream in;
        if (item.isAsset()) {
            in = getAssets().open((folder != null && folder.length() > 0) ? folder + "/" + item.uri : item.uri);
        } else if (item.isRemote() && AudioService.getCachedFile(item.uri) != null) {
            in = new FileInputStream(AudioService.getCachedFile(item.uri));
        } else if (item.isRemote()) {
            in = new URL(item.uri).openStream();
        } else {
            in = new FileInputStream(item.uri.startsWith("file:") ? Uri.parse(item.uri).getPath() : item.uri);
        }
        try {
            final OutputStream out = new FileOutputStream(file);
            try {
                final byte[] buffer = new byte[8192];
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
        return file;
    }
}
