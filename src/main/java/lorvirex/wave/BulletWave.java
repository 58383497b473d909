/*
 * Wave that, once it reaches its target, turns the target's angular position into a guess factor.
 * It then spreads that observation over every segment of the slice it was created with, at full
 * weight 1.
 */
package lorvirex.wave;

import java.awt.geom.Point2D;

import lorvirex.RoboUtils;
import lorvirex.averager.DataAverager;
import lorvirex.segmentation.DataSegmentation;

import robocode.util.Utils;

/**
 * BulletWaves are Waves that record the guess factor at which they hit their target into a data segment.
 */
public class BulletWave extends Wave {

	/**
	 * The data segment we're collecting information to
	 */
	protected DataSegmentation.DataQueryResult dataSegment;
	
	/**
	 * The averager used to merge new data into the segment
	 */
	protected DataAverager averager;
	
	public BulletWave(Point2D shooterPosition, Point2D targetPosition, double fireAbsoluteAngle, double firePower, long fireTime, ClockDirection direction, DataSegmentation.DataQueryResult dataSegment, DataAverager averager) {
		super(shooterPosition, targetPosition, fireAbsoluteAngle, firePower, fireTime, direction);
		this.dataSegment = dataSegment;
		this.averager = averager;
	}
	
	public DataSegmentation.DataQueryResult getDataSegment() {
		return dataSegment;
	}
	
	public DataAverager getAverager() {
		return averager;
	}

	/**
	 * Wave-specific "hit".
	 * Computes the guess factor at which the target was reached and merges it into the data segment.
	 */
	@Override
	protected void onTargetHit(Point2D targetPosition, long time) {
		double absAngleToEnemyWhenHit = RoboUtils.absoluteAngleInRadiansBetween(getShooterPosition(), targetPosition);
		// The offset is the angle the target moved away from the fire direction, as seen from the
		// shooter, normalized to -Pi..Pi.
		double angleOffset = Utils.normalRelativeAngle(absAngleToEnemyWhenHit-getFireAbsoluteAngle());
		
		double guessFactor = GuessFactor.normalizeGuessFactor(angleOffset/getMaxEscapeAngle());
		
		// apply the orbit direction to the guess factor
		guessFactor = GuessFactor.normalizeGuessFactor(guessFactor) * this.getDirection().getFactor();
		
		// map the -1..1 guess factor onto the segment index and update all segments
		double min = GuessFactor.Min.getGuessFactor();
		double max = GuessFactor.Max.getGuessFactor();
		// Example: fire power 3 gives a max escape angle of asin(8/11), about 0.81 rad. An offset
		// of 0.4 rad clockwise is then guess factor about 0.49 and segment (1.49*50)/2 = 37, while
		// counterclockwise gives 12.
		int index = dataSegment.getIndexFor(guessFactor, min, max);
		for (int i = 0 ; i < dataSegment.getSegments(); i++) {
			double value = dataSegment.getValueAt(i);
			double avgValue = averager.getValue(index, i, value, 1);
			dataSegment.setValueAt(i, avgValue);
		}
	}
	
}
