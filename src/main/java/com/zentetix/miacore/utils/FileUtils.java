/*
 * Static helpers for local files, bundled assets and one network download. The directory,
 * file-exists, is-directory and create-file overloads join their string parts by plain
 * concatenation, so path, name and extension must carry their own separators. Each group ends in a
 * File-based version that returns false on null. copyAssetTo and downloadFileAndUnzip write
 * through the given Storage, and the two JSON readers return an empty JSONObject instead of
 * failing. Exceptions are mostly printed and turned into false, empty or error results.
 */
package com.zentetix.miacore.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.zentetix.miacore.MIABundle;
import com.zentetix.miacore.cache.MIACacheError;
import com.zentetix.miacore.logger.Channel;
import com.zentetix.miacore.logger.Logger;
import com.zentetix.miacore.storage.Storage;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringWriter;
import java.io.Writer;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Files utils
 */

public class FileUtils {

    public static void flushDirectory (String dirPath){
        if (dirPath != null)
            flushDirectory (new File(dirPath));
    }


    /**
     * Deletes everything beneath the directory but keeps the directory itself. Subfolders are
     * cleared first, because File.delete only removes empty directories. Delete results are
     * ignored, so a file that cannot be removed stays there without any report.
     */
    public static void flushDirectory (File directory) {
        if (directory != null) {
            if (directory.exists()){
                File[] files = directory.listFiles();
                // listFiles returns null when the path is not a directory or cannot be read, so a
                // plain file is left untouched.
                if (files == null)
                    return;
                for (File fl : files) {
                    if (fl.isDirectory()){
                        flushDirectory(fl);
                    }
                    fl.delete();
                }
            }
        }
    }

    public static boolean createDirectory (String folderPath) {
        return folderPath != null && createDirectory(new File(folderPath));
    }

    /**
     * mkdir creates only the last path segment. It returns false if the folder already exists or
     * its parent is missing.
     */
    public static boolean createDirectory (File file) {
        return file != null && file.mkdir();
    }

    public static boolean createDirectoryWithParentFolders (String folderPath) {
        return folderPath != null && createDirectoryWithParentFolders(new File(folderPath));
    }

    /**
     * Unlike createDirectory, this also creates every missing parent. It still returns false when
     * the folder already exists.
     */
    public static boolean createDirectoryWithParentFolders (File file) {
        return file != null && file.mkdirs();
    }

    public static boolean createEmptyFile (String path, String name, String extension) {
        // Parts are joined by concatenation: path "/data/x/", name "cfg" and extension ".json"
        // give "/data/x/cfg.json". Without a trailing separator on path, the name is glued onto
        // the last folder name.
        return !(path == null || name == null || extension == null) && createEmptyFile(path, name + extension);
    }

    public static boolean createEmptyFile (String path, String fullName) {
        return !(path == null || fullName == null) && createEmptyFile(path + fullName);
    }

    public static boolean createEmptyFile (String fullPath) {
        return fullPath != null && createEmptyFile(new File(fullPath));
    }

