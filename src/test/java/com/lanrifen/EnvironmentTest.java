/*
 * JUnit tests for the environment: each test builds the four components through Example.build on
 * the headless display, sets an hour, runs one frame, and reads back lights, sky blends, fog, lens
 * flare, stars and weather particles. JUnit makes a new instance for each test, so every test gets
 * fresh components and a fresh root. The camera is the exception: it is the one shared headless
 * renderer's camera.
 */
package com.lanrifen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.jme.bounding.BoundingBox;
import com.jme.light.DirectionalLight;
import com.jme.math.Vector3f;
import com.jme.renderer.Camera;
import com.jme.renderer.ColorRGBA;
import com.jme.renderer.pass.BasicPassManager;
import com.jme.scene.Node;
import com.jme.scene.Skybox;
import com.jme.scene.shape.Box;
import com.jme.scene.shape.Dome;
import com.jme.scene.shape.Sphere;
import com.jme.scene.state.RenderState;
import com.jme.scene.state.TextureState;
import com.jmex.effects.particles.ParticleMesh;
import com.lanrifen.component.AstronomyComponent;
import com.lanrifen.component.EffectComponent;
import com.lanrifen.component.SkyComponent;
import com.lanrifen.component.WeatherComponent;
import com.lanrifen.component.enumn.EWeather;
import com.lanrifen.example.Example;
import com.lanrifen.exception.MissingComponentException;
import com.lanrifen.stub.HeadlessDisplay;

public class EnvironmentTest {
	private static final float EPSILON = 1e-4f;

	/**
	 * HeadlessDisplay installs only once per JVM, so every test instance gets this same camera
	 * object; setUp therefore puts it back at a known place before each test.
	 */
	private final Camera camera = HeadlessDisplay.install().getRenderer().getCamera();
	private final Node root = new Node("Root");
	private final SkyComponent sky = new SkyComponent();
	private final EffectComponent effect = new EffectComponent();
	private final AstronomyComponent astronomy = new AstronomyComponent();
	private final WeatherComponent weather = new WeatherComponent();
	private Environment env;

	@BeforeClass
	public static void quietLogging() {
		Logger.getLogger("").setLevel(Level.WARNING);
	}

	@Before
	public void setUp() {
		// The environment follows this point: runsTheDay expects the environment 50 below it, at
		// (10, -48, -5). changesTheWeather expects the particles 50 above it, at (10, 52, -5).
		camera.setLocation(new Vector3f(10.0f, 2.0f, -5.0f));
	}

	/**
	 * The one-argument applyToScene is used here; appliesToScene shows that only the overload
	 * taking a pass manager registers the bloom pass.
	 */
	private void build() {
		env = Example.build(sky, effect, astronomy, weather);
		env.applyToScene(root);
	}

	/** One frame of a game at the given hour, HH.MM. */
	private void frame(String time) {
		env.setCurrentTime(time);
		// A zero time per frame keeps the hour just set from moving, so every assertion reads the
		// state of exactly that hour.
		root.updateGeometricState(0.0f, true);
		env.update(0.0f);
	}

	/**
	 * Reads the alpha of the blend colour on the part's first texture; the tests expect 1.0 at
	 * noon, 0.5 at 5.00 and 17.00, and 0.0 at 22.00.
	 */
	private float blend(String part) {
		TextureState state = (TextureState) env.getChild(part).getRenderState(RenderState.RS_TEXTURE);
		return state.getTexture(0).getBlendColor().a;
	}

	private ColorRGBA sunlight() {
		return env.getLighting().get(0).getDiffuse();
	}

	private Vector3f sunDirection() {
		return ((DirectionalLight) env.getLighting().get(0)).getDirection();
	}

	private ColorRGBA moonlight() {
		return env.getLighting().get(1).getDiffuse();
	}

	/**
	 * Star visibility is read from the alpha of the star box's upper face: 0.0 at noon and 0.5 at
	 * 22.00 and 2.00.
	 */
	private float stars() {
		return ((Skybox) env.getChild("StarBox")).getFace(Skybox.Face.Up).getDefaultColor().a;
	}

	@Test
	public void assemblesTheFourComponents() {
		build();
		assertSame(env, sky.getParent());
		assertSame(env, astronomy.getParent());
		assertNotNull(env.getChild("UpperBaseSky"));
		assertSame(effect.getFogState(), env.getFogState());
		assertSame(astronomy.getAstronomyLight(), env.getLighting());
		assertNotNull(weather.getWeather(EWeather.Rain));
		assertSame(effect.getLensFlare().getParent(), env.getChild("Sun"));
	}

