/*
 * Both methods return a new ThreadPool with the given name.
 */
package threads;

public class ThreadPoolFactory {

	public static ThreadPool createPool(String name) {
		return new ThreadPool(name);
	}

	public static ThreadPool create(String name) {
		return createPool(name);
	}
}
