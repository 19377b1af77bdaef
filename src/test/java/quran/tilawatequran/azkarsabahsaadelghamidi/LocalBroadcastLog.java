package quran.tilawatequran.azkarsabahsaadelghamidi;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;

/** Records the app's local broadcasts of the given actions (with CATEGORY_DEFAULT, as the screens register). */
final class LocalBroadcastLog extends BroadcastReceiver {
	private final List<Intent> intents = new ArrayList<>();

	LocalBroadcastLog(String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions) {
			filter.addAction(action);
		}
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(this, filter);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		intents.add(intent);
	}

	/** The broadcasts so far, after delivering those still queued on the main looper. */
	List<Intent> received() {
		shadowOf(Looper.getMainLooper()).idle();
		return intents;
	}

	/** The action of the only broadcast so far. */
	String only() {
		if (received().size() != 1) {
			throw new AssertionError("expected one broadcast, got " + intents);
		}
		return intents.get(0).getAction();
	}
}
