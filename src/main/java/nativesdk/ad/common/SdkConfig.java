/*
 * Holds one build-wide constant flag; debug mode is set off (false).
 */
package nativesdk.ad.common;

public final class SdkConfig {
    /**
     * 开启调试状态
     */
    public static final Boolean DEBUG_ENABLED = false;
}
