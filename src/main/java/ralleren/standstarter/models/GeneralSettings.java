/*
 * Holds the server-supplied settings for telephony, distance units, queue refresh and the map
 * service. The JSON constructor reads each value from one settings object and reports a parse
 * failure to an ExceptionListener instead of throwing. The three map-service fields are the only
 * ones with setters, so they alone can change after construction. The rest are read-only once
 * parsed.
 */
package ralleren.standstarter.models;

import ralleren.standstarter.interfaces.ExceptionListener;

import org.json.JSONException;
import org.json.JSONObject;

public class GeneralSettings
{
	private boolean SDShowPhoneandIMEI;
	private int SDAsteriskExt;
	private int SDAsteriskPwd;
	private int SDAsteriskHangUpTime;
	private boolean SDEnableAsteriskExtension;
	private String SDAsteriskServer;
	private String SDAsteriskDispatcherExt;
	
	private String SIPExtPattern;
	private String SIPPwdPattern;
	
	private int STAND_LGS_QueueRefreshTimer;

	private String SDUnitOfDistance;

	private String SDCentralizedAsteriskService;
	private String OutLoadAPI_Token;
	private boolean SDEnableCentralizedAsteriskService;
	
	private String ITCMapServiceURL;
	private String ITCMapServiceUserName;
	private String ITCMapServicePassword;
	
	/**
	 * Builds empty settings. The map-service strings are "", and every other field keeps the Java
	 * default: false, 0 or null.
	 */
	public GeneralSettings(){
		ITCMapServiceURL = "";
		ITCMapServiceUserName = "";
		ITCMapServicePassword = "";
	}

	public GeneralSettings(JSONObject jobj, ExceptionListener listener)
	{
		// The map-service strings are set to "" before parsing, so they are never null even when a
		// required key fails earlier.
		ITCMapServiceURL = "";
		ITCMapServiceUserName = "";
		ITCMapServicePassword = "";
		
		try
		{
			// The keys are read in order, and each of these is required. If, say, SDAsteriskServer
			// is missing, SDShowPhoneandIMEI and the two integers before it are kept, and
			// everything from that key on keeps its default.
			SDShowPhoneandIMEI = jobj.getBoolean("SDShowPhoneandIMEI");
			SDAsteriskExt = jobj.getInt("SDAsteriskExt");
			SDAsteriskPwd = jobj.getInt("SDAsteriskPwd");
			SDAsteriskServer = jobj.getString("SDAsteriskServer");
			SDAsteriskHangUpTime = jobj.getInt("SDAsteriskHangUpTime");
			SDAsteriskDispatcherExt = jobj.getString("SDAsteriskDispatcherExt");
			SDEnableAsteriskExtension = jobj.getBoolean("SDEnableAsteriskExtension");
			SIPExtPattern = jobj.getString("SIPExtPattern");
			SIPPwdPattern = jobj.getString("SIPPwdPattern");
			STAND_LGS_QueueRefreshTimer = jobj.getInt("STAND_LGS_QueueRefreshTimer");
			SDUnitOfDistance = jobj.getString("SDUnitOfDistance");
			SDCentralizedAsteriskService = jobj.getString("SDCentralizedAsteriskService");
			OutLoadAPI_Token = jobj.getString("OutLoadAPI_Token");
			SDEnableCentralizedAsteriskService = jobj.getBoolean("SDEnableCentralizedAsteriskService");
			// The three map-service keys are optional. An absent key yields "" instead of
			// throwing.
			ITCMapServiceURL = jobj.has("ITCMapServiceURL") ? jobj.getString("ITCMapServiceURL") : "";
			ITCMapServiceUserName = jobj.has("ITCMapServiceUserName") ? jobj.getString("ITCMapServiceUserName") : "";
			ITCMapServicePassword = jobj.has("ITCMapServicePassword") ? jobj.getString("ITCMapServicePassword") : "";
		}
		catch (JSONException e)
		{
			// The listener is called only on failure, with the parser's message in brackets and a
			// retry prompt. A null listener therefore surfaces only when a key is missing.
			listener.callBackExceptionListener("[Exception in GeneralSettings:GeneralSettings] \n[" + e.getLocalizedMessage() + "]", "Please try again");

			e.printStackTrace();
		}
	}

	public String getOutLoadAPI_Token()
	{
		return OutLoadAPI_Token;
	}

	public boolean isSDShowPhoneandIMEI()
	{
		return SDShowPhoneandIMEI;
	}

	public int getSDAsteriskExt()
	{
		return SDAsteriskExt;
	}

	public int getSDAsteriskPwd()
	{
		return SDAsteriskPwd;
	}

	public String getSDAsteriskServer()
	{
		return SDAsteriskServer;
	}

	public int getSDAsteriskHangUpTime()
	{
		return SDAsteriskHangUpTime;
	}

	public String getSDAsteriskDispatcherExt()
	{
		return SDAsteriskDispatcherExt;
	}

	public boolean isSDEnableAsteriskExtension()
	{
		return SDEnableAsteriskExtension;
	}

	public String getSIPExtPattern()
	{
		return SIPExtPattern;
	}

	public String getSIPPwdPattern()
	{
		return SIPPwdPattern;
	}

	public int getSTAND_LGS_QueueRefreshTimer()
	{
		return STAND_LGS_QueueRefreshTimer;
	}

	public String getSDUnitOfDistance()
	{
		return SDUnitOfDistance;
	}

	public String getSDCentralizedAsteriskService()
	{
		return SDCentralizedAsteriskService;
	}

	public boolean isSDEnableCentralizedAsteriskService()
	{
		return SDEnableCentralizedAsteriskService;
	}



	public String getITCMapServiceURL() {
		return ITCMapServiceURL;
	}
	
	/**
	 * Together with the two setters below, this lets the map-service URL and credentials be
	 * replaced after the JSON values were read.
	 */
	public void setITCMapServiceURL(String itcMapServiceURL)
	{
		this.ITCMapServiceURL = itcMapServiceURL;
	}

	public String getITCMapServiceUserName() {
		return ITCMapServiceUserName;
	}
	
	public void setITCMapServiceUserName(String itcMapServiceUserName)
	{
		this.ITCMapServiceUserName = itcMapServiceUserName;
	}
	
	public String getITCMapServicePassword() {
		return ITCMapServicePassword;
	}
	
	public void setITCMapServicePassword(String itcMapServicePassword)
	{
		this.ITCMapServicePassword = itcMapServicePassword;
	}
}
