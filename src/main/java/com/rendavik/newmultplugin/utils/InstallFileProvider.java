/*
 * Declares a FileProvider subclass that adds no behaviour of its own.
 */
package com.rendavik.newmultplugin.utils;

import androidx.core.content.FileProvider;

public class InstallFileProvider extends FileProvider {
}
