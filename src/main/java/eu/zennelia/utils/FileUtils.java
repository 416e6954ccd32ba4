/*
 * Small helpers over java.io.File for existence checks, directory creation, whole-file save and
 * read, path joining and recursive deletion. fileSave builds its path with fullFileName and clears
 * any old file through fileDelete before writing. fileSave and fileRead report failures through
 * ALog instead of throwing, and return false or null.
 */
package eu.zennelia.utils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class FileUtils {
    private static final String LOG_TAG = FileUtils.class.getSimpleName();

    public static boolean fileExists(String path) {
        File file = new File(path);
        return file.exists();
    }

    /**
     * For ordinary files and directories this is true when the entry's kind matches the flag, e.g.
     * an existing directory tested with false gives false.
     */
    public static boolean fileExists(String path, boolean isDirectory) {
        File file = new File(path);
        if (!file.exists())
            return false;
        return ((isDirectory == file.isDirectory())
                || (!isDirectory == file.isFile()));

    }

    /**
     * True when the directory already exists or mkdirs creates it along with its parents; false
     * when the path is taken by a non-directory or creation fails.
     */
    public static boolean forceDirectories(String path) {
        File dir = new File(path);
        if (!dir.exists()) {
            return dir.mkdirs();
        } else if (dir.isDirectory()) {
            return true;
        }
        return false;
    }

    /**
     * A missing file counts as deleted, so fileSave can read true as nothing being in the way.
     */
    public static boolean fileDelete(String fileName) {
        File file = new File(fileName);
        if (!file.exists())
            return true;
        ALog.d(LOG_TAG, "delete file: %s", fileName);
        return file.delete();
    }

    public static Boolean fileSave(String dir, String fileName,
                                   byte[] byteImage) {
        Boolean save = false;
        String fname = FileUtils.fullFileName(dir, fileName);
        ALog.d(LOG_TAG, "save to file: %s",fname);
        // If an existing file cannot be deleted, nothing is written and false is returned.
        if (!FileUtils.fileDelete(fname))
            return save;
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(fname);
            fos.write(byteImage);
            fos.flush();
            fos.close();
            save = true;
        } catch (IOException e) {
            ALog.e(LOG_TAG, "fileSave", e);
        } catch (Exception e) {
            ALog.e(LOG_TAG, "fileSave", e);
        } finally {
            // Closing again after a successful close does nothing.
            try {
                if (fos != null)
                    fos.close();
            } catch (IOException e) {
                ALog.e(LOG_TAG, "fileSave.close", e);
            }
        }

        return save;
    }

    /**
     * Returns null for a null or empty name, a missing file or any read error, and otherwise the
     * text decoded with the platform default charset.
     */
    public static String fileRead(String name) {
        String data = null;
        try {
            if ((name != null) && !(name.isEmpty())) {
                File file = new File(name);
                FileInputStream fis = new FileInputStream(file);
                data = "";
                try {
                    byte[] buffer = new byte[1024];
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    while (true) {
                        int read = fis.read(buffer);
                        if (read == -1)
                            break;
                        bytes.write(buffer, 0, read);
                    }
                    // Decoded once at the end, so a character split between two reads stays whole.
                    data = bytes.toString();
                } finally {
                    fis.close();
                }
                ALog.d(LOG_TAG, "data length: " + data.length());
                return data;
            }
        } catch (FileNotFoundException e) {
            // Logged without a throwable, so through ALog a missing file produces no report; other
            // errors are reported with the exception.
            ALog.w(LOG_TAG, "fileRead: "+ e);
        } catch (Exception e) {
            ALog.e(LOG_TAG, "fileRead", e);
        }
        return null;
    }

    /**
     * Joins with the platform separator and no normalisation, e.g. ("/data/img", "a.png") gives
     * "/data/img/a.png"; a trailing separator on dir yields a doubled one.
     */
    public static String fullFileName(String dir, String fileName) {
        return dir + File.separator + fileName;
    }

    /**
     * Depth first: children are deleted before their directory. The first failed delete, or a
     * directory that cannot be listed, stops the walk and returns false, leaving the remaining
     * entries.
     */
    public static boolean deleteRecursive(File fileOrDirectory) {
        if (fileOrDirectory.isDirectory()) {
            File[] children = fileOrDirectory.listFiles();
            if (children == null)
                return false;
            for (File child : children)
                if (!deleteRecursive(child))
                    return false;
        }

        return fileOrDirectory.delete();
    }

    /**
     * Takes everything after the last separator. With no separator, lastIndexOf gives -1 and the
     * whole string comes back, e.g. "a/b.png" gives "b.png" and "b.png" stays "b.png".
     */
    public static String extractFileName(String fullName) {
        return fullName.substring(
                fullName.lastIndexOf(File.separator) + 1);
    }
}
