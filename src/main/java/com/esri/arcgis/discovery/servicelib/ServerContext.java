package com.esri.arcgis.discovery.servicelib;

/**
 * A context that makes utility objects, up to its maximum number of instances.
 */
public class ServerContext {

	private final int maxInstances;

	private int instances = 0;

	/**
	 * Volatile, so UtilityObject sees the release without taking this lock.
	 */
	private volatile boolean released = false;

	ServerContext(int maxInstances) {

		this.maxInstances = maxInstances;
	}

	/**
	 * Makes an object of the class, with its constructor that takes the argument, or its no-argument one when the argument is null.
	 */
	public synchronized UtilityObject createUtilityObject(String className, Object arg) throws AGSException {

		if (released) {
			throw new AGSException("The server context is released.");
		}
		// Counted only after a successful creation and never decremented, so a context makes at
		// most maxInstances objects.
		if (instances >= maxInstances) {
			throw new AGSCapacityException("The server context holds " + maxInstances + " objects already.");
		}
		try {
			Class<?> type = Class.forName(className);
			// getConstructor matches the argument's exact class, so a constructor declared with a
			// supertype is not found.
			Object target = arg == null ? type.getConstructor().newInstance() : type.getConstructor(arg.getClass()).newInstance(arg);
			instances++;
			return new UtilityObject(this, target);
		} catch (ReflectiveOperationException e) {
			throw new AGSException("Cannot create " + className + ": " + e);
		}
	}

	public void release() {

		released = true;
	}

	boolean isReleased() {

		return released;
	}
}
