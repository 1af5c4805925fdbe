/*
 * Represents a URL with its title, icon, allowed flag and a bitmask of permission types, and reads
 * such records from a database cursor. Types are combined by ORing PermissionType flags or
 * PermissionSet bits into the mask. UrlRecordCursor resolves the column indexes once. readRecord
 * builds a record from the cursor's current row, and filterByType scans every row for records that
 * share any bit with a given set.
 */
package antivirus.privatebrowsing.persist;

import android.database.Cursor;

import java.util.ArrayList;

import antivirus.privatebrowsing.persist.PermUrlWhiteListDb.WhiteListColumn;
import antivirus.privatebrowsing.persist.PermissionType.PermissionSet;

public class UrlRecord {

    private String url;
    private String title;
    private byte[] icon;
    private int typeMask;
    private int allowed;

    /**
     * Used only by readRecord, which fills fields straight from the row and never sets icon, so it
     * stays null.
     */
    private UrlRecord() {
    }

    public UrlRecord(String url, String title, int allowed, byte[] icon, PermissionType... type) {
        super();
        this.url = url;
        this.title = title;
        this.icon = icon;
        this.allowed = allowed;
        setTypes(type);
    }

    public void setTypeMask(int mask) {
        this.typeMask = mask;
    }

    public void addType(PermissionSet typeSet) {
        this.typeMask |= typeSet.bits;
    }

    /**
     * Replaces the mask rather than merging into it. With no arguments the mask becomes 0, which
     * is what the constructor produces when given no types.
     */
    public void setTypes(PermissionType... types) {
        int typeMask = 0;
        for (PermissionType type : types) {
            typeMask |= type.flag;
        }

        this.typeMask = typeMask;
    }

    public String getUrl() {
        return url;
    }

    public void mergeTypeMask(int mask) {
        this.typeMask |= mask;
    }

    /**
     * True when any bit overlaps, not only when all bits of the set are present: a mask of 0x3
     * matches a set of 0x2.
     */
    public boolean hasType(PermissionSet type) {
        return (typeMask&type.bits) != 0;
    }

    int getTypeMask() {
        return this.typeMask;
    }

    public String getTitle() {
        return title;
    }


    public int getAllowed() {
        return allowed;
    }

    public PermissionSet getType() {
        return new PermissionSet(typeMask);
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("url:").append(url).append(", title:").append(title).append(", type mask: 0x").append(
                Integer.toHexString(typeMask)).append(", icon:").append(icon);
        return sb.toString();
    }

    public static class UrlRecordCursor {
        private Cursor cursor;
        private int urlColumn;
        private int titleColumn;
        private int allowedColumn;
        private int typeColumn;

        public UrlRecordCursor(Cursor cursor) {
            super();

            if(cursor == null ){
                throw new IllegalArgumentException("Cursor is null!!");
            }else{
                this.cursor = cursor;
                // getColumnIndex returns -1 for a missing column. The indexes are cached here, so
                // they assume the cursor's columns stay the same.
                urlColumn = cursor.getColumnIndex(WhiteListColumn.URL.toString());
                titleColumn = cursor.getColumnIndex(WhiteListColumn.TITLE.toString());
                allowedColumn = cursor.getColumnIndex(WhiteListColumn.ALLOWED.toString());
                typeColumn = cursor.getColumnIndex(WhiteListColumn.TYPE.toString());
            }
        }

        public ArrayList<UrlRecord> filterByType(PermissionSet type) {
            Cursor c = this.cursor;
            // Rewinding to before the first row makes the scan cover all rows whatever the current
            // position, and it leaves the cursor past the last row. The cursor is never closed
            // here, so its owner must close it.
            c.moveToPosition(-1);
            ArrayList<UrlRecord> list = new ArrayList<UrlRecord>(c.getCount());
            while (c.moveToNext()) {
                UrlRecord record = readRecord();
                if (record.hasType(type)) {
                    list.add(record);
                }
            }
            return list;
        }

        /**
         * Reads the current row only; the cursor must already be positioned on a valid row.
         */
        public UrlRecord readRecord() {
            UrlRecord ret = new UrlRecord();
            ret.url = cursor.getString(urlColumn);
            ret.title = cursor.getString(titleColumn);
            ret.allowed = cursor.getInt(allowedColumn);
            ret.typeMask = cursor.getInt(typeColumn);

            return ret;
        }
    }
}
