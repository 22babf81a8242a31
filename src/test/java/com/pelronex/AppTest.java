/*
 * Gives every Robolectric test the same starting point. The BackupServer is created on first use,
 * and the app's API, upload and update URLs are pointed at it through system properties. App
 * singletons are then cleared by reflection so each test builds them anew. The helpers create a
 * logged-in account, run the main looper until a condition holds, and gather the visible texts
 * from a screen.
 */
package com.pelronex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pelronex.api.ApiFacade;
import com.pelronex.autocheck.AutoUpdater;
import com.pelronex.autocheck.PreferenceLookuper;
import com.pelronex.customPrefs.UserInfo;
import com.pelronex.helper.AsyncHelper;
import com.pelronex.helper.NotificationHelper;

import backupserver.BackupServer;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Base of the app's tests: each test starts with fresh app singletons, as a new process would. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

	/** The backup server's stand-in, started once for the whole run; the app is pointed at it. */
	public static BackupServer server;

	@Before
	public void resetSingletons() throws Exception {
		if (server == null) {
			// Created only once; the system properties are set with it, before any app code reads
			// them.
			server = new BackupServer(Files.createTempDirectory("backup-server").toFile(), 0);
			System.setProperty("pelronex.api_url", server.url() + "/json/");
			System.setProperty("pelronex.upload_url", server.url() + "/upload/");
			System.setProperty("pelronex.update_url", server.url() + "/VERSION");
		}
		server.setVersion(1);
		// Each pair names a class and its private static field; setting the field to null makes
		// the next getInstance build a new object.
		Object[][] singletons = {{UserInfo.class, "instance"}, {NotificationHelper.class, "instance"},
				{AsyncHelper.class, "instance"}, {AutoUpdater.class, "updater"}, {PreferenceLookuper.class, "mInstance"}};
		for (Object[] s : singletons) {
			Field f = ((Class<?>) s[0]).getDeclaredField((String) s[1]);
			f.setAccessible(true);
			f.set(null, null);
		}
		// Stands for the host: Android makes this switch at app start for a target SDK of 12 or
		// lower, so that AsyncTask.execute() runs tasks side by side; Robolectric does not.
		AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		// These static share fields sit outside the instance, so clearing the singleton leaves
		// them as they were; they return here to the values their declarations give.
		UserInfo.Share = false;
		UserInfo.folderLevels = -100;
		UserInfo.fleUri = null;
		UserInfo.Type = null;
	}

	/** A new account on the stand-in server, logged in as the app does after login. */
	public static String loggedInUser(Context ctx) {
		String email = "user" + System.nanoTime() + "@test.example";
		UserInfo.getInstance(ctx).loadFromPrefs();
		ApiFacade.getInstance().signup("password1", email);
		UserInfo.getInstance().saveUserInfo(email, "password1");
		return email;
	}

	/** Runs the main looper until the condition holds, while background tasks finish. */
	public static void waitUntil(BooleanSupplier condition) {
		// Fifteen-second deadline; each pass first runs pending main-thread work, such as task
		// results posted back from background threads, and then checks the condition.
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean()) {
				return;
			}
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** The texts shown on an activity's screen. */
	public static List<String> textsOnScreen(Activity activity) {
		List<String> texts = new ArrayList<>();
		collect(activity.getWindow().getDecorView(), texts);
		return texts;
	}

	private static void collect(View v, List<String> texts) {
		// An invisible or gone view hides its whole subtree, so recursion stops here.
		if (v.getVisibility() != View.VISIBLE) {
			return;
		}
		// Buttons and other TextView subclasses count too; empty texts are skipped.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			texts.add(((TextView) v).getText().toString());
		}
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				collect(((ViewGroup) v).getChildAt(i), texts);
			}
		}
	}
}
