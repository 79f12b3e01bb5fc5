/*
 * Interface for an object that reports an integer status and can be destroyed.
 */
package hr.zalritro.arthur.common;

public interface ResourceHandle {

	int status();

	void destroy();
}
