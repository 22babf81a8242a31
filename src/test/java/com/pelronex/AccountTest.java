/*
 * Drives SignupActivity and LoginActivity under Robolectric against the BackupServer from AppTest.
 * The tests check the local input checks, the server's answers and the UserInfo state each step
 * leaves behind. Requests run in the background, so each test waits with waitUntil before reading
 * the started Intent or the latest toast.
 */
package com.pelronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.preference.PreferenceManager;
import android.widget.EditText;

import com.pelronex.customPrefs.UserInfo;
import com.pelronex.customPrefs.UserInfoTest;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Sign up and log in against the backup server's stand-in. */
public class AccountTest extends AppTest {
	private Application app;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// Loads the stored preferences into the fresh UserInfo that AppTest.resetSingletons left
		// behind.
		UserInfo.getInstance(app).loadFromPrefs();
	}

	private static void type(android.app.Activity a, int id, String text) {
		((EditText) a.findViewById(id)).setText(text);
	}

	/**
	 * Fills the three fields and presses the button, returning the activity so a test can read
	 * what it started.
	 */
	private SignupActivity signup(String email, String pass, String retype) {
		SignupActivity s = Robolectric.setupActivity(SignupActivity.class);
		type(s, R.id.editTextEmail, email);
		type(s, R.id.editTextPassword, pass);
		type(s, R.id.editTextRetypePas, retype);
		s.findViewById(R.id.buttonSignup).performClick();
		return s;
	}

	@Test
	public void signupChecksInputThenCreatesTheAccountAndLogsIn() {
		// A bad email is rejected before any request: nothing is started and the toast explains
		// why.
		assertNull(shadowOf(signup("not-an-email", "password1", "password1")).getNextStartedActivity());
		assertEquals(app.getString(R.string.invalid_email_), ShadowToast.getTextOfLatestToast());
		signup("a@b.example", "short", "short");
		assertEquals(app.getString(R.string.password_must_be_at_least_8_characters_long), ShadowToast.getTextOfLatestToast());
		signup("a@b.example", "password1", "password2");
		assertEquals(app.getString(R.string.passwords_don_t_match_), ShadowToast.getTextOfLatestToast());
		assertFalse(UserInfo.getInstance().getLogged());

		// nanoTime keeps the address unique, since the server lives for the whole run and keeps
		// earlier accounts.
		String email = "new" + System.nanoTime() + "@test.example";
		SignupActivity ok = signup(email, "password1", "password1");
		// Signup answers on a background task, so the next activity appears only after the looper
		// runs its result.
		waitUntil(() -> shadowOf(ok).peekNextStartedActivity() != null);
		assertEquals(FileManagerActivity.class.getName(), shadowOf(ok).getNextStartedActivity().getComponent().getClassName());
		assertTrue(UserInfo.getInstance().getLogged());
		assertEquals(email, UserInfo.getInstance().getUsername());
		assertNotNull(UserInfo.getInstance().getSessionID());

		// Logs out locally while the account stays on the server, so the second signup with the
		// same address must be refused.
		UserInfo.getInstance().clear();
		SignupActivity again = signup(email, "password1", "password1");
		waitUntil(() -> "The email is already used".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	private LoginActivity login(String email, String pass) {
		LoginActivity l = Robolectric.setupActivity(LoginActivity.class);
		type(l, R.id.editTextUsername, email);
		type(l, R.id.editTextPassword, pass);
		// Calls the login handler directly, passing null as the view argument.
		l.performLogin(null);
		return l;
	}

	@Test
	public void loginChecksInputAndTheServersAnswer() throws Exception {
		// loggedInUser signs up and stores the login; clear then logs out without removing the
		// account.
		String email = loggedInUser(app);
		UserInfo.getInstance().clear();

		login("", "x");
		assertEquals(app.getString(R.string.invalid_email_or_username), ShadowToast.getTextOfLatestToast());
		login(email, "");
		assertEquals(app.getString(R.string.invalid_pasword), ShadowToast.getTextOfLatestToast());

		login(email, "wrong-password");
		waitUntil(() -> "Wrong e-mail or password".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(UserInfo.getInstance().getLogged());

		// Expiry two days ahead: 2 × 24 × 3600 × 1000 = 172,800,000 ms after now, which the file
		// manager answers with the expiry warning checked below.
		server.setExpiry(email, System.currentTimeMillis() + 2 * 24 * 3600 * 1000L);
		LoginActivity ok = login(email, "password1");
		waitUntil(() -> shadowOf(ok).peekNextStartedActivity() != null);
		Intent fm = shadowOf(ok).getNextStartedActivity();
		assertEquals(FileManagerActivity.class.getName(), fm.getComponent().getClassName());
		assertTrue(UserInfo.getInstance().getLogged());
		assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "start_my_service".equals(i.getAction())));

		Robolectric.buildActivity(FileManagerActivity.class, fm).setup();
		AlertDialog warning = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertTrue(warning.isShowing());
		assertEquals(app.getString(R.string.subscription_will_expire), shadowOf(warning).getTitle().toString());

		// Once logged in, the next start goes straight to the file manager.
		PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("last_run", 1).commit();
		// Drops the in-memory UserInfo so MainActivity has to learn the login from the
		// preferences, as after a restart.
		resetSingletons();
		MainActivity main = Robolectric.setupActivity(MainActivity.class);
		assertEquals(FileManagerActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void loginWithoutConnectionSendsNothing() {
		// With no active network the activity shows its message and sends no request.
		UserInfoTest.setNetwork(app, null);
		login("a@b.example", "password1");
		assertEquals(app.getString(R.string.no_internet_connection), ShadowToast.getTextOfLatestToast());
		assertFalse(UserInfo.getInstance().getLogged());
	}
}
