/*
 * An empty abstract class that declares no fields, methods or constructors.
 */
package hr.zalritro.arthur.common;

public abstract class ReservedBaseT {}
