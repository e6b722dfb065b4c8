/*
 * Sums nanosecond timings within a tick, then endTick folds them into millisecond moving averages
 * that give the new sample a weight of 0.05.
 */
package dev.prince.grimwake;

/** Smoothed per-tick timings for the whole server tick, function execution and Grimwake work. */
public final class ServerTiming {
	private static long functionStart, functionNanos, grimwakeNanos, tickStart;
	public static volatile float functionsMs, grimwakeMs, tickMs;
	public static void tickBegin(){ tickStart=System.nanoTime(); }
	public static void functionsBegin(){ functionStart=System.nanoTime(); }
	public static void functionsEnd(){ if(functionStart!=0){functionNanos+=System.nanoTime()-functionStart; functionStart=0;} }
	public static void grimwake(long start){ grimwakeNanos+=System.nanoTime()-start; }
	/**
	 * If tickMs is 10 and this tick took 20 ms, it becomes 10×0.95+20×0.05 = 10.5.
	 */
	public static void endTick(){ if(tickStart!=0){tickMs=tickMs*.95f+(System.nanoTime()-tickStart)/1_000_000f*.05f; tickStart=0;} functionsMs=functionsMs*.95f+functionNanos/1_000_000f*.05f; grimwakeMs=grimwakeMs*.95f+grimwakeNanos/1_000_000f*.05f; functionNanos=grimwakeNanos=0; }
	public static void reset(){ functionStart=functionNanos=grimwakeNanos=tickStart=0; functionsMs=grimwakeMs=tickMs=0; }
}
