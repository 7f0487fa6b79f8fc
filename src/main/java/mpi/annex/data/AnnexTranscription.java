package mpi.annex.data;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;

import mpi.annex.oldsearch.SearchUtil;
import mpi.annex.util.AnnexUtil;

/**
 * Transcription level data object: the tiers and media descriptors of one parsed
 * transcription file.
 *
 * @see mpi.annex.data.AnnexParser
 * @see mpi.annex.data.AnnexTier
 * @see mpi.annex.data.AnnexMediaDescriptor
 */
public class AnnexTranscription implements Serializable {
	private String nodeId;
	private int type;
	private ArrayList tiers = new ArrayList();
	private ArrayList mediaDescriptors = new ArrayList();
	private String info;
	private boolean valid;

	/**
	 * Parses a file of the given type.
	 *
	 * @param id the node id or other name of the transcription
	 * @param type one of the type codes of AnnexParser, for instance <code>AnnexParser.EAF_TYPE</code>
	 * @param f the transcription file
	 */
	public AnnexTranscription(String id, int type, File f) {
		this.nodeId = id;
		this.type = type;
		valid = AnnexParser.parse(f, type, this);
	}

	/**
	 * Parses a file, taking its type from the corpus format of the node, or from the
	 * content of the file when no node id is given.
	 */
	public AnnexTranscription(String nodeId, File f) {
		this(nodeId, nodeId == null ? SearchUtil.getAnnotationType(f) : AnnexUtil.getTypeFor(nodeId), f);
	}

	/**
	 * Parses a Shoebox file with the tier structure of a .typ or .mkr file.
	 */
	public AnnexTranscription(String nodeId, File f, File typFile) {
		this.nodeId = nodeId;
		this.type = AnnexParser.SHOEBOX_TYPE;
		AnnexParser.setTypFile(typFile);
		valid = AnnexParser.parse(f, type, this);
		AnnexParser.setTypFile(null);
	}

	public ArrayList getTiers() {
		return tiers;
	}

	public ArrayList getMediaDescriptors() {
		return mediaDescriptors;
	}

	public void setInfo(String info) {
		this.info = info;
	}

	public boolean isValid() {
		return valid;
	}

	public String getNodeId() {
		return nodeId;
	}

	public int getType() {
		return type;
	}

	/**
	 * @return true if a tier has times that were made up rather than read
	 */
	public boolean hasVirtualTime() {
		for (int i = 0; i < tiers.size(); i++) {
			if (((AnnexTier) tiers.get(i)).hasVirtualTime) {
				return true;
			}
		}
		return false;
	}

	/**
	 * @return the first media file that is not extracted from another, or null
	 */
	public AnnexMediaDescriptor getMasterMedia() {
		ArrayList all = getAllMasterMedia();
		return all.size() > 0 ? (AnnexMediaDescriptor) all.get(0) : null;
	}

	/**
	 * @return the media files that are not extracted from another
	 */
	public ArrayList getAllMasterMedia() {
		ArrayList result = new ArrayList();
		for (int i = 0; i < mediaDescriptors.size(); i++) {
			AnnexMediaDescriptor md = (AnnexMediaDescriptor) mediaDescriptors.get(i);
			if (md.extractedFrom == null) {
				result.add(md);
			}
		}
		return result;
	}

	/**
	 * @return the audio file extracted from the master media, or null
	 */
	public AnnexMediaDescriptor getMasterAudio() {
		AnnexMediaDescriptor master = getMasterMedia();
		for (int i = 0; master != null && i < mediaDescriptors.size(); i++) {
			AnnexMediaDescriptor md = (AnnexMediaDescriptor) mediaDescriptors.get(i);
			if (master.fileName.equals(md.extractedFrom) && md.mimeType.indexOf("audio") >= 0) {
				return md;
			}
		}
		return null;
	}
}
