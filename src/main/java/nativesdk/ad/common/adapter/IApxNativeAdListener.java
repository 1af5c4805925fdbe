package nativesdk.ad.common.adapter;

/**
 *
 * 输出广告数据接口
 * 
 */

public interface IApxNativeAdListener<T> {
}
