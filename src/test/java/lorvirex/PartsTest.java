/*
 * Tests PinkerStinker's statistics, waves and geometry helpers without a Robocode engine.
 * PlacedRobot overrides the Robocode getters and setters, so a test can set position, heading and
 * time directly and then read back the turn, move and gun turn the robot asked for; its
 * setFireBullet builds a Bullet instead of firing one. angles() gives a fresh table with a single
 * 51-segment "Angle" dimension, where segment 25 is guess factor 0, and peak() finds that table's
 * highest segment. Most tests build their own tables and averagers; the last one reads
 * PinkerStinker's static surfing table.
 */
package lorvirex;

import static org.junit.Assert.*;

import java.awt.geom.Point2D;
import java.awt.image.BufferedImage;

import org.junit.Test;

import lorvirex.averager.SquareRootAverager;
import lorvirex.segmentation.DataIndex;
import lorvirex.segmentation.DataSegmentation;
import lorvirex.wave.BulletWave;
import lorvirex.wave.EnemyWave;
import lorvirex.wave.Wave;
import lorvirex.wave.WaveSurfingDataCollector;

import robocode.Bullet;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.ScannedRobotEvent;

/**
 * The statistics, waves and helpers on their own, outside a battle, grouped by class.
 */
public class PartsTest {

	/** A PinkerStinker standing where the test puts it, noting the movement it is told to make. */
	static class PlacedRobot extends PinkerStinker {
		/**
		 * Starts at the centre of the 800x600 field facing north (heading 0); turn, move and
		 * gunTurn hold the last value asked for.
		 */
		double x = 400, y = 300, heading, velocity, turn, move, gunTurn;
		long time;
		public double getX() { return x; }
		public double getY() { return y; }
		public double getHeadingRadians() { return heading; }
		public double getVelocity() { return velocity; }
		public long getTime() { return time; }
		public void setTurnRightRadians(double radians) { turn = radians; }
		/**
		 * Left turns and backward moves are stored negated, so turn and move carry the sign of a
		 * right turn and of moving ahead.
		 */
		public void setTurnLeftRadians(double radians) { turn = -radians; }
		public void setAhead(double distance) { move = distance; }
		public void setBack(double distance) { move = -distance; }
		public double getBattleFieldWidth() { return 800; }
		public double getBattleFieldHeight() { return 600; }
		public double getEnergy() { return 100; }
		public double getGunHeadingRadians() { return 0; }
		public double getGunHeat() { return 0; }
		public void setTurnGunRightRadians(double radians) { gunTurn = radians; }
		/**
		 * With the gun heading fixed at 0, the Bullet's heading equals the last gun turn, so a
		 * test can read where the gun aimed.
		 */
		public Bullet setFireBullet(double power) { return new Bullet(gunTurn, x, y, power, "lorvirex.PinkerStinker", null, true, 1); }
	}

	private static DataSegmentation.DataQueryResult angles() {
		DataIndex index = new DataIndex();
		index.addIndex("Angle", 51);
		// With only one dimension, a null query returns the whole 51-segment angle table.
		return new DataSegmentation(index).queryData(null);
	}

	private static int peak(DataSegmentation.DataQueryResult data) {
		int peak = 0;
		for (int i = 0; i < data.getSegments(); i++) {
			// The strict comparison keeps the lowest index on ties, so an all-zero table peaks at
			// 0.
			if (data.getValueAt(i) > data.getValueAt(peak)) {
				peak = i;
			}
		}
		return peak;
	}

	// The hit statistics follow Robocode's bullet events, and onPaint draws them
	@Test
	public void hitStatisticsFollowBulletEventsAndPaint() {
		PlacedRobot robot = new PlacedRobot();
		Bullet hit = new Bullet(0, 400, 400, 1.3, "lorvirex.PinkerStinker", "sample.Fire", false, 1);
		Bullet miss = new Bullet(0, 400, 600, 1.3, "lorvirex.PinkerStinker", null, false, 2);
		// The robot must hold both Bullets before the events arrive; one hit out of two shots
		// gives the 0.5 ratio.
		robot.realBullets.add(hit);
		robot.realBullets.add(miss);
		robot.onBulletHit(new BulletHitEvent("sample.Fire", 50, hit));
		robot.onBulletMissed(new BulletMissedEvent(miss));
		assertEquals(1, robot.getHitCount());
		assertEquals(0.5, robot.getHitRatio(), 0);

		// an enemy wave from (400, 600) fired south at us, met by its bullet at time 20
		robot.time = 20;
		// With two enemy bullets counted, the single hit below gives an enemy hit ratio of 0.5.
		robot.enemyBulletCount = 2;
		robot.enemyWaves.add(new EnemyWave(new Point2D.Double(400, 600), robot.getPosition(), Math.PI, 3, 0,
				Wave.ClockDirection.Clockwise, angles(), new SquareRootAverager(51, 0.02, 3, 2)));
		robot.setPaintWaves(true);
		BufferedImage waves = new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB);
		robot.onPaint(waves.createGraphics());
		// The & 0xff00 mask keeps the green channel; two adjacent rows are accepted because the
		// ring may round either way. At power 3 the wave moves 11 per tick, so after 20 ticks its
		// radius is 220 and it crosses x 400 at y 600 - 220 = 380.
		assertTrue("the wave's ring", (waves.getRGB(400, 380) & 0xff00) > 0 || (waves.getRGB(400, 381) & 0xff00) > 0);

