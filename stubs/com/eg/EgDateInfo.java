// Stand-in for the eG agent's EgDateInfo: only what ega_hpx_725_1I calls.
package com.eg;

import java.util.Date;

public class EgDateInfo {
	public String egetDate() {
		return new Date().toString();
	}
}
