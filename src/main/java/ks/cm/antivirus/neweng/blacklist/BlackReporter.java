/*
 * Turns finished cloud scan results into fixed-size binary records and uploads them in packets on
 * a background thread. report keeps qualifying results and turns each into a BlackEntry carrying a
 * flag mask from buildFlags, then hands the list to uploadReport. uploadReport splits the list
 * into chunks, fills a fresh PacketBuilder per chunk and posts its bytes. A packet is a 2-byte
 * length, a 4-byte CRC32, a 19-byte header, a 1-byte count and 50-byte entries; everything from
 * offset 8 on is XORed with KEY before the CRC is taken. All multi-byte numbers are little-endian.
 */
package ks.cm.antivirus.neweng.blacklist;

import android.text.TextUtils;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.zip.CRC32;

import com.drarivik.debug.DebugLog;
import http.HttpPostClient;
import ks.cm.antivirus.neweng.cloudscan.IScanResult;

public class BlackReporter {
    private static final String KEY = "QIcK68t28abKNeBm";
    private static final String REPORTER_URL = "https://report-server.example/rbq";
    private static final String TAG = "black";

    /**
     * One 50-byte record: the hex-decoded name, the 32-byte hex-decoded signature, then a 2-byte
     * score.
     */
    private static class BlackEntry {
        private String name;
        private String signature;
        private short score;

        private BlackEntry() {
        }

        private static BlackEntry create(String name, String signature, short score) {
            BlackEntry entry = new BlackEntry();
            entry.name = name;
            entry.signature = signature;
            entry.score = score;
            return entry;
        }

        /**
         * 50 = name bytes + 32 signature bytes + 2 score bytes, so a name of 32 hex characters (16
         * bytes) fills the slot exactly.
         */
        private static int size() {
            return 50;
        }

        private byte[] toBytes() {
            byte[] data = new byte[size()];
            byte[] b_name = hexToBytes(this.name);
            int offset = 0 + b_name.length;
            System.arraycopy(b_name, 0, data, 0, b_name.length);
            // Left-padding to 64 hex characters makes a short signature decode to exactly 32
            // bytes, with leading zero bytes.
            byte[] b_sign = hexToBytes(BlackReporter.padZeros(this.signature, 64));
            System.arraycopy(b_sign, 0, data, offset, b_sign.length);
            offset += b_sign.length;
            byte[] b_score = BlackReporter.shortToBytes(this.score);
            System.arraycopy(b_score, 0, data, offset, b_score.length);
            return data;
        }
    }

    /**
     * Builds one packet; call start before addEntry, then serialize once the entries are added.
     */
    private static class PacketBuilder {
        /**
         * A byte, so it wraps to negative past 127 additions; uploadReport's chunking keeps it at
         * or below Byte.MAX_VALUE.
         */
        private byte count;
        private List<BlackEntry> entries;
        private PacketHeader header;

        private PacketBuilder() {
        }

        private boolean start(PacketHeader header) {
            if (header == null) {
                return false;
            }
            this.header = header;
            this.count = (byte) 0;
            this.entries = new ArrayList();
            return true;
        }

        private void addEntry(BlackEntry en) {
            this.entries.add(en);
            this.count = (byte) (this.count + 1);
        }

