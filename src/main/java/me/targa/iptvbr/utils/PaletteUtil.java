/*
 * Picks the swatch with the highest population and skips null entries. On a tie the earlier swatch
 * is kept, and an empty or all-null list gives null.
 */
package me.targa.iptvbr.utils;

import android.support.v7.graphics.Palette;

import java.util.List;

public class PaletteUtil {

	public static Palette.Swatch findMostPopulous(List<Palette.Swatch> swatches) {
		Palette.Swatch mostPopulous = null;

		for (Palette.Swatch swatch : swatches) {
			if (swatch != null) {
				if (mostPopulous == null) {
					mostPopulous = swatch;
				} else if (swatch.getPopulation() > mostPopulous.getPopulation()) {
					mostPopulous = swatch;
				}
			}
		}

		return mostPopulous;
	}
}
