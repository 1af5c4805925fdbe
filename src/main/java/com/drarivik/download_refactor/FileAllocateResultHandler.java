package com.drarivik.download_refactor;

/**
 * 
 * 文件分配通知回调
 *
 */
public interface FileAllocateResultHandler {

    /**
     * 
     * 处理文件分配结果
     * 
     * @param result 错误码
     * @param tag 标签
     */
    public void onAllocateResult(int result, String tag);
    
}
