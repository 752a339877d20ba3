/*
 * Builds a rotating sky under a Sky node and cloud domes under a Cloud node, each textured so that
 * one constant alpha cross-fades a day image with a night image. initializeDetail picks the sky
 * shape (the supplied model first, otherwise a dome or an inward-facing sphere) and adds a lower,
 * upside-down cloud dome only in sphere mode. Radius, cycle, the sphere flag and the textures are
 * read only there, so their setters must run before it. updateDetail maps a time value with
 * hour-like bounds to that alpha and writes it into the night textures' blend colours, which the
 * combiners configured in setupTexture read.
 */
package com.lanrifen.component;

import com.lanrifen.Environment;
import com.lanrifen.component.enumn.ESkyPart;
import com.lanrifen.exception.MissingComponentException;
import com.lanrifen.unit.Component;
import com.lanrifen.unit.IComponent;
import com.jme.animation.SpatialTransformer;
import com.jme.bounding.BoundingBox;
import com.jme.image.Texture;
import com.jme.math.FastMath;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Controller;
import com.jme.scene.Geometry;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.shape.Dome;
import com.jme.scene.shape.Sphere;
import com.jme.scene.state.TextureState;
import com.jme.util.geom.BufferUtils;

/**
 * <code>SkyComponent</code>
 * 
 * <p>
 * Component associated with sky visualization.<br>
 * Rotate and blend like-skybox day / night to show sky atmosphere and clouds.
 * </p>
 * 
 */
public class SkyComponent extends Component {

	private static final long serialVersionUID = -4520990626382534563L;
	
	private Environment environment;
	
	/**
	 * Sky radius; the cloud domes use 0.8 of it, e.g. 400 for the default 500.
	 */
	private float radius = 500f;
	/**
	 * Length of one full sky turn in controller time; clouds turn once per cycle / 1.5, e.g. 400
	 * against 600 for the sky.
	 */
	private float cycle = 600f;
	/**
	 * Chooses sphere over dome when no model is set, and in every case decides whether the lower
	 * cloud dome is built and faded.
	 */
	private boolean sphere;
	
	/**
	 * Optional; when set it replaces the built dome or sphere and is re-centred, bounded and
	 * textured in place.
	 */
	private Geometry skyModel;
	private Texture daySky, nightSky;
	/**
	 * The two lower textures are needed only when sphere is true.
	 */
	private Texture upperDayCloud, upperNightCloud, lowerDayCloud, lowerNightCloud;
	
	
	public SkyComponent() {
		super(SkyComponent.class.toString());
	}
	
	@Override
	public boolean validate() throws MissingComponentException {
		return true;
	}
	
	@Override
	protected void initializeDetail() {
		Node sky = new Node("Sky");
		Node cloud = new Node("Cloud");
		this.attachChild(sky);
		this.attachChild(cloud);
		if (this.skyModel != null) {
			sky.attachChild(this.buildModelSky());
		} else if (!this.sphere) { // dome
			sky.attachChild(this.buildDomeSky());
		} else { // sphere
			sky.attachChild(this.buildSphereSky());
		}
		cloud.attachChild(this.buildUpperCloud());
		if (this.sphere) {
			cloud.attachChild(this.buildLowerCloud());
		}
	}

	private Spatial buildModelSky() {
		this.skyModel.setLocalTranslation(new Vector3f());
		this.skyModel.setModelBound(new BoundingBox());
		this.skyModel.updateModelBound();
		this.skyModel.setIsCollidable(false);
		this.setupRotation(this.cycle / 2f, this.cycle, this.skyModel);
		this.setupTexture(this.daySky, this.nightSky, this.skyModel);
		return this.skyModel;
	}
	
	private Spatial buildDomeSky() {
		Dome skyDome = new Dome("UpperBaseSky", null, 32, 32, this.radius, false);
		skyDome.setLocalTranslation(new Vector3f());
		skyDome.setModelBound(new BoundingBox());
		skyDome.updateModelBound();
		skyDome.setIsCollidable(false);
		this.setupRotation(this.cycle / 2f, this.cycle, skyDome);
		this.setupTexture(this.daySky, this.nightSky, skyDome);
		return skyDome;
	}
	
