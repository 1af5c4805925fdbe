/*
 * Defines fixed permission kinds, each with a distinct single-bit flag, and PermissionSet, a bit
 * mask that combines them for storage and filtering.
 */
package antivirus.privatebrowsing.persist;

public class PermissionType {
    /**
     * Flags are powers of two, so they OR together without overlap; NONE has flag 0, so add(NONE)
     * changes nothing and contains(NONE) is always false.
     */
    public static final PermissionType NONE = new PermissionType(0, "NONE");
    public static final PermissionType GPS = new PermissionType(1, "GPS");
    public static final PermissionType VIBRATION = new PermissionType(2, "VIBRATION");
    public static final PermissionType VIDEO_CAPTURE = new PermissionType(4, "VIDEO_CAPTURE");
    public static final PermissionType AUDIO_CAPTURE = new PermissionType(8, "AUDIO_CAPTURE");

    /**
     * Package-private so that PermissionSet can read it directly.
     */
    final int flag;
    private String label;

    private PermissionType(final int flag, final String label) {
        this.flag = flag;
        this.label = label;
    }

    public static class PermissionSet {
        int bits;

        public PermissionSet() {
        }

        /**
         * Takes a raw mask as given; bits that match no constant are kept.
         */
        public PermissionSet(int bits) {
            this.bits = bits;
        }

        public PermissionSet(PermissionType... types) {
            for (PermissionType type : types) {
                bits |= type.flag;
            }
        }

        public void add(PermissionType type) {
            bits |= type.flag;
        }

        public boolean isNotEmpty() {
            return bits != 0;
        }

        public boolean contains(PermissionType type) {
            // With single-bit flags this tests exactly one permission.
            return (bits & type.flag) != 0;
        }

        @Override
        public String toString() {
            // Example: GPS plus AUDIO_CAPTURE gives 1|8 = 9, printed "9"; VIDEO_CAPTURE plus
            // AUDIO_CAPTURE gives 12, printed "c".
            return Integer.toHexString(bits);
        }
    }

    @Override
    public String toString() {
        return this.label;
    }
}
