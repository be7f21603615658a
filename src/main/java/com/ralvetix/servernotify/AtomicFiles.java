/*
 * Reads UTF-8 line files and rewrites them by writing a sibling temp file, keeping a .bak copy of
 * the previous content, then moving the temp file over the target.
 */
package com.ralvetix.servernotify;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

public final class AtomicFiles {
    private AtomicFiles() { }

    public static List<String> readLines(Path path) throws IOException {
        // A missing file reads as an empty list rather than failing.
        return Files.exists(path) ? Files.readAllLines(path, StandardCharsets.UTF_8) : List.of();
    }

    public static void writeLines(Path path, List<String> lines) throws IOException {
        Files.createDirectories(path.getParent());
        Path tmp = path.resolveSibling(path.getFileName() + ".tmp");
        Path bak = path.resolveSibling(path.getFileName() + ".bak");
        Files.write(tmp, lines, StandardCharsets.UTF_8);
        if (Files.exists(path)) Files.copy(path, bak, StandardCopyOption.REPLACE_EXISTING);
        try {
            // If the file system rejects an atomic move, the plain replacing move is tried
            // instead.
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException ex) {
            Files.move(tmp, path, StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
