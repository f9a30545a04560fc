/*
 * Collects files under a directory tree whose lowercased path ends with a given suffix, adding
 * them to one shared Vector that getFilelists returns. The walk runs inside a FileFilter: accept
 * adds matches and recurses into directories as a side effect, and the array that listFiles
 * returns is ignored.
 */
package com.android.geakmusic.function;

import java.io.File;
import java.io.FileFilter;
import java.util.Vector;

public class FileScanTool {

    private Vector<File> filelists = new Vector<File>();

    /**
     * 过滤文件
     * 
     * @param rootPath
     * @param filterName
     */
    public void scanFile(final File rootPath, final String  filterName) {
        // Results are never cleared, so repeated scans append. A suffix with uppercase letters
        // never matches, because only the path is lowercased.
        rootPath.listFiles(new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                // A matching directory is added itself and not entered.
                if (("" + pathname).toLowerCase().endsWith(filterName)) {
                    filelists.addElement(pathname);

                } else if (pathname.isDirectory()) {
                    scanFile(pathname,filterName);

                } else {
                    return false;
                }
                return true;
            }
            
        });
        
    }
    
    /**
     * Walks the whole tree once per name, so a file matching two names is added twice.
     */
    public void scanFile(final File rootPath, String[] fileNames) {
        for (String fileName : fileNames) {
            scanFile(rootPath,fileName);
        }
    }
    
    public Vector<File> getFilelists() {
        return filelists;
    }

}
