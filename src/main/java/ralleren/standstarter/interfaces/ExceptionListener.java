/*
 * Callback receiving a failure's technical detail plus a message meant for display.
 */
package ralleren.standstarter.interfaces;

public interface ExceptionListener
{
	public void callBackExceptionListener(String exception, String displayMessage);
}
