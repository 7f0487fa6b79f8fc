package mpi.annex.data;

import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeSet;
import java.util.Vector;

// ====
// ==== holds meta data (tags, types, etc.) for Shoebox tiers
// ====



public class ShoeboxTiers {

	private Hashtable byName;
	/**
	 * Ordered by first-insertion number. Names therefore come back in that order, and no two tiers
	 * compare equal.
	 */
	private TreeSet byOrder = new TreeSet();
	private int count;


	public ShoeboxTiers() {
		byName = new Hashtable();
		count = 0;
	}



	/**
	 * if tag already exists,new information is added to the tier.
	 * Otherwise a new is created
	 */
	public void put(String tag, TierType type, String encoding) {
		Tier tier = (Tier) byName.get(tag);

		if (tier == null) {
			tier = new Tier(tag, count++, type, encoding);
			byOrder.add(tier);
			byName.put(tag, tier);
		}
		else{
			// Order and parent are kept. The two-argument put also overwrites an earlier encoding
			// with ISO-8859-1.
			tier.type = type;
			tier.encoding = encoding;
		}
	}



	public void put(String tag, TierType type) {
		put(tag, type, "ISO-8859-1");
	}



	public TierType getType(String tag) {
		return (byName.get(tag) == null) ? null : ((Tier) byName.get(tag)).type;
	}



	public String getEncoding(String tag) {
		return (byName.get(tag) == null) ? null : ((Tier) byName.get(tag)).encoding;
	}



	/**
	 * returns tier names in the order they were first added;
	 *  time tiers only if includeTime is set.
	 */
	public Collection<String> names (boolean includeTime) {
		// A new Vector is built on each call, so callers may iterate while tiers are being added.
		Vector<String> tags = new Vector<String>();
		Iterator iter = byOrder.iterator();
		while (iter.hasNext()) {
			Tier tier = (Tier) iter.next();
			if ((!includeTime) && (tier.type == TierType.TIME)) continue;

			tags.add(tier.name);
		}
		return tags;
	}



	public String getParent(String tag) {
		return (byName.get(tag) == null) ? null : ((Tier) byName.get(tag)).parent;
	}



	public void setParent(String tag, String parent) {
		if(byName.get(tag) == null) throw new IllegalArgumentException("unknown tier name: "+tag);
		((Tier) byName.get(tag)).parent = parent;
	}




	/**
	 * name -> encoding
	 */
	public Hashtable<String, String> getEncodingHash(){
		Hashtable<String, String> h = new Hashtable<String, String>();

		// Includes time tiers.
		Iterator iter = names(true).iterator();
	  	while(iter.hasNext()){
			String name = (String) iter.next();
			h.put(name, ((Tier) byName.get(name)).encoding);
	  	}

		return h;
	}



  	/**
	 * returns total number of paragraph tags
    	 */
	public int size() {
		return byName.size();
	}



	@Override
	public String toString() {
		return byOrder.toString();
	}




  	/**
	 * represents a paragraph type.
    	 */
	private class Tier implements Comparable<Tier> {

		/**
		 * the paragraph tag
		 */
		public String name;

		/**
		 * absolute order  when tag appears first
		 */
		public int order;

		public TierType type;

		public String encoding;

		public String parent;



		public Tier(String name, int order, TierType type, String encoding) {
			this.name = name;
			this.order = order;
			this.type = type;
			this.encoding = encoding;
			// Every tier except "ref" defaults to having "ref" as its parent.
			if("ref".equals(name))
				parent = null;
			else
				parent = "ref";
		}



		public int compareTo(Tier r) {
			if      (this.order < r.order) return -1;
			else if (this.order > r.order) return 1;
			else return 0;
		}



		@Override
		public boolean equals(Object o) {
			// Equality is by insertion number only, matching compareTo.
			return (o instanceof Tier) && (this.order == ((Tier) o).order);
		}



		@Override
		public String toString() {
			return name+"/"+type;
		}
	}
}
