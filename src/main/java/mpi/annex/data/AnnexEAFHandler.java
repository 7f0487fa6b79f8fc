package mpi.annex.data;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import mpi.util.MimeType;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * A handler class that can be used with a SAX parser to 
 * parse an EAF file. EAF files consist of three parts,
 * the tiers with their annotations that reference time slots,
 * the timeslots seperatly, and the media descriptors.
 * 
 * @see mpi.annex.data.AnnexParser 
 * @see javax.xml.parsers.SAXParser;
 */
public class AnnexEAFHandler extends DefaultHandler {
	private ArrayList tiers;
	private AnnexTier tier;
	private AnnexAnnotation annotation;
	/**
	 * Maps a time slot id to its time value, or to null when the slot has no usable TIME_VALUE.
	 * endDocument writes interpolated times back into this map.
	 */
	private HashMap timeSlots;
	private HashMap beginTimeHash;
	private HashMap endTimeHash;
	/**
	 * Maps an annotation id to the id it references. Time-aligned annotations map to null, which
	 * ends the chain walk in getAlignedAnnotationID.
	 */
	private HashMap refHash;
	/**
	 * Maps a ref annotation id to its PREVIOUS_ANNOTATION id. An id without an entry starts a new
	 * sequence in alignReferersFor.
	 */
	private HashMap prevHash;
	private HashMap annToId;
	private HashMap idToAnn;
	private String id;
	private StringBuffer textBuffer;
	private boolean isAnnotationValue;
	private String beginTimeRef;
	private String endTimeRef;
	/**
	 * Largest known slot time, or -1 while none is known. Trailing unknown slots are interpolated
	 * towards it.
	 */
	private long maxTime;
	private ArrayList mediaDescriptors;
	
	private HashMap parentHash; 
	//maps every tier name to the id of its parent tier (if any)
	private HashMap refererHash;
	/*  refererHash: maps annot.ids to a list of all annot.ids that have a REF to
	 * that givenAnnot.id, this info is needed in end document to make sure
	 * an annotation interpolates its beginTime & endTime correctly
	 * 
	 *                annot.id1 <List of annot.id's>
	 *                annot.id2 <List of annot.id's>
	 *                ...       <List of annot.id's>
	 */
	
	/**
	 * Creates a new AnnexEAFHandler instance. 
	 * 
	 * @param transcription 
	 */
	public AnnexEAFHandler(AnnexTranscription transcription) {
		super();
		// Tiers and media descriptors are appended to the lists returned here.
		tiers = transcription.getTiers();
		mediaDescriptors = transcription.getMediaDescriptors();
		timeSlots = new HashMap();
		beginTimeHash = new HashMap();
		endTimeHash = new HashMap();
		refHash = new HashMap();
		prevHash = new HashMap();
		annToId = new HashMap();
		idToAnn = new HashMap();
		maxTime = -1;
		parentHash = new HashMap();
		refererHash = new HashMap();
	}
	
