package ks.cm.antivirus.neweng.blacklist;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import http.HttpPostClient;
import ks.cm.antivirus.neweng.cloudscan.IScanResult;

public final class BlackReportEncoder {
    private static final String KEY = "abcBtIMtd3leuozR";

    static class LegacyPacketHeader {
        private int magic;
        private int reserved;
        private int subType;
        private String token;
        private int type;

        LegacyPacketHeader() {
        }

        private static LegacyPacketHeader create(short type, byte subType, String token) {
            LegacyPacketHeader header = new LegacyPacketHeader();
            header.magic = 0;
            header.reserved = 0;
            header.type = type;
            header.subType = subType;
            header.token = token;
            return header;
        }

        private static int size() {
            return 25;
        }

        public byte[] toBytes() {
            byte[] result = new byte[size()];
            int offset = 0;
            try {
                byte[] b_magic = BlackReportEncoder.shortToBytes(this.magic);
                byte[] b_reserved = BlackReportEncoder.intToBytes(this.reserved);
                byte[] b_type = BlackReportEncoder.shortToBytes(this.type);
                byte[] b_subtype = BlackReportEncoder.toSingleByte(this.subType);
                byte[] b_token = BlackReportEncoder.padLeft(this.token, 16, '0').getBytes();
                System.arraycopy(b_magic, 0, result, 0, b_magic.length);
                offset = 0 + b_magic.length;
                System.arraycopy(b_reserved, 0, result, offset, b_reserved.length);
                offset += b_reserved.length;
                System.arraycopy(b_type, 0, result, offset, b_type.length);
                offset += b_type.length;
                System.arraycopy(b_subtype, 0, result, offset, b_subtype.length);
                offset += b_subtype.length;
                System.arraycopy(b_token, 0, result, offset, b_token.length);
                offset += b_token.length;
            } catch (Exception e) {
            }
            return result;
        }
    }

    static class ReportBuilder {
        private int count;
        private List<ReportEntry> entries;
        private LegacyPacketHeader header;

        ReportBuilder() {
        }

        private boolean start(LegacyPacketHeader header) {
            if (header == null) {
                return false;
            }
            this.header = header;
            this.count = 0;
            this.entries = new ArrayList();
            return true;
        }

        private void addEntry(ReportEntry en) {
            this.entries.add(en);
            this.count++;
        }

        private byte[] serialize() {
            int index;
            byte[] b_count;
            byte[] data;
            int entrySize = (LegacyPacketHeader.size() + 1) + (this.entries.size() * ReportEntry.size());
            byte[] result = new byte[entrySize];
            int offset = 0;
            b_count = BlackReportEncoder.toSingleByte(this.count);
            byte[] b_header = this.header.toBytes();
            byte[] b_len = BlackReportEncoder.shortToBytes(entrySize);
            // the length overwrites the header's leading magic field
            System.arraycopy(b_len, 0, result, 0, b_len.length);
            System.arraycopy(b_header, b_len.length, result, offset + b_len.length, b_header.length - b_len.length);
            offset += b_header.length;
            System.arraycopy(b_count, 0, result, offset, b_count.length);
            offset += b_count.length;
            for (index = 0; index < this.count; index++) {
                data = this.entries.get(index).toBytes();
                System.arraycopy(data, 0, result, offset, data.length);
                offset += data.length;
            }
            BlackReportEncoder.xorWithKey(result, 8, result.length);
            index = (int) BlackReportEncoder.crc32Of(result, 6, result.length - 6);
            data = BlackReportEncoder.intToBytes(index);
            System.arraycopy(data, 0, result, 2, data.length);
            return result;
        }
    }

    static class ReportEntry {
        private int category = 0;
        private String packageName;
        private String appName;
        private int format = 4;
        private int severity = 0;
        private int timestamp = 0;

        ReportEntry() {
        }

        private static ReportEntry create(String pkg, String name) {
            ReportEntry entry = new ReportEntry();
            entry.packageName = pkg;
            entry.appName = name;
            return entry;
        }

        private static int size() {
            return 74;
        }

