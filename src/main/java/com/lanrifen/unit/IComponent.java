/*
 * Contract for components: validation that may throw MissingComponentException, initialization,
 * timed update, linking to other components, and an active flag.
 */
package com.lanrifen.unit;

import com.lanrifen.exception.MissingComponentException;

public interface IComponent {
	void initialize();
	boolean validate() throws MissingComponentException;
	void update(float time);
	
	void connect(IComponent component);

	void setActive(boolean active);
	boolean isActive();
}
