/*
 * Exercises gate pieces one at a time without DranoZo.setup. Tag checks run after only
 * GCState.setup, product choice runs on a GCSubscriptions given hand-built SkuDetails, and a
 * GateFeaturePage is fed a hand-built gate config. Each test prepares only the state it uses.
 */
package dranozo.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.view.View;

import com.android.billingclient.api.SkuDetails;

import dranozo.sdk.eventlog.GCEventLog;
import dranozo.sdk.ui.gateslider.GateFeaturePage;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Jobs 2 and 3: the rules the gate, its feature page and the subscribe button rest on (no setup). */
@RunWith(RobolectricTestRunner.class)
public class GateRulesTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void onlyDranozoGateTagsAreAccepted() {
        GCState.setup(app);
        // A well-formed gate tag is accepted and, with nothing else set up, gives false.
        assertFalse(DranoZo.checkGate("{dranozo:gate.levels}"));
        // These three are rejected by throwing rather than by returning false: the wrong kind, the
        // wrong prefix, and a tag with no name after "gate".
        for (String bad : new String[]{"{dranozo:ad.levels}", "{other:gate.levels}", "{dranozo:gate}"}) {
            assertThrows(bad, RuntimeException.class, () -> DranoZo.checkGate(bad));
        }
    }

    @Test
    public void aTrialIsOfferedOnlyToThoseWhoNeverHadOne() throws Exception {
        GCState.setup(app);
        DranoZo.events = new GCEventLog(app, null, null, null, false);
        GCSubscriptions subscriptions = new GCSubscriptions(app, null);
        // The plain product has an empty free-trial period and the trial product has P1W, an ISO
        // 8601 week.
        SkuDetails plain = product("dranozo.monthly", ""), trial = product("dranozo.monthly.trial", "P1W");
        HashMap<String, SkuDetails> both = new HashMap<>();
        both.put(plain.getSku(), plain);
        both.put(trial.getSku(), trial);
        HashMap<String, SkuDetails> trialOnly = new HashMap<>();
        trialOnly.put(trial.getSku(), trial);

        GCState.setHadTrial(false);
        // With no trial had yet, the product with a trial wins.
        assertSame(trial, subscriptions.pickProduct(both));
        GCState.setHadTrial(true);
        assertSame(plain, subscriptions.pickProduct(both));
        // When no product fits the trial flag, some product is still returned, and only an empty
        // map gives null.
        assertSame("no product fits: any product", trial, subscriptions.pickProduct(trialOnly));
        assertNull(subscriptions.pickProduct(new HashMap<>()));
    }

    /** A feature row hidden for an empty bullet shows again once its bullet has text. */
    @Test
    public void aFeatureRowShowsWhenItsBulletHasText() {
        GateFeaturePage page = new GateFeaturePage(app);
        GCConfig.GateConfig.GateType gate = new GCConfig.GateConfig.GateType();
        gate.config = new GCConfig.GateConfig.GateType.Config();
        gate.config.header = "Unlock all levels";
        gate.config.bullet1 = gate.config.bullet3 = gate.config.bullet4 = "More";
        gate.config.bullet2 = "";
        page.update(gate);
        // The assertions show that view_feature1 follows bullet2, so an empty bullet2 hides that
        // row.
        assertEquals(View.GONE, page.findViewById(R.id.view_feature1).getVisibility());
        gate.config.bullet2 = "No ads";
        page.update(gate);
        assertEquals(View.VISIBLE, page.findViewById(R.id.view_feature1).getVisibility());
    }

    private static SkuDetails product(String sku, String trialPeriod) throws Exception {
        // The billing library parses this JSON, and the constructor throws on malformed text.
        return new SkuDetails("{\"productId\":\"" + sku + "\",\"type\":\"subs\",\"price\":\"$4.99\","
                + "\"subscriptionPeriod\":\"P1M\",\"freeTrialPeriod\":\"" + trialPeriod + "\"}");
    }
}
