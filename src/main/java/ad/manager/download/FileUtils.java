/*
 * Reads and writes whole files as UTF-8 text, which is how BreakPoint stores its records.
 */
package ad.manager.download;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

final class FileUtils {

    private FileUtils() {
    }

    static String readString(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Replaces the file's content. The parent folder is created when missing.
     */
    static void write(File file, String content) throws IOException {
        File folder = file.getParentFile();
        // The result of mkdirs is not checked. If the folder still cannot be made, Files.write
        // below throws IOException.
        if (folder != null && !folder.exists()) {
            folder.mkdirs();
        }
        // With no open options, Files.write creates the file or truncates an existing one.
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
    }
}
