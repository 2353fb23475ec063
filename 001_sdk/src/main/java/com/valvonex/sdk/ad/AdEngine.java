/*
 * Maps the engine strings found in ad configs to constants; getByValue matches exactly and returns
 * null for unknown or null input.
 */
package com.valvonex.sdk.ad;

public enum AdEngine {
	VALVONEX("valvonex"),
	CUSTOM_JS("customjs");
	
	private String value = null;
	
	private AdEngine(String value) {
		this.value = value;
	}
	
	public static AdEngine getByValue(String value) {
		for (AdEngine adEngine : AdEngine.values()) {
			if (adEngine.getValue().equals(value))
				return adEngine;
		}
		return null;
	}
	
	public String getValue() {
		return value;
	}
}
