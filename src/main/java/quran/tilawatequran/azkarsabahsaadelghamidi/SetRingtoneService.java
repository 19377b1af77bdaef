package quran.tilawatequran.azkarsabahsaadelghamidi;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Adds a copy of an audio item to the media store, in the public Ringtones, Notifications or
 * Alarms folder, and makes it the default sound of the given RingtoneManager type. Broadcasts
 * RINGTONE_SET, or ERROR when the item can't be read or stored.
 */
public class SetRingtoneService extends IntentService {
	private static final String PREFIX = "quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.";
	private static final String EXTRA_AUDIO_ITEM = PREFIX + "AUDIO_ITEM";
	private static final String EXTRA_AUDIO_FOLDER = PREFIX + "AUDIO_FOLDER";
	private static final String EXTRA_RINGTONE_TYPE = PREFIX + "RINGTONE_TYPE";
	private static final String BROADCAST_RINGTONE_SET = PREFIX + "RINGTONE_SET";
	private static final String BROADCAST_ERROR = PREFIX + "ERROR";

	public SetRingtoneService() {
		super("SetRingtoneService");
	}

	@Override
	protected void onHandleIntent(@Nullable Intent intent) {
		if (intent == null) {
			return;
		}
		AudioItem item = intent.getParcelableExtra(EXTRA_AUDIO_ITEM);
		String folder = intent.getStringExtra(EXTRA_AUDIO_FOLDER);
		int type = intent.getIntExtra(EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
		String result = BROADCAST_ERROR;
		try (InputStream in = open(item, folder)) {
			// The media store keeps the copy in the public folder named by RELATIVE_PATH.
			ContentValues values = new ContentValues();
			values.put(MediaStore.MediaColumns.DISPLAY_NAME, new File(item.uri).getName());
			values.put(MediaStore.MediaColumns.TITLE, item.title);
			if (type == RingtoneManager.TYPE_RINGTONE) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES);
				values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, true);
			} else if (type == RingtoneManager.TYPE_NOTIFICATION) {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_NOTIFICATIONS);
				values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, true);
			} else {
				values.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_ALARMS);
				values.put(MediaStore.Audio.AudioColumns.IS_ALARM, true);
			}
			ContentResolver resolver = getContentResolver();
			Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
			if (uri == null) {
				throw new IOException("The media store did not add " + item.uri);
			}
			try (OutputStream out = resolver.openOutputStream(uri)) {
				byte[] buffer = new byte[8192];
				for (int n; (n = in.read(buffer)) > 0; ) {
					out.write(buffer, 0, n);
				}
			}
			RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
			result = BROADCAST_RINGTONE_SET;
		} catch (IOException | RuntimeException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent(result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}

	/**
	 * An asset is read from the playlist's folder. Any other item is read from its downloaded
	 * copy in the cache, or else from its uri as a local path.
	 */
	private InputStream open(AudioItem item, String folder) throws IOException {
		if (item.isAsset()) {
			return getAssets().open(item.getAssetPath(folder));
		}
		String cachedPath = AudioService.getCachedPath(item.uri);
		return new FileInputStream(cachedPath != null ? cachedPath : item.uri);
	}
}
