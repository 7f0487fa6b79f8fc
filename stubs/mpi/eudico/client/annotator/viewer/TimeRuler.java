/*
 * Stand-in for the annotator's time ruler, which is not available: ticks every
 * 100 ms and a time label every second.
 */
package mpi.eudico.client.annotator.viewer;

import java.awt.Font;
import java.awt.Graphics2D;

import mpi.eudico.client.util.TimeFormatter;

public class TimeRuler {

	private Font font;
	private int height;

	/**
	 * @param example a label as wide as the ones to be drawn
	 */
	public TimeRuler(Font font, String example) {
		this.font = font;
		height = font.getSize() + 10;
	}

	public int getHeight() {
		return height;
	}

	/**
	 * Draws the ruler from beginTime over width pixels, time t at x = t / msPerPixel.
	 */
	public void paint(Graphics2D g, long beginTime, int width, int msPerPixel, int alignment) {
		g.setFont(font);
		long endTime = beginTime + (long) width * msPerPixel;
		// a tick at least every 4 pixels, a label at least every 100 pixels
		long tick = 100;
		while (tick / msPerPixel < 4) {
			tick *= 10;
		}
		long label = 1000;
		while (label / msPerPixel < 100) {
			label *= 2;
		}
		for (long t = beginTime - beginTime % tick; t <= endTime; t += tick) {
			int x = (int) (t / msPerPixel);
			boolean labelled = t % label == 0;
			g.drawLine(x, height - 1, x, height - (labelled ? 8 : 4));
			if (labelled) {
				g.drawString(TimeFormatter.toString(t), x + 2, font.getSize());
			}
		}
		g.drawLine((int) (beginTime / msPerPixel), height - 1, (int) (endTime / msPerPixel), height - 1);
	}
}
