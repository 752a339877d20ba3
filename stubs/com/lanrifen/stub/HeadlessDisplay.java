/*
 * Stand-in for jME's OpenGL renderer, for the tests and the example only; it is never in the
 * library's jar. These machines have no OpenGL, so jME's own headless display
 * (com.jme.system.dummy) is installed instead. Its renderer keeps no camera, so this gives it a
 * data-only one, set up as a game sets up its own.
 */
package com.lanrifen.stub;

import java.lang.reflect.Field;

import com.jme.renderer.Renderer;
import com.jme.renderer.lwjgl.LWJGLCamera;
import com.jme.system.DisplaySystem;
import com.jme.system.dummy.DummySystemProvider;

public final class HeadlessDisplay {
	private static final int WIDTH = 640, HEIGHT = 480;

	private static boolean installed;

	private HeadlessDisplay() {
	}

	/**
	 * Installs the headless display once per JVM and returns it, its renderer holding a camera.
	 */
	public static synchronized DisplaySystem install() {
		if (!installed) {
			DisplaySystem.setSystemProvider(new DummySystemProvider());
			LWJGLCamera camera = new LWJGLCamera(WIDTH, HEIGHT, true);
			camera.setFrustumPerspective(45.0f, (float) WIDTH / HEIGHT, 1.0f, 1000.0f);
			camera.update();
			try {
				Field field = Renderer.class.getDeclaredField("camera");
				field.setAccessible(true);
				field.set(DisplaySystem.getDisplaySystem().getRenderer(), camera);
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
			installed = true;
		}
		return DisplaySystem.getDisplaySystem();
	}
}
