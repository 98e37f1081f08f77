/*
 * Registers an app that takes a shared picture, plays level 1 to the score screen, then taps the
 * bubbles that share, rate and lead back. Icons 9 to 12 are email, picture share, web share and
 * rating. Each pick runs frames until an activity for result has been started. The results fed
 * back through receiveResult precede the check of the games screen. An OK for request 10 opens
 * slot 2, and slot 7 opens even though request 11 returns CANCELED.
 */
package com.GarvaVex.BubblePopLibrary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.widget.ImageButton;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

/** Sharing from the score screen, the unlocks it earns, rating, and the upgrade link. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest {

	@Test
	public void scoreScreenSharesAndUnlocks() {
		Device d = Device.start();
		// An installed app that takes a shared picture and has "face" in its name.
		ResolveInfo app = new ResolveInfo();
		app.activityInfo = new ActivityInfo();
		app.activityInfo.packageName = "com.facebook.katana";
		app.activityInfo.name = "ShareActivity";
		// Only an ACTION_SEND of type image/png is matched to this app.
		shadowOf(d.activity.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("image/png"), app);
		ShadowActivity activity = shadowOf(d.activity);
		d.openGame(0);
		d.play(0);
		d.popAll();

		d.pick(d.icon(9), () -> activity.peekNextStartedActivityForResult() != null);
		// The email share carries a text/html intent as the EXTRA_INTENT of what was started.
		Intent email = activity.getNextStartedActivityForResult().intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("text/html", email.getType());

		d.pick(d.icon(10), () -> activity.peekNextStartedActivityForResult() != null);
		IntentForResult facebook = activity.getNextStartedActivityForResult();
		assertEquals(10, facebook.requestCode);
		Intent picture = facebook.intent.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("com.facebook.katana", picture.getPackage());
		// The picture travels as an EXTRA_STREAM Uri, and its file must exist and hold at least
		// one byte.
		assertTrue(new File(picture.<android.net.Uri>getParcelableExtra(Intent.EXTRA_STREAM).getPath()).length() > 0);
		activity.receiveResult(facebook.intent, Activity.RESULT_OK, null);

		d.pick(d.icon(11), () -> activity.peekNextStartedActivityForResult() != null);
		IntentForResult twitter = activity.getNextStartedActivityForResult();
		assertEquals(11, twitter.requestCode);
		// Request 11 carries a web address as its data rather than naming a package.
		assertEquals("https://mobile.twitter.com/", twitter.intent.getDataString());
		activity.receiveResult(twitter.intent, Activity.RESULT_CANCELED, null);

		d.pick(d.icon(12), () -> activity.peekNextStartedActivityForResult() != null);
		// Rating starts the activity's marketLink.
		assertEquals(d.activity.marketLink, activity.getNextStartedActivityForResult().intent.getDataString());

		d.pick(d.icon(1), () -> d.engine.showingGames);
		Bubble[] games = d.bubbles();
		assertEquals(-1, games[2].icon);	// lock 2, opened by the Facebook share
		assertEquals(-1, games[7].icon);	// lock 3, opened by the Twitter share
		assertEquals(0, games[6].icon);		// lock 0 stays
	}

	@Test
	public void upgradeButtonOpensTheUpgradeLink() {
		Device d = Device.start();
		d.activity.showUpgrade();
		ShadowDialog.getLatestDialog().<ImageButton>findViewById(R.id.imageButton01).performClick();
		assertEquals(d.activity.marketURI, shadowOf(d.activity).getNextStartedActivity().getDataString());
		assertTrue(d.activity.marketURI.startsWith("market://"));
	}
}
