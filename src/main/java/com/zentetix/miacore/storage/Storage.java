package com.zentetix.miacore.storage;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Files in folders of the device's storage, by folder path and file name (FileUtils copies assets
 * and unzips downloads into it).
 */
public class Storage {

    /**
     * Creates the folder, with its missing parent folders when withParents is true; true when it
     * exists afterwards.
     */
    public boolean createDirectory(String path, boolean withParents) {
        File directory = new File(path);
        if (!directory.isDirectory()) {
            if (withParents) directory.mkdirs();
            else directory.mkdir();
        }
        return directory.isDirectory();
    }

    public boolean isFileExist(String directory, String name) {
        return new File(directory, name).isFile();
    }

    public boolean deleteFile(String directory, String name) {
        return new File(directory, name).delete();
    }

    /**
     * Writes the file with these bytes, creating the folders its name has (e.g. "img/a.png");
     * false when it cannot be written.
     */
    public boolean createFile(String directory, String name, byte[] data) {
        File file = new File(directory, name);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
}
