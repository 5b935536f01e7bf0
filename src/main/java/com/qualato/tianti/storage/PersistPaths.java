/*
 * Builds absolute paths under the app's internal files and cache directories. Persist files sit in
 * files/persist and are prefixed with the process name, so each process gets a separate file for
 * the same name.
 */
package com.qualato.tianti.storage;

import com.qualato.tianti.abs.AbstractApplication;

import java.io.File;

public class PersistPaths {
    public static String persistPath(String file){
        return  filesPath("persist")+"/" + AbstractApplication.getProcessName()+"."+file+".persist";
    }

    public static String filesPath(String dir) {
        return AbstractApplication.getInstance().getFilesDir() .getPath() +"/" + dir;
    }
    public static String cachePath(String dir) {
        return AbstractApplication.getInstance().getCacheDir() .getPath() + File.separator + dir;
    }
}
