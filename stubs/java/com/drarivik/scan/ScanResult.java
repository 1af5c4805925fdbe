package com.drarivik.scan;

/**
 * Stand-in for the outside virus engine's verdict on one APK.
 */
public class ScanResult {
    private final boolean virus;
    private final String virusName;

    public ScanResult(boolean virus, String virusName) {
        this.virus = virus;
        this.virusName = virusName;
    }

    public boolean isVirus() {
        return virus;
    }

    /**
     * The stand-in's list only knows viruses.
     */
    public boolean isWarning() {
        return false;
    }

    public boolean isRisky() {
        return false;
    }

    public String getVirusName() {
        return virusName;
    }
}
