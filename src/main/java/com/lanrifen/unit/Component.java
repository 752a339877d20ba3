/*
 * An abstract scene-graph node that gates its lifecycle: initialize runs the subclass setup only
 * when validate returns true, and update passes the time on to the subclass only while the
 * component is active.
 */
package com.lanrifen.unit;

import com.jme.scene.Node;

public abstract class Component extends Node implements IComponent {
	private static final long serialVersionUID = -7519415631343386551L;
	
	/**
	 * Defaults to true, so a new component keeps updating until setActive(false) is called.
	 */
	protected boolean active = true;

	public Component(String name) {
		super(name);
	}
	
	@Override
	public void initialize() {
		if (validate())
			initializeDetail();
	}
	
	protected abstract void initializeDetail();

	@Override
	public void update(float time) {
		if (active)
			updateDetail(time);
	}
	
	protected abstract void updateDetail(float time);

	@Override
	public void setActive(boolean active) {
		this.active = active;
	}
	
	@Override
	public boolean isActive() {
		return this.active;
	}
}
