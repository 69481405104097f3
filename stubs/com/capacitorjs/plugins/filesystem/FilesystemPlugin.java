/*
 * Stand-in for the Capacitor Filesystem plugin class (the first commit reads its public
 * legacyImplementation, which no served package has): a plugin whose legacyImplementation is the
 * object that serves the legacy file calls, null when there is none.
 */
package com.capacitorjs.plugins.filesystem;

import com.getcapacitor.Plugin;

public class FilesystemPlugin extends Plugin {
    public Object legacyImplementation;
}
