/*
 * Builds a lens flare, a bloom render pass and a linear fog state from the connected Environment's
 * renderer, then retunes flare intensity and fog colour on each update from a time value compared
 * against hour-like bounds. connect must supply the Environment and setFlareTextures the flare
 * images before initializeDetail runs, because the build steps dereference both. updateDetail
 * writes into the fog state's own colour object through a scratch array, so a FogState obtained
 * from getFogState changes in place.
 */
package com.lanrifen.component;

import com.lanrifen.Environment;
import com.lanrifen.exception.MissingComponentException;
import com.lanrifen.unit.Component;
import com.lanrifen.unit.IComponent;
import com.jme.image.Texture;
import com.jme.scene.state.FogState;
import com.jme.scene.state.TextureState;
import com.jmex.effects.LensFlare;
import com.jmex.effects.LensFlareFactory;
import com.jmex.effects.glsl.BloomRenderPass;

/**
 * <code>EffectComponent</code>
 * 
 * <p>
 * Component associated with visual effect.<br>
 * Building and updating (over time) fog, lensflare and blooming state.
 * </p>
 * 
 */
public class EffectComponent extends Component {

	private static final long serialVersionUID = -7128023334924574094L;

	/**
	 * Source of the renderer and camera for every build step; stays null until connect is given an
	 * Environment.
	 */
	private Environment environment;
	
	/**
	 * RGBA colours for the three fog phases; updateFogColor blends between them channel by
	 * channel, alpha included.
	 */
	private final float[] dayFogColor = new float[] { 0.6f, 0.6f, 0.6f, 0.02f };	
	private final float[] nightFogColor = new float[] { 0.13725f, 0.24805f, 0.40980f, 0.05f };
	private final float[] dawnFogColor = new float[] { 0.63430f, 0.52980f, 0.40000f, 0.02f };
	
	private LensFlare lensflare;
	private BloomRenderPass bloom;
	private FogState fog;
	private Texture[] flareTextures;	
	
	/**
	 * Scratch RGBA buffer filled by updateFogColor and copied out by setFogColor, reused so no
	 * array is allocated per update.
	 */
	private final float[] tempColor = new float[4];
	
	public EffectComponent() {
		super(EffectComponent.class.toString());
	}

	@Override
	public boolean validate() throws MissingComponentException {
		// Performs no checks and always reports valid.
		return true;
	}
	
	@Override
	protected void initializeDetail() {
		// buildLensFlare reads flareTextures.length, so a missing texture array throws
		// NullPointerException here.
		this.buildLensFlare();
		this.buildBlooming();
		this.buildFogState();
	}
	
	private void buildLensFlare() {
		// One enabled texture state per flare texture, in array order, handed to the factory as
		// the flare's images.
		TextureState[] texStates = new TextureState[this.flareTextures.length];
		for (int i = 0; i < this.flareTextures.length; i++) {
			texStates[i] = this.environment.getRenderer().createTextureState();
			texStates[i].setTexture(this.flareTextures[i]);
			texStates[i].setEnabled(true);
		}
		this.lensflare = LensFlareFactory.createBasicLensFlare("LensFlareEffect", texStates);
		// Starts dark; the first updateDetail sets the real intensity.
		this.lensflare.setIntensity(0.0f);
	}
	
	private void buildBlooming() {
		this.bloom = new BloomRenderPass(this.environment.getRenderer().getCamera(), 5);
		this.bloom.setUseCurrentScene(true);		
		this.bloom.setBlurIntensityMultiplier(0.9f);
		this.bloom.setBlurSize(0.02f);
	}

	private void buildFogState() {
		this.fog = this.environment.getRenderer().createFogState();
		this.fog.setDensity(0.00001f);
		this.fog.setDensityFunction(FogState.DensityFunction.Linear);		 
		this.fog.setQuality(FogState.Quality.PerVertex);
		// Fog begins at 20% of the far plane and is full at the far plane: a far distance of 1000
		// gives start 200 and end 1000.
		this.fog.setStart(0.2f * this.environment.getRenderer().getCamera().getFrustumFar());
		this.fog.setEnd(this.environment.getRenderer().getCamera().getFrustumFar());
		this.fog.setEnabled(true);
	}

	@Override
	protected void updateDetail(float time) {
		this.updateLensFlare(time);
		this.updateFogColor(time);
	}
	
