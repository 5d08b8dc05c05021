/*
 * Stand-in for the Nokia UI API interface com.nokia.mid.ui.DirectGraphics, which no registry serves.
 * Only the member the game calls: setARGBColor(int).
 */
package com.nokia.mid.ui;

public interface DirectGraphics {

	void setARGBColor(int argb);
}
