package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.view.View.MeasureSpec;

import dranozo.sdk.ui.ads.AdViewActivity;
import dranozo.sdk.ui.ads.GCAds;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 4's rules that need no setup: who never sees an ad, the tag check for the others, the ad saved for the next launch, the video's size. */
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

        // An ad without an action keeps its empty fields empty, not the text "null".
        GCAds.Ad plain = new GCAds.Ad(new JSONObject(new GCAds.Ad("ad8", GCAds.Ad.AdType.video, 3, "file:///ads/ad8.mp4",
                GCAds.Ad.PresentationType.fullscreeninside, GCAds.Ad.ActionType.none, null, null, null).toJSON()));
        assertNull(plain.actionValue);
        assertNull(plain.actionCaption);
    }

    /** A video whose size is not known yet (0x0) takes the size its parent gives. */
    @Test
    public void aVideoOfUnknownSizeMeasuresToItsParentsSize() {
        AdViewActivity.MyVideoView video = new AdViewActivity.MyVideoView(context);
        video.setVideoSize(0, 0, 0, 0, 0, 0, 0);
        video.measure(MeasureSpec.makeMeasureSpec(300, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(200, MeasureSpec.AT_MOST));
        assertEquals(300, video.getMeasuredWidthAndState());
        assertEquals(200, video.getMeasuredHeightAndState());
    }
}
