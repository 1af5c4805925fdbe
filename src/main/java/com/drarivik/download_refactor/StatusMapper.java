/*
 * Translates the codes DownloadCallback records into what DownloadItemInfo carries: getInfo passes
 * the same code to toStatus for the public status and to toReason for its reason, so both switches
 * must agree on which codes count as failures. Codes of 400 and above are failures, so HTTP errors
 * that fetch returns unchanged, such as 404, land here as they are.
 */
package com.drarivik.download_refactor;

/**
 * Maps the internal status codes kept in the downloads table to the public status (1 pending,
 * 2 running, 4 paused, 8 done, 16 failed) and its reason.
 */
public class StatusMapper {
    public static final int STARTING = 189;
    public static final int PENDING = 190;
    public static final int RUNNING = 192;
    /**
     * PAUSING maps to running because stop sets it while the transfer thread still holds the
     * connection.
     */
    public static final int PAUSING = 191;
    public static final int PAUSED = 193;
    public static final int PAUSED_IDLE = 194;
    public static final int WAITING_FOR_NETWORK = 195;
    public static final int QUEUED_FOR_WIFI = 196;
    public static final int CANCELED = 197;
    public static final int SUCCESS = 200;
    public static final int CANNOT_RESUME = 489;
    public static final int INSUFFICIENT_SPACE = 498;
    public static final int FILE_ERROR = 492;
    public static final int BAD_URL = 400;

    public static int toStatus(int status) {
        switch (status) {
            case STARTING:
            case PENDING:
                return 1;
            case RUNNING:
            case PAUSING:
                return 2;
            case PAUSED:
            case PAUSED_IDLE:
            case WAITING_FOR_NETWORK:
            case QUEUED_FOR_WIFI:
            case CANCELED:
                return 4;
            case SUCCESS:
                return 8;
            default:
                // Unlisted codes split at 400: 491, set when a transfer throws, gives 16 failed,
                // while an unlisted 150 gives 1 pending.
                return status >= 400 ? 16 : 1;
        }
    }

    /**
     * 3 pausing; 12 no network, 13 waiting for Wi-Fi; 1001 file error, 1003 bad URL, 1006 no space,
     * 1008 cannot resume, 1000 any other failure.
     */
    public static int toReason(int status) {
        switch (status) {
            case PAUSING:
                return 3;
            case WAITING_FOR_NETWORK:
                return 12;
            case QUEUED_FOR_WIFI:
                return 13;
            case FILE_ERROR:
                return 1001;
            case BAD_URL:
            // A 404 or 410 from the server is reported like a bad URL.
            case 404:
            case 410:
                return 1003;
            case INSUFFICIENT_SPACE:
                return 1006;
            case CANNOT_RESUME:
                return 1008;
            default:
                // Listed non-failures without a reason, such as 193 paused or 200 done, give 0.
                return status >= 400 ? 1000 : 0;
        }
    }
}