	/**
	 * Handles the start of a new element. Tiers and annotations are 
	 * stored as objects in a temporary datastructure, time slots 
	 * are temporarily stored in a {@link java.util.HashMap} with
	 * the time slot id as key.
	 * 
	 * @param uri the namespace uri
	 * @param localName the local name
	 * @param qName the qualified name
	 * @param attributes the attributes of the element
	 * 
	 * @throws SAXException on illegal xml documents
	 */
	public void startElement(String uri, String localName, String qName, Attributes attributes)
		throws SAXException {
		// Reset on every start tag, so only text directly inside ANNOTATION_VALUE is collected.
		isAnnotationValue = false;
		
		if (qName.equals("TIER")) {
			tier = new AnnexTier();
			tiers.add(tier);
			tier.name = attributes.getValue("TIER_ID");
			tier.defaultLocale = attributes.getValue("DEFAULT_LOCALE");
            tier.type = attributes.getValue("LINGUISTIC_TYPE_REF");
            // Stores null for tiers without PARENT_REF. endDocument then never assigns their
            // parentTier.
            parentHash.put(tier.name, attributes.getValue("PARENT_REF"));
            tier.participant = attributes.getValue("PARTICIPANT");
			tier.annotations = new ArrayList();
		} else if (qName.equals("ANNOTATION_VALUE")) {
			isAnnotationValue = true;
			textBuffer = new StringBuffer();
		} else if (qName.equals("ALIGNABLE_ANNOTATION")) {
			annotation = new AnnexAnnotation();
			// Requires an enclosing TIER start tag; annotations go to the most recently opened
			// tier.
			tier.annotations.add(annotation);
			annotation.isTimeAligned = true;
			// This early flag only sees slots parsed so far. endDocument checks every slot again
			// once all are known.
			id = attributes.getValue("ANNOTATION_ID");
			annotation.id = id;
			beginTimeRef = attributes.getValue("TIME_SLOT_REF1");
			
			// time slots without a time value have to be interpolated
			if (timeSlots.get(beginTimeRef) == null ) 
			{ annotation.interpolatedTime = true; }
			
			endTimeRef = attributes.getValue("TIME_SLOT_REF2");
			if (timeSlots.get(endTimeRef) == null) {
				annotation.interpolatedTime = true;
			 }
			
			beginTimeHash.put(id, beginTimeRef);
			endTimeHash.put(id, endTimeRef);
			// A null reference marks this annotation as a time-aligned root.
			refHash.put(id, null);
			annToId.put(annotation, id);
			idToAnn.put(id, annotation);
		} else if (qName.equals("REF_ANNOTATION")) {
			annotation = new AnnexAnnotation();
			tier.annotations.add(annotation);
			annotation.isTimeAligned = false;
			id = attributes.getValue("ANNOTATION_ID");
			String ref = attributes.getValue("ANNOTATION_REF");
			refHash.put(id, ref);
			// Referer ids are kept in document order. alignReferersFor relies on that order to
			// follow PREVIOUS_ANNOTATION chains.
			if( !refererHash.containsKey(ref) ){
				ArrayList list = new ArrayList();
				refererHash.put(ref, list);
			}
			((ArrayList)refererHash.get(ref)).add(id);
			String prev = attributes.getValue("PREVIOUS_ANNOTATION");
			if (prev != null) {
				prevHash.put(id, prev);
			}
			annToId.put(annotation, id);
			idToAnn.put(id, annotation);
		} else if (qName.equals("TIME_SLOT")) {
			String tsID = attributes.getValue("TIME_SLOT_ID");
			String tsValue = attributes.getValue("TIME_VALUE");
			Long time;
			try {
				// A missing or non-numeric TIME_VALUE is stored as null, which marks the slot for
				// interpolation.
				time = new Long(tsValue);
				if (time > maxTime) {
					maxTime = time;
				}
			} catch (Exception e) {
				time = null;
			}
			timeSlots.put(tsID, time);
		} else if (qName.equals("HEADER")) {
			
			String mediaFileName = attributes.getValue("MEDIA_FILE");
			
			if ( mediaFileName != null && mediaFileName.length() > 1)
			{
				 // strip off path of mediaFileName
				 int idx1 = mediaFileName.lastIndexOf('/');
				 int idx2 = mediaFileName.lastIndexOf('\\');
				 // With no separator idx is -1 and the whole name is kept, e.g. "C:\media\rec.mpg"
				 // becomes "rec.mpg".
				 int idx = idx1 > idx2 ? idx1 : idx2;
				 mediaFileName = mediaFileName.substring(idx+1);

				 AnnexMediaDescriptor mediaDes = new AnnexMediaDescriptor();
				 mediaDes.fileName = mediaFileName;
				 mediaDes.mimeType =
					 MimeType.getMimeTypeStringFromExtension(mediaFileName);
				 mediaDescriptors.add(mediaDes);
				 
				 // Example: main file "rec.mpg" adds a second descriptor "rec.wav" with
				 // extractedFrom "rec.mpg".
				 if( mediaDes.mimeType.indexOf("audio") < 0)
				 {
					// virtual descriptor for the audio of the main media file (.wav with same name)
					 int lastDot = mediaFileName.lastIndexOf('.');
					 String extractedName;
					 
					extractedName = mediaFileName.substring(0, lastDot + 1) + "wav";
					
					AnnexMediaDescriptor md = new AnnexMediaDescriptor();
					md.fileName = extractedName;
					md.extractedFrom = mediaFileName;
					md.mimeType = MimeType.getMimeTypeStringFromExtension(extractedName) ;
					
					mediaDescriptors.add(md);
				 }
			}
		} else if (qName.equals("MEDIA_DESCRIPTOR")) {
			String mediaFileName = attributes.getValue("MEDIA_URL");
			String extractedFrom = attributes.getValue("EXTRACTED_FROM");
			String timeOrigin = attributes.getValue("TIME_ORIGIN");
			
			if (mediaFileName != null) {
				AnnexMediaDescriptor mediaDes = new AnnexMediaDescriptor();

				// strip off path of mediaFileName
				int idx1 = mediaFileName.lastIndexOf('/');
				int idx2 = mediaFileName.lastIndexOf('\\');
				int idx = idx1 > idx2 ? idx1 : idx2;
				mediaFileName = mediaFileName.substring(idx+1);

				mediaDes.fileName = mediaFileName;
				mediaDes.mimeType =
					MimeType.getMimeTypeStringFromExtension(mediaDes.fileName);
				
				// strip off path from extractedFrom
				if (extractedFrom != null) {
					idx1 = extractedFrom.lastIndexOf('/');
					idx2 = extractedFrom.lastIndexOf('\\');
					idx = idx1 > idx2 ? idx1 : idx2;
					extractedFrom = extractedFrom.substring(idx+1);
					mediaDes.extractedFrom = extractedFrom;
				}
				if (timeOrigin !=  null) {
					// A non-numeric TIME_ORIGIN throws NumberFormatException, which ends the
					// parse.
					mediaDes.offset = Long.parseLong(timeOrigin);
				}
				mediaDescriptors.add(mediaDes);
			}
		}
	}
	
