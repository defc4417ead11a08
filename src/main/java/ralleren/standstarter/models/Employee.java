/*
 * Holds the signed-in employee and stand details as a single shared instance in Common.employee.
 * The static fromJson fills that instance from a JSON response, and the getters read it back.
 */
package ralleren.standstarter.models;

import ralleren.standstarter.classes.Common;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Employee
{
	private String EmployeeName;
	private String StandName;
	private String EmployeeID;
	private boolean TestMode;
	private Double StandLatitude;
	private Double StandLongitude;
	
	private String vEMPExtension;
	private String groupExt;
	
	private Date loggedInSince;
	
	/**
	 * Reuses the existing Common.employee when there is one, so each call overwrites the same
	 * object rather than building a new one.
	 */
	public static void fromJson(JSONObject jobj, String strEmployeeId, String groupExt)
	{
		if(Common.employee == null)
		{
			Common.employee = new Employee();
		}
		
		try
		{
			// These five keys are required. The first one that is missing or of the wrong type
			// jumps to the catch, and the fields before it stay set.
			Common.employee.EmployeeName = jobj.getString("EmployeeName");
			Common.employee.StandLatitude = jobj.getDouble("StandLatitude");
			Common.employee.StandLongitude = jobj.getDouble("StandLongitude");
			Common.employee.StandName = jobj.getString("StandName");
			Common.employee.TestMode = jobj.getBoolean("TestMode");
			Common.employee.EmployeeID = strEmployeeId;
			
			// The extension is optional. When the key is absent it becomes "" rather than keeping
			// a value from an earlier call.
			if(jobj.has("vEMPExtension"))
			{
				Common.employee.vEMPExtension = jobj.getString("vEMPExtension");
			}
			else
			{
				Common.employee.vEMPExtension = "";
			}
			
			Common.employee.groupExt = groupExt;
			// The login time is stamped on each successful parse only. The catch leaves it,
			// vEMPExtension and groupExt as they were, or null on a new object.
			Common.employee.loggedInSince = Common.getCurrentDateTime();
		}
		catch (JSONException e)
		{
			e.getLocalizedMessage();

			// On failure the employee ID is still stored, and the other required fields fall back
			// to empty text, 0.0 coordinates and test mode off.
			Common.employee.EmployeeName = "";
			Common.employee.StandLatitude = 0d;
			Common.employee.StandLongitude = 0d;
			Common.employee.StandName = "";
			Common.employee.TestMode = false;
			Common.employee.EmployeeID = strEmployeeId;
			
			e.printStackTrace();
		}
	}

	public Date getLoggedInSince()
	{
		return loggedInSince;
	}
	
	public String getvEMPExtension()
	{
		return vEMPExtension;
	}

	public String getGroupExt()
	{
		return groupExt;
	}

	public boolean isTestMode()
	{
		return TestMode;
	}

	public String getEmployeeID()
	{
		return EmployeeID;
	}

	public String getEmployeeName()
	{
		return EmployeeName;
	}

	public Double getStandLatitude()
	{
		return StandLatitude;
	}

	public Double getStandLongitude()
	{
		return StandLongitude;
	}

	public String getStandName()
	{
		return StandName;
	}
}
