/*
 * Holds one message's type, text and timestamp. The timestamp string is parsed with the shared
 * AppConstants.CannedMessages_DateFormat, so a string in any other layout makes construction throw
 * ParseException.
 */
package ralleren.standstarter.models;

import ralleren.standstarter.classes.AppConstants;

import java.text.ParseException;
import java.util.Date;

public class BroadcastMessage
{
	public String type;
	public String message;
	public boolean sentMsgStatus = true;
	
	public int latestThanThisID = -1;
	public int iLatestThanThisID;

	public Date dateTime;

	public BroadcastMessage(String type, String message, String date_Time) throws ParseException
	{
		this.type = type;
		this.dateTime = AppConstants.CannedMessages_DateFormat.parse(date_Time);
		this.message = message;
	}
}
