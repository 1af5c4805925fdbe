package antivirus.privatebrowsing.persist;

/**
 * URL record with the time at which it was recorded
 */
public class TimedUrlRecord extends UrlRecord {
    private long timeStamp;

    public TimedUrlRecord(String url, String title, int allowed, int type, long timeStamp) {
        // The cast selects the icon parameter with no types, so the mask starts at 0 and is then
        // set from type.
        super(url, title, allowed, (byte[])null);
        this.timeStamp = timeStamp;
        this.setTypeMask(type);

    }

    public long getTimeStamp() {
        return timeStamp;
    }
}
