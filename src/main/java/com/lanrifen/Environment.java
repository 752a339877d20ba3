/*
 * Acts as the scene node that holds the sky, astronomy, effect and weather components, keeps
 * itself under the camera and drives every component's update with the current time of day in
 * hours. Components register through connect, which links each one back to this object,
 * initializes it at once and keeps a typed reference for the four known kinds. applyToScene then
 * puts the fog, lighting and bloom from those components onto the caller's root node. Time is read
 * from and written to the astronomy animation, converting between its elapsed-time units and a
 * 24-hour clock, so astronomy must be connected before any time call.
 */
package com.lanrifen;

import com.lanrifen.component.AstronomyComponent;
import com.lanrifen.component.EffectComponent;
import com.lanrifen.component.SkyComponent;
import com.lanrifen.component.WeatherComponent;
import com.lanrifen.component.enumn.EWeather;
import com.lanrifen.unit.Component;
import com.lanrifen.unit.IComponent;
import com.jme.math.Vector3f;
import com.jme.renderer.Renderer;
import com.jme.renderer.pass.BasicPassManager;
import com.jme.scene.Node;
import com.jme.scene.Spatial;
import com.jme.scene.state.BlendState;
import com.jme.scene.state.FogState;
import com.jme.scene.state.LightState;
import com.jme.scene.state.ZBufferState;
import com.jme.system.DisplaySystem;
import com.jmex.effects.glsl.BloomRenderPass;
import com.jmex.effects.particles.ParticleMesh;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Locale;

/**
 * <code>Environment</code>
 * <p>
 * 环境类，管理环境所用的组件，同时负责控制部分基本信息
 * </p>
 * @see com.jme.animation.SpatialTransformer
 * @see com.jme.scene.Node
 */

public class Environment extends Component
{
	private static final long serialVersionUID = -8545986315459104199L;
	/**
	 * Fetched once here and shared with components through getRenderer so they can create their
	 * own render states.
	 */
	private final Renderer renderer;//场景全局渲染器
	private final ArrayList<Component> components;//组件列表
	/**
	 * Built in the constructor but never set on this node; components fetch it through
	 * getAlphaState and apply it to their own geometry, such as the sun, moon and star box.
	 */
	private BlendState blend;//场景全局透明
	private SkyComponent sky;
	private AstronomyComponent astronomy;
	private EffectComponent effect;
	private WeatherComponent weather;
	/**
	 * Hours since midnight as a fractional number, refreshed on each update from the astronomy
	 * animation.
	 */
	private float currentTime;//当前时间
	/**
	 * Reused every frame so that following the camera allocates no new vector.
	 */
	private final Vector3f tempLocation = new Vector3f();

	public Environment()
	{
		super(Environment.class.toString());
		// Assigned before the state builders below, because they all create their states through
		// it.
		renderer = DisplaySystem.getDisplaySystem().getRenderer();
		components = new ArrayList<Component>();
		buildBlendState();
		buildZBufferState();
		setModes();//设置默认状态
	}
	
	@Override
	public boolean validate()
	{
		//组件不一定需要全部存在
		return true;
	}
	
	@Override
	protected void initializeDetail()
	{
	}
	
	@Override
	protected void updateDetail(float interpolation)
	{
		// Recentres on the camera every frame, lowered by a tenth of the sky radius, so the sky
		// stays around the viewer. This reads sky, so updating before a SkyComponent is connected
		// throws a NullPointerException.
		tempLocation.set(renderer.getCamera().getLocation());
		setLocalTranslation(tempLocation.x, tempLocation.y - 0.1f * sky.getSkyRadius(), 
				tempLocation.z);
		// Example: with a 240-unit day at animation time 185, 185 / (240 / 24) = 18.5 is passed to
		// every connected component.
		currentTime = getTime(false);//更新时间
		for (Component c : components)
			c.update(currentTime);//所有组件均更新
	}

	//构建透明状态
	private void buildBlendState()
	{
		blend = renderer.createBlendState();
		blend.setBlendEnabled(true);
		blend.setSourceFunction(BlendState.SourceFunction.SourceAlpha);
		blend.setDestinationFunction(BlendState.DestinationFunction.OneMinusSourceAlpha);
		blend.setTestEnabled(true);
		blend.setTestFunction(BlendState.TestFunction.GreaterThan);
		blend.setEnabled(true);
	}

	//设置全局 Z-Buffer 状态
	private void buildZBufferState()
	{
		ZBufferState zbuff = renderer.createZBufferState();
		// Depth is tested but not written, so geometry under this node leaves the depth buffer
		// unchanged for whatever is drawn after it.
		zbuff.setWritable(false);
		zbuff.setEnabled(true);
		zbuff.setFunction(ZBufferState.TestFunction.LessThanOrEqualTo);
		setRenderState(zbuff);
		updateRenderState();
	}
	
	//设置默认 MODE
	private void setModes()
	{
		setTextureCombineMode(Spatial.TextureCombineMode.Replace);
		// QUEUE_SKIP and CullHint.Never keep the node out of render-queue sorting and frustum
		// culling.
		setRenderQueueMode(Renderer.QUEUE_SKIP);
		setCullHint(Spatial.CullHint.Never);
	}
	
	@Override
	//为组建添加引用并初始化
	public void connect(IComponent component)
	{
		// Linking back before initialize lets the component reach the renderer and alpha state
		// while it builds. An astronomy component must also have its sky linked beforehand,
		// because building reads the sky radius.
		component.connect(this);
		component.initialize();
		// Every component is added, including any type not matched below, so each one is updated.
		// Only sky and astronomy become children of this node; effect and weather are only kept
		// for the getters and setWeather.
		components.add((Component)component);
		if (component instanceof SkyComponent)
		{
			sky = (SkyComponent)component;
			attachChild(sky);
		} else if (component instanceof AstronomyComponent)
		{
			astronomy = (AstronomyComponent)component;
			attachChild(astronomy);
		} else if (component instanceof EffectComponent)
			effect = (EffectComponent)component;
		else if (component instanceof WeatherComponent)
			weather = (WeatherComponent)component;
	}
	