	@Test
	public void astronomyWithoutSkyFails() {
		Environment bare = new Environment();
		try {
			// An astronomy component that was never given a sky must be refused when it joins,
			// with the component named in the message.
			bare.connect(new AstronomyComponent());
			fail();
		} catch (MissingComponentException e) {
			assertEquals("Missing Component: SkyComponent", e.getMessage());
		}
	}

	@Test
	public void appliesToScene() {
		build();
		assertSame(root, env.getParent());
		assertSame(env.getFogState(), root.getRenderState(RenderState.RS_FOG));
		assertSame(env.getLighting(), root.getRenderState(RenderState.RS_LIGHT));
		BasicPassManager passes = new BasicPassManager();
		// Only this overload is given a pass manager, and exactly one pass, the bloom, is expected
		// in it.
		env.applyToScene(new Node("Other"), passes);
		assertEquals(1, passes.passes());
		assertSame(env.getBlooming(), passes.get(0));

		// These setters act on the effect component after it has joined, and the environment's
		// getters must reflect them, so they return the same objects rather than copies.
		effect.setBloomIntensity(2.0f);
		effect.setBloomingEnabled(false);
		effect.setFogStateEnabled(false);
		assertEquals(2.0f, env.getBlooming().getBlurIntensityMultiplier(), EPSILON);
		assertFalse(env.getBlooming().isEnabled());
		assertFalse(env.getFogState().isEnabled());
	}

