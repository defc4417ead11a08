/*
 * Parses the handshake response into the shared Common.handShakeResponse instance. Along the way
 * it replaces Common.generalSettings and Common.lotLatLongs when the response carries them, and it
 * rebuilds the shared company, language, vehicle-type and vehicle-image lists. Any JSON error is
 * reported through the given ExceptionListener, so shared state can be left partly updated.
 */
package ralleren.standstarter.models;

import ralleren.standstarter.classes.Common;
import ralleren.standstarter.interfaces.ExceptionListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HandShake
{
	String Language;
	String MountedStandName;
	boolean IS_COMPANY_PROPERTY;
	int AllowableStandDistance;
	/**
	 * Never read from the response. It is false until setRegistrationRequired is called.
	 */
	boolean isRegistrationRequired = false;

	/**
	 * Overrides the value fromJson read, and a later fromJson call overwrites it again.
	 */
	public void setAllowableStandDistance(int allowableStandDistance) {
		AllowableStandDistance = allowableStandDistance;
	}

	/**
	 * Reuses the existing shared instance, or creates it on first use, then overwrites its fields.
	 */
	public static void fromJson(JSONObject jobj, ExceptionListener listener)
	{
		if(Common.handShakeResponse == null)
		{
			Common.handShakeResponse = new HandShake();
		}
		
		try
		{
			// All four keys are required. A failure here jumps to the catch before any shared list
			// is cleared.
			Common.handShakeResponse.MountedStandName = jobj.getString("MountedStandName");
			Common.handShakeResponse.AllowableStandDistance = jobj.getInt("AllowableStandDistance");
			Common.handShakeResponse.IS_COMPANY_PROPERTY = jobj.getBoolean("IS_COMPANY_PROPERTY");
			Common.handShakeResponse.Language = jobj.getString("Language");
			
			// The settings and lot locations are replaced only when their keys are present.
			// Otherwise the previous Common.generalSettings and lot list stay in place.
			if(jobj.has("SDGeneralSettings"))
			{
				JSONObject jObjGeneralSettings = jobj.getJSONObject("SDGeneralSettings");
				Common.generalSettings = new GeneralSettings(jObjGeneralSettings, listener);
			}

			if(jobj.has("SDLotLatLongs"))
			{
				JSONArray arrLocations = jobj.getJSONArray("SDLotLatLongs");
				LotLatLong.fromJson(arrLocations);
			}
			
			// The lists are cleared before refilling, so a list whose key is absent ends up empty
			// rather than keeping old entries.
			Common.companiesList.clear();
			Common.languageList.clear();
			Common.vehicleTypes.clear();

			if(jobj.has("Companies"))
			{
				// "Any" is added first and only when the key exists. For example, Companies
				// ["A","B"] gives ["Any","A","B"], while an absent key leaves an empty list.
				Common.companiesList.add("Any");
				
				JSONArray array = jobj.getJSONArray("Companies");
				
				for (int i = 0; i < array.length(); i++)
				{
					Common.companiesList.add(array.getString(i));
				}
			}
			
			if(jobj.has("LanguageList"))
			{
				Common.languageList.add("Any");
				
				JSONArray array = jobj.getJSONArray("LanguageList");
				
				for (int i = 0; i < array.length(); i++)
				{
					Common.languageList.add(array.getString(i));
				}
			}
			
			if(jobj.has("VehicleTypes"))
			{
				Common.vehicleTypes.add("Any");
				
				JSONArray array = jobj.getJSONArray("VehicleTypes");
				
				for (int i = 0; i < array.length(); i++)
				{
					Common.vehicleTypes.add(array.getString(i));
				}
			}
			
			// Image entries are cleared separately and get no "Any" entry.
			Common.vehicleImagesList.clear();
			
			if(jobj.has("VehicleTypeImages"))
			{
				JSONArray array = jobj.getJSONArray("VehicleTypeImages");
				
				for (int i = 0; i < array.length(); i++)
				{
					JSONObject item = array.getJSONObject(i);
					
					// Each item needs both VehicleType and VehicleTypeImage. A missing key stops
					// the loop, leaving the images read so far.
					Common.vehicleImagesList.add(new VehicleTypeImage(item.getString("VehicleType"), item.getString("VehicleTypeImage")));
				}
			}
		}
		catch (JSONException e)
		{
			listener.callBackExceptionListener("[Exception in HandShakeResponse:fromJson] \n[" + e.getLocalizedMessage() + "]", "Please try again");

			e.printStackTrace();
		}
	}

	public int getAllowableStandDistance()
	{
		return AllowableStandDistance;
	}

	public boolean IS_COMPANY_PROPERTY()
	{
		return IS_COMPANY_PROPERTY;
	}

	public String getLanguage()
	{
		return Language;
	}

	public boolean isRegistrationRequired()
	{
		return isRegistrationRequired;
	}

	public void setRegistrationRequired(boolean registrationRequired) {
		isRegistrationRequired = registrationRequired;
	}

	public String getMountedStandName() {
		return MountedStandName;
	}

}
