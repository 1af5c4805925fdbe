package com.hoi.antivirus;

import com.drarivik.scan.VirusScanEngine;

/**
 * Stand-in for the outside native antivirus library's hash function, in Java.
 */
public class AntiVirusFunc {

    /**
     * The md5 of the file as 32 lowercase hex digits, or null when it cannot be read.
     */
    public String calcHashMd5(String path) {
        return VirusScanEngine.getFileMd5(path);
    }
}
