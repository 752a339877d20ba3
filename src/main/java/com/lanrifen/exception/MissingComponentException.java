package com.lanrifen.exception;

public class MissingComponentException extends RuntimeException {
	private static final long serialVersionUID = 5091083733501702459L;

	/**
	 * A null name throws NullPointerException; "com.x.Sky" gives "Missing Component: Sky".
	 */
	public MissingComponentException(String component) {
		// keep only the simple class name of the missing component
		super(new StringBuilder("Missing Component: ")
				.append(component.substring(
						component.lastIndexOf(".") + 1,
						component.length())).toString());
	}
}