	/**
	 * Called at the end of an element. Stores the text collected
	 * for an annotation value element in the current annotation.
	 * This implementation ignores the other values.
	 * Time slots are not added to the annotation objects here, because, in
	 * principal this can only be done when the end element for the time 
	 * slots element has been handled. 
	 */
	public void endElement(String uri, String localName, String qName)
		throws SAXException {
		
		if (qName.equals("ANNOTATION_VALUE")) {
			annotation.value = textBuffer.toString();
		}
	}
	
	/**
	 * Called with the string in between element tags.
	 * This implementation expects the values of annotation value elements.
	 */
	public void characters(char[] ch, int start, int length)
		throws SAXException {
		
		if (isAnnotationValue) {
			// SAX may split one text node over several calls, so chunks are appended rather than
			// assigned.
			textBuffer.append(ch, start, length);
		} 
	}
	
	/**
	 * Called when the document is completely parsed.
	 * Time slots values are added to the annotations here.
	 * Ref annotations need to find and use the begin and
	 * end time of their aligned parents.
	 */
	public void endDocument()
		throws SAXException {
		// Holds the begin and end slot ids of every annotation in tier order, two entries per
		// annotation. Ref annotations contribute the slots of their aligned ancestor.
		ArrayList slots = new ArrayList();
		int ti, ai, si;
		
		for (ti = 0; ti < tiers.size(); ti++) {
			AnnexTier tier = (AnnexTier) tiers.get(ti);
			ArrayList annotations = tier.annotations;
			slots.clear();
			boolean allTimesAreKnown = true;
			for (ai = 0; ai < annotations.size(); ai++) {
				AnnexAnnotation annotation =
					(AnnexAnnotation) annotations.get(ai);
				String id = getAlignedAnnotationID(annotation);
				String slotID = (String) beginTimeHash.get(id);
				slots.add(slotID);
				if (timeSlots.get(slotID) == null) {
					allTimesAreKnown = false;
					annotation.interpolatedTime = true;
				}
				
				slotID = (String) endTimeHash.get(id);
				slots.add(slotID);
				if (timeSlots.get(slotID) == null) {
					allTimesAreKnown = false;
					annotation.interpolatedTime = true;
				}
			}
			
			// interpolate unknown slot times between the surrounding known times,
			// trailing unknown slots are interpolated towards maxTime
			if (!allTimesAreKnown) {
				// Leading unknown slots are measured from 0.
				long slotTime = 0;
				for (si = 0; si < slots.size(); ++si) {
					Long known = (Long) timeSlots.get(slots.get(si));
					if (known == null) {
						// steps counts the slots up to and including the next known slot, a slot
						// shared by two annotations once. The unknown slot lies one step past the
						// last known time, so the span is divided by steps + 1.
						int steps = 0;
						Long t = null;
						for (int sj = si + 1; sj < slots.size(); ++sj) {
							if (!java.util.Objects.equals(slots.get(sj), slots.get(sj - 1))) {
								steps++;
							}
							t = (Long) timeSlots.get(slots.get(sj));
							if (t != null) {
								break;
							}
						}
						if (t == null) {
							t = new Long(maxTime);
						}
						slotTime += (t - slotTime) / (steps + 1);
						// Writing the time back makes the slot known for later entries and for
						// later tiers that share it.
						timeSlots.put(slots.get(si), new Long(slotTime));
					} else {
						slotTime = known;
					}
				}
			}
			
			// time values added to annotations
			for (ai = 0; ai < annotations.size(); ai++) {
				AnnexAnnotation annotation = (AnnexAnnotation) annotations.get(ai);
				String id = getAlignedAnnotationID(annotation);
				String slotID = (String) beginTimeHash.get(id);
				// Ref annotations get the full span of their aligned ancestor here;
				// alignReferersFor subdivides it afterwards.
				annotation.beginTime = (Long) timeSlots.get(slotID);
				slotID = (String) endTimeHash.get(id);
				annotation.endTime = (Long) timeSlots.get(slotID);

				// find refAnnotation, the annotation this one refers to
				id = (String) annToId.get(annotation);
				id = (String) refHash.get(id);
				// Only ref annotations have a non-null entry in refHash.
				annotation.refAnnotation = (AnnexAnnotation) idToAnn.get(id);
			}
			//manage the parent of a tier, so child's still know about their 'parents'.
			String refParentId = (String) parentHash.get(tier.name);
			for (int i = 0; i < tiers.size(); i++) {
				AnnexTier parent = (AnnexTier)tiers.get(i);
				// A null parent ref never equals a tier name, so top-level tiers keep parentTier
				// unchanged.
				if (parent.name.equals(refParentId)) {
					tier.parentTier = parent;
					break;
				}
			}
		}
		
		// Runs after all tiers, so every aligned annotation already has its final times. Only
		// aligned annotations start here; referers of ref annotations are reached through the
		// recursion.
		for (String annot_id : (Set<String>) refererHash.keySet()) {
			AnnexAnnotation given = (AnnexAnnotation)idToAnn.get(annot_id);
			ArrayList<String> refs = ((ArrayList)refererHash.get(annot_id));
			
			// if the annotation (with this given id) is alignable and has
			// one or more reference annotations, align them using this
			// annotation as a basis.
			if ( given.isTimeAligned && refs != null && refs.size() > 0) {
				alignReferersFor(annot_id, refererHash);
			}
		}
	}
	
