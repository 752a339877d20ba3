/*
 * Lists sky and cloud layers, each split into day and night variants.
 */
package com.lanrifen.component.enumn;

public enum ESkyPart {
	DaySky, NightSky, UpperDayCloud, UpperNightCloud, LowerDayCloud, LowerNightCloud
}
