package com.eltenix;

/**
 * Holds action names that the service and its clients share.
 */
public class BaseManager {
	/**
	 * Broadcast once the core services run; AudioInfo loads the effect parameters on it.
	 */
	public static final String ELTENIX_CORE_SERVICE_READY = "com.eltenix.action.CORE_SERVICE_READY";
}
