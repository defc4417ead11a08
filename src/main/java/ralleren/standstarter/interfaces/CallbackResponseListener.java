package ralleren.standstarter.interfaces;

import org.json.JSONObject;

public interface CallbackResponseListener
{
	/**
	 * Called with a JSON response along with its request id and request code.
	 */
	void callbackResponseReceived (int requestId , JSONObject strResponse, int requestCode);
}
