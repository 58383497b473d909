/*
 * Enemy-fired wave that records where the enemy's wave reached us into the surfing slice. It
 * blends with weight 0.3, so each pass moves the data less than a BulletWave hit.
 */
package lorvirex.wave;

import java.awt.geom.Point2D;

import lorvirex.RoboUtils;
import lorvirex.averager.DataAverager;
import lorvirex.segmentation.DataSegmentation;

import robocode.Bullet;
import robocode.util.Utils;

/**
 * EnemyWaves are waves fired by the enemy.
 * They record where the enemy's bullets reach us, with a lower weight than BulletWave.
 */
public class EnemyWave extends BulletWave {

	public EnemyWave(Point2D shooterPosition, Point2D targetPosition, double fireAbsoluteAngle, double firePower, long fireTime, ClockDirection direction, DataSegmentation.DataQueryResult dataSegment, DataAverager averager) {
		super(shooterPosition, targetPosition, fireAbsoluteAngle, firePower, fireTime, direction, dataSegment, averager);
	}
	
	/**
	 * The Bullet argument is ignored; the result and the onTargetHit side effect are the same as
	 * for the two-argument check.
	 */
	public boolean isTargetHit(Point2D targetPosition, long time, Bullet bullet) {
		//the bullet is not used, the check of the base class applies
		return super.isTargetHit(targetPosition, time);
	}
	
	/**
	 * Wave-specific "hit".
	 * Same logic as BulletWave, but the new value is merged with a weight of 0.3 instead of 1.
	 */
	@Override
	protected void onTargetHit(Point2D targetPosition, long time) {
		double absAngleToEnemyWhenHit = RoboUtils.absoluteAngleInRadiansBetween(
				getShooterPosition(), targetPosition);
		double angleOffset = Utils.normalRelativeAngle(absAngleToEnemyWhenHit
				- getFireAbsoluteAngle());
		// The clamp is applied once, before the direction sign; since the sign is 1 or -1, the
		// result stays in -1..1.
		double guessFactor = GuessFactor
				.normalizeGuessFactor(angleOffset / getMaxEscapeAngle())
				* getDirection().getFactor();
		double min = GuessFactor.Min.getGuessFactor();
		double max = GuessFactor.Max.getGuessFactor();
		int index = dataSegment.getIndexFor(guessFactor, min, max);
		for (int i = 0; i < dataSegment.getSegments(); i++) {
			double value = dataSegment.getValueAt(i);
			// With the surfing averager (3 against 2), an empty segment at the hit becomes
			// 0.3*(2*0.3)/5 = 0.036.
			double avgValue = averager.getValue(index, i, value, 0.3);
			dataSegment.setValueAt(i, avgValue);
		}
	}

}
