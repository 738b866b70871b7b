/*
 * Checks the screen a cold start shows: the register screen with nothing stored, and with a user
 * stored on the device the PIN screen, which the right PIN unlocks to the home summary even though
 * the web service refuses that account's sync.
 */
package ro.ixmetec.android;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import ro.ixmetec.android.dbmodels.DBUser;
import ro.ixmetec.android.ui.HomeFragment;
import ro.ixmetec.android.ui.RegisterFragment;
import ro.ixmetec.android.ui.SecurityFragment;
import ro.ixmetec.android.utils.LocalUtils;
import webservice.WebService;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Before
    public void setUp() throws Exception {
        AppRun.freshProcess();
    }

    @Test
    public void newInstallStartsOnRegister() {
        assertTrue(AppRun.screen(AppRun.start()) instanceof RegisterFragment);
    }

    @Test
    public void storedUserStartsOnPin() throws Exception {
        WebService.start();
        DBUser user = new DBUser();
        // The user is stored and saved with USER_ID set, then USER_ID is reset to -1, so the start
        // has to load the user from what was stored.
        user.id = 999999; // an account the web service does not know: it refuses the sync
        user.email = "ana@example.com";
        user.password = "1234";
        user.menstruation_last_date = new Date();
        user.menstruation_period = 28;
        user.menstruation_duration = 5;
        AppRun.databaseHelper().getUserRD().createOrUpdate(user);
        LocalUtils.USER_ID = 999999;
        LocalUtils.saveUserData();
        LocalUtils.USER_ID = -1;

        MainActivity app = AppRun.start();
        assertTrue(AppRun.screen(app) instanceof SecurityFragment);
        // The start has loaded the stored user before any PIN is typed.
        assertEquals("ana@example.com", LocalUtils.LOADED_USER.email);
        // The right PIN unlocks to the summary, the refused sync notwithstanding.
        AppRun.type(app, "1234", R.id.etSecurityPass1, R.id.etSecurityPass2, R.id.etSecurityPass3, R.id.etSecurityPass4);
        AppRun.waitFor(() -> AppRun.screen(app) instanceof HomeFragment);
    }
}
