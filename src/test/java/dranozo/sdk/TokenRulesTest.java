/*
 * Unit checks for GCTokens and JulianDate under Robolectric, with GCState set up before each test.
 * The tokens helper installs an experiment map holding only the Tokens, RechargeTokens and
 * RechargeEveryHours entries it is given, then builds a GCTokens that reads them. The tests cover
 * an override of the Tokens experiment, the seconds one token buys, the alignment of recharge
 * periods, and Julian date encoding, decoding and month arithmetic.
 */
package dranozo.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import dranozo.sdk.utilities.JulianDate;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 9's rules: recharge periods (through JulianDate) and the play seconds a token buys. */
@RunWith(RobolectricTestRunner.class)
public class TokenRulesTest {
    @Before
    public void setUp() {
        GCState.setup(RuntimeEnvironment.getApplication());
    }

    private static GCTokens tokens(String rechargeTokens, String rechargeEveryHours) {
        HashMap<String, GCExperiments.Experiment> experiments = new HashMap<>();
        // Tokens is set to the control variation; every call installs a fresh map with only these
        // three experiments.
        experiments.put("Tokens", new GCExperiments.Experiment("Tokens", "[control]", ""));
        experiments.put("RechargeTokens", new GCExperiments.Experiment("RechargeTokens", rechargeTokens, ""));
        experiments.put("RechargeEveryHours", new GCExperiments.Experiment("RechargeEveryHours", rechargeEveryHours, ""));
        GCExperiments.setExperiments(experiments);
        return new GCTokens();
    }

    @Test
    public void anOverrideOfTheTokensExperimentOutlivesNewExperiments() {
        GCState.setExperimentsOverride("[{\"experimentID\":\"Tokens\",\"variationID\":\"on\",\"variationValue\":\"\"}]");
        assertEquals("on", GCExperiments.get("Tokens", null));
        HashMap<String, GCExperiments.Experiment> experiments = new HashMap<>();
        experiments.put("Tokens", new GCExperiments.Experiment("Tokens", "[control]", ""));
        GCExperiments.setExperiments(experiments);
        String tokens = GCExperiments.get("Tokens", null);
        // The override is cleared before the assert, so it is reset even when the assert fails.
        GCState.setExperimentsOverride("[]");
        assertEquals("on", tokens);
    }

    @Test
    public void aTokenBuysTheConfiguredMinutesAndFiveWhenUnreadable() {
        // The second number in RechargeTokens is the minutes a token buys, so 10 gives 600
        // seconds; an unreadable x falls back to 5 minutes, which is 300 seconds.
        assertEquals(600, tokens("3,10", "24").getSecondsPerToken());
        assertEquals(300, tokens("3,x", "24").getSecondsPerToken());
    }

    @Test
    public void theRechargePeriodStartsOnAMultipleOfItsHoursAndTheNextIsWithinOnePeriod() {
        // With 6-hour periods the last recharge falls on hour 0, 6, 12 or 18 exactly on the hour,
        // and the next one is at most 6 × 3600 = 21600 s away.
        GCTokens t = tokens("2,5", "6");
        int[] last = t.getLastRecharge();
        assertEquals(0, last[JulianDate.HOUR_OF_DAY] % 6);
        assertEquals(0, last[JulianDate.MINUTE]);
        assertEquals(0, last[JulianDate.SECOND]);
        int seconds = t.getSecondsToNextRecharge();
        assertTrue(seconds + " s to the next recharge", seconds >= 0 && seconds <= 6 * 3600);
    }

    @Test
    public void julianDatesRoundTripAcrossMidnightAndTheYearEnd() {
        // Pins the encoding to the standard Julian day number for that noon, then checks that
        // encoding and decoding a time just past midnight gives back the same six fields.
        assertEquals(2451545.0, JulianDate.encodeJD(2000, 1, 1, 12, 0, 0), 1e-9);
        assertArrayEquals(new int[]{2000, 1, 2, 3, 0, 0}, JulianDate.decodeJD(JulianDate.encodeJD(2000, 1, 2, 3, 0, 0), null));
        // 23:59:59.7 rounds up into the next year
        assertArrayEquals(new int[]{2001, 1, 1, 0, 0, 0}, JulianDate.decodeJD(JulianDate.encodeJD(2000, 12, 31, 23, 59, 59) + 0.7 / 86400, null));
    }

    @Test
    public void addingMonthsCarriesIntoTheNextYear() {
        // Adding five months to month 10 runs past 12, so the year rises by one and the month
        // becomes 10 + 5 − 12 = 3, with the day and time kept.
        JulianDate date = new JulianDate(2023, 10, 15, 12, 0, 0);
        date.add(0, 5, 0, 0, 0, 0);
        assertArrayEquals(new int[]{2024, 3, 15, 12, 0, 0}, date.get(null));
    }
}
