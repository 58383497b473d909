/*
 * Registers named axes and their segment counts, turning each segment into a string key of the
 * form name:number. It also builds queries that collect those keys in call order, and
 * DataSegmentation uses the same keys and order to walk its nested maps.
 */
package lorvirex.segmentation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A locator machine for naming, and then creating segments.
 * Each index has a name and a number of segments, each segment gets a "name:number" key.
 * 
 * Not thread safe.
 */
public class DataIndex {

	/**
	 * A query data structure that can be submitted to segmentation.
	 * Works by translating submitted specific segment values to "string" keys used for the lookup.
	 */
	public class DataQuery {
		protected List<String> querySegments = new ArrayList<String>();
		
		/**
		 * Creates the actual DataQuery
		 */
		protected DataQuery() {
		}
		
		/**
		 * Adds the key of a segment of an index that was previously added to DataIndex
		 */
		public DataQuery addSegment(String segment, int segmentValue) {
			querySegments.add(getSegmentForQuery(segment, segmentValue));
			return this;
		}
		
		/**
		 * Adds the segment that the value falls into, scaling the value range onto the segments of the index.
		 * @param segment name of the segment as declared in DataIndex.addIndex call
		 * @param segmentValue the value for the segment
		 * @param segmentStart start value of the range, mapped to the first segment
		 * @param segmentEnd end value of the range, mapped to the last segment
		 * @return this query
		 */
		public DataQuery addSegment(String segment, double segmentValue, double segmentStart, double segmentEnd) {
			// The range is stretched over count-1 steps and truncated, so for 5 segments over
			// -Pi..Pi a value of 0 gives 2 and Pi gives 4; the value must lie within the range to
			// land on a segment.
			return addSegment(segment,(int)((segmentValue-segmentStart)*(indexes.get(segment).length-1)/(segmentEnd-segmentStart)));
		}
		
		/**
		 * Returns the list of segment keys of this query in the order they were added
		 */
		public List<String> getQuerySegments() {
			return querySegments;
		}
		
	}
	
	
	/**
	 * Maps each axis name to its prepared keys; names keeps insertion order, which fixes the
	 * nesting order of the storage.
	 */
	protected Map<String,String[]> indexes = new HashMap<String,String[]>();
	protected List<String> names = new ArrayList<String>();
	
	public DataIndex() {
	}

	/**
	 * Adds an index with the given number of segments.
	 * @param name name of the index
	 * @param segments number of segments
	 * @return false if an index with that name already exists
	 */
	public boolean addIndex(String name, int segments) {
		// A duplicate name is rejected and leaves the existing axis and order untouched.
		if (this.indexes.containsKey(name)) {
			return false;
		}
		String[] indexedNames = new String[segments];
		for (int s = 0; s < segments ; s++) {
			indexedNames[s] = name+":"+s;
		}
		indexes.put(name, indexedNames);
		names.add(name);
		return true;
	}
	
	public List<String> getIndexNames() {
		return names;
	}

	public int getSegmentsByName(String name) {
		return indexes.get(name).length;
	}
	
	public DataQuery createQuery() {
		return new DataQuery();
	}
	
	protected String getSegmentForQuery(String name, int segmentIndex) {
		// The key is looked up, not built, so the axis must have been added and the index must be
		// below its segment count.
		return indexes.get(name)[segmentIndex];
	}
	
}
