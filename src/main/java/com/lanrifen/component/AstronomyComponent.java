/*
 * Builds a sun and a moon on opposite sides of a node that a SpatialTransformer spins once around
 * the Z axis per day, gives each a directional light in one shared LightState, and places a star
 * box inside their path. Each update takes a time in hours, aims the lights from the sun's
 * position, blends the sun and moon colours through three-hour bands, sums them into the global
 * ambient and fades the stars in at night. The environment and sky must arrive through connect,
 * and the length, colours and textures through the setters, before initialization, because
 * building reads them. An effect component is optional and adds bloom and a lens flare.
 */
package com.lanrifen.component;

import com.lanrifen.Environment;
import com.lanrifen.exception.MissingComponentException;
import com.lanrifen.unit.Component;
import com.lanrifen.unit.IComponent;
import com.jme.animation.SpatialTransformer;
import com.jme.bounding.BoundingBox;
import com.jme.image.Texture;
import com.jme.light.DirectionalLight;
import com.jme.math.FastMath;
import com.jme.math.Quaternion;
import com.jme.math.Vector3f;
import com.jme.renderer.ColorRGBA;
import com.jme.scene.Controller;
import com.jme.scene.Node;
import com.jme.scene.Skybox;
import com.jme.scene.Spatial;
import com.jme.scene.shape.Quad;
import com.jme.scene.state.LightState;
import com.jme.scene.state.TextureState;

/**
 * <code>AstronomyComponent</code> 
 * <p>
 * 天体组件，太阳与月亮以及星空均归此类管理
 * </p>
 * @see com.jme.image.Texture
 * @see com.jme.light.DirectionalLight
 * @see com.jme.math.Quaternion
 * @see com.jme.math.Vector3f
 * @see com.jme.scene.Node
 * @see com.jme.scene.shape.Quad
 * @see com.lanrifen.unit.Component
 * @see com.lanrifen.Environment
 * @see com.lanrifen.component.SkyComponent
 */

public class AstronomyComponent extends Component
{
	private static final long serialVersionUID = 1391808708958114187L;
	private Environment environment;
	private SkyComponent sky;
	private EffectComponent effect;//光效组件，可为空，存在时作用于日月
	/**
	 * In the animation's own time units: the keyframes put noon at half of it, and Environment
	 * divides by it to get hours, so it must be set and non-zero before initialization.
	 */
	private float length;//昼夜长度
	/**
	 * Sun colour reached at 6 and 18 hours. The sun blends from it to full white in the morning
	 * and down to 0.5 in the evening, alpha included.
	 */
	private float[] dColor = new float[4];//黎明颜色RGBA
	/**
	 * Also read once when the moonlight is built, so setMoonColor must be called before
	 * initialization.
	 */
	private float[] mColor = new float[4];//月亮颜色RGBA
	private LightState lightState;//天体全局灯光
	/**
	 * Its current time is what Environment reads and writes to express the clock.
	 */
	private SpatialTransformer animator;//存储天体动画的变换触发器
	private Texture[] starTextures;//星空贴图
	private Skybox stars;//星空盒
	private Texture sunTexture;//太阳贴图
	private Node sun;
	private DirectionalLight sunlight;//太阳光
	private Texture moonTexture;//月亮贴图
	private DirectionalLight moonlight;//月光
		
	//复用的临时变量，避免反复创建
	private final Vector3f tempDirection = new Vector3f();
	/**
	 * Filled in turn by the sun, moon and ambient steps, each writing all four entries before
	 * setColor copies them out, so one array serves all three.
	 */
	private final float[] tempColor = new float[4];
	/**
	 * Starts white as the initial global ambient, then is rewritten in place on every update and
	 * handed to setGlobalAmbient again.
	 */
	private final ColorRGBA tempAmbient = new ColorRGBA(1.0f, 1.0f, 1.0f, 1.0f);
	
	public AstronomyComponent()
	{
		super(AstronomyComponent.class.toString());
	}
	
