package ralleren.standstarter.classes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

import ralleren.standstarter.AppDriver;
import ralleren.standstarter.StandStarter;
import ralleren.standstarter.models.Employee;
import ralleren.standstarter.models.GeneralSettings;
import ralleren.standstarter.models.SipLine;
import ralleren.standstarter.models.SipLoginInfo;

/** The rules that SIP registration and calls rest on: the extension, its password, the lines. */
@RunWith(RobolectricTestRunner.class)
public class PortSipRulesTest {

    Activity activity;
    StandStarter app;
    final List<String> failures = new ArrayList<>();

    @Before
    public void setUp() {
        AppDriver.resetApp();
        SettingConfig.setUserInfo(new SipLoginInfo());
        app = (StandStarter) RuntimeEnvironment.getApplication();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    SipLoginInfo register(String extPattern, String pwdPattern, String token, String employeeId, String vEMPExtension) throws Exception {
        JSONObject settings = new JSONObject().put("SDShowPhoneandIMEI", false).put("SDAsteriskExt", 0).put("SDAsteriskPwd", 0)
                .put("SDAsteriskServer", "pbx.stand.local").put("SDAsteriskHangUpTime", 30).put("SDAsteriskDispatcherExt", "5000")
                .put("SDEnableAsteriskExtension", true).put("SIPExtPattern", extPattern).put("SIPPwdPattern", pwdPattern)
                .put("STAND_LGS_QueueRefreshTimer", 5).put("SDUnitOfDistance", "miles").put("SDCentralizedAsteriskService", "")
                .put("OutLoadAPI_Token", token).put("SDEnableCentralizedAsteriskService", false);
        Common.generalSettings = new GeneralSettings(settings, (header, message) -> failures.add(header));
        Employee.fromJson(new JSONObject().put("EmployeeName", "A").put("StandLatitude", 1.0).put("StandLongitude", 2.0)
                .put("StandName", "T1").put("TestMode", false).put("vEMPExtension", vEMPExtension), employeeId, "701");
        Common.portSip = new PortSip(activity, (header, message) -> failures.add(message));
        return SettingConfig.getUserInfo(activity);
    }

    @Test
    public void theExtensionIsBuiltFromThePatternAndCutToNineDigits() throws Exception {
        SipLoginInfo info = register("33", "123a45", "7", "1234567", "");
        assertEquals("007123456", info.getUserName());
        assertEquals("007a12", info.getUserPassword());
    }

    @Test
    public void anEmployeeExtensionWinsOverTheId() throws Exception {
        SipLoginInfo info = register("23", "s5432", "7", "1002", "42");
        assertEquals("07042", info.getUserName());
        assertEquals("s2407", info.getUserPassword());
    }

    @Test
    public void aBadPatternRegistersNothing() throws Exception {
        assertEquals("", register("2", "s5432", "7", "1001", "").getUserName());
        assertEquals("Invalid Sip Ext.", ShadowToast.getTextOfLatestToast());
        assertEquals("", register("23", "s5432", "7", "10A1", "").getUserName());
        assertEquals("Sip Registration Failure", failures.get(failures.size() - 1));
    }

    @Test
    public void linesAreFoundBySessionAndFreedWhenAnAnswerFails() {
        SipLine[] lines = app.getLines();
        assertEquals(8, lines.length);
        assertNull(app.findSessionByIndex(8));
        assertNull(app.findSessionByIndex(-1));
        lines[3].setSessionId(42);
        assertSame(lines[3], app.findLineBySessionId(42));

        lines[5].setRecvCallState(true);
        assertEquals(-1, app.answerSessionCall(lines[5], false));
        assertFalse(lines[5].getRecvCallState());
    }

    @Test
    public void aFailedReferCallResumesTheCallItCameFrom() throws Exception {
        register("23", "s5432", "7", "1001", "");
        SipLine origin = app.findSessionByIndex(0), refer = app.findSessionByIndex(1);
        origin.setSessionId(10);
        origin.setSessionState(true);
        origin.setHoldState(true);
        refer.setSessionId(11);
        refer.setSessionState(true);
        refer.setReferCall(true, 10);
        app.onInviteFailure(11, "Busy Here", 486, "");
        assertSame(origin, app.getCurrentSession());
        assertEquals(-1, refer.getSessionId());
        assertTrue(origin.getSessionState());
    }
}
