/*
 * Robolectric tests of the Audio451252 list screen over its three shipped asset tracks, reached
 * from the home screen through ScreenTestSupport, which also binds AudioService and keeps the work
 * the screen starts. Each test acts as a user would, by tapping a row or view, choosing an options
 * item or picking from a row's context menu. It then lets the host or main looper run, so the
 * service's reply reaches the views, and checks service state, view text and visibility, toasts,
 * started intents or stored preferences. The media shadows give each track 90 s and supply tags
 * for the track info dialog. The ringtone test goes through both permission requests before it
 * runs the SetRingtoneService intent.
 */
package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static quran.tilawatequran.azkarsabahsaadelghamidi.ScreenTestSupport.idle;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Looper;
import android.os.Process;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import java.time.Duration;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The audio list screen on the shipped asset tracks, opened from the home screen, with AudioService bound.
 * The list is short (h300dp) so that it scrolls.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w320dp-h300dp")
public class Audio451252Test {
	/**
	 * Title of the row at position 1; the play and share tests match it against the header and the
	 * shared text.
	 */
	private static final String TITLE_2 = "Morning remembrance, part 2";
	/**
	 * Owns the application, the bound AudioService and the queue of started work; tearDown must
	 * release it after each test.
	 */
	private ScreenTestSupport host;
	private Application app;
	private AudioService service;
	/**
	 * Kept so a test can recreate or destroy the screen; screen is reassigned afterwards so the
	 * helpers act on the live instance.
	 */
	private ActivityController<Audio451252> controller;
	private Audio451252 screen;

