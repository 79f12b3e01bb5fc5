package app.navigation;

/**
 * Where GzipCompressor's output may go; it has no members of its own.
 */
public interface Sink {
}
