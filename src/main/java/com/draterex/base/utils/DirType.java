/*
 * Folder kinds. SHContext.getDirectory uses each constant's name as a folder under the app's files
 * directory.
 */
package com.draterex.base.utils;

public enum DirType {
    crash, cache, log, app
}
