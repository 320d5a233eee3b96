// Stand-in for the APK expansion zip library's ZipResourceFile: entries read with java.util.zip; a patch file's entries
// come before the main file's.
package com.google.android.vending.expansion.zipfile;

import android.content.res.AssetFileDescriptor;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final List<ZipFile> _zips = new ArrayList<ZipFile>();

    public void addPatchFile(String zipFileName) throws IOException {
        _zips.add(0, new ZipFile(zipFileName));
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        for (ZipFile zip : _zips) {
            ZipEntry entry = zip.getEntry(assetPath);
            if (entry != null) return zip.getInputStream(entry);
        }
        return null;
    }

    public AssetFileDescriptor getAssetFileDescriptor(String assetPath) throws IOException {
        InputStream in = getInputStream(assetPath);
        if (in == null) return null;
        // The library returns a descriptor over the entry inside the zip, and null for a
        // compressed entry; this stub copies any entry to a temporary file instead.
        File file = File.createTempFile("xfile", null);
        file.deleteOnExit();
        try (InputStream src = in; OutputStream out = new FileOutputStream(file)) {
            byte[] buf = new byte[8192];
            for (int n; (n = src.read(buf)) > 0; ) out.write(buf, 0, n);
        }
        return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
    }
}
