/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry serves.
 * Only what the game calls: getDirectGraphics(Graphics). It works on MicroEmulator's Swing
 * graphics (J2SEDisplayGraphics), whose AWT Graphics2D, given by getGraphics(), takes colours with an alpha part.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import javax.microedition.lcdui.Graphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void setARGBColor(int argb) {
				// keep the MIDP colour in step, then give the AWT graphics the colour with its alpha
				g.setColor(argb & 0xffffff);
				try {
					((java.awt.Graphics) g.getClass().getMethod("getGraphics").invoke(g)).setColor(new Color(argb, true));
				} catch (Exception e) {
					// not MicroEmulator's Swing graphics: the colour stays without its alpha part
				}
			}
		};
	}
}
