/*
 * Declares an empty package-private RemoteImageManager.ImageCountListener with no members.
 */
package com.drarivik.browser.view.impl;

import com.drarivik.browser.gallery.RemoteImageManager;

class AddressBarImageCountListener implements RemoteImageManager.ImageCountListener {
}
