/*
 * Immutable pair of a tier state file path and its optional header; it holds both without reading
 * or checking the file.
 */
package kafka.tier.state;

import java.nio.file.Path;
import java.util.Optional;

/**
 * A tier state file and its header, empty when the file has none.
 */
public class PathAndHeader {
    private final Path path;
    private final Optional<Header> header;

    public PathAndHeader(Path path, Optional<Header> header) {
        this.path = path;
        this.header = header;
    }

    public Path path() {
        return path;
    }

    public Optional<Header> header() {
        return header;
    }
}
