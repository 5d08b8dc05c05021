/*
 * Stand-in for the Nokia UI API class com.nokia.mid.ui.DirectUtils, which no registry serves.
 * Only what the game calls: getDirectGraphics(Graphics). It works on MicroEmulator's Swing
 * graphics, whose AWT Graphics2D takes colours with an alpha part.
 */
package com.nokia.mid.ui;

import java.awt.Color;
import javax.microedition.lcdui.Graphics;
import org.microemu.device.j2se.J2SEDisplayGraphics;

public class DirectUtils {

	public static DirectGraphics getDirectGraphics(final Graphics g) {
		return new DirectGraphics() {
			public void setARGBColor(int argb) {
				// keep the MIDP colour in step, then give the AWT graphics the colour with its alpha
				g.setColor(argb & 0xffffff);
				if (g instanceof J2SEDisplayGraphics) {
					((J2SEDisplayGraphics) g).getGraphics().setColor(new Color(argb, true));
				}
			}
		};
	}
}