	private Spatial buildSphereSky() {
		Sphere skySphere = new Sphere("", 32, 32, this.radius);
		skySphere.setLocalTranslation(new Vector3f());
		skySphere.setModelBound(new BoundingBox());
		skySphere.updateModelBound();
		skySphere.setIsCollidable(false);
		// Normals to inside
		skySphere.getNormalBuffer().flip();
		float[] normals = new float[skySphere.getNormalBuffer().capacity()];
		skySphere.getNormalBuffer().get(normals);
		for (int i = 0; i < normals.length; i ++) {
			normals[i] *= -1f;
		}
		skySphere.setNormalBuffer(BufferUtils.createFloatBuffer(normals));
		this.setupRotation(this.cycle / 2f, this.cycle, skySphere);
		this.setupTexture(this.daySky, this.nightSky, skySphere);
		return skySphere;
	}	
	
	private Spatial buildUpperCloud() {
		Dome upperCloud = new Dome("UpperCloudDome", null, 32, 32, 0.8f * this.radius, false);
		upperCloud.setLocalTranslation(new Vector3f());
		upperCloud.setModelBound(new BoundingBox());
		upperCloud.updateModelBound();
		upperCloud.setIsCollidable(false);
		// Keyframes at cycle / 3 and cycle / 1.5 make the clouds turn faster than the sky.
		this.setupRotation(this.cycle / 3f, this.cycle / 1.5f, upperCloud);
		this.setupTexture(this.upperDayCloud, this.upperNightCloud, upperCloud);
		// Cloud domes take the Environment's alpha state; the sky geometry does not.
		upperCloud.setRenderState(this.environment.getAlphaState());
		return upperCloud;
	}
	
	private Spatial buildLowerCloud() {
		Dome lowerCloud = new Dome("LowerCloudDome", new Vector3f(0f, 0f, 0f), 32, 32, 0.8f * this.radius, false);
		lowerCloud.setModelBound(new BoundingBox());
		lowerCloud.updateModelBound();
		lowerCloud.setIsCollidable(false);
		Quaternion rotation = new Quaternion();
		// A half turn about X flips the dome upside down so it covers the lower half; unlike the
		// other parts it gets no rotation controller.
		rotation.fromAngleAxis(FastMath.PI, new Vector3f(1f, 0f, 0f));
		lowerCloud.setLocalRotation(rotation);
		this.setupTexture(this.lowerDayCloud, this.lowerNightCloud, lowerCloud);
		lowerCloud.setRenderState(this.environment.getAlphaState());
		return lowerCloud;
	}

	@Override
	protected void updateDetail(float time) {
		// Alpha 1 shows the day texture and 0 the night texture; it ramps up over [4,6] and down
		// over [16,18], so time 5 gives 0.5 and time 17 gives 1 - 1 / 2 = 0.5. The four branches
		// cover every non-NaN value.
		if (time >= 4.0f && time <= 6.0f) { // night to morning
			this.setAlpha((time - 4.0f) / 2.0f);
		} else if (time > 6.0f && time < 16.0f) { // morning to evening
			this.setAlpha(1.0f);
		} else if (time >= 16.0f && time <= 18.0f) { // evening to night
			this.setAlpha(1.0f - (time - 16.0f) / 2.0f);
		} else if (time > 18.0f || time < 4.0f) { //night
			this.setAlpha(0.0f);
		}
	}
	
	/*
	 * Set alpha value for blending texture
	 */
	private void setAlpha(float alpha) {
		// Only the night textures carry the constant colour read by the interpolate combiner, so
		// the day textures need no change; the lower cloud exists only in sphere mode.
		this.nightSky.getBlendColor().a = alpha;
		this.upperNightCloud.getBlendColor().a = alpha;
		if (this.sphere) {
			this.lowerNightCloud.getBlendColor().a = alpha;
		}
	}

