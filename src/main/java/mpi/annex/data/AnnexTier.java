package mpi.annex.data;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Tier level data object for transcription data.
 * 
 * @see mpi.annex.data.AnnexAnnotation
 * @see mpi.annex.data.AnnexTranscription
 */ 
public class AnnexTier implements Serializable {
	public String name;
	public String defaultLocale;
	public String type;
    public String participant;
	public AnnexTier parentTier;
	public boolean hasVirtualTime;
	public ArrayList annotations;
	
    /**
     * Leaves every field at its default, annotations included. Callers must assign annotations
     * before calling addAnnotation.
     */
    public AnnexTier()
    {
        
    }
    
	/**
	 * Creates an AnnexTier.
	 * 
	 * @param name the name of the tier
	 */
	public AnnexTier(String name) {
		this.name = name;
		this.annotations = new ArrayList();
		this.defaultLocale = "";
		this.type = "";
        this.participant = "";
		this.parentTier = null;
		this.hasVirtualTime = false;
	}
	
	/**
	 * Adds an annotation to this tier.
	 * 
	 * @param annotation the annotation to add
	 */
	public void addAnnotation(AnnexAnnotation annotation) {
		// Needs a non-null annotations list; the one-argument constructor creates one.
		this.annotations.add(annotation);
	}
}