        private byte[] serialize() {
            // 25 covers length, CRC and the 19 header bytes, plus 1 count byte; for 2 entries 26 +
            // 2*50 = 126.
            int length = (PacketHeader.size() + 1) + (this.entries.size() * BlackEntry.size());
            byte[] b_len = BlackReporter.shortToBytes((short) length);
            byte[] b_header = this.header.toBytes();
            byte[] data = new byte[length];
            System.arraycopy(b_len, 0, data, 0, b_len.length);
            // four bytes after the length are left for the CRC32 written at the end
            int offset = 0 + b_len.length + 4;
            System.arraycopy(b_header, 0, data, offset, b_header.length);
            offset += b_header.length;
            data[offset] = this.count;
            offset++;
            // Reads as many entries as count says, which matches entries.size() because addEntry
            // updates both together.
            for (int idx = 0; idx < this.count; idx++) {
                byte[] item = this.entries.get(idx).toBytes();
                System.arraycopy(item, 0, data, offset, item.length);
                offset += item.length;
            }
            // Offsets 6 and 7, the header's type, stay plain; subType, token, count and entries
            // are XORed.
            BlackReporter.xorWithKey(data, 8, data.length);
            // The CRC covers offset 6 to the end after the XOR, so a receiver checks it before
            // undoing the XOR; offsets 2 to 5 lie outside that range, so writing the CRC there
            // cannot change it.
            long crc = BlackReporter.crc32Of(data, 6, data.length - 6);
            byte[] b_crc = BlackReporter.intToBytes((int) crc);
            System.arraycopy(b_crc, 0, data, 2, b_crc.length);
            return data;
        }
    }

    /**
     * Only type, subType and token are written by toBytes.
     */
    private static class PacketHeader {
        private short magic;
        private int reserved;
        private byte subType;
        private String token;
        private short type;

        private PacketHeader() {
        }

        private static PacketHeader create(short type, byte subType, String token) {
            PacketHeader header = new PacketHeader();
            header.magic = (short) 0;
            header.reserved = 0;
            header.type = type;
            header.subType = subType;
            header.token = token;
            return header;
        }

        /**
         * Counts the 2 length and 4 CRC bytes that PacketBuilder places before the 19 bytes from
         * toBytes: 2 + 4 + 19 = 25.
         */
        private static int size() {
            return 25;
        }

        public byte[] toBytes() {
            byte[] data = new byte[19];
            byte[] b_type = BlackReporter.shortToBytes(this.type);
            byte[] b_token = BlackReporter.padZeros(this.token, 16).getBytes();
            System.arraycopy(b_type, 0, data, 0, 2);
            data[2] = this.subType;
            // Only the first 16 token bytes are copied, so a longer token is cut off, and a
            // shorter one has already been padded with leading '0' characters.
            System.arraycopy(b_token, 0, data, 3, 16);
            return data;
        }
    }

    /**
     * Left-pads with '0' to count characters, e.g. ("ab", 4) gives "00ab"; a string already at
     * least count long comes back unchanged.
     */
    private static String padZeros(String src, int count) {
        if (src.length() < count) {
            int i;
            int numberToAdd = count - src.length();
            StringBuilder result = new StringBuilder();
            for (i = 0; i < numberToAdd; i++) {
                result.append("0");
            }
            src = result.append(src).toString();
        }
        return src;
    }

    /**
     * Least significant byte first, e.g. 0x12345678 gives {0x78, 0x56, 0x34, 0x12}.
     */
    private static byte[] intToBytes(int src) {
        byte[] buffer = new byte[4];
        for (int i = 0; i < 4; i++) {
            buffer[i] = (byte) (src >>> (i * 8));
        }
        return buffer;
    }

    private static byte[] shortToBytes(short src) {
        byte[] buffer = new byte[2];
        for (int i = 0; i < 2; i++) {
            buffer[i] = (byte) (src >>> (i * 8));
        }
        return buffer;
    }

