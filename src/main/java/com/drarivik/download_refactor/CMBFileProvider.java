/*
 * Exposes the support library FileProvider in this package with no added behaviour.
 */
package com.drarivik.download_refactor;

import android.support.v4.content.FileProvider;

public class CMBFileProvider extends FileProvider {

}
