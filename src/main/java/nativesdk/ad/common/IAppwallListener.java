package nativesdk.ad.common;

/**
 *
 * 应用墙开关监听接口
 * 
 */

public interface IAppwallListener {
    /**
     * 应用墙开启
     */
    public void onAppwallOpened();

    /**
     * 应用墙关闭
     */
    public void onAppwallClosed();
}
