/*
 * Turns caret-delimited UDP reply strings into JSONObject values, with one method per reply kind,
 * each adding a ResponseCode key and usually a responseMessage key. Each method splits or slices
 * its input, puts fields under fixed keys and returns the object even after a JSONException, so
 * callers may get a partly filled or empty object. The stored Context supplies localized message
 * strings and the logging context for the text and pop-up translators.
 */
package ralleren.standstarter.classes;

import android.content.Context;

import ralleren.standstarter.R;

import org.json.JSONException;
import org.json.JSONObject;

public class UdpToJson {
	
	/**
	 * Used by the text and pop-up translators for string resources and exception logging; the
	 * class holds no other state.
	 */
	Context context;
	public UdpToJson(Context context)
	{
		this.context = context;
	}
	
	/**
	 * Chooses the ResponseCode from the field count alone: three fields mean FAILURE with field 1
	 * as isLoggedOff, two mean REGISTRATIONREQUIRED, one means ACTIVATIONREQUIRED; four or more
	 * fields leave the object empty.
	 */
	public JSONObject translateHandShakeResponse(String strResponse)
	{
		String strMessage_Body;
		// String.split drops trailing empty fields, so "text^" counts as one field and an empty
		// input still yields one empty field.
		String[] charry_HandShakeResponse = strResponse.split("\\^");

		JSONObject JSON_responseMessage = new JSONObject();

		try {
			if (charry_HandShakeResponse.length <= 4) {
				// Example: "Bye^1^x" gives responseMessage "Bye" and isLoggedOff "1".
				if (charry_HandShakeResponse.length == 3) {
					JSON_responseMessage.put("responseMessage",
							charry_HandShakeResponse[0]);
					JSON_responseMessage.put("isLoggedOff",
							charry_HandShakeResponse[1]);
					JSON_responseMessage.put("ResponseCode", ResponseCode.FAILURE);
				}

				if ((charry_HandShakeResponse.length == 2)) {
					strMessage_Body = charry_HandShakeResponse[0];
					JSON_responseMessage
							.put("responseMessage", strMessage_Body);

					JSON_responseMessage.put("ResponseCode", ResponseCode.REGISTRATIONREQUIRED);

				}

				if ((charry_HandShakeResponse.length == 1)) {

					strMessage_Body = charry_HandShakeResponse[0];
					JSON_responseMessage
							.put("responseMessage", strMessage_Body);

					JSON_responseMessage.put("ResponseCode", ResponseCode.ACTIVATIONREQUIRED);

				}
			}

		} catch (JSONException exceJSONException) {
			// Only the stack trace is printed; the object returned holds whatever keys were put
			// before the failure.
			StackTraceElement[] ste_ExceptionStack = Thread.currentThread()
					.getStackTrace();
			StackTraceElement st = ste_ExceptionStack[0];

			@SuppressWarnings("unused")
			String fileName = st.getFileName();

			@SuppressWarnings("unused")
			String methodName = st.getMethodName();

			@SuppressWarnings("unused")
			String Cause = exceJSONException.getLocalizedMessage();
			exceJSONException.printStackTrace();
		}
		return JSON_responseMessage;
	} // End of translateHandShakeResponse

