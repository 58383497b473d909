/*
 * Builds a tree of hash maps from a DataIndex, with one level per axis. Inner levels are keyed by
 * the index's name:number strings, and the last level maps segment numbers 0..n-1 to doubles
 * starting at 0. A query's keys are followed level by level, and the map reached is wrapped in a
 * DataQueryResult. That result reads and writes the live map, so waves and the robot holding a
 * result all update the same stored statistics.
 */
package lorvirex.segmentation;

import java.util.HashMap;
import java.util.Map;

/**
 * Storage and segmentation of statistics data for wavesurfing and targeting.
 * The data is a nested structure of maps built from the indexes of a DataIndex.
 */
public class DataSegmentation {

	/**
	 * The result of a query: the segment values of the last index for the queried location
	 */
	public class DataQueryResult {
		
		protected Map<Integer, Double> segs;
		
		protected DataQueryResult(Map segs) {
			this.segs = segs;
		}
		
		/**
		 * Maps a value in the range segmentStart..segmentEnd onto a segment index.
		 */
		public int getIndexFor(double value, double segmentStart, double segmentEnd) {
			// Scales value over segmentStart..segmentEnd onto size-1 steps and truncates; for 51
			// segments over -1..1, guess factor 0 gives 25, 1 gives 50 and 0.5 gives 37.
			return (int)((value-segmentStart)*(segs.size()-1)/(segmentEnd-segmentStart));
		}
		
		/**
		 * Gets a floating point value corresponding to the passed index
		 */
		public double getValueAt(int index) {
			return segs.get(index);
		}
		
		/**
		 * Gets a floating point value for the segment the value falls into
		 */
		public double getValueFor(double value, double segmentStart, double segmentEnd) {
			return getValueAt(getIndexFor(value, segmentStart, segmentEnd));
		}
		
		/**
		 * Sets a floating point value for the corresponding index, returns the previous value
		 */
		public double setValueAt(int index, double newValue) {
			// All keys 0..n-1 are created with 0, so within that range put always has a previous
			// value to return.
			return segs.put(index, newValue);
		}
		
		/**
		 * Sets a floating point value for the segment the value falls into
		 */
		public double setValueFor(double value, double segmentStart, double segmentEnd, double newValue) {
			return setValueAt(getIndexFor(value, segmentStart, segmentEnd), newValue);
		}
		
		/**
		 * Adds the increment to the value of the corresponding index, returns the previous value
		 */
		public double modifyValueAt(int index, double increment) {
			return segs.put(index, segs.get(index)+increment);
		}
		
		/**
		 * Adds the increment to the value of the segment the value falls into
		 */
		public double modifyValueFor(double value, double segmentStart, double segmentEnd, double increment) {
			return modifyValueAt(getIndexFor(value, segmentStart, segmentEnd), increment);
		}
		
		/**
		 * How many segments this structure contains.
		 */
		public int getSegments() {
			return segs.size();
		}
		
	}
	
	
	/**
	 * A structure that defines the topology of data.
	 */
	protected DataIndex index;
	
	/**
	 * A nested structure made out of Maps of Maps (of Maps of k/v pairs), resembling the "chart" of segmented data.
	 */
	protected Map segments;
	
	
	/**
	 * Constructs a DataSegmentation object for the structure made out of that index topology.
	 */
	public DataSegmentation(DataIndex index) {
		this.index = index;
		// Storage is built once from the first registered axis downward, so the index needs at
		// least one axis and must be complete before construction; axes added later are not
		// reflected.
		segments = createSegments(this.index.getIndexNames().get(0));
	}
	
	/**
	 * Runs the query on segments
	 * @param query the query to run. If null is passed here, then the "top-most" data will get returned
	 * @return the result wrapping the map found at the queried location
	 */
	public DataQueryResult queryData(DataIndex.DataQuery query) {
		Map retVal = this.segments;
		if (query != null) {
			for (String segment: query.getQuerySegments()) {
				// Each key descends one level, so a query must name every axis except the last, in
				// order, to end on the value map; an empty or null query returns the top level.
				retVal = (Map) retVal.get(segment);
			}
		}
		return new DataQueryResult(retVal);
	}
	
	/**
	 * Recursively creates the map structure for the named index and all indexes after it
	 * @param name name of the index
	 * @return the map for that index
	 */
	protected Map createSegments(String name) {
		int currentNameIndex = this.index.getIndexNames().indexOf(name);
		if (currentNameIndex == this.index.getIndexNames().size()-1) {
			// we're at the last index, so the map holds the values
			Map<Integer,Double> segs = new HashMap<Integer,Double>();
			for (int i = 0; i < index.getSegmentsByName(name); i++) {
				segs.put(i, 0d);
			}
			return segs;
		} else {
			// not the last index, each segment key holds the maps of the next index
			Map<String,Object> segs = new HashMap<String,Object>();
			for (int i = 0; i < index.getSegmentsByName(name); i++) {
				// For targeting this yields 5 Heading keys, each holding 5 Velocity keys, each
				// with its own 51-value map.
				segs.put(name+":"+i,createSegments(this.index.getIndexNames().get(currentNameIndex+1)));
			}
			return segs;
		}
	}
	
}
