package com.dralenor.resebniki3;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FileUtils;

/**
 * Copies the old cache folder, with everything in it, into the app's external cache dir.
 */
public class CopyUtil {
    public static void copyDirectory(File source, File dest) throws IOException {
        FileUtils.copyDirectory(source, dest);
    }
}
