/*
 * Empty Sink implementation that declares no members of its own.
 */
package app.navigation;

public final class NoOpSink implements Sink {
}
