/*
 * Builds two particle meshes, rain and snow, that emit downward from a flat disc, share one
 * read-only depth state and the Environment's alpha state, and differ in forces, spread, speed,
 * lifetime and fade. initializeDetail needs the Environment connected and reads both textures, so
 * connect and the texture setters must come first. updateDetail keeps both emitters centred above
 * the camera on each update. getWeather hands out the meshes; this class never attaches them to a
 * scene node itself.
 */
package com.lanrifen.component;

import com.lanrifen.Environment;
import com.lanrifen.component.enumn.EWeather;
import com.lanrifen.exception.MissingComponentException;
import com.lanrifen.unit.Component;
import com.lanrifen.unit.IComponent;
import com.jme.image.Texture;
import com.jme.math.FastMath;
import com.jme.math.Ring;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Controller;
import com.jme.scene.state.TextureState;
import com.jme.scene.state.ZBufferState;
import com.jmex.effects.particles.ParticleFactory;
import com.jmex.effects.particles.ParticleMesh;
import com.jmex.effects.particles.ParticleSystem;
import com.jmex.effects.particles.SimpleParticleInfluenceFactory;

/**
 * <code>WeatherComponent</code>
 * 
 * <p>
 * Component associated with weather effect (rain, snow) of this environment.<br>
 * Using jmex particle for production effect.
 * </p>
 * 
 */
public class WeatherComponent extends Component {

	private static final long serialVersionUID = 2552001957646997200L;

	private Environment environment;
	
	/**
	 * Radius of the emission disc; also sets the emitter height, half this value above the camera.
	 */
	private final float radius = 100.0f;

	/**
	 * Depth testing stays on but writes are off, so particles are still hidden by nearer depth
	 * without writing their own.
	 */
	private ZBufferState zState;
	private Texture rainTexture;
	private Texture snowTexture;
	
	private ParticleMesh rainParticles;
	private ParticleMesh snowParticles;
	
	/**
	 * Scratch vector reused by updateDetail so no vector is allocated per update.
	 */
	private final Vector3f tempLocation = new Vector3f();	
	
	public WeatherComponent() {
		super(WeatherComponent.class.toString());
	}

	@Override
	public boolean validate() throws MissingComponentException {
		return true;
	}

	@Override
	protected void initializeDetail() {
		this.buildZBufferState();
		// Disc in the XZ plane around the origin with inner radius 0 and outer radius 100; both
		// effects share this one Ring.
		Ring ring = new Ring(new Vector3f(0f, 0f, 0f), Vector3f.UNIT_Y, 0, this.radius);
		this.buildRainEffect(ring);
		this.buildSnowEffect(ring);
	}
	
	private void buildZBufferState() {
		this.zState = this.environment.getRenderer().createZBufferState();
		this.zState.setEnabled(true);
		this.zState.setWritable(false);
	}
	
	private void buildRainEffect(Ring ring) {
		this.rainParticles = ParticleFactory.buildParticles("RainParticles", 1200, ParticleSystem.ParticleType.Quad);
		this.rainParticles.setGeometry(ring);
		TextureState texState = this.environment.getRenderer().createTextureState();
		texState.setTexture(this.rainTexture);
		this.rainParticles.setRenderState(texState);
		this.rainParticles.setRenderState(this.environment.getAlphaState());
		this.rainParticles.setRenderState(this.zState);
		// Applies the three render states just set to the mesh.
		this.rainParticles.updateRenderState();
		this.rainParticles.addInfluence(SimpleParticleInfluenceFactory.createBasicGravity(new Vector3f(0.0f, -3.0f, 0.0f), false));
		// Gravity pulls straight down and the wind adds a diagonal drift along X and -Z.
		this.rainParticles.addInfluence(SimpleParticleInfluenceFactory.createBasicWind(5.0f, new Vector3f( 0.2f, 0.0f, -0.2f), true, true));	
		this.rainParticles.setEmissionDirection(new Vector3f(0.0f, -1.0f, 0.0f));
		// Zero spread: each rain particle leaves along the straight-down emission direction.
		this.rainParticles.setMaximumAngle(0.0f);
		this.rainParticles.setMinimumAngle(0.0f);
		this.rainParticles.getParticleController().setSpeed(0.25f);
		this.rainParticles.setMinimumLifeTime(1000.0f);
		this.rainParticles.setMaximumLifeTime(2000.0f);
		this.rainParticles.setStartSize(0.5f);
		this.rainParticles.setEndSize(0.5f);
		this.rainParticles.setStartColor(ColorRGBA.white);
		this.rainParticles.setEndColor(ColorRGBA.gray);
		this.rainParticles.setReleaseRate(1200);
		this.rainParticles.setReleaseVariance(0);
		this.rainParticles.setInitialVelocity(0.3f);		
		this.rainParticles.setRotateWithScene(true);
		this.rainParticles.getParticleController().setControlFlow(true);
		this.rainParticles.getParticleController().setRepeatType(Controller.RT_WRAP);
		this.rainParticles.getParticleController().setActive(true);
		this.rainParticles.forceRespawn();
	}

