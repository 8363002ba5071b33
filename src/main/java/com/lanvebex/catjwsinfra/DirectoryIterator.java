/*
 * Lists the plain files of one folder once, on construction, sorts them, and hands them out in
 * turn; call nextFile only after hasNextFile returns true.
 */
package com.lanvebex.catjwsinfra;

import java.io.File;
import java.io.FileFilter;
import java.util.Arrays;

/**
 * Iterates over the files of one folder, sorted by name.
 */
public class DirectoryIterator
{
    private File[] _files;
    private int _next;

    public DirectoryIterator(File directory)
    {
        File[] entries = directory.listFiles(new FileFilter()
        {
            public boolean accept(File file)
            {
                return file.isFile();
            }
        });
        // listFiles gives null when the folder cannot be read or is not a folder; that becomes no
        // files.
        _files = entries != null ? entries : new File[0];
        Arrays.sort(_files);
    }

    public boolean hasNextFile()
    {
        return _next < _files.length;
    }

    public File nextFile()
    {
        return _files[_next++];
    }
}
