/*
 * Checks UserInfo against device state set through Robolectric. The sticky battery broadcast and
 * the active network change between assertions on the same instance, so each check reads them when
 * it is called. The timer options decide whether automatic sync is enabled and which message
 * explains it. saveToPrefs, loadFromPrefs and clear decide what a new instance sees. setBattery
 * and setNetwork are public so that SyncTest can put the device into a state where a sync may run.
 */
package com.pelronex.customPrefs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.BatteryManager;

import com.pelronex.AppTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The rules of UserInfo that the sync receivers and the sync screen rest on. */
public class UserInfoTest extends AppTest {
	private Application app;
	private UserInfo info;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		info = UserInfo.getInstance(app);
		info.loadFromPrefs();
	}

	public static void setBattery(Context ctx, int percent) {
		// A sticky broadcast stays available to later receivers, so code reading the battery after
		// this call still sees it. With a scale of 100, the level is the percentage: 25 gives 25.
		ctx.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
				.putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
	}

	public static void setNetwork(Context ctx, Integer type) {
		ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
		// Passing null leaves no active network; any other type gives a connected network of that
		// type.
		shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
				NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
	}

	@Test
	public void canPerformSyncFailsForEachReason() {
		setBattery(app, 80);
		setNetwork(app, ConnectivityManager.TYPE_WIFI);
		// Battery at 80 on Wi-Fi passes every check, and each block below changes one condition.
		assertTrue(info.canPerformSync());

		info.setCancelSyncByUser(true);
		assertFalse(info.canPerformSync());
		info.setCancelSyncByUser(false);

		setBattery(app, 25);
		// The limit lies between 25 and 26: at 25 the sync is refused, and at 26 it is allowed.
		assertEquals(25, info.getBatteryLevel());
		assertFalse(info.canPerformSync());
		setBattery(app, 26);
		assertTrue(info.canPerformSync());

		setNetwork(app, ConnectivityManager.TYPE_MOBILE);
		assertTrue(info.isMobileConnection());
		// A mobile network is accepted until performSyncOnMobileCon is turned off.
		assertTrue(info.canPerformSync());
		info.setPerformSyncOnMobileCon(false);
		assertFalse(info.canPerformSync());

		setNetwork(app, null);
		assertFalse(info.isInternetConnection());
		assertFalse(info.canPerformSync());
	}

	@Test
	public void autoSyncStateFollowsTheTimers() {
		// A fresh load has no mobile timer and a ten-minute Wi-Fi timer, which counts as automatic
		// sync on Wi-Fi only.
		assertEquals("Manual", info.getMobileTimerOption());
		assertEquals("10 min", info.getWifiTimerOption());
		assertTrue(info.isEnabledState());
		assertEquals(app.getString(com.pelronex.R.string.automatic_sync_wifi_only), info.getAutomaticSyncMsg());

		info.setWifiTimerOption("Manual");
		assertFalse(info.isEnabledState());
		assertEquals(app.getString(com.pelronex.R.string.automatic_sync_not_set), info.getAutomaticSyncMsg());

		// With only the mobile timer set, automatic sync is enabled and the message says mobile
		// only.
		info.setMobileTimerOption("30 min");
		assertTrue(info.isEnabledState());
		assertEquals(app.getString(com.pelronex.R.string.automatic_sync_mobile_only), info.getAutomaticSyncMsg());

		// With mobile sync turned off, setting both timers still gives a disabled state and the
		// not-set message.
		info.setPerformSyncOnMobileCon(false);
		info.setWifiTimerOption("5 min");
		assertFalse(info.isEnabledState());
		assertEquals(app.getString(com.pelronex.R.string.automatic_sync_not_set), info.getAutomaticSyncMsg());

		info.setPerformSyncOnMobileCon(true);
		assertTrue(info.isEnabledState());
		// With both timers counting and mobile sync allowed, there is nothing to explain, so the
		// message is null.
		assertNull(info.getAutomaticSyncMsg());
	}

	@Test
	public void stateSurvivesARestartAndLogoutForgetsTheUser() throws Exception {
		info.saveUserInfo("a@b.example", "secret123");
		info.setSessionID("s1");
		info.setAutosyncSMS(true);
		info.setFirstSync(false);
		info.saveToPrefs();
		// Dropping the singleton makes the next getInstance start over, seeing only what
		// saveToPrefs stored.
		resetSingletons();
		UserInfo again = UserInfo.getInstance(app);
		again.loadFromPrefs();
		assertTrue(again.getLogged());
		assertEquals("a@b.example", again.getUsername());
		assertEquals("s1", again.getSessionID());
		assertTrue(again.isAutosyncSMS());
		assertFalse(again.getFirstSync());

		// After clear, the user is logged out, the password is null and the first-sync flag is
		// true again.
		again.clear();
		assertFalse(again.getLogged());
		assertNull(again.getPassword());
		assertTrue(again.getFirstSync());
	}
}
