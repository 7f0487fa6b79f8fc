package mpi.annex.view;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import mpi.annex.data.AnnexAnnotation;
import mpi.annex.data.AnnexTier;
import mpi.eudico.client.annotator.Constants;
import mpi.eudico.client.annotator.viewer.TimeRuler;
import mpi.eudico.client.util.TimeFormatter;

/**
 * AnnexHTMLTimeLineViewer draws a timeline (currently) into a png file. It registers
 * all objects into an image map. This image can be used for HTML output.
 */

public class AnnexHTMLTimeLineViewer {

    // image variables
    private String ID;
    private Graphics2D big2d;
    private BufferedImage bi;
    // available room
    private int imageWidth;
    private int imageHeight;
    private TimeRuler ruler;
    private int rulerHeight;
    private Font font;
    private FontMetrics metrics;
    // milliseconds per pixel
    private int msPerPixel = 10;
    // default milliseconds per pixel
    public final int DEFAULT_MS_PER_PIXEL = 10;
    // default pixels for a second
    static final int PIXELS_FOR_SECOND = 100;
    private int resolution;
    private long intervalBeginTime;
    private long intervalEndTime;
    // used when a region is selected
    private long selectionBeginTime;
    private long selectionEndTime;
    private int selectionBeginPos;
    private int selectionEndPos;
    // alpha composite images for transparency
    private AlphaComposite alpha04;
    private AlphaComposite alpha07;
    // tiers
    protected int pixelsForTierHeight;
    protected int pixelsForTierHeightMargin;
    // Image map
    private HTMLImageMap im;
    private int tagIndex = 0;
    private int h, w, x, y;
    private File savedFile;
    // On which did the user point?
    private String markedTag = "";
    private int nameWidth = 80; // width for tier names


