package mpi.annex.data;

import java.io.Serializable;

/**
 * A media file named by a transcription.
 *
 * @see mpi.annex.data.AnnexTranscription
 */
public class AnnexMediaDescriptor implements Serializable {
	/** file name without path */
	public String fileName;
	public String mimeType;
	/** file name of the media this one was extracted from, null for a main media file */
	public String extractedFrom;
	/** time origin in milliseconds */
	public long offset;
}
