package lorvirex.averager;

/**
 * Abstract class meant to ensure common interface for "averaging" the data between data "segments" 
 */
public abstract class DataAverager {
	/**
	 * Returns the value of a segment after merging in a new observation.
	 * @param indexSegment position where the new value was found
	 * @param globalSegment position of the segment being updated
	 * @param oldValue current value on globalSegment
	 * @param newValue weight of the new observation
	 */
	public abstract double getValue(int indexSegment, int globalSegment, double oldValue, double newValue);
}
