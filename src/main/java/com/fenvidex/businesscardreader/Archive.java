package com.fenvidex.businesscardreader;

import java.io.IOException;

// SKELETON: to be written (issue 7)
public class Archive {
    public Archive(String[] files, String zipPath) { }

    public void zip() throws IOException { }
}
