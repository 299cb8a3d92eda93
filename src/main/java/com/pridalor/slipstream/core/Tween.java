/*
 * Static easing functions that map a progress value step onto a float between start and end,
 * mostly as start + (end - start) * f(step). For most curves step 0 gives start and step 1 gives
 * end, while the bounce, wave, coil and logistic shapes overshoot or only approach the ends. The
 * functions hold no state.
 */
package com.pridalor.slipstream.core;

public class Tween 
{
	public static float linear(double start, double end, double step) 
	{
		return (float) ((end - start) * step + start);
	}
	
	public static float smooth(double start, double end, double step) 
	{
		// Smoothstep 3t² - 2t³: step 0.25 gives 0.1875 - 0.03125 = 0.15625 of the way, step 0.5
		// gives exactly half.
		step = 3 * (step * step) - 2 * (step * step * step);
		return (float) ((end - start) * step + start);
	}
	
	public static float smoothLow(double start, double end, double step) 
	{
		// Quarter sine wave rising from 0 at step 0 to 1 at step 1, slow at first: step 0.5 gives
		// sin(-π/4) + 1 ≈ 0.293.
		return (float) ((Math.sin((step - 1) * Math.PI / 2) + 1) * (end - start) + start);
	}
	
	public static float smoothHigh(double start, double end, double step) 
	{
		// Quarter cosine wave from 0 to 1 that is fast at first: step 0.5 gives cos(-π/4) ≈ 0.707.
		return (float) (Math.cos((step - 1) * Math.PI / 2) * (end - start) + start);
	}
	
	public static float quadInOut(double start, double end, double step) 
	{
		// The first half squares the doubled step; the second half shifts it back by one and
		// mirrors it, so step 0.5 lands on the midpoint and step 1 gives -(1 * -1 - 1) / 2 = 1,
		// the end.
		double value = step * 2;
		if(value < 1) {
			return (float) ((end - start) / 2 * (value * value) + start);
		}
		value--;
		return (float) ((end - start) / 2 * -1 * (value * (value - 2) - 1) + start);
	}
	
	public static float quadIn(double start, double end, double step) 
	{
		return (float) ((end - start) * (step * step) + start);
	}
	
	public static float quadOut(double start, double end, double step) 
	{
		// Equals 2t - t², decelerating: step 0.5 gives 0.75 of the way.
		return (float) (-1 * (end - start) * (step * (step - 2)) + start);
	}
	
	public static float squareRoot(double start, double end, double step) 
	{
		// The absolute value keeps a negative step from producing NaN; cbrt in cubeRoot accepts
		// negatives itself.
		return (float) (Math.sqrt(Math.abs(step)) * (end - start) + start);
	}
	
	public static float cubeRoot(double start, double end, double step) 
	{
		return (float) (Math.cbrt(step) * (end - start) + start);
	}
	
	public static float wave(double start, double end, double step, double osc) 
	{
		// With a whole-number osc the sine term is zero at step 0 and 1, so the ends land on start
		// and end; osc 2, step 0.25 gives sin(π/2) / 2 + 0.25 = 0.75.
		return (float) ((Math.sin(step * Math.PI * osc) / osc + step) * (end - start) + start);
	}
	
	public static float smoothWave(double start, double end, double step, double osc) 
	{
		// Half the swing of wave: osc 2, step 0.25 gives 0.25 + 0.25 = 0.5.
		return (float) ((Math.sin(step * Math.PI * osc) / (osc * 2) + step) * (end - start) + start);
	}
	
	public static float coil(double start, double end, double step, double osc) 
	{
		// Guards the sin(x)/x division against zero; in the limit the value would be
		// start + 2 * (end - start), yet start is returned.
		if(step == 0 || osc == 0) return (float) start;
		// sin(x)/x plus one: osc 1, step 0.5 gives 0.637 + 1 ≈ 1.64, well past end, settling to
		// exactly end at step 1.
		return (float) ((Math.sin(step * Math.PI * osc) / (step * Math.PI * osc) + 1) * (end - start) + start);
	}
	
	public static float jump(double start, double end, double step) 
	{
		// Parabola -4t² + 4t reaching end at step 0.5 and returning to start at steps 0 and 1.
		return (float) ((-4 * (step * step) + 4 * step) * (end - start) + start);
	}
	
	public static float multiJump(double start, double end, double step, int jumps) 
	{
		// The divisor below is zero when step * (jumps + 1) is 1, for example jumps 1 and step
		// 0.5, so step is nudged by 0.01; the curve is |sin(x)/x|, starting at start and peaking
		// near end at that point.
		if(step * (jumps + 1) == 1) step += 0.01;
		return (float) (Math.abs(Math.sin(step * Math.PI * (jumps + 1) - Math.PI) 
				/ (step * Math.PI * (jumps + 1) - Math.PI)) * (end - start) + start);
	}
	
	public static float bounceIn(double start, double end, double step) 
	{
		// sin(x)/x tends to 1 as x approaches 0, so step 1 returns end directly instead of
		// dividing by zero; at step 0 x is -2π and the result is start.
		if(step == 1) return (float) end;
		return (float) (Math.sin((step - 1) * Math.PI * 2) / 
				((step - 1) * Math.PI * 2) * (end - start) + start);
	}
	
	public static float bounceOut(double start, double end, double step) 
	{
		// The mirror of bounceIn: at step 0 the ratio would be 0/0, so start is returned.
		if(step == 0) return (float) start;
		return (float) ((-Math.sin(step * Math.PI * 2) / (step * Math.PI * 2) + 1) 
				* (end - start) + start);
	}
	
	/**
	 * freq sets the oscillation count in place of 2; freq 2 matches the three-argument version.
	 */
	public static float bounceIn(double start, double end, double step, double freq) 
	{
		if(step == 1) return (float) end;
		return (float) (Math.sin((step - 1) * Math.PI * freq) / 
				((step - 1) * Math.PI * freq) * (end - start) + start);
	}
	
	public static float bounceOut(double start, double end, double step, double freq) 
	{
		if(step == 0) return (float) start;
		return (float) ((-Math.sin(step * Math.PI * freq) / (step * Math.PI * freq) + 1) 
				* (end - start) + start);
	}
	
	public static float logistic(double start, double end, double step, double steepness) {
		// Logistic curve centred on step 0.5, where it gives the midpoint; the ends are only
		// approached, e.g. steepness 10 at step 0 gives 1 / (1 + e⁵) ≈ 0.0067 of the way.
		return (float) ((1 / ( 1 + Math.pow(Math.E, -1 * (steepness * (step - 0.5))))) * (end - start)
				+ start);
	}
	
	public static float spline(double start, double end, double step) {
		// start is not added back: step 0 gives 0 and at step 1 the terms sum to 0.5 * 2 = 1 for
		// any start and end; start 0, end 2, step 0.5 gives 0.5 * (0.5 + 0.5 - 0.125) = 0.4375.
		return (float) (0.5 * (
				((start * -1) + 1) * step + 
				((2 * start) + 4 - end) * (step * step) + 
				((start * -1) - 3 + end) * (step * step * step)));
	}
}
