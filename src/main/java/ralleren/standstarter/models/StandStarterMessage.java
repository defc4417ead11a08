/*
 * Holds a message's type, text, timestamp and broadcast flag. The timestamp is parsed with the
 * shared AppConstants.CannedMessages_DateFormat, and a mismatched string throws ParseException.
 */
package ralleren.standstarter.models;

import ralleren.standstarter.classes.AppConstants;

import java.text.ParseException;
import java.util.Date;

public class StandStarterMessage
{
	public String type;
	public String message;
	public boolean sentMsgStatus = true;
	
	public int latestThanThisID = -1;
	public int iLatestThanThisID;

	public Date dateTime;

	/**
	 * The constructor never sets this flag, so it stays false unless assigned afterwards.
	 */
	public boolean isBroadcast = false;
	
	public StandStarterMessage(String type, String message, String date_Time) throws ParseException
	{
		this.type = type;
		this.dateTime = AppConstants.CannedMessages_DateFormat.parse(date_Time);
		this.message = message;
	}
}
