// Stand-in for the eG agent's EgConfigInfo: the configuration of the named component; only what ega_hpx_725_1I calls.
package com.eg;

public class EgConfigInfo {
	private String component;

	public EgConfigInfo(String component) {
		this.component = component;
	}
}
