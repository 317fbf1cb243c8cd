package com.dravivo.util.classloading;

import com.dravivo.modules.microflowengine.MicroflowException;
import com.dravivo.systemwideinterfaces.DravivoRuntimeException;

public class Runner {

	/**
	 * Executes given action with the given classloader set as the context
	 * Wraps all exceptions except {@link MicroflowException}
	 */
	public static <T> T withContextClassLoader(ClassLoader classloader, Action<T> action) {
		final Thread currentThread = Thread.currentThread();
		// Saved before switching so the finally block restores it even if apply throws.
		final ClassLoader originalContextClassLoader = currentThread.getContextClassLoader();

		try {
			currentThread.setContextClassLoader(classloader);

			return action.apply();
		} catch (MicroflowException e) {
			throw e;
		} catch (Exception e) {
			// Errors are not Exceptions and pass through unwrapped.
			throw new DravivoRuntimeException(e);
		} finally {
			/*
			 * Set the original context classloader as the context classloader
			 */
			currentThread.setContextClassLoader(originalContextClassLoader);
		}
	}

	public static interface Action<R> {

		R apply() throws Exception;
	}
}
