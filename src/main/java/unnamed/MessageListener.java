/*
 * Callback that receives a typed ScheduledTask message through onMessage.
 */
package unnamed;

public interface MessageListener
{
    public abstract void onMessage(int type, ScheduledTask message);
}
