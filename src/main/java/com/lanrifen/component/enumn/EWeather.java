/*
 * Enumerates the three supported weather states: sunny, rain and snow.
 */
package com.lanrifen.component.enumn;

public enum EWeather {
	Sunny, Rain, Snow
}
