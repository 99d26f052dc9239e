/*
 * Holds one string map by reference; getMap returns the map last given to setMap, or null before
 * any call.
 */
package com.peltevo.carpool.driver.bean;

import java.io.Serializable;
import java.util.Map;

/** Carries a Map<String, String> through a Bundle. */
public class SerializableMap implements Serializable {

	private static final long serialVersionUID = -3262307429617365592L;

	private Map<String, String> map;

	public Map<String, String> getMap() {
		return map;
	}

	public void setMap(Map<String, String> map) {
		this.map = map;
	}
}
