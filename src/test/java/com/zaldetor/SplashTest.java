/*
 * Splash asks for seven permissions at setup. demarre answers either by granting all of them or by
 * denying the one at a given index, and then the tests advance the main looper 500 ms. Granting
 * all of them opens Zaldetor. A single refusal only shows a message. In both cases Splash
 * finishes.
 */
package com.zaldetor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

	private Splash demarre(int refus) {
		Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
		ShadowActivity.PermissionsRequest demande = shadowOf(splash).getLastRequestedPermission();
		// The answer array must match the request, so the count of seven is checked first.
		assertEquals(7, demande.requestedPermissions.length);
		int[] reponses = new int[7];
		Arrays.fill(reponses, PackageManager.PERMISSION_GRANTED);
		// A negative index grants everything. Otherwise only that one permission is denied.
		if (refus >= 0)
			reponses[refus] = PackageManager.PERMISSION_DENIED;
		// This clears any activity already queued during setup, so the later checks see only what
		// starts after the answer.
		shadowOf(splash).getNextStartedActivity();
		splash.onRequestPermissionsResult(demande.requestCode, demande.requestedPermissions, reponses);
		return splash;
	}

	@Test
	public void toutAccorde_ouvreZaldetorApres500ms() {
		Splash splash = demarre(-1);
		// Nothing starts right after the answer. The launch waits for the 500 ms delay.
		assertNull(shadowOf(splash).getNextStartedActivity());
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("Lancement de Zaldetor", ShadowToast.getTextOfLatestToast());
		Intent suivant = shadowOf(splash).getNextStartedActivity();
		assertEquals(Zaldetor.class.getName(), suivant.getComponent().getClassName());
		assertTrue(splash.isFinishing());
	}

	@Test
	public void unRefus_afficheMessageEtFerme() {
		// Denying any single permission, here the fifth, is enough to stop the launch.
		Splash splash = demarre(4);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals("Zaldetor a besoin de toutes les autorisations demandées", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(splash).getNextStartedActivity());
		assertTrue(splash.isFinishing());
	}
}
