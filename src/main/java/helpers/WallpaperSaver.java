/*
 * Writes one bitmap as a PNG file. The setters choose the root (shared external storage or the
 * app's files directory), the folder and the file name, and they must be called before save. save
 * creates the folder if it is missing, then writes the file, overwriting any earlier file of that
 * name. It returns null on failure, and write errors are logged.
 */
package helpers;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Writes a bitmap as a PNG file named fileName into the folder directoryName, on shared external
 * storage or in the app's private files.
 */
public class WallpaperSaver {
    private final Context context;
    /**
     * Defaults to false, so without setExternal(true) the file goes under context.getFilesDir().
     */
    private boolean external;
    private String fileName = "wallpaper.png";
    private String directoryName = "wallpapers";

    public WallpaperSaver(Context context) {
        this.context = context;
    }

    public void setExternal(boolean external) {
        this.external = external;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public void setDirectoryName(String directoryName) {
        this.directoryName = directoryName;
    }

    /**
     * Returns the file written, or null when it could not be written.
     */
    public File save(Bitmap bitmap) {
        File root = external ? Environment.getExternalStorageDirectory() : context.getFilesDir();
        File directory = new File(root, directoryName);
        // An existing folder is reused. A folder is created, with its parents, only when it is
        // missing, and if that fails no file is opened.
        if (!directory.isDirectory() && !directory.mkdirs()) {
            return null;
        }
        File file = new File(directory, fileName);
        // try-with-resources closes the stream on success and on error. Opening an existing file
        // truncates it, so a second save replaces the first.
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value 100 has no effect on the result.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            return file;
        } catch (IOException e) {
            Log.e("WallpaperSaver", "Failed to save " + file, e);
            return null;
        }
    }
}
