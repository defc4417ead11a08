/*
 * Wraps one shared Volley request queue to send JSON GET and POST calls, multipart uploads and
 * image loads. Each request is identified by an integer API code. JSON replies go through
 * successResponse, which routes them by their "ResponseType" field, or by the requested code for
 * the two vehicle map calls. Failures go through errorResponse, which builds a JSONObject with
 * "responseMessage" and "ResponseCode" from the HTTP status or the error class. The queue is
 * static and created by the first constructor call, so an instance must exist before any request
 * is added. POST requests and their replies are also written to a log through
 * StandStarterService.exceptions.
 */
package ralleren.standstarter.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.NoConnectionError;
import com.android.volley.Request.Method;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;

import ralleren.standstarter.classes.APICodes;
import ralleren.standstarter.classes.AppConstants;
import ralleren.standstarter.classes.Common;
import ralleren.standstarter.classes.LocalExceptions;
import ralleren.standstarter.classes.ResponseCode;
import ralleren.standstarter.interfaces.CallbackResponseListener;
import ralleren.standstarter.interfaces.ExceptionListener;
import ralleren.standstarter.services.StandStarterService;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpVolleyRequests {
	/**
	 * Shared by all instances; it is created at most once in the constructor and never replaced,
	 * so every instance adds to the same queue.
	 */
	private static RequestQueue mRequestQueue;
	private final CallbackResponseListener currentCallBackListener;
	private final ExceptionListener currentexceptionListener;
	Context context;

	public static RequestQueue getmRequestQueue() {
		return mRequestQueue;
	}

	/**
	 * Stores the listeners and context, and creates the shared queue only when none exists yet. If
	 * creating it throws, the exception listener is told when present and the queue stays null.
	 */
	public HttpVolleyRequests(final Context context,
			final CallbackResponseListener callBackListener, final ExceptionListener exceptionListener) {
		this.currentCallBackListener = callBackListener;
		this.currentexceptionListener = exceptionListener;
		this.context = context;
		try {
			if (mRequestQueue == null) {
				mRequestQueue = Volley.newRequestQueue(context);
			}
		} catch (Exception e) {
			String exceptionMsg = "[Exception in HttpVolleyRequests:HttpVolleyRequests] \n["
					+ e.getLocalizedMessage() + "]";
			if (this.currentexceptionListener != null)
				this.currentexceptionListener.callBackExceptionListener(exceptionMsg, "Reuqest to server was not successful");
			e.printStackTrace();
		}
	}

	/**
	 * Sends a GET with no body; the reply and the error are passed on with the same API code. The
	 * request is tagged with the API code rather than the context, so cancelRequestsOfTag does not
	 * cancel it.
	 */
	public void getHttpResponse(final int apiNameCallCode, final String url) {
		JsonObjectRequest objRequest = new JsonObjectRequest(Method.GET, url,
				null, new Response.Listener<JSONObject>() {
					@Override
					public void onResponse(JSONObject response) {
						successResponse(response, apiNameCallCode);
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						errorResponse(error, apiNameCallCode);
					}
				}) {
			@Override
			public Map<String, String> getHeaders() throws AuthFailureError {
				Map<String, String> headerMap = new HashMap<String, String>();
				// the map service call needs basic authentication
				if (APICodes.GET_PATH_FOR_VEHICLES == apiNameCallCode) {
					// Username and password are joined as "user:password" and Base64-encoded with
					// NO_WRAP so the header value has no line breaks; every other API code sends
					// an empty header map.
					final String codeToEncode = Common.generalSettings
							.getITCMapServiceUserName()
							+ ":"
							+ Common.generalSettings
									.getITCMapServicePassword();
					final String authorizationString = "Basic "
							+ Base64.encodeToString(codeToEncode.getBytes(),
									Base64.NO_WRAP);
					headerMap.put("Authorization", authorizationString);
				}
				return headerMap;
			}
		};
		// CONNECTION_TIMEOUT is in seconds and is converted to milliseconds (a value of 10 gives
		// 10000 ms); the retry count is fixed at 3 here, unlike postHttp, where the caller chooses
		// it.
		objRequest.setRetryPolicy(new DefaultRetryPolicy(
				AppConstants.CONNECTION_TIMEOUT * 1000,
				3,
				DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
		objRequest.setTag(apiNameCallCode);
		mRequestQueue.add(objRequest);
	}

	public void clearCache() {
		mRequestQueue.getCache().clear();
	}

	/**
	 * Cancels only requests tagged with this instance's context, which are the ones postHttp adds;
	 * GETs tagged with an API code and untagged image or multipart requests stay queued.
	 */
	public void cancelRequestsOfTag() {
		mRequestQueue.cancelAll(context);
	}

	/**
	 * On success the decoded bitmap is set on the view; 0 for max width and height means no
	 * downscaling. Errors are ignored, so the view keeps its previous image.
	 */
	public void loadImage(String url, final ImageView image) {
		ImageRequest imageRequest = new ImageRequest(url,
				new Response.Listener<Bitmap>() {
					@Override
					public void onResponse(Bitmap response) {
						image.setImageBitmap(response);
					}
				},
				0, 0, null, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
					}
				});
		mRequestQueue.add(imageRequest);
	}

	/**
	 * Looks up the URL for the API code and delegates to the five-argument overload.
	 */
	public void postHttp(final int apiNameCallCode, Map<String, String> params,
			boolean shouldCache, int retryCounts) {
		String urlRequest = APICodes.GetURIFor(apiNameCallCode);
		postHttp(apiNameCallCode, params, shouldCache, retryCounts, urlRequest);
	}

	/**
	 * Uploads the files and form params to the URL for the API code with a fixed header pair.
	 * Results are only logged and never reach the callback or exception listeners. The timeout is
	 * fixed at 30000 ms, while the caller sets the retry count.
	 */
	public void multiPartRequest(int apiNameCallCode, Map<String, String> params, HashMap<String,File> files,
			boolean shouldCache, int retryCounts) {

		Map<String, String> headers = new HashMap<String, String>();
		headers.put("header_key", "header_value");

		MultipartRequest multipartRequest = new MultipartRequest(APICodes.GetURIFor(apiNameCallCode),new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				Log.d("Volley", "Response Error: " + error.toString());
			}
			},
			new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					try {
						// The parsed object is discarded; parsing only checks that the body is
						// JSON before it is logged.
						new JSONObject(response);
						Log.d("Volley", "Response: " + response.toString());
					}
					catch (JSONException e) {
						e.printStackTrace();
					}
				}},files,params,headers);

		multipartRequest.setRetryPolicy(new DefaultRetryPolicy(30000,
				retryCounts, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

		mRequestQueue.add(multipartRequest);
	}

	/**
	 * Called by both the success and error callbacks of postHttp before dispatch, so the Common
	 * flag is set whether the call succeeded or failed. The message is then appended to the log
	 * under the API name. Any exception from logging, including a null
	 * StandStarterService.exceptions, is caught so dispatch still runs.
	 */
	private void setVariables(int apiNameCode, String message) {
		if (APICodes.GET_STAND_STATS == apiNameCode)
			Common.isSTATSResponseReceived = true;
		else if (APICodes.GET_ENROUTED_VEHICLES == apiNameCode)
			Common.isResponseReceived = true;
		try {
			StandStarterService.exceptions.WriteinLogFile(context, APICodes.getApiName(apiNameCode), message);
		} catch (Exception exception) {
			exception.printStackTrace();
		}
	}

	/**
	 * Serialises params into a JSON body and logs it. The JsonObjectRequest constructor without a
	 * method argument uses POST when the body is non-null, which it always is here.
	 */
	public void postHttp(final int apiNameCallCode, Map<String, String> params,
			boolean shouldCache, int retryCounts, String urlRequest) {
		Log.d("Volley", "URL: " + urlRequest);
		try {
			JSONObject jsonObject = new JSONObject(params);
			Log.d("Volley", "Request: " + jsonObject.toString());
			try {
				// Creates the log writer when it is missing, so requests can be logged before
				// anything else has set it.
				if (StandStarterService.exceptions == null) {
					StandStarterService.exceptions = new LocalExceptions();
				}
				StandStarterService.exceptions.WriteinLogFile(context,APICodes.getApiName(apiNameCallCode), "Request ("+Common.getFormatedDateTime()+"): " + jsonObject.toString());
			} catch (Exception e) {
				e.printStackTrace();
			}
			JsonObjectRequest objRequest = new JsonObjectRequest(
					urlRequest,
					jsonObject,
					new Response.Listener<JSONObject>() {
						@Override
						public void onResponse(JSONObject response) {
							Log.d("Volley", "Response: " + response.toString());
							setVariables(apiNameCallCode, "Response(" + Common.getFormatedDateTime() + "): " + response.toString());
							successResponse(response, apiNameCallCode);
						}
					}, new Response.ErrorListener() {
						@Override
						public void onErrorResponse(VolleyError error) {
							Log.d("Volley", "Response Error: "
									+ error.toString());
							setVariables(apiNameCallCode, "Response Error(" + Common.getFormatedDateTime() + "): " + error.toString());
							errorResponse(error, apiNameCallCode);
						}
					});
			// shouldCache decides whether Volley may cache the reply; the timeout comes from
			// CONNECTION_TIMEOUT in seconds, and retries come from the caller.
			objRequest.setShouldCache(shouldCache);
			objRequest.setRetryPolicy(new DefaultRetryPolicy(
					AppConstants.CONNECTION_TIMEOUT * 1000, retryCounts,
					DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
			// The context tag lets cancelRequestsOfTag cancel this request.
			objRequest.setTag(context);
			mRequestQueue.add(objRequest);
		} catch (Exception e) {
			// A failure while building the request reaches only the exception listener; no
			// response callback is made for it.
			String exceptionMsg = "[Exception in HttpVolleyRequests:postHttp] \n["+ e.getLocalizedMessage() + "]";
			currentexceptionListener.callBackExceptionListener(exceptionMsg, "Server request was not successful");
			e.printStackTrace();
		}
	}

	/**
	 * There are two paths. If the server sent a body, the HTTP status picks the message. If not,
	 * the error class picks it. Both paths end in callbackResponseReceived with status 0 and
	 * ResponseCode FAILURE, unless a ResponseCode is already present.
	 */
	private void errorResponse(VolleyError error, int apiNameCallCode) {
		try {
			JSONObject responseObject;
			NetworkResponse response = error.networkResponse;
			if (response != null && response.data != null) {
				String errorResponse = new String(response.data);
				switch (response.statusCode) {
				// These statuses get a fixed message; the server body is ignored.
				case 405:
				case 406:
				case 407:
				case 403:
				case 401:
					responseObject = new JSONObject();
					responseObject.put("responseMessage",
							"Your request was not authorized by back Office");
					break;
				case 404:
				case 501:
					responseObject = new JSONObject();
					responseObject
							.put("responseMessage",
									"This method is not yet implemented in back Office.");
					break;
				case 400:
					// For 400 the body itself becomes the response, so server fields pass through.
					// For example, {"responseMessage":"Bad stand"} is passed on unchanged with
					// ResponseCode FAILURE added. If the body is not JSON, the JSONException
					// reaches the catch and only the exception listener is called.
					responseObject = new JSONObject(new String(
							response.data));
					if (!responseObject.has("responseMessage")) {
						responseObject.put("responseMessage", "Unknown Reason");
					}
					break;
				case 500:
				case 502:
				case 503:
				case 504:
				case 505:
					responseObject = new JSONObject();
					// trimMessage returns null when the body is not JSON or lacks "Message", so
					// the fixed text is used; in that case the exception listener has also been
					// called.
					String serverMsg = trimMessage(errorResponse, "Message");
					if (serverMsg != null) {
						responseObject.put("responseMessage", serverMsg);
					} else
						responseObject
								.put("responseMessage",
										"This method is not yet implemented in back Office.");
					break;
				default:
					responseObject = new JSONObject();
					// Other statuses read "MessageDetail" instead of "Message".
					serverMsg = trimMessage(errorResponse, "MessageDetail");
					if (serverMsg != null) {
						responseObject.put("responseMessage", serverMsg);
					} else
						responseObject.put("responseMessage",
								"This method is not yet implemented in back Office.");
					break;
				}
				// A ResponseCode can already be present only when it came from a 400 body, and
				// that value is kept.
				if(!responseObject.has("ResponseCode")){
					responseObject.put("ResponseCode", ResponseCode.FAILURE);
				}
				currentCallBackListener.callbackResponseReceived(apiNameCallCode, responseObject, 0);
			} else {
				responseObject = new JSONObject();
				String exception = "[Exception in HttpVolleyRequests:errorResponse:Connection Timeout!!!] \n[Connection Timeout!!!]";
				// These are exact class comparisons, so a subclass of TimeoutError or
				// NoConnectionError falls into the unknown branch.
				if (error.getClass().equals(TimeoutError.class)) {
					responseObject.put("responseMessage",
							"Connection Timeout!!!");
					exception = "[Exception in HttpVolleyRequests:errorResponse:Connection Timeout!!!] \n[Connection Timeout!!!]";
				} else if (error.getClass()
						.equals(NoConnectionError.class)) {
					responseObject.put("responseMessage",
							"Connection Could not be Established!!!");
					exception = "[Exception in HttpVolleyRequests:errorResponse:Connection Could Not Be Established!!!] \n[Connection Timeout!!!]";
				} else {
					responseObject.put("responseMessage",
							"Unknown Error!!!");
					exception = "[Exception in HttpVolleyRequests:errorResponse:Unknown Error!!!] \n[Connection Timeout!!!]";
				}
				// The exception listener is called before the response callback, so both listeners
				// hear about a connection failure.
				this.currentexceptionListener.callBackExceptionListener(exception, "Connection Failure");
				// Every branch above sets responseMessage, so this check always passes.
				if (responseObject.has("responseMessage")) {
					if(!responseObject.has("ResponseCode")){
						responseObject.put("ResponseCode", ResponseCode.FAILURE);
					}
					currentCallBackListener.callbackResponseReceived(apiNameCallCode, responseObject, 0);
				}
			}
		} catch (JSONException e) {
			String exceptionMsg = "[Exception in HttpVolleyRequests:errorResponse] \n["
					+ e.getLocalizedMessage() + "]";
			currentexceptionListener.callBackExceptionListener(
					exceptionMsg, "Connection Failure");
			e.printStackTrace();
		}
	}

	/**
	 * A reply with ResponseType is dispatched under the API code mapped from that field, not the
	 * requested code, with status 1. Canned messages are stored instead of passed on. The ERROR
	 * mapping passes a replacement object, and unknown mappings pass the original reply, both with
	 * status 0. A JSONException anywhere here reaches only the exception listener.
	 */
	private void successResponse(JSONObject response, int apiNameCallCode) {
		try {
			if (response.has("ResponseType")) {
				switch (APICodes.GetApiCalled(response.getString("ResponseType"))) {
				case APICodes.POST_HANDSHAKE:
					currentCallBackListener.callbackResponseReceived(
							APICodes.POST_HANDSHAKE, response, 1);
					break;
				case APICodes.POST_REGISTER:
					currentCallBackListener.callbackResponseReceived(
							APICodes.POST_REGISTER, response, 1);
					break;
				case APICodes.POST_LOGIN:
					currentCallBackListener.callbackResponseReceived(
							APICodes.POST_LOGIN, response, 1);
					break;
				case APICodes.GET_STAND_LIST:
					currentCallBackListener.callbackResponseReceived(
							APICodes.GET_STAND_LIST, response, 1);
					break;
				case APICodes.GET_ENROUTED_VEHICLES:
					currentCallBackListener.callbackResponseReceived(
							APICodes.GET_ENROUTED_VEHICLES, response, 1);
					break;
				case APICodes.POST_UPDATE_TRIP_IN_OUT_STATE:
					currentCallBackListener.callbackResponseReceived(
							APICodes.POST_UPDATE_TRIP_IN_OUT_STATE, response, 1);
					break;
				case APICodes.POST_STAND_CREATE_ON_DEMAND_REQUESTS:
					currentCallBackListener.callbackResponseReceived(
							APICodes.POST_STAND_CREATE_ON_DEMAND_REQUESTS, response, 1);
					break;
				case APICodes.POST_LOGOFF:
					currentCallBackListener.callbackResponseReceived(
							APICodes.POST_LOGOFF, response, 1);
					break;
				case APICodes.GET_STAND_STATS:
					currentCallBackListener.callbackResponseReceived(
							APICodes.GET_STAND_STATS, response, 1);
					break;
				case APICodes.GET_CANNED_MESSAGES:
					// canned messages are stored locally, no callback
					JSONArray messages = response.getJSONArray("CannedMessageList");
					// The list is cleared first so each fetch replaces the stored messages; a
					// missing CannedMessageList or Message key throws before or during filling.
					Common.cannedMessages.clear();
					for (int i = 0; i < messages.length(); i++) {
						Common.cannedMessages.add(messages.getJSONObject(i).getString("Message"));
					}
					break;
				case APICodes.POST_UPDATE_TERMINAL_GROUP:
					currentCallBackListener.callbackResponseReceived(
							APICodes.POST_UPDATE_TERMINAL_GROUP, response, 1);
					break;
				case APICodes.POST_STAND_TRANSFER_APPROVE:
					currentCallBackListener.callbackResponseReceived(
							APICodes.POST_STAND_TRANSFER_APPROVE, response, 1);
					break;
				case APICodes.POST_ARRIVED_UNSCHEDULED:
					currentCallBackListener.callbackResponseReceived(
							APICodes.POST_ARRIVED_UNSCHEDULED, response, 1);
					break;
				case APICodes.ERROR:
					// The replacement object carries only a message, with no ResponseCode.
					JSONObject responseObject = new JSONObject();
					responseObject.put("responseMessage",
							"Unknown Response Received");
					currentCallBackListener.callbackResponseReceived(
							apiNameCallCode, responseObject, 0);
					break;
				default:
					currentCallBackListener.callbackResponseReceived(
							apiNameCallCode, response, 0);
					break;
				}
				// Logs the requested API name, which can differ from the code used for dispatch.
				Log.d("JSON Success", APICodes.getApiName(apiNameCallCode));
			}  else if (APICodes.GET_DURATIONS_FOR_VEHICLES == apiNameCallCode) {
				currentCallBackListener.callbackResponseReceived(
						APICodes.GET_DURATIONS_FOR_VEHICLES, response, 1);
			} else if (APICodes.GET_PATH_FOR_VEHICLES == apiNameCallCode) {
				currentCallBackListener.callbackResponseReceived(
						APICodes.GET_PATH_FOR_VEHICLES, response, 1);
			} else {
				// Any other reply without ResponseType is passed on with "Unknown Reason" added
				// and status 0.
				response.put("responseMessage", "Unknown Reason");
				currentCallBackListener.callbackResponseReceived(apiNameCallCode, response, 0);
			}
		} catch (JSONException e) {
			String exceptionMsg = "[Exception in HttpVolleyRequests:successResponse] \n["+ e.getLocalizedMessage() + "]";
			currentexceptionListener.callBackExceptionListener(exceptionMsg, "Please try again");
			e.printStackTrace();
		}
	}

	/**
	 * Returns the value of key from a JSON string, with non-string values converted by getString.
	 * It returns null when the string is not JSON or the key is missing, and it reports that case
	 * to the exception listener.
	 */
	private String trimMessage(String json, String key) {
		String trimmedString = null;
		try {
			JSONObject obj = new JSONObject(json);
			trimmedString = obj.getString(key);
		} catch (JSONException e) {
			String exceptionMsg = "[Exception in HttpVolleyRequests:trimMessage] \n["+ e.getLocalizedMessage() + "]";
			currentexceptionListener.callBackExceptionListener(exceptionMsg, "Connection Failure");
			e.printStackTrace();
			return null;
		}
		return trimmedString;
	}
}