	private void updateLensFlare(float time) {
		// Linear ramp from 0 to 1 over [8,12) and back down over [12,16); time 10 gives (10 - 8) /
		// 4 = 0.5 and time 14 gives 1 - 2 / 4 = 0.5. The three branches cover every non-NaN value.
		if (time >= 8.0f && time < 12.0f) { // morning
			this.lensflare.setIntensity((time - 8.0f) / 4.0f);
		} else if (time >= 12.0f && time < 16.0f) { // evening
			this.lensflare.setIntensity(1.0f - (time - 12.0f) / 4.0f);
		} else if (time >= 16.0f || time < 8.0f) { // night
			this.lensflare.setIntensity(0.0f);
		}
	}
	
	private void updateFogColor(float time) {	
		// Six bands cover every non-NaN time: fixed day colour on (8,16], fixed night colour above
		// 20 or at most 4, and two-hour linear blends through dawn between them. Band edges meet,
		// so the colour is continuous; at time 6 the night-to-dawn blend already yields dawn. For
		// time 7 the red channel is 0.6343 + (0.6 - 0.6343) * 0.5 = 0.61715.
		if (time > 6.0f && time <= 8.0f) { // dawn to day		
			for (int i = 0; i < this.tempColor.length; i++) {
				this.tempColor[i] = dawnFogColor[i] + ((dayFogColor[i] - dawnFogColor[i]) * (time - 6.0f) / 2.0f);
			}			
			this.setFogColor();
		} else if (time > 8.0f && time <= 16.0f) { // day
			for (int i = 0; i < this.tempColor.length; i++) {
				this.tempColor[i] = dayFogColor[i];
			}			
			this.setFogColor();			
		} else if (time > 16.0f && time <= 18.0f) { // day to dawn
			for (int i = 0; i < this.tempColor.length; i++) {
				this.tempColor[i] = dayFogColor[i] + ((dawnFogColor[i] - dayFogColor[i]) * (time - 16.0f) / 2.0f);
			}			
			this.setFogColor();
		} else if (time > 18.0f && time <= 20.0f) { // dawn to night		
			for (int i = 0; i < this.tempColor.length; i++) {
				this.tempColor[i] = dawnFogColor[i] + ((nightFogColor[i] - dawnFogColor[i]) * (time - 18.0f) / 2.0f);
			}			
			this.setFogColor();		
		} else if (time > 20.0f || time <= 4.0f) { // night
			for (int i = 0; i < this.tempColor.length; i++) {
				this.tempColor[i] = nightFogColor[i];
			}
			this.setFogColor();			
		} else if (time > 4.0f && time <= 6.0f) { // night to dawn
			for (int i = 0; i < this.tempColor.length; i++) {
				this.tempColor[i] = nightFogColor[i] + ((dawnFogColor[i] - nightFogColor[i]) * (time - 4.0f) / 2.0f);
			}
			this.setFogColor();
		}
	}
	
	private void setFogColor() {
		// Writes into the colour object held by the fog state, so no setter call is needed; clamp
		// keeps each channel within [0,1].
		this.fog.getColor().r = this.tempColor[0];
		this.fog.getColor().g = this.tempColor[1];
		this.fog.getColor().b = this.tempColor[2];
		this.fog.getColor().a = this.tempColor[3];
		this.fog.getColor().clamp();
	}

	@Override
	public void connect(IComponent otherComponent) {
		// Any other component type is ignored.
		if (otherComponent instanceof Environment) {
			this.environment = (Environment)otherComponent;
		}	
	}
	
	/**
	 * The bloom and fog setters act on objects created by initializeDetail and throw
	 * NullPointerException if called before it.
	 */
	public void setBloomIntensity(float intensity) {
		this.bloom.setBlurIntensityMultiplier(intensity);
	}
		
	public void setFlareTextures(Texture[] textures) {
		// Stored by reference and read only by buildLensFlare, so it must be set before
		// initialization; later changes do not rebuild the flare.
		this.flareTextures = textures;
	}

	public void setBloomingEnabled(boolean value) {
		this.bloom.setEnabled(value);
	}
	
	public void setFogStateEnabled(boolean value) {
		this.fog.setEnabled(value);
	}
	
	public LensFlare getLensFlare() {
		return this.lensflare;
	}
	
	public BloomRenderPass getBlooming() {
		return this.bloom;
	}
	
	public FogState getFogState() {
		return this.fog;
	}
	
}
