/*
 * Offers two ways to unpack a zip stream, either into a directory tree on disk or as the first
 * entry held in memory, plus a recursive delete of a file or directory tree.
 */
package com.velteza.coursecritic.util;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.http.util.ByteArrayBuffer;

/**
 * File utilities.
 * ============================================================================
 */
public class FileUtils {

	/**
	 * Helper method to unzip content to a specific directory.
	 */
	public static void unzip(ZipInputStream zipped, File dir) throws IOException {
        File root = dir;

        ZipEntry ze;
        while((ze = zipped.getNextEntry()) != null) {
            File path = root;

            // Splits the entry path into segments; trailing empty strings are dropped, so a
            // directory entry "img/" becomes just ["img"] and its last segment is the directory
            // itself.
            String[] dirs = ze.getName().split("/");

            // skip entries that would escape the target directory
            if (Arrays.asList(dirs).contains("..")) {
                // Closing the entry discards its unread data so the next getNextEntry starts at
                // the following entry.
                zipped.closeEntry();
                continue;
            }

            outer: for(int i=0;i<dirs.length;i++) {
                File newPath = new File(path, dirs[i]);

                // Every segment but the last is a parent folder, created on demand; e.g.
                // "ads/img/home.png" creates ads and ads/img, then writes home.png inside.
                if(i < dirs.length-1) {
                    newPath.mkdirs();
                    path = newPath;
                } else {
                    if(ze.isDirectory()) {
                        newPath.mkdirs();
                        path = root;
                    } else {
                        FileOutputStream fos = new FileOutputStream(newPath);
                        try {
                            byte[] buf = new byte[8192];
                            int len;
                            // The read stops at the end of the current entry, not of the whole
                            // archive, so only this entry's bytes land in the file.
                            while((len = zipped.read(buf)) > 0) {
                                fos.write(buf, 0, len);
                            }
                            fos.flush();
                        } finally {
                            fos.close();
                        }
                        path = root;
                        break outer;
                    }
                }
            }
            zipped.closeEntry();
        }
    }
	
	/**
	 * Helper method to read the first zip entry into an in-memory stream.
	 */
	public static InputStream unzip(ZipInputStream zipped) throws IOException {
	    byte[] data = new byte[8192];
    	// Only the first entry is read; any later entries are ignored and the zip stream, with the
    	// stream under it, is closed.
    	zipped.getNextEntry();
    	ByteArrayBuffer uncompBuffer = new ByteArrayBuffer(8192);
    	int len;
    	while ((len = zipped.read(data, 0, data.length)) > 0) {
    		uncompBuffer.append(data, 0, len);
    	}
    	zipped.close();
    	return new ByteArrayInputStream(uncompBuffer.toByteArray());
    }
    
	/**
	 * Helper method to recursively delete from device.
	 */
    public static void delete(File dir) {
    	if (dir.exists()) {
    		if (dir.isDirectory()) {
    			File[] children = dir.listFiles();
    			// Contents go first because File.delete cannot remove a directory that still holds
    			// files.
    			for (File child : children) {
    				if (child.exists()) {
    					if (child.isDirectory()) {
    						delete(child);
    					} else {
    						child.delete();
    					}
    				}
    			}
    		}
    		dir.delete();
    	}
    }
    
}
