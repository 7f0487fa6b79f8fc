/*
 * Stand-in for the annotator's look constants, which are not available.
 */
package mpi.eudico.client.annotator;

import java.awt.Color;
import java.awt.Font;

public class Constants {
	public static final Font DEFAULTFONT = new Font("SansSerif", Font.PLAIN, 12);
	public static final Color DEFAULTBACKGROUNDCOLOR = Color.WHITE;
	public static final Color DEFAULTFOREGROUNDCOLOR = Color.BLACK;
	public static final Color SHAREDCOLOR1 = new Color(0, 102, 204);
}
