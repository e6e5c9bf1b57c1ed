/*
 * Defines the singletons' checked exception, and in the static block hands one factory to each of
 * two accessors so two packages can build it.
 */
package org.braretro.exceptions;

import org.braretro.kernel.SOExceptionAccessor;
import org.braretro.threading.SOExceptionAccessor2;

/**
 * The checked exception of the driver's singletons. It is only made through SOExceptionAccessor
 * (kernel) and SOExceptionAccessor2 (threading).
 */
public final class SingletonObjectException extends Exception {

	private static final long serialVersionUID = 1L;

	static {
		// These registrations run on class initialisation, which each accessor's getDefault forces
		// through Class.forName.
		SOExceptionAccessor.setDefault(new SOExceptionAccessor() {
			@Override
			public SingletonObjectException SingletonObjectExceptionFacade(String message, String className, String methodName) {
				return new SingletonObjectException(message, className, methodName);
			}
		});
		SOExceptionAccessor2.setDefault(new SOExceptionAccessor2() {
			@Override
			public SingletonObjectException SingletonObjectExceptionFacade(String message, String className, String methodName) {
				return new SingletonObjectException(message, className, methodName);
			}
		});
	}

	/**
	 * The message is prefixed with the origin, so className "X", methodName "run" and message
	 * "boom" give "X#run: boom".
	 */
	SingletonObjectException(String message, String className, String methodName) {
		super(className + "#" + methodName + ": " + message);
	}
}
