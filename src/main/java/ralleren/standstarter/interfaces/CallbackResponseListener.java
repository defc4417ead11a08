package ralleren.standstarter.interfaces;

import org.json.JSONObject;

public interface CallbackResponseListener
{
	/**
	 * Called with the API code that a JSON response answers and whether it succeeded (positive)
	 * or failed.
	 */
	void callbackResponseReceived (int apiCalled , JSONObject response, int isSuccess);
}
