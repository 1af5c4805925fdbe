package com.drarivik.cloudconfig.deepcloudconfig;

/**
 * Stand-in for the cloud-config library (com.drarivik.cloudconfig): an update re-reads the stored
 * configuration (there is no configuration service to ask).
 */
public class DeepCloudConfigManager {
    private static DeepCloudConfigManager instance;

    public static synchronized DeepCloudConfigManager getInstance() {
        if (instance == null) {
            instance = new DeepCloudConfigManager();
        }
        return instance;
    }

    public void initialize() {
    }

    public void requestUpdate() {
        DeepCloudConfigLoader.getInstance().load();
    }
}
