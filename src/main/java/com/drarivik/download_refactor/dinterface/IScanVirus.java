package com.drarivik.download_refactor.dinterface;

/**
 * Receives the result of an APK scan started by VirusScanner.scanAsync: 0 clean, 1 warning,
 * 3 virus, 4 risky, -1 not scanned. The last two values are the file's MD5 and the scan time in ms.
 */
public interface IScanVirus {
    void onVirusCheck(long taskId, int checkResult, String filePath, long fileSize);
}
