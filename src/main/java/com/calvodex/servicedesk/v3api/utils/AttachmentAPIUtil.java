package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Comparator;
import java.util.stream.Stream;

/**
 * Attachments of the REST API: stored files and the temporary files made while serving them.
 */
public class AttachmentAPIUtil {

    /** Deletes a temporary file; false when it is not a plain file or could not be deleted. */
    public static boolean deleteTmpFile(File file) {
        return file.isFile() && file.delete();
    }

    /** Deletes the folder an archive was unzipped into, with everything in it. */
    public static void deleteUnzippedFile(File file) throws IOException {
        try (Stream<File> files = Files.walk(file.toPath()).sorted(Comparator.reverseOrder()).map(java.nio.file.Path::toFile)) {
            files.forEach(File::delete);
        }
    }
}
