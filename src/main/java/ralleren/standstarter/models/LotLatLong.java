/*
 * Parses an array of named latitude/longitude points into Common.lotLatLongs, assigning a new list
 * on every call.
 */
package ralleren.standstarter.models;

import ralleren.standstarter.classes.Common;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LotLatLong {

	String Name;
	Double Lat;
	Double Long;

	public static void fromJson(JSONArray jArray) {
		try {
			// The new list is assigned before the loop. If element 3 fails, the list holds only
			// elements 0 to 2, and the error is merely printed.
			Common.lotLatLongs = new ArrayList<LotLatLong>();

			for (int i = 0; i < jArray.length(); i++) {

				JSONObject jobj = jArray.getJSONObject(i);

				LotLatLong obj = new LotLatLong();
				obj.Name = jobj.getString("Name");
				obj.Lat = jobj.getDouble("Lat");
				obj.Long = jobj.getDouble("Long");

				Common.lotLatLongs.add(obj);
			}
		} catch (JSONException e) {
			e.getLocalizedMessage();

			e.printStackTrace();
		}
	}
}
