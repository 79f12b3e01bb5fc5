/*
 * Empty abstract class with no fields, methods or behaviour.
 */
package hr.zalritro.arthur.bosch;

public abstract class BoschAbstractStubB {
}
