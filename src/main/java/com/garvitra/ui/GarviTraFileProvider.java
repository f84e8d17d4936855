/*
 * Declares an empty subclass of the support-library FileProvider, so all its behaviour is
 * inherited.
 */
package com.garvitra.ui;

import android.support.v4.content.FileProvider;

public class GarviTraFileProvider extends FileProvider {
}
