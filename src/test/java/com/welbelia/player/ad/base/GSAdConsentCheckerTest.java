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
		GSAdConsentChecker checker = new GSAdConsentChecker();
		checker.consentGiven();
		checker.setConsentState(1);
		assertTrue(checker.consentGiven());
		first.pause().stop().destroy();

		Robolectric.buildActivity(GSGameWrapperActivity.class).setup();
		assertTrue(new GSAdConsentChecker().consentGiven());
	}
}
