/*
 * Turns the networks property into scan results and starts the activity. It delivers those results
 * through three scan broadcasts and then waits about 1.2 s of real time. Finally it prints both
 * texts, both checkboxes, the connected SSID and whether the beep played, and tears the activity
 * down.
 */
package kz.lanvelor.wi_fidetector;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiManager;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * Starts MainActivity in Robolectric, as Android would, with the networks of -Dnetworks
 * ("SSID,level in dBm,capabilities;...") as the radio's scan results, and prints the screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
	@Test
	public void run() throws InterruptedException {
		List<ScanResult> results = new ArrayList<>();
		// When the property is unset, the empty default yields one empty entry, which the length
		// check skips, so the radio reports no networks.
		for (String network : System.getProperty("networks", "").split(";")) {
			// The limit of 3 keeps any later commas inside the capabilities field, and a level
			// that is not a number makes parseInt throw.
			String[] field = network.split(",", 3);
			if (field.length < 3) continue;
			results.add(MainActivityTest.net(field[0], Integer.parseInt(field[1].trim()), field[2]));
		}
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity a = controller.get();
		shadowOf(a.wifim).setScanResults(results);
		// Three broadcasts, each followed by draining the looper, match the three consecutive
		// scans after which MainActivityTest expects a network to be joined.
		for (int i = 0; i < 3; i++) {
			a.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
			shadowOf(Looper.getMainLooper()).idle();
		}
		// 120 sleeps of 10 ms let wall-clock delays elapse, and idling after each one runs
		// whatever tasks have come due.
		for (int i = 0; i < 120; i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		System.out.println(a.countTextView.getText() + "\n\n" + a.infoTextView.getText()
				+ "[" + (a.alertCheckBox.isChecked() ? "x" : " ") + "] " + a.alertCheckBox.getText() + "\n"
				+ "[" + (a.connectCheckBox.isChecked() ? "x" : " ") + "] " + a.connectCheckBox.getText() + "\n\n"
				+ "Connected to: " + a.wifim.getConnectionInfo().getSSID() + "\n"
				+ "Beep played: " + (shadowOf(a.mSoundPool).wasResourcePlayed(R.raw.s1) ? "yes" : "no"));
		controller.pause().stop().destroy();
	}
}
