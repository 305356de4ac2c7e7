/*
 * Drives the app's start through AppStart and MainActivity, finds the remove-ads dialog fragment
 * by its tag, and clicks its buy button. The static IabHelper.paid flag, set before the start,
 * decides which outcome each test expects. The first test checks the button's price text, that an
 * unpaid click stores nothing and leaves the dialog shown, and that a second start shows no offer.
 * The second checks that a paid click sets isRemovedAds and removes the fragment.
 */
package ru.symedor.radiocent.billing.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.player.PlayerService;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.view.AppStart;
import ru.symedor.radiocent.view.MainActivity;
import ru.symedor.radiocent.view.fragment.RemoveAdsFragment;

@RunWith(RobolectricTestRunner.class)
public class RemoveAdsJobTest {

    private ServiceController<PlayerService> player;

    @After
    public void tearDown() {
        // paid is static, so it outlives the test instance and would carry into the next test if
        // it were not reset.
        IabHelper.paid = false;
        if (player != null) {
            player.destroy();
        }
    }

    // the app's start: the splash opens MainActivity, whose bindService gets PlayerService's binder
    private MainActivity startMainActivity() throws Exception {
        AppStart.firstStart();
        Application app = RuntimeEnvironment.getApplication();
        // startMainActivity runs twice in the first test, so the controller from the earlier call
        // is destroyed before a new bind.
        if (player != null) {
            player.destroy();
        }
        player = AppStart.bindPlayer();
        // getNextStartedActivity gives the intent the splash started, so MainActivity is built
        // from that intent. idle() then runs posted main-looper work, such as fragment
        // transactions, before the dialog is looked up.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    // the offer that MainActivity shows
    private static RemoveAdsFragment offer(MainActivity activity) {
        // Returns null when no fragment with this tag is added; the last assertion of the first
        // test depends on that.
        return (RemoveAdsFragment) activity.getSupportFragmentManager().findFragmentByTag("remove_ads_dialog");
    }

    @Test
    public void theFirstStartOffersThePurchaseWithItsPriceAnUnpaidOneStoresNothingAndALaterStartOffersNothing() throws Exception {
        MainActivity activity = startMainActivity();
        RemoveAdsFragment dialog = offer(activity);
        Button buy = (Button) dialog.getDialog().findViewById(R.id.buyBtn);
        // The expected text is the string resource followed by " $0.99".
        assertEquals(activity.getString(R.string.remove_ads_btn_text) + " $0.99", buy.getText().toString());

        buy.performClick();
        // The click's effects are posted, so the looper is idled before the stored flag and the
        // dialog state are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(FactoryService.getInstance(activity).getPropertiesMS().isRemovedAds());
        assertTrue(dialog.getDialog().isShowing());

        // The second start reuses the same application, and the offer must not be shown again.
        assertNull(offer(startMainActivity()));
    }

    @Test
    public void aPaidPurchaseRemovesAdsAndClosesTheDialog() throws Exception {
        IabHelper.paid = true;
        MainActivity activity = startMainActivity();
        RemoveAdsFragment dialog = offer(activity);
        dialog.getDialog().findViewById(R.id.buyBtn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(FactoryService.getInstance(activity).getPropertiesMS().isRemovedAds());
        assertFalse(dialog.isAdded());
    }
}
