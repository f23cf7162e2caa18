package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;

import dranozo.sdk.ui.ads.GCAds;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4's rules that need no setup: who never sees an ad, the tag check for the others, the ad saved for the next launch. */
@RunWith(RobolectricTestRunner.class)
public class AdRulesTest {
    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void state() {
        GCState.setup(context);
    }

    /** The skips complete at once; reaching the ad itself would fail here, since setup never ran. */
    @Test
    public void usersNeverAskedForARatingLegacyUpgradesAndMembersSkipTheAdOthersHaveTheTagChecked() {
        boolean[] completed = {false};
        DranoZo.showAd("{dranozo:ad.level1}", () -> completed[0] = true);
        assertTrue("never asked for a rating", completed[0]);

        GCState.set("keyReviewCount", "1");
        RuntimeException bad = assertThrows(RuntimeException.class, () -> DranoZo.showAd("{dranozo:gate.level1}", () -> {}));
        assertEquals("The given tag \"{dranozo:gate.level1}\" was invalid for this call; you have to use {dranozo:ad.identifier-goes-here}", bad.getMessage());

        GCState.setIsLegacyUpgrade(true);
        completed[0] = false;
        DranoZo.showAd("{dranozo:ad.level1}", () -> completed[0] = true);
        assertTrue("legacy upgrade", completed[0]);

        GCState.setIsLegacyUpgrade(false);
        GCState.setMemberType("1");
        completed[0] = false;
        DranoZo.showAd("{dranozo:ad.level1}", () -> completed[0] = true);
        assertTrue("member", completed[0]);
    }

    @Test
    public void theSavedAdIsRestoredOnTheNextLaunch() throws Exception {
        GCState.setSavedAdMetaData(new GCAds.Ad("ad7", GCAds.Ad.AdType.video, 3, "file:///ads/ad7.mp4",
                GCAds.Ad.PresentationType.fullscreeninside, GCAds.Ad.ActionType.appstore, "dranozo.other", "Get it", "Free").toJSON());
        GCAds ads = new GCAds(context);
        long end = System.currentTimeMillis() + 5000;
        while (ads.getCurrentAd() == null && System.currentTimeMillis() < end) Thread.sleep(20);
        GCAds.Ad ad = ads.getCurrentAd();
        assertEquals("ad7", ad.id);
        assertEquals(GCAds.Ad.ActionType.appstore, ad.action);
        assertEquals("dranozo.other", ad.actionValue);
        assertEquals(Uri.parse("file:///ads/ad7.mp4"), ad.localPath);
    }
}
