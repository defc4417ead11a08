package ralleren.standstarter;

import org.junit.After;
import org.junit.Before;

import ralleren.standstarter.activities.MainActivity;

/** A test that starts from the main screen, logged in against a fresh back office. */
public abstract class LoggedInTest {

    protected AppDriver driver;
    protected MainActivity main;

    @Before
    public void logIn() throws Exception {
        driver = new AppDriver();
        main = driver.login();
    }

    @After
    public void tearDown() throws Exception {
        driver.close();
    }
}