	@Test
	public void setsAndReadsTheHour() {
		build();
		env.setCurrentTime("6.30");
		// The argument is hours.minutes, not a decimal fraction. With the raw form, "6.30" is 6 +
		// 30/60 = 6.5; "6.3" means 3 minutes, so 6 + 3/60 = 6.05.
		assertEquals(6.5f, env.getTime(false), EPSILON);
		assertEquals(6.3f, env.getTime(true), EPSILON);
		env.setCurrentTime("6.3");
		assertEquals(6.05f, env.getTime(false), EPSILON);
		assertEquals(6.03f, env.getTime(true), EPSILON);
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.GERMANY);
		try {
			// The formatted hour must not depend on the default locale. A German locale writes
			// decimals with a comma, yet 6.03 is still expected.
			assertEquals(6.03f, env.getTime(true), EPSILON);
		} finally {
			Locale.setDefault(locale);
		}
	}

	@Test
	public void hourRoundsUpAndWraps() {
		build();
		// Example.build sets a 240-unit day, so 69.999 units is 69.999 / 240 × 24 = 6.9999 hours,
		// which shows as 7.00.
		astronomy.getAnimatior().setCurTime(69.999f);
		assertEquals(7.0f, env.getTime(true), EPSILON);
		// 239.999 units is 23.9999 hours; rounded up that is 24.00, which wraps to 0.00.
		astronomy.getAnimatior().setCurTime(239.999f);
		assertEquals(0.0f, env.getTime(true), EPSILON);
	}

	@Test
	public void runsTheDay() {
		build();
		frame("12.00");
		assertEquals(new Vector3f(10.0f, 2.0f - 50.0f, -5.0f), env.getLocalTranslation());
		assertEquals(1.0f, blend("UpperBaseSky"), EPSILON);
		assertEquals(1.0f, sunlight().r, EPSILON);
		assertEquals(0.5f, moonlight().r, EPSILON);
		assertEquals(ColorRGBA.white, env.getLighting().getGlobalAmbient());
		assertEquals(0.0f, stars(), EPSILON);
		assertEquals(1.0f, effect.getLensFlare().getIntensity(), EPSILON);
		assertEquals(0.6f, env.getFogState().getColor().r, EPSILON);
		// At noon the sun light points straight down; at midnight it points straight up.
		assertTrue(new Vector3f(0.0f, -1.0f, 0.0f).distance(sunDirection()) < EPSILON);

		// With the sky inactive, the blend keeps its noon value of 1.0 at midnight, while lights
		// and the lens flare still change.
		sky.setActive(false);
		frame("0.00");
		assertEquals(1.0f, blend("UpperBaseSky"), EPSILON);
		assertEquals(0.0f, effect.getLensFlare().getIntensity(), EPSILON);
		assertEquals(0.5f, sunlight().r, EPSILON);
		assertTrue(new Vector3f(0.0f, 1.0f, 0.0f).distance(sunDirection()) < EPSILON);
	}

	@Test
	public void lightRampsWithTheHour() {
		build();
		String[] times = { "7.30", "16.30", "19.30", "4.30", "22.00" };
		float[] sun = { 0.9f, 0.9f, 0.65f, 0.65f, 0.5f };
		float[] moon = { 0.4f, 0.4f, 0.3f, 0.3f, 0.3f };
		for (int i = 0; i < times.length; i++) {
			frame(times[i]);
			assertEquals(times[i], sun[i], sunlight().r, EPSILON);
			assertEquals(times[i], moon[i], moonlight().r, EPSILON);
			// Ambient is the sum of sun and moon red, capped at 1. At 7.30, 0.9 + 0.4 = 1.3 is
			// capped to 1.0; at 22.00, 0.5 + 0.3 = 0.8.
			assertEquals(times[i], Math.min(1.0f, sun[i] + moon[i]), env.getLighting().getGlobalAmbient().r, EPSILON);
		}
	}

	@Test
	public void skyBlendsDayAndNight() {
		build();
		String[] times = { "5.00", "17.00", "22.00" };
		float[] blends = { 0.5f, 0.5f, 0.0f };
		for (int i = 0; i < times.length; i++) {
			frame(times[i]);
			assertEquals(times[i], blends[i], blend("UpperBaseSky"), EPSILON);
			assertEquals(times[i], blends[i], blend("UpperCloudDome"), EPSILON);
		}
	}

	@Test
	public void lensFlareAndStarsFollowTheHour() {
		build();
		frame("10.00");
		assertEquals(0.5f, effect.getLensFlare().getIntensity(), EPSILON);
		frame("14.00");
		assertEquals(0.5f, effect.getLensFlare().getIntensity(), EPSILON);
		frame("22.00");
		assertEquals(0.5f, stars(), EPSILON);
		frame("2.00");
		assertEquals(0.5f, stars(), EPSILON);
	}

	@Test
	public void fogColourBlends() {
		build();
		String[] times = { "7.00", "17.00", "19.00", "5.00", "23.00" };
		// Mirrored hours give equal reds: 7.00 and 17.00, then 19.00 and 5.00. The fog colour is
		// therefore symmetric about noon.
		float[] reds = { 0.61715f, 0.61715f, 0.385775f, 0.385775f, 0.13725f };
		for (int i = 0; i < times.length; i++) {
			frame(times[i]);
			assertEquals(times[i], reds[i], env.getFogState().getColor().r, EPSILON);
		}
	}

	@Test
	public void changesTheWeather() {
		build();
		ParticleMesh rain = weather.getWeather(EWeather.Rain);
		ParticleMesh snow = weather.getWeather(EWeather.Snow);
		// Only one weather's particles hang under the given root at a time; choosing another
		// detaches the first, and Sunny detaches both.
		env.setWeather(EWeather.Rain, root);
		assertSame(root, rain.getParent());
		assertNull(snow.getParent());
		env.setWeather(EWeather.Snow, root);
		assertSame(root, snow.getParent());
		assertNull(rain.getParent());
		frame("12.00");
		assertEquals(new Vector3f(10.0f, 52.0f, -5.0f), rain.getLocalTranslation());
		assertEquals(new Vector3f(10.0f, 52.0f, -5.0f), snow.getLocalTranslation());
		env.setWeather(EWeather.Sunny, root);
		assertNull(rain.getParent());
		assertNull(snow.getParent());
	}

	@Test
	public void choosesTheSkyShape() {
		build();
		assertTrue(env.getChild("UpperBaseSky") instanceof Dome);
		// The default sky is a dome, with no lower cloud dome.
		assertNull(env.getChild("LowerCloudDome"));
	}

	@Test
	public void sphereSkyAddsTheLowerClouds() {
		sky.setUseSphere(true);
		build();
		frame("5.00");
		// Setting sphere use before build switches the sky to a sphere and adds a lower cloud
		// dome, which blends like the upper parts.
		assertTrue(((Node) sky.getChild("Sky")).getChild(0) instanceof Sphere);
		assertEquals(0.5f, blend("LowerCloudDome"), EPSILON);
	}

	@Test
	public void keepsTheGamesSkyModel() {
		Box model = new Box("Model", new Vector3f(), 400.0f, 400.0f, 400.0f);
		sky.setSkyModel(model);
		build();
		frame("12.00");
		assertSame(model, env.getChild("Model"));
		// A sky model supplied by the game is kept as the same object, and its 400 extent is not
		// rescaled.
		assertEquals(Vector3f.UNIT_XYZ, model.getWorldScale());
		assertEquals(400.0f, ((BoundingBox) model.getWorldBound()).xExtent, EPSILON);
	}
}