	private void setupRotation(float half, float end, Spatial spatial) {
		// One-object transformer: keyframes at 0, half and end take the spatial through 0, π and
		// 2π about the vertical axis, and RT_WRAP restarts at 0 after end. Angles 0 and 2π give
		// the same orientation, so the keyframe at π is what makes the interpolation travel the
		// full turn.
		SpatialTransformer animator = new SpatialTransformer(1);
		animator.setObject(spatial, 0, -1);
		Quaternion startRot = new Quaternion();
		startRot.fromAngleAxis(0, new Vector3f(0f, 1f, 0f));
		animator.setRotation(0, 0, startRot);
		Quaternion midRot = new Quaternion();
		midRot.fromAngleAxis(FastMath.PI, new Vector3f(0f, -1f, 0f));
		animator.setRotation(0, half, midRot);
		Quaternion endRot = new Quaternion();
		endRot.fromAngleAxis(FastMath.PI * 2f, new Vector3f(0f, -1f, 0f));
		animator.setRotation(0, end, endRot);
		animator.setActive(true);	
		animator.setRepeatType(Controller.RT_WRAP);
		animator.interpolateMissing();
		spatial.addController(animator);
	}
	
	private void setupTexture(Texture dayTexture, Texture nightTexture, Geometry geometry) {
		// Setup texture combine
        TextureState texState = this.environment.getRenderer().createTextureState();
        geometry.setRenderState(texState);
        texState.setTexture(nightTexture, 0);
        texState.setTexture(dayTexture, 1);
        
        //TextureUnit0	
        nightTexture.setApply(Texture.ApplyMode.Combine);
        nightTexture.setCombineFuncRGB(Texture.CombinerFunctionRGB.Interpolate);
        nightTexture.setCombineSrc0RGB(Texture.CombinerSource.TextureUnit1);
        nightTexture.setCombineOp0RGB(Texture.CombinerOperandRGB.SourceColor);
        nightTexture.setCombineSrc1RGB(Texture.CombinerSource.CurrentTexture);
        nightTexture.setCombineOp1RGB(Texture.CombinerOperandRGB.SourceColor);
        nightTexture.setCombineSrc2RGB(Texture.CombinerSource.Constant);
        nightTexture.setCombineOp2RGB(Texture.CombinerOperandRGB.SourceAlpha);
        // Fresh constant colour per call; setAlpha later overwrites only its alpha.
        nightTexture.setBlendColor(new ColorRGBA());  	
        
        //TextureUnit1
        dayTexture.setApply(Texture.ApplyMode.Combine);
        // Multiplies unit 0's blended result by the primary colour; unit 1's own texel enters only
        // through unit 0's TextureUnit1 source.
        dayTexture.setCombineFuncRGB(Texture.CombinerFunctionRGB.Modulate);
        dayTexture.setCombineSrc0RGB(Texture.CombinerSource.Previous);
        dayTexture.setCombineOp0RGB(Texture.CombinerOperandRGB.SourceColor);
        dayTexture.setCombineSrc1RGB(Texture.CombinerSource.PrimaryColor);
        dayTexture.setCombineOp1RGB(Texture.CombinerOperandRGB.SourceColor);
        
        // Copy TextureUnit0 coordinate to TextureUnit1
        geometry.copyTextureCoordinates(0, 1, 1.0f);
	}

	@Override
	public void connect(IComponent otherComponent) {
		if (otherComponent instanceof Environment) {
			// Other component types are ignored.
			this.environment = (Environment)otherComponent;
		}		
	}
	
	public void setSkyModel(Geometry model) {
		this.skyModel = model;
	}
	
	public void setSkyRadius(float radius) {
		this.radius = radius;
	}
	
	public void setRotationCycle(float cycle) {
		this.cycle = cycle;
	}
	
	public void setUseSphere(boolean value) {
		this.sphere = value;
	}
	
	public void setTexture(ESkyPart skyPart, Texture texture) {
		// A null skyPart throws NullPointerException from the switch; values not listed here are
		// ignored.
		switch (skyPart) {
			case DaySky:
				this.daySky = texture;
				break;
			case NightSky:
				this.nightSky = texture;				
				break;
			case UpperDayCloud:
				this.upperDayCloud = texture;
				break;
			case UpperNightCloud:
				this.upperNightCloud =  texture;
				break;
			case LowerDayCloud:
				this.lowerDayCloud = texture;			
				break;
			case LowerNightCloud:
				this.lowerNightCloud = texture;
				break;
		}	
	}
	
	public float getSkyRadius() {
		return this.radius;
	}
	
}
