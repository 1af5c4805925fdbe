/*
 * Splits a URL string into protocol, host, port, path, query and fragment, using java.net.URL when
 * it accepts the string and string cutting when it does not. parse builds an instance whose
 * constructor runs the split once and swallows any exception, keeping whatever fields were set
 * before it. Only the host is exposed.
 */
package com.news.base.http;

import android.text.TextUtils;

import java.net.URL;

/**
 * 网络地址解析类
 *
 */
public class HttpUrl {
    private String url;//地址
    private String protocol;//协议部分
    private String host;//网络域名部分
    /**
     * Stays 0 when never set; java.net.URL reports -1 when the string gives no port.
     */
    private int port;//网络端口号
    private String path;//资源路径
    private String query;//查询条件
    private String fragment;//片段内容

    /**
     * 获取地址解析对象
     *
     * @param url 网络地址
     */
    public static final HttpUrl parse(String url) {
        return new HttpUrl(url);
    }

    /**
     * 解析地址
     */
    private HttpUrl(String url) {
        this.url = url;
        try {
            parseUrl();
        } catch (Exception ex) {

        }
    }


    /**
     * 解析url
     */
    private void parseUrl() {
        // Null or empty input leaves every part null.
        if (!TextUtils.isEmpty(url)) {
            URL temp = null;
            try {
                temp = new URL(this.url);
                this.protocol = temp.getProtocol();
                host = temp.getHost();
            } catch (Exception ex) {
                //域名不合法
                int index = 0;
                if ((index = this.url.indexOf("://")) > 0) {
                    this.protocol = this.url.substring(0, index);
                }
                this.host = null;

            }

            // Without a protocol nothing more is parsed.
            if (TextUtils.isEmpty(this.protocol)) {
                return;
            }

            if (host != null && host.length() != 0) {
                if (temp != null) {
                    this.port = temp.getPort();
                    this.path = temp.getPath();
                    this.query = temp.getQuery();
                    if (this.url.contains("#")) {
                        int length = this.url.lastIndexOf("#");
                        // Everything after the last '#' is the fragment.
                        fragment = this.url.substring(length + 1);
                    }
                }
            } else {

                //域名不合法,手动解析url
                String temp1 = url.replace(this.protocol, "");
                temp1 = temp1.replace("://", "");
                //开始解析域名
                if (temp1.contains("/")) {
                    String hostStr = temp1.substring(0, temp1.indexOf('/'));
                    String hostInfo[] = hostStr.split(":");
                    if (hostInfo == null || hostInfo.length == 0) {
                        return;
                    }
                    this.host = hostInfo[0];
                    if (hostInfo.length > 1) {
                        // A non-numeric port throws here, and the constructor's catch ends parsing
                        // with the host already set.
                        this.port = Integer.valueOf(hostInfo[1]);
                    }
                    temp1 = temp1.substring(temp1.indexOf('/'));
                }

                if (temp1.contains("?")) {
                    this.path = temp1.substring(0, temp1.indexOf('?'));
                    temp1 = temp1.substring(temp1.indexOf('?') + 1);
                }

                if (temp1.contains("#")) {
                    this.query = temp1.substring(0, temp1.indexOf('#'));
                    this.fragment = temp1.substring(temp1.indexOf('#') + 1);
                } else {
                    // With no '#', all that remains is taken as the query.
                    this.query = temp1;
                }
            }
        }
    }

    /**
     * 获取网络域名部分
     */
    public String getHost() {
        return this.host;
    }

}
