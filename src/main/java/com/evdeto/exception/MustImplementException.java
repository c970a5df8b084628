package com.evdeto.exception;

/**
 * Exceprion about Must implemente virtual methods
 */
public class MustImplementException extends Exception {

	/**
	 * A fixed serial version, so serialized forms match across builds.
	 */
	private static final long serialVersionUID = 1L;

}
