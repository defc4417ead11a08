/*
 * Describes one stand by its ID, name, description and group extension. The static fromJson
 * refills a list supplied by the caller from the SDStandsList array of a JSON object.
 */
package ralleren.standstarter.models;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stand
{
	int standID;
	String standName;
	String StandDescription;
	String GroupExt;
	
	public Stand(){}
	
	public Stand(int standID, String standName, String StandDescription, String GroupExt){
		this.standID = standID;
		this.standName = standName;
		this.StandDescription = StandDescription;
		this.GroupExt = GroupExt;
	}
	
	/**
	 * Clears the caller's list, then appends the stands in array order. A missing key or array
	 * stops parsing, and the stands read so far stay in the list. The error is printed, not
	 * thrown.
	 */
	public static void fromJson(JSONObject jobj, List<Stand> arrStands)
	{
		try
		{
			arrStands.clear();
			
			JSONArray arr = jobj.getJSONArray("SDStandsList");
			
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject item = arr.getJSONObject(i);
				
				Stand s = new Stand();
				s.standID = item.getInt("ID");
				s.standName = item.getString("StandName");
				s.StandDescription = item.getString("StandDescription");
				s.GroupExt = item.getString("GroupExt");
		    	
		    	arrStands.add(s);
			}
		}
		catch (JSONException e)
		{
			e.getLocalizedMessage();

			e.printStackTrace();
		}
	}

	public String getGroupExt()
	{
		return GroupExt;
	}

	public String getStandDescription() {
		return StandDescription;
	}

	/**
	 * Returns the description, not the name, so anything that shows a Stand through toString
	 * displays its description.
	 */
	@Override
	public String toString() {
		return StandDescription;
	}

	public int getStandID() {
		return standID;
	}

	public void setStandID(int standID) {
		this.standID = standID;
	}

	public String getStandName() {
		return standName;
	}

	public void setStandName(String standName) {
		this.standName = standName;
	}

}
