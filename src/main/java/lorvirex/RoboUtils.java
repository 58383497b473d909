/*
 * Static geometry and arithmetic helpers using Robocode's compass convention, where angle 0 points
 * along positive y and angles grow clockwise; absoluteAngleInRadiansBetween and
 * pointAtAngleInRadians undo each other under that convention.
 */
package lorvirex;

import java.awt.geom.Point2D;

import robocode.util.Utils;

/**
 * A class containing calculation methods for robocode specific functions.
 */
public class RoboUtils {

	
    /**
     * Calculates absolute angle between two points in a cartesian grid. 
     * @param source the origin of the search vector
     * @param target the end position of the search vector
     * @return absolute angle (in radians) between source and target
     */
	public static double absoluteAngleInRadiansBetween(Point2D source, Point2D target) {
		// atan2 takes dx before dy so the angle is measured from the y axis. A target straight
		// above gives 0, one straight to the right gives atan2(1, 0) = Pi/2, and
		// normalAbsoluteAngle folds negative results into 0..2*Pi.
		return Utils.normalAbsoluteAngle(Math.atan2(target.getX() - source.getX(),target.getY() - source.getY()));
	}
	
	/**
     * Returns a Point2D of an angle. Opposite to absoluteAngle.
     * @param source the bearing source
     * @param absoluteBearing the absolute angle from source to the point
     * @param distance distance of the point from source
     * @return the point at angle of absoluteBearing and distance from source 
     */
    public static Point2D pointAtAngleInRadians(Point2D source, double absoluteBearing, double distance) {
    	// Sine feeds x and cosine feeds y to match that convention; for example, bearing Pi/2 and
    	// distance 100 from (50, 50) gives (150, 50), up to floating-point rounding.
    	return new Point2D.Double(
    			source.getX() + (Math.sin(absoluteBearing) * distance),
    			source.getY() + (Math.cos(absoluteBearing) * distance));
    }

    
    /**
	 * Keeps the passed position inside the battlefield.
	 * The new position will "stick" to the battlefield walls if they go outside it.
	 * @param sourcePosition the position of vehicle
	 * @param fieldWidth the width of the battlefield
	 * @param fieldHeight the height of the battlefield
	 * @param margin the distance to keep from the walls
	 * @return position inside the battlefield
	 */
	public static Point2D keepAwayFromWalls(Point2D sourcePosition, double fieldWidth, double fieldHeight, double margin) {
		// Each axis is clamped on its own, so a point past a corner lands on the corner of the
		// inner rectangle; for example, (-10, 900) on an 800x600 field with margin 18 becomes (18,
		// 582).
		double newX = RoboUtils.limit(margin, sourcePosition.getX(), fieldWidth - margin);
		double newY = RoboUtils.limit(margin, sourcePosition.getY(), fieldHeight - margin);
		return new Point2D.Double(newX, newY);
	}
	
	/**
	 * a simple averaging function. that calculates the weighted average between previous value and a new one.
	 * @param oldValue previous value
	 * @param newValue current (new) value
	 * @param oldWeight weight of old value
	 * @param newWeight weight of new value
	 */
	public static double weightedAverage(double oldValue, double newValue, double oldWeight, double newWeight) {
		// Example: old 0 and new 1 with weights 4 and 3 give 3/7, about 0.43; the two weights must
		// not add up to zero.
		return (oldValue * oldWeight + newValue * newWeight) / (oldWeight + newWeight);
	}
	
	public static double limit (double min, double value, double max) {
		// Clamps value into min..max; if min is larger than max the result is always min.
		return Math.max(min, Math.min(value, max));
	}
}
