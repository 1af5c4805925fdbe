/*
 * A back-forward list client that adds no methods or behavior.
 */
package com.drarivik.browser.core.glue;

import com.drarivik.browser.core.apis.IKWebBackForwardListClient;

public class EmptyBackForwardListClient implements IKWebBackForwardListClient {

}
