package ro.ixmetec.android;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Date;

import ro.ixmetec.android.dbmodels.DBUser;
import ro.ixmetec.android.ui.RegisterFragment;
import ro.ixmetec.android.ui.SecurityFragment;
import ro.ixmetec.android.utils.LocalUtils;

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
    public void storedUserStartsOnPin() {
        DBUser user = new DBUser();
        user.id = 12;
        user.email = "ana@example.com";
        user.password = "1234";
        user.menstruation_last_date = new Date();
        user.menstruation_period = 28;
        user.menstruation_duration = 5;
        AppRun.databaseHelper().getUserRD().createOrUpdate(user);
        LocalUtils.USER_ID = 12;
        LocalUtils.saveUserData();
        LocalUtils.USER_ID = -1;

        MainActivity app = AppRun.start();
        assertTrue(AppRun.screen(app) instanceof SecurityFragment);
        assertEquals("ana@example.com", LocalUtils.LOADED_USER.email);
    }
}
