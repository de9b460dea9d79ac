/*
 * Drives MainActivity under Robolectric by feeding fake scan results into the shadow WifiManager.
 * Each result list is delivered by broadcasting the scan-results action and draining the main
 * looper. Timed behaviour is awaited by polling with idleUntil, and joins are read back through
 * joined(). Every test calls start() first, and the @After method destroys whatever controller the
 * last start() stored.
 */
package kz.lanvelor.wi_fidetector;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	ActivityController<MainActivity> controller;
	MainActivity a;

	/**
	 * Stores both the controller and the activity in fields that the helpers and destroy() read,
	 * so a test that skips this call makes destroy() throw NullPointerException.
	 */
	MainActivity start() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		return a = controller.get();
	}

	@After
	public void destroy() {
		controller.destroy();
	}

	static ScanResult net(String ssid, int level, String capabilities) {
		ScanResult r = new ScanResult();
		r.SSID = ssid;
		r.level = level;
		r.capabilities = capabilities;
		return r;
	}

	/**
	 * Replaces the whole result list, then idles the main looper so the receiver has handled the
	 * broadcast before the caller asserts.
	 */
	void scan(ScanResult... results) {
		shadowOf(a.wifim).setScanResults(Arrays.asList(results));
		a.sendBroadcast(new Intent(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls at most 1000 times with 10 ms sleeps, about 10 s, idling after each sleep so delayed
	 * tasks run; the final assert fails the test if done never became true.
	 */
	static void idleUntil(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/**
	 * Returns the configuration of the network most recently enabled through the shadow
	 * WifiManager, or null if none has been enabled.
	 */
	WifiConfiguration joined() {
		Pair<Integer, Boolean> last = shadowOf(a.wifim).getLastEnabledNetwork();
		return last == null ? null : shadowOf(a.wifim).getWifiConfiguration(last.first);
	}

	@Test
	public void startTurnsWifiOnHoldsLockAndShowsBanner() {
		WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
		wifi.setWifiEnabled(false);
		start();
		assertTrue(a.wifim.isWifiEnabled());
		assertTrue(a.lock.isHeld());
		assertEquals(1, ((ViewGroup) a.findViewById(R.id.mbanner)).getChildCount());
	}

	@Test
	public void scanListsOpenNetworksOnly() {
		start();
		shadowOf(a.wifim).setConnectionInfo(new WifiInfo.Builder().setSsid("Cafe".getBytes()).build());
		scan(net("Cafe", -45, "[ESS]"), net("Park", -70, "[ESS]"),
				net("Home", -60, "[WPA2-PSK-CCMP][ESS]"), net("Old", -50, "[WEP][ESS]"));
		assertEquals("Networks found: 4", a.countTextView.getText().toString());
		// Only the two entries without WPA or WEP are listed. Each expected level is 100 plus the
		// dBm value: -45 gives 55 and -70 gives 30. The SSID from the connection info gets the " -
		// connected" suffix.
		assertEquals("Open networks: 2\n\nSSID: Cafe - connected\nSignal level: 55\n\n\n"
				+ "SSID: Park\nSignal level: 30\n\n\n", a.infoTextView.getText().toString());
	}

	@Test
	public void timerTurnsWifiOnAndRescans() throws InterruptedException {
		start();
		shadowOf(a.wifim).setScanResults(Arrays.asList(net("Cafe", -45, "[ESS]")));
		// Wi-Fi is switched off after start, so only a later timed task can turn it back on and
		// fill the count text.
		a.wifim.setWifiEnabled(false);
		idleUntil(() -> a.countTextView.getText().length() > 0);
		assertTrue(a.wifim.isWifiEnabled());
	}

	@Test
	public void beepsOnlyWhenAlertChecked() throws InterruptedException {
		start();
		a.alertCheckBox.setChecked(false);
		scan(net("Cafe", -45, "[ESS]"));
		// Resetting scanTicks and waiting until it exceeds maxlev makes the ticking pass that
		// bound with the alert off, so no beep is expected.
		a.scanTicks = 0;
		idleUntil(() -> a.scanTicks > a.maxlev);
		assertFalse(shadowOf(a.mSoundPool).wasResourcePlayed(R.raw.s1));
		a.alertCheckBox.setChecked(true);
		idleUntil(() -> shadowOf(a.mSoundPool).wasResourcePlayed(R.raw.s1));
	}

	@Test
	public void joinsOpenNetworkOnlyWhenConnectChecked() {
		start();
		a.connectCheckBox.setChecked(false);
		// With connect unchecked, three identical scans join nothing; after checking it, a single
		// further scan is expected to join Cafe.
		for (int i = 0; i < 3; i++) scan(net("Cafe", -45, "[ESS]"));
		assertNull(joined());
		a.connectCheckBox.setChecked(true);
		scan(net("Cafe", -45, "[ESS]"));
		// The SSID is expected in double quotes, and key management NONE is expected for an open
		// network.
		assertEquals("\"Cafe\"", joined().SSID);
		assertTrue(joined().allowedKeyManagement.get(WifiConfiguration.KeyMgmt.NONE));
	}

	@Test
	public void joinsStrongestNetworkStableForThreeScans() {
		start();
		ScanResult cafe = net("Cafe", -60, "[ESS]"), bar = net("Bar", -30, "[ESS]"), weak = net("Weak", -96, "[ESS]");
		// Cafe appears in scans 2–4 and joins on the fourth. Bar, though stronger, appears in
		// scans 1, 3, 4 and 5 and only reaches three in a row on the fifth, when it takes over.
		// Weak is never expected to be joined.
		scan(weak, bar);
		scan(weak, cafe);
		scan(weak, cafe, bar);
		assertNull(joined());
		scan(weak, cafe, bar);
		assertEquals("\"Cafe\"", joined().SSID);
		scan(weak, cafe, bar);
		assertEquals("\"Bar\"", joined().SSID);
	}

	@Test
	public void settingsSurviveRestart() {
		start().alertCheckBox.setChecked(false);
		// The full pause-stop-destroy before restarting lets the checkbox states be saved, and the
		// connect box is expected to start checked.
		controller.pause().stop().destroy();
		start();
		assertFalse(a.alertCheckBox.isChecked());
		assertTrue(a.connectCheckBox.isChecked());
	}

	@Test
	public void developerButtonOpensStoreOrWebPage() {
		start();
		ArrayList<View> buttons = new ArrayList<>();
		a.getWindow().getDecorView().findViewsWithText(buttons, a.getString(R.string.developer), View.FIND_VIEWS_WITH_TEXT);
		buttons.get(0).performClick();
		assertEquals("market://developer?id=Sample+Publisher", shadowOf(a).getNextStartedActivity().getDataString());

		String web = "https://play.google.com/store/apps/developer?id=Sample+Publisher";
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "browser";
		browser.activityInfo.name = "Browser";
		shadowOf(a.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(web)), browser);
		// Only the web URL has a resolving activity and activity checks are on, so the second
		// click is expected to open the web page instead.
		shadowOf(a.getApplication()).checkActivities(true);
		buttons.get(0).performClick();
		assertEquals(web, shadowOf(a).getNextStartedActivity().getDataString());
	}
}
