/*
 * Stand-in for the syntax viewer server, which is not available: answers
 * ?nodeid=&sentenceId=&type=png with a PNG that shows the words of that sentence of the
 * TIGER files below the node, under the sentence id. No tree is laid out.
 */
package mpi.syntaxviewer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import mpi.annex.util.AnnexUtil;

public class SyntaxViewer extends HttpServlet {

	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		String nodeId = req.getParameter("nodeid");
		String sentenceId = req.getParameter("sentenceId");
		String words = null;
		try {
			// the application's corpus structure database, shared with the viewer: not closed here
			String[] tigers = AnnexUtil.getCorpusStructureDB().getDescendants(nodeId, -1, "*/x-cgn-tig+xml");
			for (int i = 0; i < tigers.length && words == null; i++) {
				String xml = new String(Files.readAllBytes(Paths.get(AnnexUtil.getFilePathFor(tigers[i]))), "UTF-8");
				Matcher s = Pattern.compile("<s id=\"" + Pattern.quote(sentenceId) + "\".*?</s>", Pattern.DOTALL).matcher(xml);
				if (s.find()) {
					StringBuilder sb = new StringBuilder();
					Matcher w = Pattern.compile("word=\"([^\"]*)\"").matcher(s.group());
					while (w.find()) {
						sb.append(w.group(1)).append(' ');
					}
					words = sb.toString().trim();
				}
			}
		} catch (Exception e) {
			throw new IOException(e);
		}
		if (words == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "no sentence " + sentenceId);
			return;
		}
		BufferedImage image = new BufferedImage(Math.max(200, 10 + 8 * words.length()), 60, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, image.getWidth(), image.getHeight());
		g.setColor(Color.BLACK);
		g.drawString(sentenceId, 5, 20);
		g.drawString(words, 5, 45);
		resp.setContentType("image/png");
		ImageIO.write(image, "png", resp.getOutputStream());
	}
}
