package ralleren.standstarter.models;

/**
 * The account the SIP stack registers with. Fields that the extension setup leaves out stay
 * empty, and STUN keeps its usual port.
 */
public class SipLoginInfo {

    private String userName = "";
    private String userPassword = "";
    private String userDisplayName = "";
    private String authName = "";
    private String userDomain = "";
    private String sipServer = "";
    private int sipPort = 5060;
    private String stunServer = "";
    private int stunPort = 3478;
    /** The SIP stack's transport id; 0 is UDP. */
    private int transType = 0;

    /** User, password and server are what registration needs. */
    public boolean isAvailable() {
        return !isEmpty(userName) && !isEmpty(userPassword) && !isEmpty(sipServer);
    }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPwd(String userPassword) {
        this.userPassword = userPassword;
    }

    public String getUserDisplayName() {
        return userDisplayName;
    }

    public String getAuthName() {
        return authName;
    }

    public String getUserdomain() {
        return userDomain;
    }

    public String getSipServer() {
        return sipServer;
    }

    public void setSipServer(String sipServer) {
        this.sipServer = sipServer;
    }

    public int getSipPort() {
        return sipPort;
    }

    public void setSipPort(int sipPort) {
        this.sipPort = sipPort;
    }

    public String getStunServer() {
        return stunServer;
    }

    public int getStunPort() {
        return stunPort;
    }

    public int getTransType() {
        return transType;
    }
}
