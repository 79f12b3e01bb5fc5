/*
 * Empty abstract base for session parts of this package.
 */
package hr.zalritro.arthur.wlcommon;

abstract public class WeblinkSessionBase {
}
