/*
 * Sorts a process name into one of three integer types by looking for one of two name markers.
 */
package com.drarivik.browser;

public class ProcessTypeResolver {

    // 1 for ":kbrowser_service", 2 for ":gcm_service", 0 for any other process
    public static int getProcessType(String processName) {
        int processType = 0;
        // A marker at index 0 does not count: ":gcm_service" alone gives 0, while
        // "app:gcm_service" gives 2.
        if (processName.indexOf(":kbrowser_service") > 0) {
            processType = 1;
        } else if (processName.indexOf(":gcm_service") > 0) {
            processType = 2;
        }


        return  processType;
    }
}
