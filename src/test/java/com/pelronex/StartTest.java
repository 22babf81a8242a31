/*
 * Drives the first launch through the intents each activity records. The splash screen starts
 * MainActivity and finishes. MainActivity sees a first run and starts the EULA screen, and
 * agreeing leads back to a MainActivity that starts nothing more and offers login and sign-up.
 * Each step builds the next activity from the intent the previous one recorded, so the chain stops
 * at any activity that does not pass its intent on. The second test checks that declining the EULA
 * finishes both screens.
 */
package com.pelronex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/** The app's start from its launcher; run alone it prints where the app lands. */
public class StartTest extends AppTest {

	@Test
	public void freshInstallShowsEulaThenLoginAndSignup() {
		SplashScreen splash = Robolectric.setupActivity(SplashScreen.class);
		ShadowActivity shadowSplash = shadowOf(splash);
		// MainActivity may be started after setup has returned, so the test polls the recorded
		// intents instead of reading them at once.
		waitUntil(() -> shadowSplash.peekNextStartedActivity() != null);
		Intent main = shadowSplash.getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
		assertTrue(splash.isFinishing());

		MainActivity first = Robolectric.buildActivity(MainActivity.class, main).setup().get();
		assertTrue(first.firstRun());
		Intent eulaIntent = shadowOf(first).getNextStartedActivity();
		assertEquals(EulaActivity.class.getName(), eulaIntent.getComponent().getClassName());

		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
		// The click handler is called directly with a null view, not through a button.
		eula.i_agree(null);
		Intent back = shadowOf(eula).getNextStartedActivity();
		assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());

		MainActivity landed = Robolectric.buildActivity(MainActivity.class, back).setup().get();
		assertFalse(landed.firstRun());
		// Once the EULA is accepted, MainActivity must start nothing further, which is what leaves
		// the user on the login and sign-up screen.
		assertNull(shadowOf(landed).getNextStartedActivity());
		System.out.println("The app landed on " + landed.getClass().getSimpleName() + ": " + textsOnScreen(landed));
		assertTrue(textsOnScreen(landed).contains("Login"));

		landed.goLogin(null);
		assertEquals(LoginActivity.class.getName(), shadowOf(landed).getNextStartedActivity().getComponent().getClassName());
		landed.goSignUp(null);
		assertEquals(SignupActivity.class.getName(), shadowOf(landed).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void declineClosesTheApp() {
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		// The EULA is started for a result here, so its result code can be handed back to
		// MainActivity further down.
		Intent eulaIntent = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, eulaIntent).setup().get();
		eula.i_NOT_agree(null);
		assertTrue(eula.isFinishing());
		assertEquals(5001, shadowOf(eula).getResultCode());
		// Robolectric does not route the finished EULA's result back by itself, so the test
		// delivers the same code to MainActivity, which must then finish.
		shadowOf(main.get()).receiveResult(eulaIntent, 5001, null);
		assertTrue(main.get().isFinishing());
	}
}