    public AnnexHTMLTimeLineViewer(int width, int height) {
        this.imageWidth = width;
        this.imageHeight = height;

        bi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
        big2d = bi.createGraphics();
        font = Constants.DEFAULTFONT;
        big2d.setFont(font);
        metrics = big2d.getFontMetrics(font);
        alpha04 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.4f);
        alpha07 = AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 0.7f);
        pixelsForTierHeight = 3 * font.getSize();
        pixelsForTierHeightMargin = 2;
        im = new HTMLImageMap("timelinemap");
    }

    public BufferedImage getBufferedImage() {
        return bi;
    }

    public void setImageSize(int width, int height) {
        imageWidth = width;
        imageHeight = height;
        if (bi != null) {
            bi = null;
        }
        bi = new BufferedImage(imageWidth, imageHeight, BufferedImage.TYPE_INT_RGB);
        big2d = bi.createGraphics();
    }

    public HTMLImageMap getIM() {
        return im;
    }

    public void setTimeSpan(long beginTime, long endTime) {
        intervalBeginTime = beginTime;
        intervalEndTime = endTime;
        msPerPixel = (int) Math.ceil(((double) (intervalEndTime - intervalBeginTime) / (double) (imageWidth - nameWidth)));
        if (msPerPixel == 0) {
            msPerPixel = 1;
        }
        big2d.setColor(Constants.DEFAULTBACKGROUNDCOLOR);
        big2d.fillRect(0, 0, imageWidth, imageHeight);
    }

    public int getMsPerPixel() {
        return msPerPixel;
    }

    public int getNameWidth() {
        return nameWidth;
    }

    // Needed for pointing out the right segment.
    public int getXOffset() {
        int o = timeToPixels(intervalBeginTime);
        return o - nameWidth;
    }

    public long getIntervalBeginTime() {
        return intervalBeginTime;
    }

    /**
     * Pointing out a segment.
     *
     * @param t clickedTier
     */
    public void markTag(String t) {
        markedTag = t;
    }

    /**
     * The image is drawn inside a buffered image object.
     */
    public void draw() {
        ruler = new TimeRuler(font, TimeFormatter.toString(0l));
        rulerHeight = ruler.getHeight();
        big2d.setColor(Constants.DEFAULTFOREGROUNDCOLOR);
        big2d.translate(-(intervalBeginTime / msPerPixel) + nameWidth, 0);
        int off = (int) (intervalBeginTime / msPerPixel);
        big2d.setClip(off, 0, imageWidth, imageHeight);
        ruler.paint(big2d, intervalBeginTime, imageWidth - nameWidth, msPerPixel, 1);
        big2d.setClip(null);
        y = rulerHeight;
        x = nameWidth;
        w = 0;
        h = pixelsForTierHeight - 2 * pixelsForTierHeightMargin;
    }

    /**
     * Writes the bufferedimage to a file.
     *
     * @param filename the file name
     * @return the file
     */
    public File save(String filename) {
        try {
            savedFile = new File(filename);
            ImageIO.write(bi, "png", savedFile);
            return savedFile;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * A simple file with a link to the generated image, using the name of the
     * saved file.
     *
     * @param filename the HTML file name
     * @param imagefilename the image file name
     * @return the file, or null on failure
     */
    public File toFile(String filename, String imagefilename) {
        File file = new File(filename);
        try (FileOutputStream fos = new FileOutputStream(file)) {

            HTML.prt(fos, "<html><head><link rel=\"stylesheet\" type=\"text/css\" ");
            HTML.prt(fos, "href=\"tblstyle.css\"><script src=\"common.js\">");
            HTML.prtln(fos, "</script></head><body>");
            HTML.prtln(fos, "<img src=\"" + imagefilename + "\">");
            HTML.prtln(fos, "</body>");

            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public void removeFile() {
        savedFile.delete();
    }

    /**
     * Paints the selected region.
     *
     * @param selectionBeginTime
     * @param selectionEndTime
     */
    public void paintSelection(long selectionBeginTime, long selectionEndTime) {
        this.selectionBeginTime = selectionBeginTime;
        this.selectionEndTime = selectionEndTime;
        int beginPos = timeToPixels(selectionBeginTime);
        int endPos = timeToPixels(selectionEndTime);
        Color selectionColor = new Color(204, 204, 255);
        big2d.setColor(selectionColor);
        big2d.setComposite(alpha04);
        big2d.fillRect(beginPos, 0,
                endPos - beginPos, rulerHeight);
        big2d.setComposite(AlphaComposite.Src);
        big2d.fillRect(beginPos, rulerHeight,
                endPos - beginPos, imageHeight - rulerHeight);
    }

    /**
     * Converts time in milliseconds to pixel number
     *
     * @param time the time value to be converted to pixels
     * @return the corresponding pixel
     */
    private int timeToPixels(long time) {
        return (int) ((double) time / (double) msPerPixel);
    }

    /**
     * Draws a tag for a single AnnexTier.
     * @param a the AnnexTier
     */
    public void paintTag(AnnexTier a) {
        paintTagOffset(a, 0);
    }

    /**
     * Draws a tag for a single AnnexTier.
     * @param a the AnnexTier
     * @param offset yOffset (when calling in subsets of current image)
     */
    public void paintTagOffset(AnnexTier a, int offset) {
        String beginAlign = "?";
        String name = a.name;
        ArrayList al = a.annotations;

        big2d.setColor(new Color(0, 0, 0));
        int o = (int) (intervalBeginTime / msPerPixel);
        big2d.setClip(o - nameWidth, 0, nameWidth, imageHeight);
        big2d.drawString(name, 4 - nameWidth + o, y + pixelsForTierHeightMargin + 20);
        big2d.setClip(null);

        for (int idx = 0; idx < al.size(); idx++) {
            AnnexAnnotation annexAnnotation = (AnnexAnnotation) al.get(idx);
            if (annexAnnotation == null) {
                System.out.println("paintTagOffset(): null AA?");
                continue;
            }
            long t1 = annexAnnotation.beginTime;
            long t2 = annexAnnotation.endTime;
            int hmpt1;
            // onscreen?
            if (t2 >= intervalBeginTime) {
                if (t1 > intervalEndTime) {
                    break;
                }
                x = timeToPixels(t1);
                w = timeToPixels(t2) - x;
                hmpt1 = timeToPixels(intervalBeginTime) - nameWidth;
                // Draw in the buffer.
                big2d.setClip(o, 0, imageWidth, imageHeight);
                paintTag(big2d, annexAnnotation, x, y + pixelsForTierHeightMargin, w, h);
                big2d.setClip(null);
                // For the image map.
                IMArea area = new IMArea("rect");
                // Set a dummy link.
                area.setHref("#");
                // To get a unique HCode (which is needed to identify this particular segment).
                String hcode = name.replaceAll("\'", "_").replaceAll(" ", "_") + t1 + t2 + "0";
                boolean marked = false;
                if (hcode.equals(markedTag)) {
                    marked = true;
                }
                // what are start/endtimes?
                if (!annexAnnotation.isTimeAligned) {
                    AnnexAnnotation t = annexAnnotation.refAnnotation;
                    while (t != null) {
                        if (t.isTimeAligned) {
                            break;
                        }
                        t = t.refAnnotation;
                    }
                    if (t != null) {
                        t1 = t.beginTime;
                        t2 = t.endTime;
                    }
                }
                String onClick = "timelineClick(event,'" + hcode + "'," + t1 + "," + t2 + ")";
                // Use these values to draw the 'clickable' areas.
                x = timeToPixels(t1);
                w = timeToPixels(t2) - x;
                area.setHCode(hcode);
                area.setOnClick(onClick);
                // Draw an invisible area (the text in the area itself will be redundand).
                area.addCoordinate(x - hmpt1);
                area.addCoordinate(y + offset);
                area.addCoordinate(x + w - hmpt1);
                area.addCoordinate(y + h + offset);
                im.addArea(area);

            }
        }
        y += pixelsForTierHeight;
    }

    /**
     * Draws the segments
     * @param g
     * @param annexAnnotation
     * @param x
     * @param y
     * @param w
     * @param h
     */
    private void paintTag(Graphics2D g, AnnexAnnotation annexAnnotation,
                          int x, int y, int w, int h) {

        if (annexAnnotation.isTimeAligned) {
            g.setColor(Constants.DEFAULTFOREGROUNDCOLOR);
            g.drawLine(x, y + (annexAnnotation.isTimeAligned ? 0 : h / 4),
                    x, y + (annexAnnotation.isTimeAligned ? h : h * 3 / 4));
            g.drawLine(x, y + h / 2, x + w, y + h / 2);
            g.drawLine(x + w, y + (annexAnnotation.isTimeAligned ? 0 : h / 4),
                    x + w, y + (annexAnnotation.isTimeAligned ? h : h * 3 / 4));
        } else {
            g.setColor(Constants.SHAREDCOLOR1);
            g.drawLine(x, y + h / 4, x, y + h * 3 / 4);
            g.drawLine(x, y + h / 2, x + w, y + h / 2);
            g.drawLine(x + w, y + h / 4, x + w, y + h * 3 / 4);
        }
        g.setColor(Constants.DEFAULTFOREGROUNDCOLOR);
        int txtWidth = timeToPixels(annexAnnotation.endTime) - x;
        g.drawString(truncateString((String) annexAnnotation.value,
                        txtWidth, metrics),
                (float) (x + 4), (float) (y + (h / 2 -1)));
    }

    /**
     * A truncater for annotation values.
     *
     * @param in
     * @param width
     * @param metrics
     * @return the truncated value
     */
    private String truncateString(String in, int width, FontMetrics metrics) {
        String out = in.replace('\n', ' ');
        if (metrics != null) {
            int sWidth = metrics.stringWidth(out);
            if (sWidth > width - 4) {
                String test = "";
                int sCnt = 0;
                int l = out.length();
                while (sCnt < l && metrics.stringWidth(test) <= width - 4) {
                    test += out.charAt(sCnt++);
                }
                if (!test.equals("")) {
                    out = test.substring(0, test.length() - 1);
                } else {
                    out = test;
                }
            }
        }
        return out;
    }
}
