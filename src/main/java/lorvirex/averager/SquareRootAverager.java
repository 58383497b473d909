/*
 * Precomputes a table of bin weights indexed by the signed distance between the hit segment and
 * the segment being updated, then blends each segment's old value toward the weighted hit.
 */
package lorvirex.averager;

import lorvirex.RoboUtils;

/**
 * DataAverager using a square root shaped curve for the weights of the segments around a hit.
 */
public class SquareRootAverager extends DataAverager {
	
	
	protected double[] binWeights;
	protected double smoothnessFactor;
	protected double oldValueWeight;
	protected double newValueWeight;
	
	
	/**
	 * @param segments number of segments
	 * @param smoothnessFactor relative smoothness of destination data, determines how much those segments next to the hit get changed.
	 * @param oldValueWeight weight of data we have already gathered.
	 * @param newValueWeight weight of new data we observed.
	 */
	public SquareRootAverager(int segments, double smoothnessFactor, double oldValueWeight, double newValueWeight) {
		// For 51 segments this allocates 25*4+1 = 101 bins with the middle at 50, so every
		// distance from -50 to 50 has a bin.
		this.binWeights = new double[(segments/2)*4+1];
		this.smoothnessFactor = smoothnessFactor;
		this.oldValueWeight = oldValueWeight;
		this.newValueWeight = newValueWeight;
		
		for (int index = 0; index < binWeights.length; index++) {
			binWeights[index] = calculateBinWeight(index, binWeights.length, smoothnessFactor);
		}

	}

	@Override
	public double getValue(int indexSegment, int globalSegment, double oldValue, double newValue) {
		// weight of the bin at the distance between the hit segment and the updated one, never negative
		double binValue = binWeights[(binWeights.length-1)/2-(indexSegment-globalSegment)];
		// Weights turn negative beyond 25 segments and are cut to zero there, so those segments
		// only decay, keeping the old weight's share of their value, for example 4/7 when the
		// weight is 1.
		if (binValue < 0) binValue = 0;
		return (1-newValue)*oldValue + newValue*RoboUtils.weightedAverage(oldValue,newValue*binValue,this.oldValueWeight,this.newValueWeight);
		
	}
	
	/**
	 * Calculates the weight of a bin from its distance to the middle bin.
	 * The weight is 1 at the middle bin and falls along an inverse square root curve shaped by the smoothness factor.
	 */
	protected double calculateBinWeight(int segment, int segments, double smoothnessFactor) {
		double middleBin = (segments-1)/2;
		double oddSide = 1.0/Math.sqrt(2.0*(Math.abs(middleBin-segment)/middleBin)*(1-Math.pow(smoothnessFactor,2.0))/(Math.pow(smoothnessFactor,2.0))+1);
		// At the middle bin the formula gives exactly 1. The curve crosses 0 at half the
		// normalized distance whatever the smoothness factor, since oddSide equals the factor
		// there.
		return (oddSide - smoothnessFactor)*(1.0+ smoothnessFactor /(1- smoothnessFactor));
	}

}