	@Override
	public boolean validate() throws MissingComponentException
	{
		// Only the sky is checked; the environment link is not, although building needs both.
		if (sky == null)
			throw new MissingComponentException(SkyComponent.class.toString());
		return true;
	}
	
	@Override
	protected void initializeDetail()
	{
		// The sun and moon go under this separate node so the animation turns them without moving
		// the star box, which is attached directly to this component.
		Node node = new Node("Animated");
		setLocalTranslation(new Vector3f());//默认在天空的中心
		buildAstronomyLight();//建立天体全局灯光
		node.attachChild(buildSun());//建立太阳节点
		// Both lights attach to lightState, so buildAstronomyLight has to run before them.
		buildSunlight();//建立太阳灯光
		node.attachChild(buildMoon());//建立月亮节点
		buildMoonlight();//建立月亮灯光
		attachChild(buildStars());//建立星空
		buildAstronomyAnim(node);//也就是上面的叫做animated的节点
		attachChild(node);
	}
	
	//建立全局天体灯光
	private void buildAstronomyLight()
	{
		lightState = environment.getRenderer().createLightState();
		lightState.setGlobalAmbient(tempAmbient);//默认具有的环境光
		lightState.setTwoSidedLighting(true);
	}
	
	//建立太阳节点
	private Node buildSun()
	{
		sun = new Node("Sun");
		// At time zero the animation's rotation is zero, which is midnight, so the sun starts
		// below the centre and the moon at the mirrored point above it.
		sun.setLocalTranslation(new Vector3f(0.0f, -0.9f * sky.getSkyRadius(), 0.0f));//默认在下方
		// A third of the sky radius wide, and turned a quarter turn about X below so it lies flat
		// and faces along the radius.
		Quad sunQuad = new Quad("SunQuad", sky.getSkyRadius() / 3.0f, sky.getSkyRadius() / 3.0f);
		sunQuad.setModelBound(new BoundingBox());
		sunQuad.updateModelBound();
		sunQuad.setLocalTranslation(new Vector3f(0.0f, 0.0f, 0.0f));
		TextureState textureState = environment.getRenderer().createTextureState();
		textureState.setTexture(sunTexture);
		sunQuad.setRenderState(textureState);//纹理以及透明状态
		sunQuad.setRenderState(environment.getAlphaState());
		Quaternion rotation = new Quaternion();
		rotation.fromAngleAxis(FastMath.HALF_PI, new Vector3f(1.0f, 0.0f, 0.0f));
		sunQuad.setLocalRotation(rotation);
		sunQuad.setLightCombineMode(LightCombineMode.Off);//不受光照影响
		// Bloom and the lens flare are added only when an effect component was connected before
		// initialization.
		if (effect != null)
			effect.getBlooming().add(sunQuad);//加入到效果之中以产生光晕
		sun.attachChild(sunQuad);
		if (effect != null)
			sun.attachChild(effect.getLensFlare());//幻光的节点
		return sun;
	}
	
	//建立太阳灯光
	private void buildSunlight()
	{
		sunlight = new DirectionalLight();
		sunlight.setEnabled(true);
		// Stays black until the first update sets a colour from the time of day.
		sunlight.setDiffuse(new ColorRGBA(0.0f, 0.0f, 0.0f, 0.0f));//默认黑暗
		sunlight.setAttenuate(false);
		sunlight.setShadowCaster(true);
		lightState.attach(sunlight);
	}
	
