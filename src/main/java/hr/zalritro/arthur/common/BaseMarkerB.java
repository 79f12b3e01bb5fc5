/*
 * Declares an empty abstract class with no fields or methods.
 */
package hr.zalritro.arthur.common;

public abstract class BaseMarkerB {
}