	/**
	 * Recursive method that aligns all referer annotations of a given annotation.
	 * Each sequence of referers that starts with an annotation without a
	 * previous annotation is stretched evenly over the given annotation's 
	 * full duration.
	 * 
	 * @param given_id
	 * @param given_refererHash
	 */
	private void alignReferersFor(String given_id, HashMap given_refererHash) {
		ArrayList<String> aRefererIDs = ((ArrayList)given_refererHash.get(given_id));
		AnnexAnnotation refAnnot, givenAnnot;
		int j, k;
		givenAnnot =  (AnnexAnnotation)idToAnn.get(given_id);
		long dur = givenAnnot.endTime - givenAnnot.beginTime;
		
		for (int i = 0; i < aRefererIDs.size(); i++) {
			// A referer without PREVIOUS_ANNOTATION starts a chain. Each chain is spread over the
			// full parent span independently.
			if(prevHash.get(aRefererIDs.get(i)) == null) {
				// find the end of the sequence of linked referers
				for (j = i + 1; j < aRefererIDs.size()
					&& prevHash.get(aRefererIDs.get(j)) != null; j++) {}
				// Example: parent 0 to 1000 with a chain of three referers gives d = 333 and spans
				// 0-333, 333-666, 666-999. The next step stretches the last one to 1000, so the
				// remainder always goes to the last referer.
				long d = dur / (j - i);
				for (k = i; k < j; k++) {
					refAnnot = (AnnexAnnotation)idToAnn.get(aRefererIDs.get(k));
					refAnnot.beginTime = givenAnnot.beginTime + (k - i) * d;
					refAnnot.endTime = refAnnot.beginTime + d;
				}
				((AnnexAnnotation)idToAnn.get(aRefererIDs.get(j - 1))).endTime = givenAnnot.endTime;
				for (k = i; k < j; k++) {
					String refId = (String) aRefererIDs.get(k);
					ArrayList subRefs = (ArrayList) given_refererHash.get(refId);
					if (subRefs != null && subRefs.size() > 0) {
						// Recursion runs after the spans above are set, so nested referers divide
						// the new spans.
						alignReferersFor(refId, given_refererHash);
					}
				}
				// The loop's i++ continues at j, the first referer after this chain.
				i = j - 1;
			}
		}
	}
	
	/**
	 * Helper method.
	 * Finds the top level (aligned) parent annotation of the given annotation.
	 * 
	 * @param ann
	 * @return id of the first aligned ancestor
	 */
	private String getAlignedAnnotationID(AnnexAnnotation ann) {
		String id = (String) annToId.get(ann);
		String refID = (String) refHash.get(id);
		// Follows REF links until an id whose refHash entry is null, which marks a time-aligned
		// annotation.
		while (refID != null) {
			id = refID;
			refID = (String) refHash.get(id);
		}
		return id;
	}
}
