/*
 * Checks two failing configurations: an AdMob banner whose parameter has no zoneId, and a MAX
 * banner whose placement is not a number.
 */
package com.valvonex.example;

import static org.junit.Assert.assertEquals;

import com.valvonex.host.LoadedWebViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
@Config(shadows = LoadedWebViews.class)
public class AdapterParameterErrorsTest {

    @Test
    public void aParameterWithoutZoneIdAndAPlacementThatIsNoNumberFailTheLoads() throws Exception {
        // Zone "0" gives zoneId 0, so the parameter has no zoneId; only initialization is awaited
        // here, and the load failure is looked for afterwards.
        new Jobs("admob-adapter-banner", "0").await("onInitializationSucceeded");
        // "41a" is not all digits, so MAX gets it unparsed and fails with INVALID_CONFIGURATION.
        // The chained await then looks in the same ExampleActivity.events for the AdMob banner's
        // load failure.
        new Jobs("max-adapter-banner", "41a").await("onAdViewAdLoadFailed MaxAdapterError{INVALID_CONFIGURATION}")
                .await("onFailure AdError(code=1, message=Unable to parse zone ID, domain=com.valvonex.sdk)");
    }
}
