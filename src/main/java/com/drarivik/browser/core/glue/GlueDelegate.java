package com.drarivik.browser.core.glue;

/**
 * Type of MainController's glueDelegate field; nothing calls through it.
 */
public interface GlueDelegate {
}