	//建立月亮节点
	private Node buildMoon()
	{
		Node moon = new Node("Moon");
		moon.setLocalTranslation(new Vector3f(0.0f, 0.9f * sky.getSkyRadius(), 0.0f));
		// An eighth of the sky radius, smaller than the sun's third.
		Quad moonQuad = new Quad("MoonQuad", sky.getSkyRadius() / 8.0f, sky.getSkyRadius() / 8.0f);
		moonQuad.setModelBound(new BoundingBox());
		moonQuad.updateModelBound();
		moonQuad.setLocalTranslation(new Vector3f(0.0f, 0.0f, 0.0f));
		TextureState textureState = environment.getRenderer().createTextureState();
		textureState.setTexture(moonTexture);
		moonQuad.setRenderState(textureState);
		moonQuad.setRenderState(environment.getAlphaState());
		Quaternion rotation = new Quaternion();
		rotation.fromAngleAxis(FastMath.HALF_PI, new Vector3f(1.0f, 0.0f, 0.0f));
		moonQuad.setLocalRotation(rotation);
		moonQuad.setLightCombineMode(LightCombineMode.Off);
		if (effect != null)
			effect.getBlooming().add(moonQuad);
		moon.attachChild(moonQuad);
		return moon;
	}
	
	//建立月亮灯光
	private void buildMoonlight()
	{
		moonlight = new DirectionalLight();
		moonlight.setEnabled(true);
		// Copies the moon colour at build time, so it must already be set.
		moonlight.setDiffuse(new ColorRGBA(mColor[0], mColor[1], mColor[2], mColor[3]));
		moonlight.setAttenuate(false);
		moonlight.setShadowCaster(true);
		lightState.attach(moonlight);
	}
	
	//建立星空
	private Spatial buildStars()
	{
		// 0.7 of the sky radius keeps the star box inside the 0.9 radius on which the sun and moon
		// circle.
		float extent = 0.7f * sky.getSkyRadius();
		stars = new Skybox("StarBox", extent, extent, extent);
		stars.setLocalTranslation(new Vector3f(0.0f, 0.0f, 0.0f));
		// starTextures must hold at least six textures, in the order up, north, east, south, west,
		// down.
		stars.setTexture(Skybox.Face.Up, starTextures[0]);
		stars.setTexture(Skybox.Face.North, starTextures[1]);
		stars.setTexture(Skybox.Face.East, starTextures[2]);
		stars.setTexture(Skybox.Face.South, starTextures[3]);
		stars.setTexture(Skybox.Face.West, starTextures[4]);
		stars.setTexture(Skybox.Face.Down, starTextures[5]);
		// The down face gets a fully transparent default colour and setStarAlpha never changes it,
		// so only the five upper faces fade in.
		stars.getFace(Skybox.Face.Down).setDefaultColor(new ColorRGBA(0.0f, 0.0f, 0.0f, 0.0f));
		stars.setRenderState(environment.getAlphaState());//使用全局透明状态
		stars.updateRenderState();
		return stars;
	}
	
	/**
	 * 建立天体动画，天体组件管理
	 * 包含太阳与月亮的日间运动
	 */
	private void buildAstronomyAnim(Node node)
	{
		// One object slot, index 0, with -1 as the parent index meaning no parent.
		animator = new SpatialTransformer(1);//要将天体放进去，所以只有一个obeject
		animator.setObject(node, 0, -1);//无父对象
		//初始状态为半夜，绕Z轴旋转，半夜-正午-半夜
		Quaternion midNight = new Quaternion();
		midNight.fromAngleAxis(0, new Vector3f(0, 0, 1));
		animator.setRotation(0, 0, midNight);
		Quaternion noon = new Quaternion();
		noon.fromAngleAxis(FastMath.PI, new Vector3f(0, 0, 1));
		// Keyframes at 0, half and the full length rotate by 0, PI and 2PI. This carries the sun
		// from -0.9R up to +0.9R at noon and back by the end of the day, and RT_WRAP restarts the
		// cycle after that.
		animator.setRotation(0, length / 2, noon);
		Quaternion finalMidNight = new Quaternion();
		finalMidNight.fromAngleAxis(FastMath.TWO_PI, new Vector3f(0, 0, 1));
		animator.setRotation(0, length, finalMidNight);
		animator.setActive(true);
		animator.setRepeatType(Controller.RT_WRAP);
		animator.interpolateMissing();
		node.addController(animator);
	}
	
