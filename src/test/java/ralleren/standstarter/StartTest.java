package ralleren.standstarter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ralleren.standstarter.activities.LoginActivity;

/**
 * The README's start command: the application and its launcher activity as Android
 * starts them, against the back office replacement; prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void launcherOpensTheLoginScreen() throws Exception {
        try (AppDriver driver = new AppDriver()) {
            LoginActivity login = (LoginActivity) driver.launch();
            driver.await("the handshake", () -> "Login".equals(driver.text(login, R.id.login_view_btn_login)));
            System.out.println(driver.screen());

            assertEquals("Version 1.48", driver.text(login, R.id.lbl_version));
            assertEquals("Terminal 1", driver.<android.widget.Spinner>view(login, R.id.login_view_spinner).getSelectedItem().toString());
            assertTrue(driver.app.getLines().length == 8 && driver.app.findSessionByIndex(7) != null);
        }
    }
}