	/**
	 * The media shadows are set before the screen opens, so any player or retriever it creates on
	 * startup already reads them.
	 */
	@Before
	public void openFromHome() {
		host = new ScreenTestSupport();
		app = host.app;
		service = host.audio;
		// Each track is 90 s long here; an asset's data source is known by its offset.
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new MediaInfo(90000, 0));
		// openTrackInfo builds its DataSource from the same asset descriptor and offset, so the
		// tags it registers land on the source that the screen's retriever opens.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
		controller = ScreenTestSupport.openFromHome(Audio451252.class, 0);
		screen = controller.get();
		// Lets the posts and service binding made during startup finish before any test looks at
		// the screen.
		idle();
	}

	@After
	public void tearDown() {
		host.tearDown();
	}

	private ListView list() {
		return ScreenTestSupport.rows(screen);
	}

	private View row(int position) {
		return ScreenTestSupport.row(screen, position);
	}

	private String text(int id) {
		return ((TextView) screen.findViewById(id)).getText().toString();
	}

	/**
	 * Every action helper ends with host.run(), so the service's state change and the screen's
	 * update are done before the caller asserts.
	 */
	private void click(int id) throws Exception {
		screen.findViewById(id).performClick();
		host.run();
	}

	private void play(int position) throws Exception {
		row(position).performClick();
		host.run();
	}

	/**
	 * Only VISIBLE counts as shown, so INVISIBLE and GONE both read as hidden.
	 */
	private boolean shown(int id) {
		return screen.findViewById(id).getVisibility() == View.VISIBLE;
	}

	private Menu optionsMenu() {
		return ScreenTestSupport.menu(screen);
	}

	/**
	 * Calls onOptionsItemSelected directly with the item from the current menu, as the toolbar
	 * would.
	 */
	private void select(int id) throws Exception {
		screen.onOptionsItemSelected(optionsMenu().findItem(id));
		host.run();
	}

	/** Long-presses the row and picks the context menu entry with that title. */
	private void pick(int position, int titleId) {
		ScreenTestSupport.pick(screen, ScreenTestSupport.contextMenu(row(position)), screen.getString(titleId));
	}

	/**
	 * Takes the next started activity off the queue and checks that it is a plain-text ACTION_SEND
	 * before returning its text.
	 */
	private String sharedText() {
		Intent send = shadowOf(screen).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	@Test
	public void listShowsTheShippedTracks() throws Exception {
		// One row per shipped asset; a row's subtitle is the track's description.
		assertEquals(3, list().getAdapter().getCount());
		assertEquals(TITLE_2, ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
		assertEquals("Placeholder recording: a one-second middle tone.",
				((TextView) row(1).findViewById(R.id.row_subtitle)).getText().toString());
	}

	@Test
	public void tapPlaysTheTrackThroughAudioService() throws Exception {
		// The service is given the asset's file name as the item uri, and the row's state text
		// changes to Playing.
		play(1);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertEquals("azkar_sabah_2.wav", service.getCurrentItem().uri);
		assertEquals(TITLE_2, text(R.id.track_title));
		assertEquals("Playing", ((TextView) row(1).findViewById(R.id.row_state)).getText().toString());
	}

	@Test
	public void playAndPauseAreShownOneAtATime() throws Exception {
		// Play and pause swap visibility, so exactly one of them shows in each state checked here.
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		play(0);
		assertFalse(shown(R.id.play));
		click(R.id.pause);
		assertEquals(AudioService.PlaybackState.Paused, service.getState());
		assertTrue(shown(R.id.play));
		assertFalse(shown(R.id.pause));
		click(R.id.play);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
		assertTrue(shown(R.id.pause));
		assertFalse(shown(R.id.play));
	}

	@Test
	public void previousAndNextMoveThroughTheTracks() throws Exception {
		play(1);
		click(R.id.next);
		assertEquals("Morning remembrance, part 3", text(R.id.track_title));
		// From part 3, the first prev goes back to part 2 and the second to part 1.
		click(R.id.prev);
		click(R.id.prev);
		// Repeat is off, so there is nothing before the first track: it plays on.
		click(R.id.prev);
		assertEquals("azkar_sabah_1.wav", service.getCurrentItem().uri);
		assertEquals(AudioService.PlaybackState.Playing, service.getState());
	}

	@Test
	public void seekBarFollowsThePlayerAndSeeksIt() throws Exception {
		play(0);
		SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
		// With a 90000 ms track the bar's max is the length in ms, and formatMillis turns 90 s
		// into "1:30".
		assertEquals(90000, seekBar.getMax());
		assertEquals("1:30", text(R.id.time_total));
		// After 5.5 s the shown time is 5 whole seconds, "0:05". The bar is allowed 100 ms of
		// slack because its last update can trail the player.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5500));
		assertEquals("0:05", text(R.id.time_current));
		assertEquals(5000, seekBar.getProgress(), 100);
		// fromUser is true, so the screen treats this as a drag and seeks the service to 60000 ms,
		// which then reads "1:00".
		shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 60000, true);
		idle();
		assertEquals(60000, service.getPosition());
		assertEquals("1:00", text(R.id.time_current));
	}

	@Test
	public void currentTimeBlinksExceptWhilePaused() throws Exception {
		View time = screen.findViewById(R.id.time_current);
		play(0);
		// The blink's phase at the start of playback is not fixed, so the loop waits at most two
		// half-second steps for the first hide; after that each 500 ms flips it.
		for (int i = 0; i < 2 && time.getVisibility() == View.VISIBLE; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
		assertEquals(View.INVISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(View.VISIBLE, time.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// Paused, the time is shown steadily.
		click(R.id.pause);
		for (int i = 0; i < 3; i++) {
			assertEquals(View.VISIBLE, time.getVisibility());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		}
	}

	@Test
	public void shuffleAndRepeatIndicatorsCycleWithToastsAndAreKept() throws Exception {
		play(0);
		ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
		// Shuffle on is tinted with on_primary and off with accent. PorterDuffColorFilter equality
		// compares colour and mode, so the filters can be asserted directly.
		PorterDuffColorFilter on = new PorterDuffColorFilter(screen.getColor(R.color.on_primary), PorterDuff.Mode.SRC_IN);
		PorterDuffColorFilter off = new PorterDuffColorFilter(screen.getColor(R.color.accent), PorterDuff.Mode.SRC_IN);
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals(on, shuffle.getColorFilter());
		assertEquals(Playlist.PlaybackOrder.SHUFFLE, service.getPlaybackOrder());
		click(R.id.indicator_shuffle);
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());
		assertEquals(off, shuffle.getColorFilter());

		// Repeat cycles off, one track, all, off. Starting from off, these four taps end on
		// ONE_TRACK.
		String[] toasts = {"Repeating the current track", "Repeating all tracks", "Repeat is off", "Repeating the current track"};
		for (String toast : toasts) {
			click(R.id.indicator_repeat);
			assertEquals(toast, ShadowToast.getTextOfLatestToast());
		}
		assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
		// The mode is kept by its enum name under REPEAT_MODE in the AudioActivity preferences
		// file.
		assertEquals("ONE_TRACK", app.getSharedPreferences("quran.tilawatequran.azkarsabahsaadelghamidi.AudioActivity",
				Context.MODE_PRIVATE).getString("REPEAT_MODE", null));
		// A new screen starts in the kept mode.
		controller.pause().stop().destroy();
		// Built directly rather than from the home screen, so the mode can only come from the
		// stored preference.
		screen = Robolectric.buildActivity(Audio451252.class).setup().get();
		idle();
		assertEquals(on, ((ImageView) screen.findViewById(R.id.indicator_repeat)).getColorFilter());
		// From a restored ONE_TRACK the next step is all tracks, which shows the cycle resumed
		// where it was left.
		click(R.id.indicator_repeat);
		assertEquals("Repeating all tracks", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void repeatAndShuffleSubmenusCheckTheCurrentMode() throws Exception {
		// A fresh screen starts with repeat and shuffle both off.
		Menu menu = optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
		select(R.id.repeat_mode_all);
		select(R.id.shuffle_mode_on);
		menu = optionsMenu();
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertFalse(menu.findItem(R.id.repeat_mode_off).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
		// The indicator moves repeat from all to off, and the submenu's check follows it on the
		// next menu read.
		click(R.id.indicator_repeat);
		assertTrue(optionsMenu().findItem(R.id.repeat_mode_off).isChecked());
	}

	@Test
	public void stopEndsPlayback() throws Exception {
		// After stop, the play button is back and the elapsed time is reset to "0:00".
		play(1);
		select(R.id.stop);
		assertEquals(AudioService.PlaybackState.Stopped, service.getState());
		assertTrue(shown(R.id.play));
		assertEquals("0:00", text(R.id.time_current));
	}

	@Test
	public void shareSendsWhatIsPlaying() throws Exception {
		play(1);
		select(R.id.share);
		// The shared text is "Listening to", then the title, then the item's uri.
		assertEquals("Listening to " + TITLE_2 + " azkar_sabah_2.wav", sharedText());
	}

	@Test
	public void goToCurrentTrackTellsThereIsNoEpisodeScreen() throws Exception {
		// This list has no episode screen to go to; the item only shows its toast.
		play(2);
		select(R.id.goto_current_track);
		assertEquals("No track is playing", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void preferencesOpenTheSettingsScreen() throws Exception {
		// Preferences opens PodcastPreferences as a new activity.
		select(R.id.preferences);
		assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void refreshIsOfferedOnlyForAnExpandableList() throws Exception {
		// The shipped tracks are assets, not a feed, so there is nothing to refresh.
		assertNull(optionsMenu().findItem(R.id.refresh));
	}

	/** Gives the first asset tags and bitrate, and opens its track info from the context menu. */
	private Dialog openTrackInfo() throws Exception {
		// The asset is opened only to get its descriptor, offset and length, which make the same
		// DataSource key as the screen's; it is closed once the tags are added.
		AssetFileDescriptor fd = app.getAssets().openFd("azkar_sabah_1.wav");
		DataSource source = DataSource.toDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_TITLE, "Morning");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Saad");
		// A bitrate of 128000 bps appears in the dialog as "128 kbps".
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_BITRATE, "128000");
		fd.close();
		pick(0, R.string.audio_context_menu_track_info);
		// The tags are read off the main thread while a ProgressDialog shows. The loop sleeps and
		// drains the main looper until another dialog replaces it, giving up after 5 s. On a
		// timeout it returns the progress dialog, so the caller's checks fail.
		long deadline = System.currentTimeMillis() + 5000;
		while (ShadowDialog.getLatestDialog() instanceof ProgressDialog && System.currentTimeMillis() < deadline) {
			Thread.sleep(10);
			idle();
		}
		return ShadowDialog.getLatestDialog();
	}

	private static String dialogText(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	@Test
	public void trackInfoShowsTitleDescriptionAndTheAssetsTags() throws Exception {
		Dialog dialog = openTrackInfo();
		assertTrue(dialog.isShowing());
		// The title line is the list title, a blank line, then the tags as artist, " - ", title.
		assertEquals("Morning remembrance, part 1\n\nSaad - Morning", dialogText(dialog, R.id.title_text));
		assertEquals("Placeholder recording: a one-second low tone.", dialogText(dialog, R.id.description_text));
		assertTrue(dialogText(dialog, R.id.shoutcast_text).endsWith("Bitrate: 128 kbps"));
	}

	@Test
	public void trackInfoAndListPositionSurviveRecreation() throws Exception {
		openTrackInfo();
		// The list is only 300dp high, so selecting the last row scrolls it, and the first visible
		// position is no longer 0.
		list().setSelection(2);
		idle();
		int first = list().getFirstVisiblePosition();
		assertNotEquals(0, first);
		// The recreated screen must restore the scroll position from its saved state.
		controller.recreate();
		screen = controller.get();
		idle();
		assertEquals(first, list().getFirstVisiblePosition());
		// Android brings a managed dialog back through onCreateDialog and onPrepareDialog, which Robolectric
		// leaves out: that is the host's part here (2 is TRACK_INFO_DIALOG).
		screen.showDialog(2);
		Dialog restored = ShadowDialog.getLatestDialog();
		assertTrue(restored.isShowing());
		assertEquals("Morning remembrance, part 1\n\nSaad - Morning", dialogText(restored, R.id.title_text));
		assertEquals("Placeholder recording: a one-second low tone.", dialogText(restored, R.id.description_text));
	}

	/** Runs the SetRingtoneService intent the screen started and gives its type. */
	private int ringtoneTypeSet() throws Exception {
		// host.step() hands back the started intent after running it. The extra key is the class
		// name plus ".RINGTONE_TYPE", which matches the service's own prefix.
		Intent intent = host.step();
		assertEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
		int type = intent.getIntExtra(SetRingtoneService.class.getName() + ".RINGTONE_TYPE", -1);
		// A non-null default for that type shows the service inserted the copy and set it.
		assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(app, type));
		return type;
	}

	@Test
	public void setAsRingtoneAsksForWriteSettingsThenStorageThenSetsIt() throws Exception {
		AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
		// Write settings is denied through its app op, so the screen must first ask for it with a
		// dialog.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
		pick(1, R.string.audio_context_menu_ringtone);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(screen.getString(R.string.write_settings_permission_request), shadowOf(ask).getMessage());
		ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.intent.getAction());
		// The user allows it, and then the storage permission.
		shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
		shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
		ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
		assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, request.requestedPermissions[0]);
		// Running the queued work while storage is still not granted must leave the default
		// ringtone unset.
		host.run();
		assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		// The grant reaches the screen only through onRequestPermissionsResult, which is where it
		// starts the service for the row picked earlier.
		screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
				new int[] {PackageManager.PERMISSION_GRANTED});
		// peek leaves the intent queued, so ringtoneTypeSet can still run it.
		assertEquals("azkar_sabah_2.wav", ((AudioItem) shadowOf(app).peekNextStartedService()
				.getParcelableExtra(SetRingtoneService.class.getName() + ".AUDIO_ITEM")).uri);
		assertEquals(RingtoneManager.TYPE_RINGTONE, ringtoneTypeSet());

		// With both granted, notification sound and alarm go straight to the service.
		pick(0, R.string.audio_context_menu_notification_sound);
		assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneTypeSet());
		pick(2, R.string.audio_context_menu_alarm_sound);
		assertEquals(RingtoneManager.TYPE_ALARM, ringtoneTypeSet());
	}

	@Test
	public void contextShareSendsTheTrack() throws Exception {
		// Nothing is playing here, so the shared title and uri come from the picked row.
		pick(2, R.string.audio_context_menu_share);
		assertEquals("Listening to Morning remembrance, part 3 azkar_sabah_3.wav", sharedText());
	}
}