	@Override
	protected void updateDetail(float time)
	{
		updateLightDirection();//更新光照方向
		updateSunLightColor(time);//更新日光颜色
		updateMoonLightColor(time);//更新月光颜色
		// Must run after the two colour steps, because it reads the diffuse colours they have just
		// written.
		updateAmbientColor();//更新环境光颜色
		updateStarEffect(time);//星夜效果
	}
	
	//根据太阳位置更新日光与月光方向
	private void updateLightDirection()
	{
		// Points from the sun's world position toward this component's centre, so sunlight comes
		// from where the sun is drawn. The moon sits opposite, so its light uses the negated
		// vector.
		tempDirection.set(getWorldTranslation());
		tempDirection.subtractLocal(sun.getWorldTranslation());
		tempDirection.normalizeLocal();
		sunlight.setDirection(tempDirection);
		moonlight.setDirection(tempDirection.negate());
	}
	
	private void updateSunLightColor(float time)
	{
		// Each band blends over three hours: 3–6 from 0.5 to the dawn colour, 6–9 up to white,
		// 9–15 white, 15–18 back to dawn, 18–21 down to 0.5, and 0.5 from 21 to 3. Example: at
		// 7.5, a dawn red of 0.8 becomes 0.8 + 0.2 * 1.5 / 3 = 0.9.
		if (time >= 6 && time < 9)//日出渐亮
			for (int i = 0; i < tempColor.length; i++)
				tempColor[i] = dColor[i] + (1.0f - dColor[i]) * (time - 6) / 3;
		else if (time >= 9 && time < 15)//白天全亮
			for (int i = 0; i < tempColor.length; i++)
				tempColor[i] = 1.0f;
		else if (time >= 15 && time < 18)//午后过渡到黎明色
			for (int i = 0; i < tempColor.length; i++)
				tempColor[i] = 1.0f + (dColor[i] - 1.0f) * (time - 15) / 3;
		else if (time >= 18 && time < 21)//黄昏渐暗
			for (int i = 0; i < tempColor.length; i++)
				tempColor[i] = dColor[i] + (0.5f - dColor[i]) * (time - 18) / 3;
		else if (time >= 21 || time < 3)//半夜保持微弱光照
			for (int i = 0; i < tempColor.length; i++)
				tempColor[i] = 0.5f;
		else if (time >= 3 && time < 6)//黎明稍微有点亮
			for (int i = 0; i < tempColor.length; i++)
				tempColor[i] = 0.5f + (dColor[i] - 0.5f) * (time - 3) / 3;
		else
			return;
		// The bands above cover every value except NaN, which alone skips this. The result is
		// written into the colour object returned by getDiffuse.
		setColor(sunlight.getDiffuse());//设置颜色
	}
	
	private void updateMoonLightColor(float time)
	{
		// Moon bands: 6–9 from the moon colour to 0.5, 9–15 at 0.5, 15–18 back to the moon colour,
		// then held from 18 to 6. Example: at 16.5, a moon blue of 0.8 gives 0.5 + 0.3 * 0.5 =
		// 0.65.
		if (time >= 6 && time < 9)//渐变到白天值
			for (int i = 0; i < tempColor.length; i++)
				tempColor[i] = mColor[i] + (0.5f - mColor[i]) * (time - 6) / 3;
		else if (time >= 9 && time < 15)//白天保持
			for (int i = 0; i < tempColor.length; i++)
				tempColor[i] = 0.5f;
		else if (time >= 15 && time < 18)//渐变到月光颜色
			for (int i = 0; i < tempColor.length; i++)
				tempColor[i] = 0.5f + (mColor[i] - 0.5f) * (time - 15) / 3;
		else if (time >= 18 || time < 6)//保持
			for (int i = 0; i < tempColor.length; i++)
				tempColor[i] = mColor[i];
		else
			return;
		setColor(moonlight.getDiffuse());//设置颜色
	}
	