	/**
	 * 将特定Environment应用于场景
	 * @param rootNode为场景rootNode
	 */
	public void applyToScene(Node rootNode)
	{
		applyToScene(rootNode, null);
	}
	
	/**
	 * 将特定Environment应用于场景
	 * @param rootNode为场景rootNode
	 * @param pManager场景中所有RenderPass的容器
	 */
	public void applyToScene(Node rootNode, BasicPassManager pManager)
	{
		rootNode.attachChild(this);
		// Fog and lights go on the root rather than on this node, so they reach the whole scene.
		// Effect and astronomy must be connected first, or these getters throw a
		// NullPointerException.
		rootNode.setRenderState(getFogState());
		rootNode.setRenderState(getLighting());
		if (null != pManager)
			pManager.add(getBlooming());
		rootNode.updateRenderState();
	}
	
	/**
	 * 外部调用设置当前时刻
	 * @param currentTime为输入的时刻，类型为HH.MM 
	 */
	public void setCurrentTime(String currentTime)
	{
		// Moves the astronomy animation straight to the given clock time, and later updates read
		// the time back from it.
		astronomy.getAnimatior().setCurTime(toAnimationTime(currentTime));
	}
	
	/**
	 * 特定时刻转换成动画特有的流逝时间
	 * @param currentTime输入时刻
	 * @return 输入时刻的动画流逝时间
	 */
	private float toAnimationTime(String currentTime)
	{
		// Digits after the dot count as a whole number of minutes: "18.30" gives 18 * 60 + 30 =
		// 1110, and "6.5" means 6:05, not 6:30. A string without a dot makes substring throw.
		int hour = Integer.valueOf(currentTime.substring(0, currentTime.indexOf(".")));
		int minute = Integer.valueOf(currentTime.substring(currentTime.indexOf(".") + 1, 				currentTime.length()));
		float totalMinute = hour * 60 + minute;
		// The share of a full day, scaled to the animation length: with a length of 240, 1110 /
		// 1440 * 240 = 185.
		return (totalMinute / (24 * 60)) * astronomy.getLengthOfDay();
	}
	
	/**
	 * 设置特定天气并显示
	 * @param weather为天气类型
	 * @param root为显示该天气的节点
	 */
	public void setWeather(EWeather weather, Node root)
	{
		ParticleMesh particle = this.weather.getWeather(weather);
		if (particle != null)
		{
			// The parameter weather shadows the field, so this.weather is the component. Showing
			// rain removes snow, and any other type that has particles removes rain.
			root.detachChild(this.weather.getWeather(weather == EWeather.Rain ? EWeather.Snow : EWeather.Rain));
			// Pre-runs the particles for 150 steps so the weather appears already under way
			// instead of starting empty.
			particle.warmUp(150);
			root.attachChild(particle);
		} else
		{
			//无对应粒子时移除雨和雪
			root.detachChild(this.weather.getWeather(EWeather.Rain));
			root.detachChild(this.weather.getWeather(EWeather.Snow));
		}
		root.updateRenderState();
	}
	
	/**
	 * 获取当前时刻
	 * @param convertMinutes为是否将小数化为分钟，计算小数采用占比方法
	 * @return 当前时刻
	 */
	public float getTime(boolean convertMinutes)
	{
		// Converts animation time into hours: with a 240-unit day, 185 / 10 = 18.5.
		String rawTimeStr = String.valueOf(astronomy.getAnimatior().getCurTime() / (astronomy.getLengthOfDay() / 24));
		if (convertMinutes)
		{
			//取小数点之前作为小时
			String hourStr = rawTimeStr.substring(0, rawTimeStr.lastIndexOf("."));
			int hour = Integer.valueOf(hourStr);
			DecimalFormat minuteFormatter = new DecimalFormat("#.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
			// The fraction after the dot is rescaled to clock minutes written as hundredths: "0.5"
			// becomes 60 * 0.5 / 100 = 0.3, so 18.5 hours returns 18.3, read as 18:30.
			String rawMinuteStr = "0" + rawTimeStr.substring(rawTimeStr.lastIndexOf("."), rawTimeStr.length());
			String minuteStr = minuteFormatter.format(60 * Float.valueOf(rawMinuteStr) / 100);
			float minute = Float.valueOf(minuteStr);
			// A fraction that rounds to sixty minutes rolls over to the next hour: 17.999 gives
			// 0.5994, which formats to "0.6", so the result is 18.0. A result of 24.0 then wraps
			// to 0 for midnight.
			if (minute == 0.6f) minute = 1.0f;
			float rawEarthTime = hour + minute;
			if (rawEarthTime == 24.0f) rawEarthTime = 0.0f;
			DecimalFormat timeFormatter = new DecimalFormat("##.##", DecimalFormatSymbols.getInstance(Locale.ROOT));
			return Float.valueOf(timeFormatter.format(rawEarthTime));
		} else
			return Float.valueOf(rawTimeStr);
	}

	//****************************Getter*****************************//
	public Renderer getRenderer()
	{
		return renderer;
	}
	
	public BlendState getAlphaState()
	{
		return blend;
	}
	
	public LightState getLighting()
	{
		return astronomy.getAstronomyLight();
	}
	
	public FogState getFogState()
	{
		return effect.getFogState();
	}
	
	public BloomRenderPass getBlooming()
	{
		return effect.getBlooming();
	}
	//****************************Getter*****************************//
}
