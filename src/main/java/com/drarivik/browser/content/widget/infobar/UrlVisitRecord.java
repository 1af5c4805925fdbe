/*
 * Package-private empty class; UrlVisitInfoBarListener creates one per listener.
 */
package com.drarivik.browser.content.widget.infobar;

class UrlVisitRecord {
}
