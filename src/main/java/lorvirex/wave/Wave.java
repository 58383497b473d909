/*
 * Represents a wave expanding from a fixed shooter position at the bullet speed of its fire power.
 * Static helpers convert between power, speed, maximum escape angle and guess factors. Callers
 * poll isTargetHit each tick with the target position. Once the travelled distance covers the
 * target's distance, onTargetHit runs; it is empty here and overridden by subclasses.
 */
package lorvirex.wave;

import java.awt.geom.Point2D;

import robocode.Rules;

/**
 * This class represents a wave fired from a shooter position at a given time and power.
 * It does nothing on hit by itself and should be sub-classed.
 */
public class Wave {

	public enum ClockDirection {
		Clockwise(1),
		Counterclockwise(-1);

		private final double factor;

		ClockDirection(double factor) {
			this.factor = factor;
		}

		public double getFactor() {
			return factor;
		}
	}
	
	public enum GuessFactor {
		Min(-1),
		Max(1);

		private double guessFactor;

		public static double normalizeGuessFactor(double guessFactor) {
			// Clamps into -1..1, so 1.3 becomes 1 and -0.4 is kept.
			return Math.max(Min.getGuessFactor(), Math.min(Max.getGuessFactor(), guessFactor));
		}


		GuessFactor(double guessFactor) {
			this.guessFactor = guessFactor;
		}

		public double getGuessFactor() {
			return guessFactor;
		}
	}
	
	//////////////////////////////////////////////////////// 
	///// Static methods for wave calculations ///////////// 
	//////////////////////////////////////////////////////// 
	public static double calculateWaveSpeed(double firePower) {
		// Robocode's bullet speed is 20 - 3*power, so power 3 gives 11 and power 1 gives 17.
		return Rules.getBulletSpeed(firePower);
	}

	public static double calculateMaxEscapeAngle(double firePower) {
		// 8 is Robocode's top robot speed; power 3 gives asin(8/11), about 0.81 rad, and power 1
		// gives asin(8/17), about 0.49 rad.
		return Math.asin(Rules.MAX_VELOCITY / calculateWaveSpeed(firePower));
	}


	public static double calculateFireAngleOffset(ClockDirection direction, double guessFactor, double firePower) {
		// Turns a guess factor back into an angle offset from the fire direction, signed by the
		// orbit direction; guess factor 0.5 at power 3, counterclockwise, gives about -0.41 rad.
		return (direction.getFactor() * guessFactor * calculateMaxEscapeAngle(firePower));
	}
	
	public static double calculateGuessFactor(int segments, int index) {
		return 2*index/(segments-1.0)-1; // for 51 segments the middle index gives 2*25/50.0-1 = 0, the neutral GF
	}
	
	/**
	 * Shooter position
	 */
	protected Point2D shooterPosition;
	
	/**
	 * target, or the point where shooter was aiming/firing at
	 */
	protected Point2D targetPosition;

	/**
	 * The absolute angle the wave was fired at
	 */
	protected double fireAbsoluteAngle;
	
	/**
	 * Power with which the wave was shot with
	 */
	protected double firePower;
	
	/**
	 * Time when the wave was fired.
	 */
	protected long fireTime;
	
	/**
	 * The orbit direction of the target when the wave was fired.
	 */
	protected ClockDirection direction;
	
	
	public Wave(Point2D shooterPosition, Point2D targetPosition, double fireAbsoluteAngle, double firePower, long fireTime, ClockDirection direction) {
		this.shooterPosition = shooterPosition;
		this.targetPosition = targetPosition;
		this.fireAbsoluteAngle = fireAbsoluteAngle;
		this.firePower = firePower;
		this.fireTime = fireTime;
		this.direction = direction;
	}
	
	/**
	 * Wave-specific bullet-speed.
	 */
	public double getBulletSpeed() {
		return calculateWaveSpeed(firePower);
	}
	
	/**
	 * Wave-specific maximum escape angle.
	 */
	public double getMaxEscapeAngle() {
		return calculateMaxEscapeAngle(firePower);
	}
	
	/**
	 * Checks whether the wave has reached the target, and calls onTargetHit if it has.
	 * @param target position of the target
	 * @param time current time
	 */
	public boolean isTargetHit(Point2D target, long time) {
		//the target is still out of the wave's reach
		if (target.distance(shooterPosition) > this.getDistanceTraveled(time)) {
			return false;
		}
		// Each call that returns true runs onTargetHit again, so callers must drop the wave after
		// the first true result to record a hit only once.
		this.onTargetHit(target,time);
		return true;
	}
	
	//////////////////////// Getters //////////////////
	public Point2D getShooterPosition() {
		return shooterPosition;
	}

	public Point2D getTargetPosition() {
		return targetPosition;
	}

	public double getFireAbsoluteAngle() {
		return fireAbsoluteAngle;
	}

	public double getFirePower() {
		return firePower;
	}

	public long getFireTime() {
		return fireTime;
	}

	public ClockDirection getDirection() {
		return direction;
	}

	public double getDistanceTraveled(long time) {
		// Example: a power-3 wave fired at time 100 has travelled 11*10 = 110 by time 110; before
		// fireTime the value is negative.
		return getBulletSpeed() * (time - getFireTime());
	}

	/**
	 * Wave-specific "hit".
	 * Does nothing here, child classes record data on hit.
	 */
	protected void onTargetHit(Point2D targetPos, long time) {
	}

	
}
