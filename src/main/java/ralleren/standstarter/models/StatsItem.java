/*
 * Holds one stand's counts: vehicles at the stand, en route, waiting, and demands in the last 24
 * hours. The static fromJson refills a list supplied by the caller from the Affiliates array of a
 * JSON object. The getters expose the counts boxed as Integer.
 */
package ralleren.standstarter.models;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StatsItem
{
	String standName;
	String Acronym;
	int countAtStand;
	int countEnroute;
	int countWaiting;
	int countTotalDemands;
	
	public StatsItem()
	{
		
	}
	
	public StatsItem(String StandName, String acronym, int AtStand, int Enroute, int Waiting, int Demanded)
	{
		standName = StandName;
		Acronym = acronym;
		countAtStand = AtStand;
		countEnroute = Enroute;
		countWaiting = Waiting;
		countTotalDemands = Demanded;
	}
	
	public String getAcronym() {
		return Acronym;
	}


	/**
	 * Copies all six fields, so the new item no longer changes when the source is updated.
	 */
	public StatsItem(StatsItem obj)
	{
		standName = obj.standName;
		countAtStand = obj.countAtStand;
		Acronym = obj.Acronym;
		countEnroute = obj.countEnroute;
		countWaiting = obj.countWaiting;
		countTotalDemands = obj.countTotalDemands;
	}
	
	
	/**
	 * Clears the list first. Item keys contain spaces exactly as written, such as "Stand Name" and
	 * "Demanded Last 24Hrs". A missing key stops the loop with the earlier items kept, and the
	 * error is only printed.
	 */
	public static void fromJson(JSONObject jobj, List<StatsItem> arrItems)
	{
		try
		{
			arrItems.clear();
			
			JSONArray arr = jobj.getJSONArray("Affiliates");
			
			for (int i = 0; i < arr.length(); i++)
			{
				JSONObject item = arr.getJSONObject(i);
				
				StatsItem s = new StatsItem();
				s.standName = item.getString("Stand Name");
				s.Acronym = item.getString("Acronym");
				s.countAtStand = item.getInt("At Stand");
				s.countEnroute = item.getInt("Enroute");
				s.countWaiting = item.getInt("Waiting");
				s.countTotalDemands = item.getInt("Demanded Last 24Hrs");
		    	
				arrItems.add(s);
			}
		}
		catch (JSONException e)
		{
			e.getLocalizedMessage();

			e.printStackTrace();
		}
	}

	public String getStandName() {
		return standName;
	}


	/**
	 * Autoboxes the int field, so this and the other count getters never return null. An item
	 * built by the no-argument constructor reports 0.
	 */
	public Integer getCountAtStand() {
		return countAtStand;
	}


	public Integer getCountEnroute() {
		return countEnroute;
	}


	public Integer getCountWaiting() {
		return countWaiting;
	}


	public Integer getCountTotalDemands() {
		return countTotalDemands;
	}
	
	
}
