package mpi.annex.data;

import java.io.Serializable;

/**
 * Class that encapsulates annotation data
 *
 */
public class AnnexAnnotation implements Serializable{

	/**
	 * Annotation content; the chat parser stores strings here, with an empty string on time
	 * aligned annotations.
	 */
	public Object value = null;


	public boolean isTimeAligned;

	public long beginTime = 0;
	public long endTime = 0;
	public boolean interpolatedTime;

	/**
	 * Annotation this one depends on for its time span; null on time aligned annotations.
	 */
	public AnnexAnnotation refAnnotation = null;

   public String id = null;


    /**
     * Constructor
     */
	public AnnexAnnotation() {
	}
	
	/**
	 * Constructor
	 * 
   * @param value the annotation value
   * @param beginTime the begin time 
   * @param endTime the end time
   * @param isTimeAligned true for a time aligned annotation, false for a reference annotation
	 */
	public AnnexAnnotation(Object value, long beginTime, long endTime, boolean isTimeAligned) {
		this.value = value;		
		this.beginTime = beginTime;
		this.endTime = endTime;
		this.isTimeAligned = isTimeAligned;

   // Only the five-argument constructor sets an id.
   id = null;
   refAnnotation = null;
	}

  public AnnexAnnotation(Object value, long beginTime, long endTime, boolean isTimeAligned,String id) {
    this.value = value;
    this.beginTime = beginTime;
    this.endTime = endTime;
    this.isTimeAligned = isTimeAligned;

    this.id = id;
    refAnnotation = null;
  }

}
