// Stand-in for the eG agent's EgUtilities: only what ega_hpx_725_1I calls.
package com.egurkha.util;

public class EgUtilities {
	public static EgUtilities createInstance() {
		return new EgUtilities();
	}
}
