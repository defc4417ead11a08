/*
 * Callback reporting whether a SIP invite ended up connected or not.
 */
package ralleren.standstarter.interfaces;

public interface SipCallbacks
{
	public void onInviteConnected(boolean isOnInviteConnected);
}
