package org.chromium.base;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for Chromium's base library class org.chromium.base.SysUtils (not published on Maven
 * Central): the device's physical memory, read from /proc/meminfo.
 */
public class SysUtils {
    private static final Pattern MEM_TOTAL = Pattern.compile("^MemTotal:\\s+([0-9]+) kB$");
    private static int amountOfPhysicalMemoryKB = -1;

    /** MemTotal of /proc/meminfo in kB, or 0 when it cannot be read. */
    public static synchronized int amountOfPhysicalMemoryKB() {
        if (amountOfPhysicalMemoryKB >= 0) {
            return amountOfPhysicalMemoryKB;
        }
        amountOfPhysicalMemoryKB = 0;
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader("/proc/meminfo"));
            String line;
            while ((line = reader.readLine()) != null) {
                Matcher m = MEM_TOTAL.matcher(line);
                if (m.find()) {
                    amountOfPhysicalMemoryKB = Integer.parseInt(m.group(1));
                    break;
                }
            }
        } catch (IOException | NumberFormatException e) {
            // Stays 0.
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (IOException ignored) {
                }
            }
        }
        return amountOfPhysicalMemoryKB;
    }
}