        private byte[] toBytes() {
            byte[] data = new byte[size()];
            byte[] b_pkg = BlackReportEncoder.hexToBytes(this.packageName);
            byte[] b_format = BlackReportEncoder.toSingleByte(this.format);
            byte[] b_timestamp = BlackReportEncoder.intToBytes(this.timestamp);
            byte[] b_name = BlackReportEncoder.padLeft(this.appName, 50, '\u0000').getBytes();
            byte[] b_cat = BlackReportEncoder.shortToBytes(this.category);
            byte[] b_serverity = BlackReportEncoder.toSingleByte(this.severity);
            System.arraycopy(b_pkg, 0, data, 0, b_pkg.length);
            int offset = 0 + b_pkg.length;
            System.arraycopy(b_format, 0, data, offset, b_format.length);
            offset += b_format.length;
            System.arraycopy(b_timestamp, 0, data, offset, b_timestamp.length);
            offset += b_timestamp.length;
            System.arraycopy(b_name, 0, data, offset, b_name.length);
            offset += b_name.length;
            System.arraycopy(b_cat, 0, data, offset, b_cat.length);
            offset += b_cat.length;
            System.arraycopy(b_serverity, 0, data, offset, b_serverity.length);
            offset += b_serverity.length;
            return data;
        }
    }

    private static String padLeft(String text, int size, char padChar) {
        if (text.length() >= size) {
            return "" + text.substring(0, size);
        }
        int numberToAdd = size - text.length();
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < numberToAdd; i++) {
            result.append(padChar);
        }
        return result.append(text).toString();
    }

    private static byte[] toSingleByte(int src) {
        return new byte[]{(byte) src};
    }

    private static byte[] intToBytes(int src) {
        byte[] buffer = new byte[4];
        for (int i = 0; i < 4; i++) {
            buffer[i] = (byte) (src >>> (i * 8));
        }
        return buffer;
    }

    private static byte[] shortToBytes(int src) {
        byte[] buffer = new byte[2];
        for (int i = 0; i < 2; i++) {
            buffer[i] = (byte) (src >>> (i * 8));
        }
        return buffer;
    }

    private static byte[] hexToBytes(String src) {
        byte[] buffer = new byte[(src.length() / 2)];
        for (int idx = 0; idx < buffer.length; idx++) {
            buffer[idx] = shortToBytes(Short.parseShort(src.substring(idx * 2, (idx * 2) + 2), 16))[0];
        }
        return buffer;
    }

    private static long crc32Of(byte[] buffer, int offset, int length) {
        CRC32 crc32 = new CRC32();
        crc32.update(buffer, offset, length);
        return crc32.getValue();
    }

    // XORs src[start, end) in place with the repeating key
    private static void xorWithKey(byte[] src, int start, int end) {
        if (src != null && end >= start) {
            byte[] key = KEY.getBytes();
            byte[] result = new byte[(end - start)];
            int keyIndex = 0;
            int idx = start;
            while (idx < end) {
                result[idx - start] = (byte) (key[keyIndex] ^ src[idx]);
                src[idx] = (byte) (key[keyIndex] ^ src[idx]);
                keyIndex++;
                if (keyIndex >= KEY.length()) {
                    keyIndex = 0;
                }
                idx++;
            }
        }
    }

    public static void report(String userId, List<IScanResult> results) {
        if (results != null && results.size() != 0 && !TextUtils.isEmpty(userId)) {
            List<ReportEntry> entries = new ArrayList();
            for (IScanResult result : results) {
                if (result != null && !result.isPending() && result.getResultCode() == 0 && result.getScanType() == 8) {
                    String pkg = result.getFileSign();
                    String label = result.getVirusName();
                    if (!(TextUtils.isEmpty(pkg) || TextUtils.isEmpty(label) || label.length() >= 50)) {
                        entries.add(ReportEntry.create(result.getFileSign(), result.getVirusName()));
                    }
                }
            }
            if (entries.size() != 0) {
                uploadReport(userId, entries);
            }
        }
    }

    private static void uploadReport(String userId, List<ReportEntry> entries) {
        if (!(TextUtils.isEmpty(userId) || entries == null || entries.size() == 0)) {
            final List<ReportEntry> list = entries;
            final String str = userId;
            new Thread("Ng:doReportBlackImpl") {
                public void run() {
                    LegacyPacketHeader header = LegacyPacketHeader.create((short) 82, (byte) 1, str);
                    ReportBuilder builder = new ReportBuilder();
                    builder.start(header);
                    for (ReportEntry entry : list) {
                        if (entry != null) {
                            builder.addEntry(entry);
                        }
                    }
                    HttpPostClient.post("https://report-server.example/rbq2", builder.serialize());
                }
            }.start();
        }
    }
}
