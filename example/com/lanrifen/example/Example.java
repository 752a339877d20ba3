package com.lanrifen.example;

import java.util.logging.Level;
import java.util.logging.Logger;

import com.jme.image.Texture;
import com.jme.image.Texture2D;
import com.jme.renderer.ColorRGBA;
import com.jme.renderer.pass.BasicPassManager;
import com.jme.scene.Node;
import com.jme.scene.Skybox;
import com.jme.scene.state.LightState;
import com.lanrifen.Environment;
import com.lanrifen.component.AstronomyComponent;
import com.lanrifen.component.EffectComponent;
import com.lanrifen.component.SkyComponent;
import com.lanrifen.component.WeatherComponent;
import com.lanrifen.component.enumn.ESkyPart;
import com.lanrifen.component.enumn.EWeather;
import com.lanrifen.stub.HeadlessDisplay;

/**
 * Does a game's part on the headless display: builds an environment with all four components,
 * applies it to a scene, sets the hour and the weather from its arguments (e.g. "6.30 Rain") and
 * runs a few frames, printing what the environment makes of each.
 */
public class Example {
	public static void main(String[] args) {
		Logger.getLogger("").setLevel(Level.WARNING);
		HeadlessDisplay.install();
		Node root = new Node("Root");
		BasicPassManager passManager = new BasicPassManager();
		EffectComponent effect = new EffectComponent();
		Environment env = build(new SkyComponent(), effect, new AstronomyComponent(), new WeatherComponent());
		env.applyToScene(root, passManager);
		env.setCurrentTime(args.length > 0 ? args[0] : "6.30");
		env.setWeather(EWeather.valueOf(args.length > 1 ? args[1] : "Sunny"), root);

		LightState light = env.getLighting();
		float tpf = 1.0f;
		for (int frame = 1; frame <= 5; frame++) {
			root.updateGeometricState(tpf, true);
			env.update(tpf);
			System.out.println("frame " + frame + ": hour " + env.getTime(false) + " (" + env.getTime(true)
					+ "), sunlight " + rgba(light.get(0).getDiffuse()) + ", ambient "
					+ rgba(light.getGlobalAmbient()) + ", fog " + rgba(env.getFogState().getColor())
					+ ", lens flare " + effect.getLensFlare().getIntensity() + ", stars "
					+ ((Skybox) root.getChild("StarBox")).getFace(Skybox.Face.Up).getDefaultColor().a);
		}
		System.out.println("rain on root: " + (root.getChild("RainParticles") != null) + ", snow on root: "
				+ (root.getChild("SnowParticles") != null));
	}

	/**
	 * Connects the four components as a game does; the astronomy component is given the sky and
	 * the effects before it joins the environment.
	 */
	public static Environment build(SkyComponent sky, EffectComponent effect, AstronomyComponent astronomy,
			WeatherComponent weather) {
		Environment env = new Environment();
		for (ESkyPart part : ESkyPart.values())
			sky.setTexture(part, blank());
		env.connect(sky);
		effect.setFlareTextures(new Texture[] { blank(), blank(), blank(), blank() });
		env.connect(effect);
		astronomy.setLengthOfDar(240.0f);
		astronomy.setDawnColor(new ColorRGBA(0.8f, 0.5f, 0.3f, 1.0f));
		astronomy.setMoonColor(new ColorRGBA(0.3f, 0.3f, 0.5f, 1.0f));
		astronomy.setSunTexture(blank());
		astronomy.setMoonTexture(blank());
		astronomy.setStarTextures(new Texture[] { blank(), blank(), blank(), blank(), blank(), blank() });
		astronomy.connect(sky);
		astronomy.connect(effect);
		env.connect(astronomy);
		weather.setRainTexture(blank());
		weather.setSnowTexture(blank());
		env.connect(weather);
		return env;
	}

	/** The library loads no art of its own, so every texture here is blank. */
	private static Texture blank() {
		return new Texture2D();
	}

	private static String rgba(ColorRGBA c) {
		return String.format("(%.3f, %.3f, %.3f, %.3f)", c.r, c.g, c.b, c.a);
	}
}
