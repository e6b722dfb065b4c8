package dev.prince.grimwake;

/** Smoothed per-tick timings for function execution and Grimwake work. */
public final class ServerTiming {
	private static long functionStart, functionNanos, grimwakeNanos;
	public static volatile float functionsMs, grimwakeMs;
	public static void functionsBegin(){ functionStart=System.nanoTime(); }
	/**
	 * A zero start means no open span, so an unmatched end adds nothing.
	 */
	public static void functionsEnd(){ if(functionStart!=0){functionNanos+=System.nanoTime()-functionStart; functionStart=0;} }
	public static void grimwake(long start){ grimwakeNanos+=System.nanoTime()-start; }
	/**
	 * Moving average weighting each tick at 5%; a 20 ms spike adds 1 ms.
	 */
	public static void endTick(){ functionsMs=functionsMs*.95f+functionNanos/1_000_000f*.05f; grimwakeMs=grimwakeMs*.95f+grimwakeNanos/1_000_000f*.05f; functionNanos=grimwakeNanos=0; }
	public static void reset(){ functionStart=functionNanos=grimwakeNanos=0; functionsMs=grimwakeMs=0; }
}
