/*
 * Holds an event type code and two int arguments, and prints them in a compact form for logging.
 */
package unnamed;

public final class MessageEvent {

    private int eventType;
    public int arg1;
    public int arg2;

    public MessageEvent(int type) {
        this.eventType = type;
    }

    public final int getEventType() {
        return this.eventType;
    }

    public final void setEventType(int type) {
        this.eventType = 261;
    }

    /**
     * For example, type 5 with arguments 1 and 2 prints "{eType=5, wParam=1, lParam=2}".
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{eType=").append(this.eventType);
        sb.append(", wParam=").append(this.arg1);
        sb.append(", lParam=").append(this.arg2);
        sb.append("}");
        return sb.toString();
    }
}
