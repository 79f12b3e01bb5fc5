/*
 * Declares an empty abstract class with no fields, methods or constructors.
 */
package hr.zalritro.arthur.common;

public abstract class EmptyMarkerM { }
