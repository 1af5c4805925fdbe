/*
 * Describes one data-loading job, identified either by a HomeDataManager.DataType category or by a
 * string key. It also carries a name, url, done flag, typed result and untyped payload, all set
 * through plain setters with no synchronization.
 */
package com.drarivik.browser.home;

/**
 * 加载数据任务定义
 */
public class LoadTask<Result> {

    private String name = null;

    /**
     * 任务中加载的数据类型
     */
    private HomeDataManager.DataType category = null;

    private String key = null;

    private String url = null;

    private boolean done = false;

    private Result result = null;

    private Object payload;

    /**
     * Only category is set here and key stays null, so code reading a task must check which
     * identifier it was built with.
     */
    public LoadTask(HomeDataManager.DataType category) {
        this.category = category;
    }

    /**
     * Only key is set here and category stays null.
     */
    public LoadTask(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setResult(Result result) {
        this.result = result;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setDone(boolean done) {
        this.done = done;
    }

    public HomeDataManager.DataType getCategory() {
        return category;
    }

    public void setPayload(Object payload) {
        this.payload = payload;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public String getKey() {
        return key;
    }

    public Result getResult() {
        return result;
    }

    public boolean isDone() {
        return done;
    }

    public Object getPayload() {
        return payload;
    }
}