    /**
     * Each character pair is parsed as base-16 and its low byte kept, e.g. "0aff" gives {0x0a,
     * 0xff}; with an odd length the last character is ignored, and a non-hex pair throws
     * NumberFormatException.
     */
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
        // A null array or end before start leaves src untouched; XORing the same range again with
        // the same key restores the original bytes.
        if (src != null && end >= start) {
            byte[] key = KEY.getBytes();
            byte[] result = new byte[(end - start)];
            int keyIndex = 0;
            for (int idx = start; idx < end; idx++) {
                result[idx - start] = (byte) (key[keyIndex] ^ src[idx]);
                src[idx] = (byte) (key[keyIndex] ^ src[idx]);
                keyIndex++;
                if (keyIndex >= KEY.length()) {
                    keyIndex = 0;
                }
            }
        }
    }

    /**
     * Returns 0 for a null result or when behavior or file signature is empty; otherwise each
     * matching check adds its own bit (1, 2, 4, 8) to the mask.
     */
    private static short buildFlags(IScanResult result) {
        if (result == null) {
            return (short) 0;
        }
        String cloudHash = result.getBehavior();
        String localHash = result.getFileSign();
        if (TextUtils.isEmpty(cloudHash) || TextUtils.isEmpty(localHash)) {
            return (short) 0;
        }
        short flags = (short) 0;
        if (isSignatureMatch(cloudHash, localHash)) {
            flags = (short) (1 | 0);
        }
        if (isNameMatch(cloudHash, localHash)) {
            flags = (short) (flags | 2);
        }
        if (isPackageMatch(cloudHash, localHash)) {
            flags = (short) (flags | 4);
        }
        if (isLabelMatch(cloudHash, localHash)) {
            return (short) (flags | 8);
        }
        return flags;
    }

    private static boolean isSignatureMatch(String cloudHash, String localHash) {
        return false;
    }

    private static boolean isNameMatch(String cloudHash, String localHash) {
        return (TextUtils.isEmpty(cloudHash) || TextUtils.isEmpty(localHash)) ? false : false;
    }

    private static boolean isPackageMatch(String cloudHash, String localHash) {
        return false;
    }

    private static boolean isLabelMatch(String cloudHash, String localHash) {
        return (TextUtils.isEmpty(cloudHash) || TextUtils.isEmpty(localHash)) ? false : false;
    }

    /**
     * Keeps only non-null, non-pending results with result code 0 and scan type 8; nothing is
     * uploaded for an empty list, an empty userId or when no entry qualifies.
     */
    public static void report(String userId, List<IScanResult> results) {
        if (results != null && results.size() != 0 && !TextUtils.isEmpty(userId)) {
            List<BlackEntry> entries = new ArrayList();
            for (IScanResult result : results) {
                if (result != null && !result.isPending() && result.getResultCode() == 0 && result.getScanType() == 8) {
                    short flags = buildFlags(result);
                    if (flags != (short) 0) {
                        // The file signature becomes the entry name, the behavior string its
                        // signature, and the flag mask its score.
                        BlackEntry entry = BlackEntry.create(result.getFileSign(), result.getBehavior(), flags);
                        if (entry != null) {
                            entries.add(entry);
                        }
                    }
                }
            }
            if (entries.size() != 0) {
                uploadReport(userId, entries);
            }
        }
    }

    private static void uploadReport(String userId, List<BlackEntry> entries) {
        if (!(TextUtils.isEmpty(userId) || entries == null || entries.size() == 0)) {
            final List<BlackEntry> list = entries;
            final String str = userId;
            // Runs the network posts off the caller's thread; report returns before any upload
            // finishes.
            new Thread("Nq:doReportBlackImpl") {
                public void run() {
                    PacketHeader header = PacketHeader.create((short) 80, (byte) 1, str);
                    // The count field is one byte, so entries are sent in packets of at most Byte.MAX_VALUE.
                    for (int from = 0; from < list.size(); from += Byte.MAX_VALUE) {
                        PacketBuilder builder = new PacketBuilder();
                        builder.start(header);
                        // The same header is reused for every chunk because toBytes only reads it;
                        // 300 entries give packets of 127, 127 and 46.
                        for (BlackEntry entry : list.subList(from, Math.min(from + Byte.MAX_VALUE, list.size()))) {
                            if (entry != null) {
                                builder.addEntry(entry);
                            }
                        }
                        // Each chunk is posted on its own, so one failed post does not stop the
                        // later chunks; the response body is only logged when debug logging is on.
                        HttpPostClient.Response result = HttpPostClient.post(BlackReporter.REPORTER_URL, builder.serialize());
                        if (result != null && !TextUtils.isEmpty(result.body) && DebugLog.enabled) {
                            Log.d(BlackReporter.TAG, "post back " + result.body);
                        }
                    }
                }
            }.start();
        }
    }
}