	//更新环境光颜色
	private void updateAmbientColor()
	{
		// The sum of both lights, clamped by setColor: at noon 1 + 0.5 caps at 1, while at
		// midnight a sun red of 0.5 plus a moon red of 0.2 gives 0.7. Alpha is fixed at 1.
		tempColor[0] = sunlight.getDiffuse().r + moonlight.getDiffuse().r;
		tempColor[1] = sunlight.getDiffuse().g + moonlight.getDiffuse().g;
		tempColor[2] = sunlight.getDiffuse().b + moonlight.getDiffuse().b;
		tempColor[3] = 1.0f;
		setColor(tempAmbient);
		lightState.setGlobalAmbient(tempAmbient);
	}
	
	//更新星夜效果
	private void updateStarEffect(float time)
	{
		// Stars fade in from 20 to 24 and out from 0 to 4: at 22 alpha is (22 - 20) / 4 = 0.5, at
		// 1 it is 0.75, and every other time gives 0.
		if (time >= 20 && time < 24)//星夜逐渐生成
			setStarAlpha((time - 20) / 4);
		else if (time >= 0 && time < 4)//星夜消逝
			setStarAlpha((1 - (time - 0) / 4));
		else if (time >= 4 || time < 20)//透明天空
			setStarAlpha(0);
	}
	
	//将临时颜色数组的四个值写入颜色并截断到有效范围
	private void setColor(ColorRGBA color)
	{
		color.r = tempColor[0];
		color.g = tempColor[1];
		color.b = tempColor[2];
		color.a = tempColor[3];
		// Keeps each channel between 0 and 1, so summed or extrapolated values cannot go past full
		// intensity.
		color.clamp();
	}
	
	//设置星夜特效
	private void setStarAlpha(float alpha)
	{
		// Only the default colour alpha changes, and the down face is left transparent.
		stars.getFace(Skybox.Face.Up).getDefaultColor().a = alpha;
		stars.getFace(Skybox.Face.North).getDefaultColor().a = alpha;
		stars.getFace(Skybox.Face.East).getDefaultColor().a = alpha;
		stars.getFace(Skybox.Face.South).getDefaultColor().a = alpha;
		stars.getFace(Skybox.Face.West).getDefaultColor().a = alpha;
	}
	
	@Override
	public void connect(IComponent component)
	{
		// Environment.connect calls this with the environment. The caller must pass the sky and
		// any effect here before initialization, and other component types are ignored.
		if (component instanceof Environment)
			environment = (Environment)component;
		else if (component instanceof SkyComponent)
			sky = (SkyComponent)component;
		else if (component instanceof EffectComponent)
			effect = (EffectComponent)component;
	}
	
	//****************************Setter*****************************//
	public void setLengthOfDar(float length)
	{
		// Read when the keyframes are built, so a later change alters the clock conversion in
		// Environment but not the animation itself.
		this.length = length;
	}
	
	public void setDawnColor(ColorRGBA color)
	{
		// Copied channel by channel, so later changes to the passed colour have no effect.
		dColor[0] = color.r;
		dColor[1] = color.g;
		dColor[2] = color.b;
		dColor[3] = color.a;
	}
	
	public void setMoonColor(ColorRGBA color)
	{
		mColor[0] = color.r;
		mColor[1] = color.g;
		mColor[2] = color.b;
		mColor[3] = color.a;
	}
	
	public void setSunTexture(Texture texture)
	{
		sunTexture = texture;
	}
	
	public void setMoonTexture(Texture texture)
	{
		moonTexture = texture;
	}
	
	public void setStarTextures(Texture[] textures)
	{
		// Stored as given; buildStars reads entries 0 to 5.
		starTextures = textures;
	}
	//****************************Setter*****************************//
	
	//****************************Getter*****************************//
	public float getLengthOfDay()
	{
		return length;
	}
	
	public LightState getAstronomyLight()
	{
		return lightState;
	}
	
	public ColorRGBA getGlobalAmbient()
	{
		// The current ambient, which updateAmbientColor replaces on every update.
		return lightState.getGlobalAmbient();
	}
	
	public SpatialTransformer getAnimatior()
	{
		return animator;
	}
	//****************************Getter*****************************//
}
