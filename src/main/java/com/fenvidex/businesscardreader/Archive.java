/*
 * Packs a list of files into a single zip archive at zipPath, one entry per file, copying each
 * file's bytes with Utils.copyStream. The paths and target are fixed at construction, and zip()
 * does all the work.
 */
package com.fenvidex.businesscardreader;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Packs the given files, each under its own name (without folders), into one zip file.
 */
public class Archive {
    private final String[] files;
    private final String zipPath;

    public Archive(String[] files, String zipPath) {
        this.files = files;
        this.zipPath = zipPath;
    }

    public void zip() throws IOException {
        // The try-with-resources closes the archive even when a copy fails. Any IOException from
        // opening or reading a file ends the loop and reaches the caller.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            for (String path : files) {
                File file = new File(path);
                // Only the base name is used as the entry name. Two paths that end in the same
                // file name would make a duplicate entry, which ZipOutputStream rejects with a
                // ZipException.
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    Utils.copyStream(in, out);
                }
                out.closeEntry();
            }
        }
    }
}