    /**
     * createNewFile returns false when the file already exists, so an existing file is neither
     * truncated nor reported as created. An IOException or SecurityException is printed and also
     * yields false.
     */
    public static boolean createEmptyFile (File file) {
        boolean result = false;
        if (file != null) {
            try {
                result = file.createNewFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean fileExists (String path, String name, String extension) {
        return !(path == null || name == null || extension == null) && fileExists(path, name + extension);
    }

    public static boolean fileExists (String path, String fullName) {
        return !(path == null || fullName == null) && fileExists(path + fullName);
    }

    public static boolean fileExists (String fullPath) {
        return fullPath != null && fileExists(new File(fullPath));
    }

    /**
     * exists() can throw SecurityException; that case is printed and reported as false.
     */
    public static boolean fileExists (File file) {
        boolean result = false;
            if (file != null) {
                try {
                result = file.exists();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    public static boolean isFileDirectory (String path, String name, String extension) {
        return !(path == null || name == null || extension == null) && isFileDirectory(path, name + extension);
    }

    public static boolean isFileDirectory (String path, String fullName) {
        return !(path == null || fullName == null) && isFileDirectory(path + fullName);
    }

    public static boolean isFileDirectory (String fullPath) {
        return fullPath != null && isFileDirectory(new File(fullPath));
    }

    /**
     * Returns false for a missing path, a plain file or a null argument.
     */
    public static boolean isFileDirectory (File file) {
        boolean result = false;
        if (file != null) {
            try {
                result = file.isDirectory();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Copies the direct entries of an asset folder into targetPath + assetName through storage,
     * replacing any file of the same name. targetPath therefore needs its trailing separator. A
     * failing entry sets the result to false, but the loop goes on with the rest, so true means
     * every entry was written.
     */
    public static boolean copyAssetTo (Context context, String assetName, Storage storage, String targetPath) {
        try {
            storage.createDirectory(targetPath + assetName, true);
            AssetManager am = context.getAssets();
            boolean isFileMoved = true;
            // am.list returns names relative to assetName, which is why the path is joined again
            // with File.separator before opening.
            String[] assets = am.list(assetName);
            for (String asset : assets) {
                InputStream fl = null;
                try {
                    fl = am.open(assetName + File.separator + asset);
                    byte[] fileBytes = IOUtils.toByteArray(fl);
                    // Any older copy is deleted first, so the new bytes replace it.
                    if (storage.isFileExist(targetPath + assetName, asset))
                        storage.deleteFile(targetPath + assetName, asset);
                    if (!storage.createFile(targetPath + assetName, asset, fileBytes))
                        isFileMoved = false;
                } catch (Exception e) {
                    isFileMoved = false;
                    e.printStackTrace();
                } finally {
                    if (fl != null) {
                        // An IOException from close is not caught here. It goes to the outer
                        // catch, which returns false and leaves the remaining entries uncopied.
                        fl.close();
                    }
                }
            }
            return isFileMoved;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Reads an asset through the application context held by MIABundle and parses it as one JSON
     * object. Lines are joined without their line breaks. A missing asset, a read or close
     * failure, or text that is not a JSON object all give an empty JSONObject, so callers never
     * get null.
     */
    public static JSONObject readJSONFromAssets (String filePath){
        String jsonString = "";
        BufferedReader br = null;
        try {
            // InputStreamReader without a charset decodes with the platform default charset.
            br = new BufferedReader (new InputStreamReader(MIABundle.getInstance().getApplicationContext().getAssets().open(filePath)));
            String temp;
            while ((temp = br.readLine()) != null)
                jsonString += temp;
        } catch (IOException e) {
            jsonString = null;
        } finally {
            if (br != null){
                try {
                    br.close();
                } catch (IOException e) {
                   // A failed close discards text that was already read in full.
                   jsonString = null;
                }
            }
        }
        JSONObject json;
        if (jsonString == null) {
            json = new JSONObject();
        } else {
            try {
                json = new JSONObject(jsonString);
            } catch (JSONException e) {
                json = new JSONObject();
            }
        }
        return json;
    }

    /**
     * Reads a raw resource as UTF-8 in 1024-char chunks and parses it, and any read, close or
     * parse failure gives an empty JSONObject. openRawResource runs before the try, so an unknown
     * resourceId throws Resources.NotFoundException to the caller.
     */
    public static JSONObject readJSONFromRaw (Context ctx, int resourceId){
        InputStream inputStream = ctx.getResources().openRawResource(resourceId);
        Writer writer = new StringWriter();
        char[] buffer = new char[1024];
        try {
            Reader reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            int n;
            while ((n = reader.read(buffer)) != -1) {
                writer.write(buffer, 0, n);
            }
        } catch (Exception e) {
            // A null writer is the failure flag checked below.
            writer = null;
        } finally {
            try {
                inputStream.close();
            } catch (IOException e) {
                writer = null;
            }
        }
        JSONObject json;
        if (writer != null) {
            try {
                json = new JSONObject(writer.toString());
            } catch (Exception e) {
                json = new JSONObject();
            }
        } else {
            json = new JSONObject();
        }
        return json;
    }

    /**
     * Downloads url fully into memory and, if the answer is OK with a non-empty body, unpacks the
     * zip into directoryPath. The result starts from the HTTP response code. It becomes
     * INTERNAL_ERROR when any entry fails to extract or an exception follows an OK response, and a
     * failed entry does not stop the others. It stays NULL only when the failure comes before a
     * response code is read.
     */
    public static MIACacheError downloadFileAndUnzip(Storage storage, String directoryPath, String url) {
        MIACacheError error = new MIACacheError(MIACacheError.Code.NULL);
        try {
            HttpURLConnection connection = (HttpURLConnection) (new URL(url)).openConnection();
            int fileLength = connection.getContentLength();
            error = new MIACacheError(connection.getResponseCode());
            // HttpURLConnection.getInputStream throws for 4xx and 5xx responses, so those codes go
            // straight to the final catch and are returned unchanged.
            DataInputStream stream = new DataInputStream(connection.getInputStream());
            // Without a content length (-1) the body is read to its end.
            byte[] buffer;
            if (fileLength < 0) {
                buffer = IOUtils.toByteArray(stream);
                fileLength = buffer.length;
            } else {
                buffer = new byte[fileLength];
                // readFully waits for exactly fileLength bytes and throws EOFException if the body
                // ends first.
                stream.readFully(buffer);
            }
            stream.close();

            Logger.onChannel(Channel.DEBUG, "# url connection readed " + fileLength + " bytes, and code response is " + error.toString());

            // unzip
            if (fileLength > 0 && error.getCodeValue() == MIACacheError.Code.OK){
                try {
                    Logger.onChannel(Channel.DEBUG, "# unzipping file...");
                    storage.createDirectory(directoryPath, true);
                    ByteArrayInputStream i = new ByteArrayInputStream(buffer);
                    ZipInputStream z = new ZipInputStream(i);
                    ZipEntry entry;
                    while (( entry = z.getNextEntry()) != null)
                    {
                        // Names that are absolute or climb with ".." are logged and skipped, so
                        // they are never written relative to directoryPath.
                        if (!isEntryInsideDirectory(entry.getName())) {
                            Logger.onChannel(Channel.DEBUG, "# skipped entry " + entry.getName() + " outside " + directoryPath);
                            continue;
                        }
                        if (entry.isDirectory()) {
                            storage.createDirectory(new File(directoryPath, entry.getName()).getPath(), true);
                            continue;
                        }
                        try {
                            // Each entry is buffered whole before it is written. Here z.read
                            // returns -1 at the end of the current entry, not of the archive.
                            ByteArrayOutputStream byteTempStream = new ByteArrayOutputStream();
                            int cnt;
                            byte[] bufferNew = new byte[1024];
                            while ((cnt = z.read(bufferNew)) != -1) {
                                byteTempStream.write(bufferNew, 0, cnt);
                            }
                            // A false from createFile marks the result INTERNAL_ERROR, while the
                            // remaining entries are still extracted.
                            if (!storage.createFile(directoryPath, entry.getName(), byteTempStream.toByteArray()))
                                error = new MIACacheError(MIACacheError.Code.INTERNAL_ERROR);
                            Logger.onChannel(Channel.DEBUG, "# extracted " + entry.getName() + " to " + directoryPath + "/" + entry.getName());
                            byteTempStream.close();
                        } catch (Exception e) {
                            error = new MIACacheError(MIACacheError.Code.INTERNAL_ERROR);
                            e.printStackTrace();
                        }
                    }
                    z.close();
                } catch (Exception e){
                    // A failure in reading the archive stream ends extraction, and entries already
                    // written stay on disk.
                    error = new MIACacheError(MIACacheError.Code.INTERNAL_ERROR);
                    e.printStackTrace();
                }
            }
        } catch (Exception e){
            // A download cut short after its 200 came fails like an unzip that fails.
            if (error.getCodeValue() == MIACacheError.Code.OK)
                error = new MIACacheError(MIACacheError.Code.INTERNAL_ERROR);
            e.printStackTrace();
        }
        return error;
    }

    /**
     * Accepts only relative names with no ".." segment. Both separators count: "a/../b" and
     * "a\..\b" both split into a, .., b and are rejected, while "img/logo.png" passes. A leading
     * slash or backslash is refused outright, and isAbsolute catches other absolute forms of the
     * platform.
     */
    private static boolean isEntryInsideDirectory(String entryName) {
        if (entryName == null || entryName.startsWith("/") || entryName.startsWith("\\") || new File(entryName).isAbsolute())
            return false;
        for (String part : entryName.split("[/\\\\]")) {
            if (part.equals(".."))
                return false;
        }
        return true;
    }
}
