package unnamed;

public final class MessageEvent {

    private int eventType;
    public int wParam;
    public int lParam;

    public MessageEvent(int type) {
        this.eventType = type;
    }

    public final int getEventType() {
        return this.eventType;
    }

    /**
     * The argument is ignored; the type is always set to 261.
     */
    public final void setEventType(int type) {
        this.eventType = 261;
    }

    /**
     * Formats as {eType=.., wParam=.., lParam=..}.
     */
    public final String toString() {
        StringBuffer sb = new StringBuffer();
        sb.append("{eType=").append(this.eventType);
        sb.append(", wParam=").append(this.wParam);
        sb.append(", lParam=").append(this.lParam);
        sb.append("}");
        return sb.toString();
    }
}
