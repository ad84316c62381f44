package app.util2;

import java.io.File;

public class FileUtils {

    /**
     * Deletes a file, or a directory together with everything inside it. Returns false when
     * something could not be deleted.
     */
    public static boolean delete(File file) {
        boolean deleted = true;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleted &= delete(child);
            }
        }
        return file.delete() && deleted;
    }
}