		// The bullet is at (400, 310), next to the robot at (400, 300), so the hit is matched with
		// the wave that was added above.
		robot.onHitByBullet(new HitByBulletEvent(0, new Bullet(Math.PI, 400, 310, 3, "sample.Fire", "lorvirex.PinkerStinker", false, 3)));
		assertEquals(1, robot.getEnemyHitCount());
		assertEquals(0.5, robot.getEnemyHitRatio(), 0);
		// the hit is learned at guess factor 0 with weight 1: (3*0 + 2*1)/5
		assertEquals(0.4, robot.getSurfingStats()[25], 1e-12);
		assertTrue(robot.getEnemyWaves().isEmpty());

		BufferedImage image = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);
		robot.onPaint(image.createGraphics());
		// the surfing bar of segment 25 is 200*0.4 high, the one beside it far lower
		assertTrue((image.getRGB(20 + 3 * 25 + 1, 60) & 0xff00) > 0);
		assertEquals(0, image.getRGB(20 + 3 * 24 + 1, 60) & 0xff00);
	}

	// The enemy, 400 north of us, drives east at full speed: guess factor 0.6 (segment 40) lies
	// within its reach, -1 (segment 0) does not, so the gun aims at 0.6 though 0 holds more
	@Test
	public void gunAimsWithinTheEnemysReach() {
		PlacedRobot robot = new PlacedRobot();
		// From (400, 100), with bearing 0 and distance 400, the enemy stands at (400, 500).
		robot.y = 100;
		DataSegmentation.DataQueryResult slice = angles();
		slice.setValueAt(0, 1);
		slice.setValueAt(40, 0.5);
		robot.lockGunUsingGuessFactorTargeting(new ScannedRobotEvent("sample.Crazy", 50, 0, 400, Math.PI / 2, 8),
				slice, new SquareRootAverager(51, 0.33, 4, 3));
		// Gun heading and bearing are both 0, so the whole gun turn is the fire offset; segment 40
		// of 51 is guess factor (40 - 25) / 25 = 0.6.
		assertEquals(Wave.calculateFireAngleOffset(Wave.ClockDirection.Clockwise, Wave.calculateGuessFactor(51, 40), 1.3), robot.gunTurn, 1e-12);
		// Aiming also fires, so one wave and one real bullet are recorded.
		assertEquals(1, robot.getWaveBullets().size());
		assertEquals(1, robot.getRealBullets().size());
	}

	// The parts, through their own calls
	@Test
	public void partsForRobotsBuiltOnTheseClasses() {
		DataIndex index = new DataIndex();
		index.addIndex("Heading", 5);
		index.addIndex("Angle", 11);
		DataSegmentation data = new DataSegmentation(index);
		// heading 0 over -Pi..Pi is segment 2
		DataSegmentation.DataQueryResult slice = data.queryData(index.createQuery().addSegment("Heading", 0.0, -Math.PI, Math.PI));
		assertEquals(11, slice.getSegments());
		slice.setValueAt(3, 0.5);
		// modifyValueAt returns the old 0.5 and stores the sum 0.75, which is read back below.
		assertEquals(0.5, slice.modifyValueAt(3, 0.25), 0);
		// A value of 1.0 in the range -1..1 maps to the last segment, 10; -1.0 below maps to
		// segment 0.
		slice.setValueFor(1.0, -1, 1, 2.0);
		slice.modifyValueFor(-1.0, -1, 1, 0.5);
		// Heading segment 2 queried by index returns the same stored values, so writes made
		// through a slice stay in the table.
		DataSegmentation.DataQueryResult again = data.queryData(index.createQuery().addSegment("Heading", 2));
		assertEquals(0.75, again.getValueAt(3), 0);
		assertEquals(2.0, again.getValueAt(10), 0);
		assertEquals(0.5, again.getValueFor(-1.0, -1, 1), 0);
		// Another heading segment keeps its own zeroed data.
		assertEquals(0.0, data.queryData(index.createQuery().addSegment("Heading", 3)).getValueAt(3), 0);

		// full weight at the hit, less beside it, the same on both sides, and 25 segments away
		// only the old weight's share (4/7) of the old value stays
		SquareRootAverager averager = new SquareRootAverager(51, 0.33, 4, 3);
		double near = averager.getValue(25, 24, 0, 1);
		// (4 * 0 + 3 * 1) / 7: the old weight is 4 and the new weight is 3.
		assertEquals(3 / 7.0, averager.getValue(25, 25, 0, 1), 1e-12);
		assertTrue(near < 3 / 7.0 && averager.getValue(25, 15, 0, 1) < near && averager.getValue(25, 15, 0, 1) > 0);
		assertEquals(near, averager.getValue(25, 26, 0, 1), 1e-12);
		// 0.7 * 4 / 7 = 0.4, so the new value adds nothing this far from the hit.
		assertEquals(0.4, averager.getValue(25, 0, 0.7, 1), 1e-12);

		// a guess factor to an angle and back: segment 50 of 51 is guess factor 1
		assertEquals(11, Wave.calculateWaveSpeed(3), 0);
		double angle = Wave.calculateFireAngleOffset(Wave.ClockDirection.Counterclockwise, Wave.calculateGuessFactor(51, 50), 3);
		// asin(8 / 11) is the maximum escape angle against a robot moving at speed 8;
		// counterclockwise makes it negative.
		assertEquals(-Math.asin(8 / 11.0), angle, 1e-12);
		// Dividing by the escape angle and the direction factor gives back guess factor 1.
		assertEquals(1, angle / Wave.calculateMaxEscapeAngle(3) * Wave.ClockDirection.Counterclockwise.getFactor(), 1e-12);
		assertEquals(0, Wave.calculateGuessFactor(51, 25), 0);

		// Angles run clockwise from north, so Pi/2 points east and only x grows.
		Point2D east = RoboUtils.pointAtAngleInRadians(new Point2D.Double(50, 50), Math.PI / 2, 100);
		assertEquals(150, east.getX(), 1e-9);
		assertEquals(50, east.getY(), 1e-9);
		assertEquals(Math.PI / 2, RoboUtils.absoluteAngleInRadiansBetween(new Point2D.Double(50, 50), east), 1e-12);
		assertEquals(3 / 7.0, RoboUtils.weightedAverage(0, 1, 4, 3), 1e-12);

		// heading north at (400, 300): ahead-left turns left and drives ahead, behind-left turns
		// right and backs
		PlacedRobot robot = new PlacedRobot();
		robot.setMoveTo(new Point2D.Double(300, 400));
		assertEquals(-Math.PI / 4, robot.turn, 1e-12);
		assertEquals(100, robot.move, 0);
		robot.setMoveTo(new Point2D.Double(300, 200));
		assertEquals(Math.PI / 4, robot.turn, 1e-12);
		assertEquals(-100, robot.move, 0);
		robot.setMoveToOrbiting(Math.PI / 4);
		assertEquals(Math.PI / 4, robot.turn, 1e-12);
		assertEquals(100, robot.move, 0);
	}

	@Test
	public void dataIndexRefusesADuplicateName() {
		DataIndex index = new DataIndex();
		assertTrue(index.addIndex("Angle", 51));
		// The duplicate returns false and the first size, 51, is kept.
		assertFalse(index.addIndex("Angle", 5));
		assertEquals(51, index.getSegmentsByName("Angle"));
		assertEquals(1, index.getIndexNames().size());
	}

	@Test
	public void dataSegmentationAnswersNullAndPartialQueries() {
		DataIndex index = new DataIndex();
		index.addIndex("Heading", 5);
		index.addIndex("Velocity", 4);
		index.addIndex("Angle", 51);
		DataSegmentation data = new DataSegmentation(index);
		// A null query slices over the first dimension (5 headings); fixing one more dimension
		// each time moves the slice on to the next dimension.
		assertEquals(5, data.queryData(null).getSegments());
		assertEquals(4, data.queryData(index.createQuery().addSegment("Heading", 1)).getSegments());
		assertEquals(51, data.queryData(index.createQuery().addSegment("Heading", 1).addSegment("Velocity", 3)).getSegments());
	}

	// The target is 110 away, 0.4 rad clockwise of the fire direction: guess factor
	// 0.4/asin(8/11) = 0.49, segment 37 clockwise and 12 counterclockwise
	@Test
	public void wavesWriteWhereTheyMeetTheTarget() {
		SquareRootAverager averager = new SquareRootAverager(51, 0.33, 4, 3);
		Point2D shooter = new Point2D.Double(400, 300);
		Point2D target = RoboUtils.pointAtAngleInRadians(shooter, 0.4, 110);

		DataSegmentation.DataQueryResult clockwise = angles();
		Wave bullet = new BulletWave(shooter, null, 0, 3, 0, Wave.ClockDirection.Clockwise, clockwise, averager);
		// At time 9 the wave's radius is 9 * 11 = 99, short of 110, so nothing is written; at time
		// 11 it is 121.
		assertFalse(bullet.isTargetHit(target, 9));
		assertEquals(0, clockwise.getValueAt(peak(clockwise)), 0);
		assertTrue(bullet.isTargetHit(target, 11));
		assertEquals(37, peak(clockwise));
		// From an empty table the hit segment gets the full 3/7.
		assertEquals(3 / 7.0, clockwise.getValueAt(37), 1e-12);

		DataSegmentation.DataQueryResult counterclockwise = angles();
		new EnemyWave(shooter, null, 0, 3, 0, Wave.ClockDirection.Counterclockwise, counterclockwise, averager).isTargetHit(target, 11);
		assertEquals(12, peak(counterclockwise));
		// The enemy wave writes 0.09 of the value the bullet wave wrote at the same distance from
		// its segment.
		assertEquals(0.3 * 0.3 * 3 / 7, counterclockwise.getValueAt(12), 1e-12);
	}

	@Test
	public void collectorDetectsShotsFromEnergyDrops() {
		PlacedRobot surfer = new PlacedRobot();
		WaveSurfingDataCollector collector = new WaveSurfingDataCollector();
		SquareRootAverager averager = new SquareRootAverager(51, 0.02, 3, 2);
		DataSegmentation.DataQueryResult slice = angles();
		// The energy drops are 2, 0.05, 6 and 2; the 6 less our hit's damage of 4 leaves a shot of
		// power 2.
		double[] energies = {100, 98, 97.95, 91.95, 89.95};
		EnemyWave[] waves = new EnemyWave[energies.length];
		for (int i = 0; i < energies.length; i++) {
			if (i == 3) {
				// our power 1 hit took 4 of the drop of 6
				collector.addTargetHitData(1);
			}
			// the enemy straight ahead, 300 away
			collector.addScanData(surfer, new ScannedRobotEvent("sample.Fire", energies[i], 0, 300, 0, 0));
			waves[i] = collector.fireEnemyBullet(slice, averager);
		}
		assertNull("fewer than three scans", waves[1]);
		assertNull("a drop under 0.1", waves[2]);
		assertEquals(2, waves[3].getFirePower(), 1e-9);
		assertEquals(400, waves[3].getShooterPosition().getX(), 1e-9);
		// The enemy is 300 straight ahead of (400, 300) while facing north, so it stands at (400,
		// 600), and its fire angle Pi points back at us.
		assertEquals(600, waves[3].getShooterPosition().getY(), 1e-9);
		assertEquals(Math.PI, waves[3].getFireAbsoluteAngle(), 1e-12);
		// the hit is discounted once only
		assertEquals(2, waves[4].getFirePower(), 1e-9);
	}

	@Test
	public void keepAwayFromWallsHoldsAPointPastACorner() {
		Point2D point = RoboUtils.keepAwayFromWalls(new Point2D.Double(-10, 900), 800, 600, 18);
		// Both coordinates are held at the margin of 18: x at 18 and y at 600 - 18 = 582.
		assertEquals(18, point.getX(), 0);
		assertEquals(582, point.getY(), 0);
	}

	@Test
	public void surfingTableStartsWithOneHitAtGuessFactorZero() {
		DataSegmentation.DataQueryResult seed = PinkerStinker.waveSurfingDataSegments.queryData(null);
		assertEquals(25, peak(seed));
		assertEquals(0.036, seed.getValueAt(25), 1e-12);
		// The starting table is symmetric about guess factor 0.
		assertEquals(seed.getValueAt(20), seed.getValueAt(30), 1e-12);
		assertEquals(0, seed.getValueAt(0), 1e-12);
		assertEquals(0, seed.getValueAt(50), 1e-12);
	}
}
