/*
 * Empty abstract base type; subclasses inherit no state or behaviour.
 */
package com.bosch.myspin.serversdk;

public abstract class BaseFeature {}
