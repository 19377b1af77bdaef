/*
 * Runs SetRingtoneService's work directly for three kinds of AudioItem and checks the outcome
 * through the system's ringtone settings and the media store. An asset becomes the default
 * ringtone. A downloaded remote episode is copied out of the registered audio cache as the default
 * alarm. A file that does not exist yields the error broadcast and leaves the notification sound
 * unset. The @After step clears the static cache registration and directory that the second test
 * sets.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	private static final String PREFIX = "quran.tilawatequran.azkarsabahsaadelghamidi.SetRingtoneService.";
	private final Application app = RuntimeEnvironment.getApplication();
	private final LocalBroadcastLog broadcasts = new LocalBroadcastLog(PREFIX + "RINGTONE_SET", PREFIX + "ERROR");

	@After
	public void forgetCache() {
		AudioCacheService.registerCache("audio_cache.dat", null);
		AudioCacheMap.directory = "";
	}

	/** Starts the service with the extras the screens put in, and runs its work. */
	private void setAs(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class)
				.putExtra(PREFIX + "AUDIO_ITEM", item)
				.putExtra(PREFIX + "AUDIO_FOLDER", folder)
				.putExtra(PREFIX + "RINGTONE_TYPE", type);
		// onHandleIntent is called on the test thread right after create, so the service's work is
		// done by the time setAs returns.
		Robolectric.buildService(SetRingtoneService.class, intent).create().get().onHandleIntent(intent);
	}

	/** The file of the type's default sound, which the media store marks with the flag. */
	private File defaultSound(int type, String flag) {
		Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
		assertNotNull(sound);
		try (Cursor row = app.getContentResolver().query(sound,
				new String[] {MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
			assertTrue(row.moveToFirst());
			assertEquals(1, row.getInt(1));
			return new File(row.getString(0));
		}
	}

	@Test
	public void assetBecomesTheDefaultRingtone() throws Exception {
		setAs(new AudioItem("azkar_sabah_1.wav", "Azkar 1", null, null, 0, null, null, AudioItem.TrackType.ASSET),
				"", RingtoneManager.TYPE_RINGTONE);

		assertEquals(PREFIX + "RINGTONE_SET", broadcasts.only());
		File copy = defaultSound(RingtoneManager.TYPE_RINGTONE, MediaStore.Audio.AudioColumns.IS_RINGTONE);
		// The copy lands in a folder named after the standard ringtones directory, away from the
		// assets and the cache.
		assertEquals(Environment.DIRECTORY_RINGTONES, copy.getParentFile().getName());
		try (InputStream asset = app.getAssets().open("azkar_sabah_1.wav")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(copy.toPath()));
		}
	}

	@Test
	public void downloadedEpisodeIsCopiedFromTheCacheAsAlarm() throws Exception {
		String uri = "http://localhost/feed/episode1.mp3";
		File cacheDir = app.getCacheDir();
		Files.write(new File(cacheDir, "ep1.mp3").toPath(), new byte[] {1, 2, 3});
		// Setting the static directory to the cache folder lets the map's file name ep1.mp3
		// resolve to the file written above; forgetCache resets it afterwards.
		AudioCacheMap.directory = cacheDir.getPath();
		AudioCacheMap cache = new AudioCacheMap(8, null);
		cache.setFileName(uri, "ep1.mp3");
		// The uri is marked downloaded under file name ep1.mp3, and the service finds it through
		// the cache registered as audio_cache.dat.
		cache.setDownloaded(uri, true);
		AudioCacheService.registerCache("audio_cache.dat", cache);

		setAs(new AudioItem(uri, "Episode 1", null, null, 0, null, null, AudioItem.TrackType.REMOTE),
				null, RingtoneManager.TYPE_ALARM);

		assertEquals(PREFIX + "RINGTONE_SET", broadcasts.only());
		File copy = defaultSound(RingtoneManager.TYPE_ALARM, MediaStore.Audio.AudioColumns.IS_ALARM);
		assertEquals(Environment.DIRECTORY_ALARMS, copy.getParentFile().getName());
		assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(copy.toPath()));
	}

	@Test
	public void itemThatCannotBeCopiedIsAnError() {
		// A FILE item whose path does not exist cannot be copied, so the service reports ERROR and
		// the notification default stays null.
		setAs(new AudioItem("/no/such/file.mp3", "Missing", null, null, 0, null, null, AudioItem.TrackType.FILE),
				null, RingtoneManager.TYPE_NOTIFICATION);

		assertEquals(PREFIX + "ERROR", broadcasts.only());
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));
	}
}