	/**
	 * Field 0 is a status flag: "0" is a failure whose message is field 1; any other value is
	 * success, and the remaining fields are read by position.
	 */
	public JSONObject translateLoginResponse(String strResponse)
	{
		String strMessage_Body;
		String[] charry_LoginResponse = strResponse.split("\\^");
		 
		JSONObject JSON_responseMessage = new JSONObject();
		
		try {
			// A single-field reply skips both branches and returns an empty object.
			if (charry_LoginResponse.length > 1) {
				if (charry_LoginResponse[0].equalsIgnoreCase("0")) { // Error
					
					/** *** Getting the response MessageBody ****** */
					strMessage_Body = charry_LoginResponse[1];
					
					JSON_responseMessage.put("responseMessage",	strMessage_Body);
					JSON_responseMessage.put("ResponseCode", ResponseCode.FAILURE);
				} 
				else {
					// Success replies need at least seven fields; a shorter one throws
					// ArrayIndexOutOfBoundsException, which the JSONException handler does not
					// catch.
					JSON_responseMessage.put("EmployeeName", charry_LoginResponse[2]);  
					JSON_responseMessage.put("StandLatitude", charry_LoginResponse[3]);
					JSON_responseMessage.put("StandLongitude", charry_LoginResponse[4]);
					JSON_responseMessage.put("StandName", charry_LoginResponse[5]);
					JSON_responseMessage.put("TestMode", charry_LoginResponse[6]);
					// The extension is optional and is sent as an eighth field.
					if(charry_LoginResponse.length>7)
					{
						JSON_responseMessage.put("vEMPExtension", charry_LoginResponse[7]);
					}
					JSON_responseMessage.put("responseMessage",	charry_LoginResponse[1]); 
					
					JSON_responseMessage.put("ResponseCode", ResponseCode.SUCCESS);
				}
			}

		} catch (JSONException exceJSONException) {
			StackTraceElement[] ste_ExceptionStack = Thread.currentThread()
					.getStackTrace();
			StackTraceElement st = ste_ExceptionStack[0];

			@SuppressWarnings("unused")
			String fileName = st.getFileName();

			@SuppressWarnings("unused")
			String methodName = st.getMethodName();

			@SuppressWarnings("unused")
			String Cause = exceJSONException.getLocalizedMessage();
			exceJSONException.printStackTrace();
		}
		return JSON_responseMessage;
	}// End of translateLoginResponse

	/**
	 * Same status-flag rule as the login translator, but with no length check, so every reply
	 * needs a second field or indexing throws.
	 */
	public JSONObject translateRegisterResponse(String strResponse) 
	{
		String strMessage_Body;
		String[] charry_LoginResponse = strResponse.split("\\^");
		 
		JSONObject JSON_responseMessage = new JSONObject();
		
		try {
			if (charry_LoginResponse[0].equalsIgnoreCase("0")) { // Error
				/** *** Getting the response MessageBody ****** */
				strMessage_Body = charry_LoginResponse[1];
				
				JSON_responseMessage.put("responseMessage",	strMessage_Body);
				JSON_responseMessage.put("ResponseCode", ResponseCode.FAILURE);
			} else {

				JSON_responseMessage.put("responseMessage",	charry_LoginResponse[1]); 
				JSON_responseMessage.put("ResponseCode", ResponseCode.SUCCESS);
			}
			
		} catch (JSONException exceJSONException) {
			StackTraceElement[] ste_ExceptionStack = Thread.currentThread()
					.getStackTrace();
			StackTraceElement st = ste_ExceptionStack[0];

			@SuppressWarnings("unused")
			String fileName = st.getFileName();

			@SuppressWarnings("unused")
			String methodName = st.getMethodName();

			@SuppressWarnings("unused")
			String Cause = exceJSONException.getLocalizedMessage();
			exceJSONException.printStackTrace();
		}
		return JSON_responseMessage;
	}

	/**
	 * Same shape as translateRegisterResponse: field 0 equal to "0" means FAILURE, anything else
	 * SUCCESS, and field 1 is the message in both cases.
	 */
	public JSONObject translateLogOffResponse(String strResponse) 
	{
		String strMessage_Body;
		String[] charry_LoginResponse = strResponse.split("\\^");
		 
		JSONObject JSON_responseMessage = new JSONObject();
		
		try {
			if (charry_LoginResponse[0].equalsIgnoreCase("0")) { // Error
				/** *** Getting the response MessageBody ****** */
				strMessage_Body = charry_LoginResponse[1];
				
				JSON_responseMessage.put("responseMessage",	strMessage_Body);
				JSON_responseMessage.put("ResponseCode", ResponseCode.FAILURE);
			} else {
 
				JSON_responseMessage.put("responseMessage",	charry_LoginResponse[1]); 
				JSON_responseMessage.put("ResponseCode", ResponseCode.SUCCESS);
			}
			
		} catch (JSONException exceJSONException) {
			StackTraceElement[] ste_ExceptionStack = Thread.currentThread()
					.getStackTrace();
			StackTraceElement st = ste_ExceptionStack[0];

			@SuppressWarnings("unused")
			String fileName = st.getFileName();

			@SuppressWarnings("unused")
			String methodName = st.getMethodName();

			@SuppressWarnings("unused")
			String Cause = exceJSONException.getLocalizedMessage();
			exceJSONException.printStackTrace();
		}
		return JSON_responseMessage;
	}

