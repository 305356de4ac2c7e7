/*
 * Checks under Robolectric that the first start fills the empty station store with twelve stations
 * and records the program version, the default country and a fresh station-update time, and that a
 * second start keeps a bookmark and the update time unchanged. It also checks that a splash screen
 * recreated during the install finishes itself.
 */
package ru.symedor.radiocent.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import ru.obnolio.utilcommons.Utils;
import ru.symedor.radiocent.R;
import ru.symedor.radiocent.impl.service.FactoryService;
import ru.symedor.radiocent.impl.service.PropertiesManagementService;
import ru.symedor.radiocent.service.IRadioStationManagementService;

@RunWith(RobolectricTestRunner.class)
public class FirstStartInstallJobTest {

    @Test
    public void firstStartInstallsTheStationsAndTheSecondInstallsNothing() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        PropertiesManagementService properties = FactoryService.getInstance(app).getPropertiesMS();
        IRadioStationManagementService radioMS = FactoryService.getInstance(app).getRadioStationMS();
        // The same count query is repeated after the run, so this zero shows the twelve stations
        // come from AppStart.run.
        assertEquals(0, radioMS.getCountStation(-1, -1, null));

        AppStart.run();
        assertEquals(12, radioMS.getCountStation(-1, -1, null));
        assertEquals(Utils.getProgramVersion(app), properties.getCurrentProgramVersion());
        assertEquals(Integer.parseInt(app.getString(R.string.default_country)), properties.getCurrentCountry());
        long updated = properties.getLastUpdateStationsDate().getTime();
        // The update time must be within 60000 ms (one minute) of now, so a time left over from
        // earlier fails.
        assertTrue(System.currentTimeMillis() - updated < 60000);

        // A bookmark made between the runs, together with the unchanged update time, shows that
        // the second run installs nothing over the user's data.
        radioMS.addOrRemoveBookmark(radioMS.getRadioStationById("034252"));
        AppStart.run();
        assertEquals(1, radioMS.getAllBookmarks().size());
        assertEquals(updated, properties.getLastUpdateStationsDate().getTime());
    }

    @Test
    public void aSplashTurnedWhileItInstallsClosesItself() throws Exception {
        // setup() followed by recreate() models a screen turn while the install may still run; the
        // await polls until the new instance is finishing.
        ActivityController<LoaderActivity> splash = Robolectric.buildActivity(LoaderActivity.class).setup().recreate();
        ClassicScreen.await(() -> splash.get().isFinishing());
    }
}
