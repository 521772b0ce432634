/*
 * Downloads a picture the first time its URL is asked for and serves later calls from a file;
 * every file served goes into a static set that cleanupImageCache uses to delete the rest and then
 * empties, so cleanup must come after the run that used the pictures.
 */
package obtabex;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.HashSet;
import java.util.Set;

import util.io.IOUtilities;

/**
 * Gets programme pictures by their URL and keeps them in a cache under the working directory, so
 * a picture is downloaded only once.
 */
public class ImageGetter {

    /** The cached pictures used since the last cleanup. */
    private static Set<File> mUsedFiles = new HashSet<File>();

    public static byte[] getImage(String url, File workingDirectory) throws IOException, ResponseException {
        File file = new File(getCacheDirectory(workingDirectory), URLEncoder.encode(url, "UTF-8"));
        if (!file.exists()) {
            file.getParentFile().mkdirs();
            if (!IOUtilities.saveStream(EPGplusIOUtilities.getInputStreamFromUri(url, null), file)) {
                // A failed save removes the partial file, so it is not taken as cached next time.
                file.delete();
                throw new IOException("Couldnt save picture " + url);
            }
        }
        mUsedFiles.add(file);
        return Files.readAllBytes(file.toPath());
    }

    /**
     * Deletes the cached pictures that were not used since the last cleanup.
     */
    public static void cleanupImageCache(File workingDirectory) {
        File[] files = getCacheDirectory(workingDirectory).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!mUsedFiles.contains(file)) {
                    file.delete();
                }
            }
        }
        mUsedFiles.clear();
    }

    private static File getCacheDirectory(File workingDirectory) {
        return new File(workingDirectory, "images");
    }
}