	private void buildSnowEffect(Ring ring) {
		this.snowParticles = ParticleFactory.buildParticles("SnowParticles", 1200, ParticleSystem.ParticleType.Quad);
		this.snowParticles.setGeometry(ring);
		TextureState texState = this.environment.getRenderer().createTextureState();
		texState.setTexture(this.snowTexture);
		this.snowParticles.setRenderState(texState);
		this.snowParticles.setRenderState(this.environment.getAlphaState());
		this.snowParticles.setRenderState(this.zState);
		this.snowParticles.updateRenderState();
		this.snowParticles.addInfluence(SimpleParticleInfluenceFactory.createBasicGravity(new Vector3f(0.0f, -2.0f, 0.0f), false));
		// Compared with rain, snow has weaker gravity, added drag, a slower controller and a
		// longer life, so it drifts down more slowly.
		this.snowParticles.addInfluence(SimpleParticleInfluenceFactory.createBasicDrag(25.0f));
		this.snowParticles.addInfluence(SimpleParticleInfluenceFactory.createBasicWind(5.0f, new Vector3f( 0.2f, 0.0f, -0.2f), true, true));	
		this.snowParticles.setEmissionDirection(new Vector3f(0.0f, -1.0f, 0.0f));
		// Up to a quarter turn of spread around the downward direction scatters flakes sideways.
		this.snowParticles.setMaximumAngle(FastMath.HALF_PI);
		this.snowParticles.setMinimumAngle(0.0f);
		this.snowParticles.getParticleController().setSpeed(0.10f);
		this.snowParticles.setMinimumLifeTime(2000.0f);
		this.snowParticles.setMaximumLifeTime(3000.0f);
		this.snowParticles.setStartSize(0.5f);
		this.snowParticles.setEndSize(0.5f);
		this.snowParticles.setStartColor(new ColorRGBA(1.0f, 1.0f, 1.0f, 1.0f));
		// End alpha 0.2 fades flakes toward transparency over their life, where rain only darkens
		// from white to gray.
		this.snowParticles.setEndColor(new ColorRGBA(1.0f, 1.0f, 1.0f, 0.2f));
		this.snowParticles.setReleaseRate(1200);
		this.snowParticles.setReleaseVariance(0);
		this.snowParticles.setInitialVelocity(0.2f);		
		this.snowParticles.setRotateWithScene(true);
		this.snowParticles.getParticleController().setControlFlow(true);
		this.snowParticles.getParticleController().setRepeatType(Controller.RT_WRAP);
		this.snowParticles.getParticleController().setActive(true);
		this.snowParticles.forceRespawn();
	}

	@Override
	protected void updateDetail(float time) {
		// Copies the camera location, then raises both emitters radius * 0.5 above it: a camera at
		// (10, 2, -5) puts them at (10, 52, -5). The time argument is unused.
		this.tempLocation.set(this.environment.getRenderer().getCamera().getLocation());
		this.snowParticles.setLocalTranslation(this.tempLocation.x, this.tempLocation.y + this.radius * 0.5f, this.tempLocation.z);
		this.rainParticles.setLocalTranslation(this.tempLocation.x, this.tempLocation.y + this.radius * 0.5f, this.tempLocation.z);
	}

	@Override
	public void connect(IComponent otherComponent) {
		// Other component types are ignored.
		if (otherComponent instanceof Environment) {
			this.environment = (Environment)otherComponent;
		}	
	}
	
	/**
	 * Read only by initializeDetail; setting it later does not change the built mesh.
	 */
	public void setRainTexture(Texture texture) {
		this.rainTexture = texture;
	}
	
	public void setSnowTexture(Texture texture) {
		this.snowTexture = texture;
	}
	
	public ParticleMesh getWeather(EWeather weather) {
		// Returns null for any weather value other than Rain or Snow; a null argument throws
		// NullPointerException from the switch.
		switch (weather) {
			case Rain:
				return this.rainParticles;
			case Snow:
				return this.snowParticles;
		}
		return null;
	}
	
}
