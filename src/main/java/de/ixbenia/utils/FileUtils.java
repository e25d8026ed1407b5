/*
 * Resolves, checks, renames and deletes files, and builds local or remote locations for the app's
 * images. Image names pass from the small and retina generators through generateImageFileName.
 * That method keeps any string containing "http" as it is. Otherwise it joins the name to the
 * image cache path via generateAbsoluteImageFileName, adding ".jpg" when there is no extension,
 * and returns the result only if that file is present. The storage checks read the current
 * external storage state on each call, and createExternalStorageFile relies on the writable check
 * before it builds a path.
 */
package de.ixbenia.utils;

import android.os.Build;
import android.os.Environment;
import android.util.Base64;

import com.lorderio.util.Hasher;

import de.ixbenia.IxbeNia;
import de.ixbenia.model.Image;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.ObjectOutputStream;

public class FileUtils {

    private static final Hasher mHasher = new Hasher();

    /**
     * True when external storage is mounted either read-write or read-only, so a true result does
     * not guarantee that writing is possible.
     */
    public static boolean checkExternalStorageAvailable() {

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Only a read-write mount counts; a read-only mount returns false.
     */
    public static boolean checkExternalStorageWritable() {

        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Returns a <b>File</b> object for the given file name if the external storage
     * is mounted as readable and writable. The file itself is not created.
     * On Android Q/29 or newer the download cache directory is used as the root folder,
     * on older versions (Android P/28 and older) getExternalStorageDirectory().
     *
     * @param fileName the filename of the file to be created or accessed (with or wo filename extension).
     * @return The <b>File</b> object, or null if the storage is not writable or an error occurred.
     */
    public static File createExternalStorageFile(String fileName) {

        if (!(checkExternalStorageWritable())) {
            return null;
        }

        try {

            // The API level selects the root: below 29 the external storage directory, otherwise
            // the download cache directory, with the name appended after a "/" separator.
            if (Build.VERSION.SDK_INT < 29) {
                return new File(Environment.getExternalStorageDirectory().getAbsoluteFile() + "/" + fileName);
            } else {
                return new File(Environment.getDownloadCacheDirectory().getAbsoluteFile() + "/" + fileName);
            }

        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Serializes the File object itself with Java object serialization, so the Base64 text encodes
     * the File instance, not the bytes stored in the file; any exception yields an empty string.
     */
    public static String fileToBase64(File file) {

        try {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(baos);
            oos.writeObject(file);
            oos.close();
            return Base64.encodeToString(baos.toByteArray(), Base64.DEFAULT);
        } catch (Exception ex) {
            return "";
        }
    }

    public static boolean renameFile(String filePath, String fileNameOld, String fileNameNew) {

        File fileOld = new File(filePath, fileNameOld);
        File fileNew = new File(filePath, fileNameNew);

        // Refuses to overwrite: the rename happens only when the old file exists and the new name
        // is free, otherwise false; renameTo's own result is returned.
        if (fileOld.exists() && (!fileNew.exists())) {
            return fileOld.renameTo(fileNew);
        } else {
            return false;
        }
    }

    public static boolean fileExists(String fileName) {

        File f = new File(fileName);
        return (f.exists());
    }

    public static boolean deleteFile(String fileName) {

        File f = new File(fileName);

        // A missing file returns false, the same as a failed delete, so callers cannot tell the
        // two apart.
        if (f.exists()) {
            return f.delete();
        } else {
            return false;
        }
    }

    public static String extractFileName(String fileNameWithPath) {

        File file = new File(fileNameWithPath);
        return file.getName();
    }

    public static boolean hasFileNameExtension(String fileNameWithPath) {

        // Checks the whole path, so a dot in a directory name counts: "a.b/c" leaves "b/c" after
        // the dot and returns true, while "photo." returns false because nothing follows the dot.
        int i = fileNameWithPath.lastIndexOf(".");

        if ((i >= 0) && (fileNameWithPath.substring(i + 1).length() > 0)) {
            return true;
        } else {
            return false;
        }
    }

    public static String generateAbsoluteImageFileName(String fileName) {

        if ((fileName == null) || (fileName.length() == 0)) {
            return "";
        } else {

            // For example "abc" becomes cachePath + "/abc.jpg", while "abc.png" keeps its own
            // extension.
            String fileNameWithPath = IxbeNia.getImageCachePath() + "/" + fileName;

            if (!(hasFileNameExtension(fileName))) {
                return fileNameWithPath + ".jpg";
            } else {
                return fileNameWithPath;
            }
        }
    }

    public static boolean isServerUrl(String filename) {

        if (filename != null) {
            return filename.matches("(?i).*http.*");
        } else {
            return false;
        }
    }

    /**
     * Tries the client UUID file name first, then the remote name; a candidate is used only when
     * generateImageFileName returns a non-empty string, and empty is returned when neither
     * resolves.
     */
    public static String generateSmallImageFileName(Image image, boolean addPrefix) {

        if (image == null) {
            return "";
        } else {

            String uuidFile = image.getImageSmallClientUUID();
            String remoteFile = image.getImageSmall();
            String fileName;

            if ((uuidFile != null) || (uuidFile == "null")) {

                fileName = generateImageFileName(uuidFile, addPrefix);

                if (fileName.length() > 0) {
                    return fileName;
                }
            }

            if ((remoteFile != null) || (remoteFile == "null")) {

                fileName = generateImageFileName(remoteFile, addPrefix);

                if (fileName.length() > 0) {
                    return fileName;
                }
            }

            return "";
        }
    }

    /**
     * Same order of fallbacks as the small variant, using the retina UUID and retina remote
     * fields.
     */
    public static String generateRetinaImageFileName(Image image, boolean addPrefix) {

        if (image == null) {
            return "";
        } else {

            String uuidFile = image.getImageRetinaClientUUID();
            String remoteFile = image.getImageRetina();

            String fileName;

            if ((uuidFile != null) || (uuidFile == "null")) {

                fileName = generateImageFileName(uuidFile, addPrefix);

                if (fileName.length() > 0) {
                    return fileName;
                }
            }

            if ((remoteFile != null) || (remoteFile == "null")) {

                fileName = generateImageFileName(remoteFile, addPrefix);

                if (fileName.length() > 0) {
                    return fileName;
                }
            }

            return "";
        }
    }

    private static String generateImageFileName(String filename, boolean addPrefix) {

        // URLs are returned unchanged and without the prefix, never checked against local storage.
        if (isServerUrl(filename)) {
            return filename;
        } else {

            String fileNameWithPath = generateAbsoluteImageFileName(filename);

            if (fileExists(fileNameWithPath)) {

                if (addPrefix) {
                    fileNameWithPath = "file://" + fileNameWithPath;
                }

                return fileNameWithPath;
            } else {
                return "";
            }
        }
    }
}