	/**
	 * Parses a "sender Says:body~broadcast" line; for example, "Ann Says:Hi~1" becomes "Ann:Hi~1",
	 * then Name "Ann", msg "Hi", broadcast "1".
	 */
	public JSONObject translateTextMessageResponse(String strResponse) 
	{  
		String strIn_TextMessage = strResponse;
		String strIn_SenderName;
		String strIn_TextMessageBody;
		String strIn_TextMessage_BroadCastAccess;
		// Normalizing to a bare colon lets the first colon separate sender from body, so any later
		// colons stay in the body.
		strIn_TextMessage = strIn_TextMessage.replace(" Says:", ":");
		strIn_SenderName= strIn_TextMessage.substring(0,strIn_TextMessage.indexOf(":"));
		strIn_TextMessageBody = strIn_TextMessage.substring(strIn_TextMessage.indexOf(":")+1);
		// Broadcast is read before the body is cut, because cutting first would remove the part
		// after the tilde.
		strIn_TextMessage_BroadCastAccess = strIn_TextMessageBody.substring(strIn_TextMessageBody.indexOf("~") + 1);
		// Without a tilde, indexOf returns -1 and this substring throws
		// StringIndexOutOfBoundsException, so a tilde is required; the colon is required on the
		// same grounds.
		strIn_TextMessageBody = strIn_TextMessageBody.substring(0,strIn_TextMessageBody.indexOf("~"));
         
		JSONObject JSON_responseMessage = new JSONObject();
		
		try { 
				JSON_responseMessage.put("msg",strIn_TextMessageBody); 
				JSON_responseMessage.put("broadcast", strIn_TextMessage_BroadCastAccess);
				JSON_responseMessage.put("Name", strIn_SenderName);
				JSON_responseMessage.put("ResponseCode", ResponseCode.SUCCESS);
				JSON_responseMessage.put("responseMessage",context.getString(R.string.udp_json_text_message_response)); 
		
		} catch (JSONException exceJSONException) {
			
			String strException = "[Exception in UdpToJson:translateTextMessageResponse] \n["+ exceJSONException.getLocalizedMessage() +"]"; 
			// Logged through LocalExceptions with this instance's context, unlike the earlier
			// translators, which only print the trace.
			new LocalExceptions().LogException(context,null,strException, "");
		   
			exceJSONException.printStackTrace();
		}
		return JSON_responseMessage;
	}

	/**
	 * Field 0 holds the message with an optional tilde-separated broadcast part; field 1, if
	 * present, sets showAsToast, which defaults to "P". For example, "Alert~1^T" gives msg
	 * "Alert", broadcast "1", showAsToast "T".
	 */
	public JSONObject translatePopUpMessageResponse(String strResponse)
	{
		String strIn_PopUpMessageBody;
		String strIn_PopUPMessage_BroadCastAccess;
		String[] charry_LoginResponse = strResponse.split("\\^");

		JSONObject JSON_responseMessage = new JSONObject();

		try {
			strIn_PopUpMessageBody = charry_LoginResponse[0];
			// Unlike in the text translator, a missing tilde is allowed here and leaves broadcast
			// empty.
			if(strIn_PopUpMessageBody.contains("~"))
			{
				strIn_PopUPMessage_BroadCastAccess = strIn_PopUpMessageBody .substring(strIn_PopUpMessageBody .indexOf("~") + 1);
				strIn_PopUpMessageBody = strIn_PopUpMessageBody.substring(0,strIn_PopUpMessageBody.indexOf("~"));
			}
			else
			{
				strIn_PopUPMessage_BroadCastAccess = "";
			}
			JSON_responseMessage.put("msg",strIn_PopUpMessageBody);
			JSON_responseMessage.put("broadcast", strIn_PopUPMessage_BroadCastAccess);

			if(charry_LoginResponse.length>1)
				JSON_responseMessage.put("showAsToast", charry_LoginResponse[1]);
			else
				JSON_responseMessage.put("showAsToast", "P");

			JSON_responseMessage.put("ResponseCode", ResponseCode.SUCCESS);
			JSON_responseMessage.put("responseMessage",context.getString(R.string.udp_json_popup_response));

		} catch (JSONException exceJSONException) {

			String strException = "[Exception in UdpToJson:translatePopUpMessageResponse] \n["+ exceJSONException.getLocalizedMessage() +"]";
			new LocalExceptions().LogException(context,null,strException, "");

			exceJSONException.printStackTrace();
		}
		return JSON_responseMessage;
	}
}
