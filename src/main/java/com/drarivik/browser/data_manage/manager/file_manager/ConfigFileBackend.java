/*
 * Exposes the resolved file's text, updated copy or default, through readFileAsString inherited
 * from BaseDataHolder.
 */
package com.drarivik.browser.data_manage.manager.file_manager;

public class ConfigFileBackend extends BaseFileBackend<Object> {

    public ConfigFileBackend(int fileId) {
        super(fileId);
    }

    public String getContent() {
        return super.readFileAsString(this.resolvePath());
    }

}
