/*
 * Turns successive scans into enemy waves. addScanData keeps the last three scans, and
 * addTargetHitData notes the power of our latest hit on the enemy. fireEnemyBullet reads the
 * energy drop between the last two scans, less the damage of that hit, to decide whether the enemy
 * fired and with what power. The returned EnemyWave starts at the enemy's previous position, takes
 * our position and orbit direction from the oldest scan, and writes into the slice and averager
 * passed in.
 */
package lorvirex.wave;

import java.awt.geom.Point2D;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import lorvirex.BaseRobot;
import lorvirex.RoboUtils;
import lorvirex.averager.DataAverager;
import lorvirex.segmentation.DataSegmentation;

import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * A class dedicated for collection and processing of information about enemy bullets.
 * Enemy shots are detected from the changes in enemy energy.
 * Class holds some state and therefore isn't thread safe.
 */
public class WaveSurfingDataCollector {

	/**
	 * The data of one scan, used to identify bullets from our enemy and build waves for them.
	 */
	protected class ScanData {
		protected Point2D surferPosition;
		protected Wave.ClockDirection surferDirection;
		protected double surferBearing;
		protected Point2D enemyPosition;
		protected double enemyEnergy;
		protected long time;
		
		public ScanData(Point2D surferPosition, Wave.ClockDirection surferDirection, double surferBearing, Point2D enemyPosition, double enemyEnergy, long time) {
			this.surferPosition = surferPosition;
			this.surferDirection = surferDirection;
			this.surferBearing = surferBearing;
			this.enemyPosition = enemyPosition;
			this.enemyEnergy = enemyEnergy;
			this.time = time;
		}
	
		public Point2D getSurferPosition() {
			return surferPosition;
		}
	
		public Wave.ClockDirection getSurferDirection() {
			return surferDirection;
		}
	
		public double getSurferBearing() {
			return surferBearing;
		}
	
		public Point2D getEnemyPosition() {
			return enemyPosition;
		}
		
		public double getEnemyEnergy() {
			return enemyEnergy;
		}
		
		public long getTime() {
			return time;
		}
	}
	
	protected List<ScanData> datas = new LinkedList<ScanData>();
	
	protected double lastTargetHitPower;
	
	public void addTargetHitData(double hitPower) {
		lastTargetHitPower = hitPower;
	}
	
	public void addScanData(BaseRobot surfer, ScannedRobotEvent event) {
		double absBearing = surfer.getHeadingRadians() + event.getBearingRadians();
		Point2D surferPosition = surfer.getPosition();
		// The orbit direction is the sign of our velocity times the sine of the bearing, so a
		// stationary robot counts as Clockwise.
		Wave.ClockDirection surferDirection = ((surfer.getVelocity() * Math.sin(event.getBearingRadians()) >= 0) ? Wave.ClockDirection.Clockwise: Wave.ClockDirection.Counterclockwise);
		Point2D enemyPosition = RoboUtils.pointAtAngleInRadians(surferPosition, absBearing, event.getDistance());
		double enemyEnergy = event.getEnergy();
		// The stored bearing is the angle from the enemy towards us, and it becomes the fire angle
		// of a detected wave.
		double absSurferToEnemyBearing = Utils.normalAbsoluteAngle(absBearing+Math.PI);
		datas.add(new ScanData(surferPosition, surferDirection, absSurferToEnemyBearing, enemyPosition, enemyEnergy, event.getTime()));
		//we keep only the last three scans
		if (datas.size() > 3) {
			// The list never holds more than three scans, the number fireEnemyBullet compares.
			datas.remove(0);
		}
	}
	
	/**
	 * Detects an enemy shot from the last three scans, oldest first:
	 * 0: before-before
	 * 1: before
	 * 2: now
	 * @return a detected bullet wave from 3 consecutive scans, null otherwise
	 */
	public EnemyWave fireEnemyBullet(DataSegmentation.DataQueryResult dataSegment, DataAverager averager) {
		if (datas.size() < 3) {
			// too small to compare!
			return null;
		}
		ListIterator<ScanData> dataIt = datas.listIterator();
		ScanData beforeBefore = dataIt.next();
		ScanData before = dataIt.next();
		ScanData now = dataIt.next();
		EnemyWave bullet = null;
		// check whether the enemy energy dropped by at least 0.1 between the last two scans
		if (isShotFireDetected(now, before)) {
			// Example: energy 100 then 94 after our power-1 hit (damage 4) leaves a drop of 2, so
			// the wave gets power 2 and the previous scan's time as its fire time.
			bullet = new EnemyWave(before.getEnemyPosition(), beforeBefore.getSurferPosition(), beforeBefore.getSurferBearing(), 
					before.getEnemyEnergy()-(now.getEnemyEnergy()+Rules.getBulletDamage(lastTargetHitPower)), // bullet power: energy drop not explained by our hit
					before.getTime(), beforeBefore.getSurferDirection(), dataSegment, averager);
		}
		// The hit power is cleared after every call, so a hit's damage is discounted from one
		// energy drop only; addTargetHitData must be called before this method within the same
		// tick.
		if (lastTargetHitPower != 0) {
			lastTargetHitPower = 0;
		}
		return bullet;
	}
	
	/**
	 * Checks whether the enemy has just fired a bullet, taking into account the damage of our last hit.
	 * @param now the latest scan
	 * @param before the scan before it
	 * @return true if the energy drop is at least 0.1
	 */
	protected boolean isShotFireDetected(ScanData now, ScanData before) {
		double bulletPower = before.getEnemyEnergy()-(now.getEnemyEnergy()+Rules.getBulletDamage(lastTargetHitPower));
		// 0.1 is Robocode's smallest bullet power, so smaller drops are not treated as shots; with
		// no hit noted, the damage term is 0.
		if (bulletPower >= Rules.MIN_BULLET_POWER) {
			return true;
		}
		return false;
	}
	
	
}
