/*
 * Tests that ad consent is stored and read back after the activity is restarted. A refusal and
 * then a grant are stored, and the grant wins; after a restart, state -2 is not stored, so the
 * earlier grant is still reported.
 */
package com.welbelia.player.ad.base;

import static org.junit.Assert.*;

import com.welbelia.player.GSGameWrapperActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class GSAdConsentCheckerTest {
	@Test
	public void consentStoredAndReadBackAfterRestart() {
		ActivityController<GSGameWrapperActivity> first = Robolectric.buildActivity(GSGameWrapperActivity.class).setup();
		GSAdConsentChecker refused = new GSAdConsentChecker();
		// The stored consent is read before it is changed, unlike the later checker that is set
		// first.
		refused.consentGiven();
		refused.setConsentState(0);
		GSAdConsentChecker checker = new GSAdConsentChecker();
		checker.setConsentState(1); // before the checker has read the stored consent
		assertTrue(checker.consentGiven());
		first.pause().stop().destroy();

		Robolectric.buildActivity(GSGameWrapperActivity.class).setup();
		new GSAdConsentChecker().setConsentState(-2); // not specified: not stored
		// A fresh checker reads the value stored before the restart.
		assertTrue(new GSAdConsentChecker().consentGiven());
	}
}
