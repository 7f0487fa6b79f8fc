package mpi.annex.view;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import mpi.eudico.client.annotator.Constants;
import mpi.eudico.client.annotator.viewer.TimeRuler;
import mpi.eudico.client.util.TimeFormatter;

import org.apache.log4j.Logger;

/**
 * HTMLSignalViewer draws the waveform of an audio file for a time span into a png file,
 * as AnnexHTMLTimeLineViewer does for the tiers. A time ruler is drawn below the waveform.
 */
public class HTMLSignalViewer {

	private static Logger logger = Logger.getLogger("ANNEX.HTMLSignalViewer");

	private BufferedImage bi;
	private Graphics2D big2d;
	private int imageWidth;
	private int imageHeight;
	private Font font = Constants.DEFAULTFONT;
	// the samples of the first channel, scaled to -1..1, and their rate
	private float[] samples;
	private float sampleRate;
	private long intervalBeginTime;
	private long intervalEndTime;
	private int msPerPixel = 10;
	// room left of the waveform, for the tier names of a combined image
	private int nameWidth = 0;

	public HTMLSignalViewer(int width, int height) {
		setImageSize(width, height);
	}

	/**
	 * Reads the samples of a WAV file; on failure the viewer draws no waveform.
	 *
	 * @param path the path of the audio file
	 */
	public void setMedia(String path) {
		try {
			AudioInputStream in = AudioSystem.getAudioInputStream(new File(path));
			AudioFormat format = new AudioFormat(in.getFormat().getSampleRate(), 16,
					in.getFormat().getChannels(), true, false);
			in = AudioSystem.getAudioInputStream(format, in);
			byte[] bytes = in.readAllBytes();
			in.close();
			int frameSize = 2 * format.getChannels();
			samples = new float[bytes.length / frameSize];
			for (int i = 0; i < samples.length; i++) {
				int b = i * frameSize;
				samples[i] = (short) ((bytes[b + 1] << 8) | (bytes[b] & 0xff)) / 32768f;
			}
			sampleRate = format.getSampleRate();
		} catch (Exception e) {
			logger.error("No audio from " + path + ": " + e);
			samples = null;
		}
	}

	public void setImageSize(int width, int height) {
		imageWidth = width;
		imageHeight = height;
		bi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
		big2d = bi.createGraphics();
		big2d.setFont(font);
	}

	public void setTimeSpan(long beginTime, long endTime) {
		setTimeSpan(beginTime, endTime, 0);
	}

	/**
	 * @param nameWidth pixels of the image width that the waveform leaves free, on the left of
	 *        a combined image
	 */
	public void setTimeSpan(long beginTime, long endTime, int nameWidth) {
		this.nameWidth = nameWidth;
		intervalBeginTime = beginTime;
		intervalEndTime = endTime;
		msPerPixel = (int) Math.ceil((double) (endTime - beginTime) / (double) (imageWidth - nameWidth));
		if (msPerPixel == 0) {
			msPerPixel = 1;
		}
	}

	/**
	 * Draws the waveform of the time span, one column of minimum to maximum per pixel.
	 */
	public void draw() {
		TimeRuler ruler = new TimeRuler(font, TimeFormatter.toString(0l));
		int signalHeight = imageHeight - ruler.getHeight();
		int middle = signalHeight / 2;
		big2d.setColor(Constants.DEFAULTBACKGROUNDCOLOR);
		big2d.fillRect(0, 0, imageWidth, imageHeight);
		big2d.setColor(Color.GRAY);
		big2d.drawLine(0, middle, imageWidth, middle);
		big2d.setColor(Constants.SHAREDCOLOR1);
		for (int x = 0; samples != null && x < imageWidth - nameWidth; x++) {
			int from = (int) ((intervalBeginTime + (long) x * msPerPixel) * sampleRate / 1000);
			int to = Math.min(samples.length, (int) ((intervalBeginTime + (long) (x + 1) * msPerPixel) * sampleRate / 1000));
			if (from >= to) {
				continue;
			}
			float min = samples[from], max = samples[from];
			for (int i = from; i < to; i++) {
				min = Math.min(min, samples[i]);
				max = Math.max(max, samples[i]);
			}
			big2d.drawLine(x, middle - (int) (max * middle), x, middle - (int) (min * middle));
		}
		big2d.setColor(Constants.DEFAULTFOREGROUNDCOLOR);
		Graphics2D g = (Graphics2D) big2d.create();
		g.translate(-(int) (intervalBeginTime / msPerPixel), signalHeight);
		ruler.paint(g, intervalBeginTime, imageWidth - nameWidth, msPerPixel, 1);
		g.dispose();
	}

	/**
	 * Writes the image to a png file.
	 *
	 * @return the file, or null on failure
	 */
	public File save(String filename) {
		try {
			File file = new File(filename);
			ImageIO.write(bi, "png", file);
			return file;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public BufferedImage getBufferedImage() {
		return bi;
	}

	public int getMsPerPixel() {
		return msPerPixel;
	}

	public int getNameWidth() {
		return nameWidth;
	}

	/**
	 * @return as AnnexHTMLTimeLineViewer: the pixel of the begin time, less the name width
	 */
	public int getXOffset() {
		return (int) (intervalBeginTime / msPerPixel) - nameWidth;
	}

	public long getIntervalBeginTime() {
		return intervalBeginTime;
	}
}
