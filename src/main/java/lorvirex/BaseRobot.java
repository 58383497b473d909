/*
 * Drives a Robocode robot that aims with guess-factor statistics and dodges by wave surfing. On
 * each scan the caller passes a statistics segment and an averager.
 * lockGunUsingGuessFactorTargeting drops own waves that reached the enemy, then aims at the
 * highest-valued bin the enemy can reach and fires. performWaveSurfing expires enemy waves, lets
 * WaveSurfingDataCollector add a new one, and steers toward the lowest-valued reachable bin of the
 * nearest wave. Both rely on getMaxInterceptionPosition, a tick-by-tick physics simulation of how
 * far a robot can orbit before a wave arrives. Bullet events keep the hit counters and ratios, and
 * onPaint draws the waves, ratios, stat bars and the surf points last saved by performWaveSurfing.
 */
package lorvirex;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

import lorvirex.averager.DataAverager;
import lorvirex.segmentation.DataSegmentation;
import lorvirex.wave.BulletWave;
import lorvirex.wave.EnemyWave;
import lorvirex.wave.Wave;
import lorvirex.wave.WaveSurfingDataCollector;

import robocode.AdvancedRobot;
import robocode.Bullet;
import robocode.BulletHitBulletEvent;
import robocode.BulletHitEvent;
import robocode.BulletMissedEvent;
import robocode.HitByBulletEvent;
import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Base robot with guess factor targeting and wave surfing support.
 */
public class BaseRobot extends AdvancedRobot {

    /**
     * Minimal distance between to points to consider them being distinct
     */
    public static double MIN_DISTANCE = 0.001;
    /**
     * Number of real bullets to keep in container
     */
    public static int MAX_REAL_BULLETS = 200;

    /**
     * Own bullets
     */
    protected List<Wave> waveBullets = new LinkedList<>();
    /**
     * Own real bullets
     */
    protected List<Bullet> realBullets = new LinkedList<>();

    // Enemy bullets support

    /**
     * Enemy wave data collector utility.
     */
    protected WaveSurfingDataCollector enemyDataCollector = new WaveSurfingDataCollector();
    /**
     * Enemy bullet waves
     */
    protected List<Wave> enemyWaves = new LinkedList<Wave>();

    /**
     * Num of hits per num of fired bullets (my hit ratio)
     */
    protected double hitRatio;
    /**
     * Num of my bullets hits
     */
    protected int hitCount;

    /**
     * Num of enemy's bullets that hits the robot per num of enemy's bullets fired (enemy hit ratio)
     */
    protected double enemyHitRatio;
    /**
     * Num of enemy's bullets that hits the robot
     */
    protected int enemyHitCount;
    /**
     * Total num of enemy's bullet fired
     */
    protected int enemyBulletCount;

    /**
     * Targeting stats data
     */
    protected double[] targetingStats;
    /**
     * Surfing stats data
     */
    protected double[] surfingStats;

    /**
     * Surfing points: maximum move counterclockwise, maximum move clockwise and the chosen surf position
     */
    protected Point2D maxSurfLeft, maxSurfRight, currentSurf;
    /**
     * Paint waves flag
     */
    protected boolean paintWaves = true;

    // utilities

    public void setMoveTo(Point2D location) {
        Point2D me = getPosition();

        // Relative turn from the current heading to the target, normalized to plus or minus PI.
        // Beyond a quarter turn the robot drives backwards instead, so it never turns more than 90
        // degrees: a target 120 degrees to the right gives a 60-degree left turn and setBack,
        // pointing the rear at it.
        double angle = Utils.normalRelativeAngle(RoboUtils.absoluteAngleInRadiansBetween(me, location) - getHeadingRadians());
        if (Math.abs(angle) > Math.PI/2) {
            if (angle < 0) {
                setTurnRightRadians(Math.PI + angle);
            } else {
                setTurnLeftRadians(Math.PI - angle);
            }
            // The fixed 100 is only the distance for this order; the next call to a movement
            // setter replaces it.
            setBack(100);
        } else {
            if (angle < 0) {
                setTurnLeftRadians(-1*angle);
            } else {
                setTurnRightRadians(angle);
            }
            setAhead(100);
        }
    }

    // default orbiting movement
    public void setMoveToOrbiting(double goAngle) {
        // Same reverse-if-behind rule as setMoveTo, but the absolute heading is given directly
        // instead of being derived from a point.
        double angle = Utils.normalRelativeAngle(goAngle - getHeadingRadians());
        if (Math.abs(angle) > Math.PI/2) {
            if (angle < 0) {
                setTurnRightRadians(Math.PI + angle);
            } else {
                setTurnLeftRadians(Math.PI - angle);
            }
            setBack(100);
        } else {
            if (angle < 0) {
                setTurnLeftRadians(-1*angle);
            } else {
                setTurnRightRadians(angle);
            }
            setAhead(100);
        }
    }

    /**
     * Builds a new point on each call, so callers may modify it without touching any shared state.
     */
    public Point2D getPosition() {
        return new Point2D.Double(getX(), getY());
    }

    // getters

    public double getHitRatio() {
        return hitRatio;
    }

    public int getHitCount() {
        return hitCount;
    }

    public double getEnemyHitRatio() {
        return enemyHitRatio;
    }

    public int getEnemyHitCount() {
        return enemyHitCount;
    }

    public int getEnemyBulletCount() {
        return enemyBulletCount;
    }

    public List<Bullet> getRealBullets() {
        return realBullets;
    }

    public List<Wave> getWaveBullets() {
        return waveBullets;
    }

    public List<Wave> getEnemyWaves() {
        return enemyWaves;
    }

    public double[] getTargetingStats() {
        return targetingStats;
    }

    public double[] getSurfingStats() {
        return surfingStats;
    }

    public boolean isPaintWaves() {
        return paintWaves;
    }

    // setters

    public void setPaintWaves(boolean paintWaves) {
        this.paintWaves = paintWaves;
    }

    // targeting

    public void lockScannerOnScannedRobot(ScannedRobotEvent event) {
        double absoluteBearing = event.getBearingRadians() + getHeadingRadians();
        // Doubling the remaining offset makes the radar overshoot past the enemy's bearing, so the
        // next sweep crosses it again and the scan lock holds.
        setTurnRadarRightRadians(Utils.normalRelativeAngle(absoluteBearing - getRadarHeadingRadians()) * 2);
    }

    public void lockGunUsingHeadOnTargeting(ScannedRobotEvent event, double power) {
        double absoluteBearing = event.getBearingRadians() + getHeadingRadians();
        // Aims straight at the current bearing with no lead; a shot is requested only once gun
        // heat has dropped to zero.
        setTurnGunRightRadians(Utils.normalRelativeAngle(absoluteBearing - getGunHeadingRadians()));
        if (getGunHeat() == 0) {
            setFire(power);
        }
    }

    public void lockGunUsingGuessFactorTargeting(ScannedRobotEvent event, DataSegmentation.DataQueryResult dataSegment, DataAverager averager) {
        // Order matters: waves that already reached the enemy are pruned before this scan adds a
        // new one.
        processWaves(event);
        fireWithWaveBullet(event, dataSegment, averager);
    }

    // surfing

    public void performWaveSurfing(ScannedRobotEvent event, DataSegmentation.DataQueryResult dataSegment, DataAverager averager) {
        // Expire enemy waves that have passed this robot, then let the collector decide from this
        // scan whether a new enemy wave is added.
        processEnemyWaves(event);
        fireWithEnemyWave(event, dataSegment, averager);

        double absBearing = getHeadingRadians() + event.getBearingRadians();
        // Direction from the enemy back to this robot, used as the centre line when no wave is in
        // flight.
        double absEnemyBearing = Utils.normalAbsoluteAngle(absBearing + Math.PI);

        Point2D myPosition = getPosition();
        Point2D enemyPosition = RoboUtils.pointAtAngleInRadians(myPosition, absBearing, event.getDistance());

        Point2D maxMoveToRight, maxMoveToLeft, surfPosition;

        // With a wave in flight, simulate the furthest orbit reachable in each direction before it
        // arrives and pick a point between the two.
        Wave enemyWave = getClosestEnemyWave(myPosition);
        if (enemyWave != null) {
            maxMoveToRight = getMaxInterceptionPosition(getPosition(), getVelocity(), getHeadingRadians(), enemyWave, Wave.ClockDirection.Clockwise);
            maxMoveToLeft = getMaxInterceptionPosition(getPosition(), getVelocity(), getHeadingRadians(), enemyWave, Wave.ClockDirection.Counterclockwise);
            surfPosition = chooseBestSurfingPosition(maxMoveToRight, maxMoveToLeft, (BulletWave) enemyWave);
        } else {
            // No wave: use one of two points 400 pixels from the enemy, at the escape angle of a
            // minimum-power bullet on either side of the line to this robot, taking whichever lies
            // nearer the field centre.
            Point2D center = new Point2D.Double(getBattleFieldWidth() / 2, getBattleFieldHeight() / 2);
            maxMoveToRight = RoboUtils.pointAtAngleInRadians(enemyPosition, Utils.normalAbsoluteAngle(absEnemyBearing + Wave.calculateMaxEscapeAngle(Rules.MIN_BULLET_POWER)), 400);
            maxMoveToLeft = RoboUtils.pointAtAngleInRadians(enemyPosition, Utils.normalAbsoluteAngle(absEnemyBearing - Wave.calculateMaxEscapeAngle(Rules.MIN_BULLET_POWER)), 400);
            surfPosition = center.distance(maxMoveToRight) < center.distance(maxMoveToLeft) ? maxMoveToRight : maxMoveToLeft;
        }

        // Nudges the chosen point at most 30 pixels toward a 400-pixel range from the enemy.
        surfPosition = keepDistance(400, surfPosition, enemyPosition);

        // Stored only so onPaint can draw them.
        maxSurfLeft = maxMoveToLeft;
        maxSurfRight = maxMoveToRight;
        currentSurf = surfPosition;

        setMoveTo(surfPosition);
    }

    public Wave getClosestEnemyWave(Point2D targetPosition) {
        double distance = Double.MAX_VALUE;
        Wave enemyWave = null;
        for (Wave bullet : enemyWaves) {
            // Remaining gap between the target and the wave front: distance to the shooter minus
            // the radius travelled so far. A wave 300 away that has travelled 250 scores 50; a
            // wave already past scores negative and so wins. Returns null when the list is empty.
            double bulletDistance = targetPosition.distance(bullet.getShooterPosition()) - bullet.getDistanceTraveled(getTime());
            if (bulletDistance < distance) {
                enemyWave = bullet;
                distance = bulletDistance;
            }
        }
        return enemyWave;
    }

    public Point2D getMaxInterceptionPosition(Point2D initialPosition, double initialVelocity, double initialHeading, Wave enemyWave, Wave.ClockDirection direction) {
        Point2D predictedPosition = (Point2D) initialPosition.clone();
        double predictedVelocity = initialVelocity;
        double predictedHeading = initialHeading;

        // Simulates up to 499 ticks; i is the tick offset used to ask how far the wave will have
        // spread by then.
        for (int i = 1; i < 500; i++) {
            double maxTurning = Rules.getTurnRateRadians(Math.abs(predictedVelocity));
            double absShooterBearing = RoboUtils.absoluteAngleInRadiansBetween(enemyWave.getShooterPosition(), predictedPosition);
            // The desired heading is perpendicular to the line from the shooter, rotated a quarter
            // turn by the direction factor, so the robot orbits the shooter.
            double moveAngle = Utils.normalRelativeAngle(absShooterBearing - predictedHeading + (Math.PI / 2 * direction.getFactor()));
            double moveDir = 1;
            // If that heading lies behind the robot, face the opposite way and drive in reverse,
            // as setMoveTo does.
            if (Math.cos(moveAngle) < 0) {
                moveAngle = Utils.normalRelativeAngle(moveAngle + Math.PI);
                moveDir = -1;
            }
            //Physics
            predictedHeading = Utils.normalAbsoluteAngle(predictedHeading + Utils.normalRelativeAngle(RoboUtils.limit(-maxTurning, moveAngle, maxTurning)));
            // Moving against the desired direction brakes by DECELERATION, otherwise speeds up by
            // ACCELERATION; the result is then clamped to MAX_VELOCITY either way.
            predictedVelocity += (predictedVelocity * moveDir) < 0 ? Rules.DECELERATION * moveDir : Rules.ACCELERATION * moveDir;
            predictedVelocity = RoboUtils.limit(-Rules.MAX_VELOCITY, predictedVelocity, Rules.MAX_VELOCITY);
            predictedPosition = RoboUtils.pointAtAngleInRadians(predictedPosition, predictedHeading, predictedVelocity);
            // Each simulated step is passed through RoboUtils.keepAwayFromWalls with a 75 margin
            // before the arrival test.
            predictedPosition = RoboUtils.keepAwayFromWalls(predictedPosition, getBattleFieldWidth(), getBattleFieldHeight(), 75);

            // Stops once the wave's radius at tick getTime()+i exceeds the predicted distance to
            // the shooter. If that never happens, the position after the last tick is returned.
            if (predictedPosition.distance(enemyWave.getShooterPosition()) < enemyWave.getDistanceTraveled(getTime() + i)) {
                break;
            }
        }
        return predictedPosition;
    }

    // implementation

    public void run() {

        // Gun and radar turn independently of body and gun turns, so the aiming and radar-lock
        // code can set each turn separately.
        setAdjustGunForRobotTurn(true);
        setAdjustRadarForGunTurn(true);

        // neverin' stops
        while (true) {
            // Blocking endless radar spin; the loop does nothing else, so aiming and movement have
            // to come from the event handlers.
            turnRadarRightRadians(Double.POSITIVE_INFINITY);
        }
    }

    public void onPaint(Graphics2D g) {
        Color myWavesColor = Color.RED;
        // Green with alpha 170, so surfing bars stay visible where they overlap the red targeting
        // bars drawn at the same spot.
        Color enemyWavesColor = new Color(Color.GREEN.getRed(), Color.GREEN.getGreen(), Color.GREEN.getBlue(), 170);

        // paint waves
        if (isPaintWaves()) {
            onPaintWaves(g, getWaveBullets(), myWavesColor);
            onPaintWaves(g, getEnemyWaves(), enemyWavesColor);
        }

        // paint ratio data
        onPaintHitRatio(g);

        // paint targeting and surfing stats
        onPaintStats(g, getTargetingStats(), myWavesColor);
        onPaintStats(g, getSurfingStats(), enemyWavesColor);

        // paint surf
        if (maxSurfLeft != null) {
            // These dots use whichever colour was set last: the surfing colour if surfingStats
            // exists, otherwise red or the white of the ratio text.
            g.fillArc((int) maxSurfLeft.getX() - 5, (int) maxSurfLeft.getY() - 5, 10, 10, 0, 360);
        }
        if (maxSurfRight != null) {
            g.fillArc((int) maxSurfRight.getX() - 5, (int) maxSurfRight.getY() - 5, 10, 10, 0, 360);
        }
        if (currentSurf != null) {
            g.fillArc((int) currentSurf.getX() - 5, (int) currentSurf.getY() - 5, 10, 10, 0, 360);
        }
    }

    public void onHitByBullet(HitByBulletEvent event) {
        // The wave whose front lies nearest the bullet's position is taken as the one that fired
        // it; a hit with no known wave is ignored.
        EnemyWave wave = (EnemyWave) getClosestEnemyWave(new Point2D.Double(event.getBullet().getX(), event.getBullet().getY()));
        if (wave == null) {
            return;
        }

        // Angle of this robot from the shooter at impact, taken relative to the wave's firing
        // angle.
        double absAngleToEnemyWhenHit = RoboUtils.absoluteAngleInRadiansBetween(wave.getShooterPosition(), getPosition());
        double angleOffset = Utils.normalRelativeAngle(absAngleToEnemyWhenHit - wave.getFireAbsoluteAngle());

        // The offset is scaled by the max escape angle and then signed by the wave's lateral
        // direction. An offset of 0.2 rad against a 0.4 rad escape angle hands 0.5 to
        // normalizeGuessFactor, and the sign flips when the factor is negative.
        double guessFactor = Wave.GuessFactor.normalizeGuessFactor(angleOffset / wave.getMaxEscapeAngle()) * wave.getDirection().getFactor();
        double min = Wave.GuessFactor.Min.getGuessFactor(), max = Wave.GuessFactor.Max.getGuessFactor();
        int index = wave.getDataSegment().getIndexFor(guessFactor, min, max);

        // Every segment is passed to the averager together with the hit index and a weight of 1,
        // and the returned value replaces it in place.
        for (int i = 0; i < wave.getDataSegment().getSegments(); i++) {
            double value = wave.getDataSegment().getValueAt(i);
            double avgValue = wave.getAverager().getValue(index, i, value, 1);
            wave.getDataSegment().setValueAt(i, avgValue);
        }

        // The wave is finished once it has hit; the surfing bars are then refreshed from its
        // updated data.
        enemyWaves.remove(wave);
        refreshSurfingStats(wave.getDataSegment());

        enemyHitCount++;
        refreshEnemyHitStats();
    }

    public void onBulletHit(BulletHitEvent event) {
        // Hits are recounted over the whole real-bullet list rather than incremented, so the ratio
        // matches the bullets kept at this moment.
        refreshHitStats(getRealBullets());
        enemyDataCollector.addTargetHitData(event.getBullet().getPower());
    }

    public void onBulletHitBullet(BulletHitBulletEvent event) {
        refreshHitStats(getRealBullets());
        // if it happens, then it must be one of ours ;-)
        int enemyHits = enemyHitCount;
        onHitByBullet(new HitByBulletEvent(0, event.getHitBullet()));
        enemyHitCount = enemyHits;
        // Recomputed because onHitByBullet may have refreshed the ratio with the temporarily
        // raised count.
        refreshEnemyHitStats();
    }

    public void onBulletMissed(BulletMissedEvent event) {
        refreshHitStats(getRealBullets());
    }

    protected void refreshHitStats(List<Bullet> bullets) {
        // Only bullets with a victim count. The divisor is realBullets rather than the parameter,
        // and the two are the same list in every shown call.
        hitCount = 0;
        for (Bullet bullet : bullets) {
            if (bullet.getVictim() != null) {
                hitCount++;
            }
        }
        hitRatio = (double) hitCount / realBullets.size();
    }

    protected void refreshEnemyHitStats() {
        // The counts are divided as doubles. enemyBulletCount grows in fireWithEnemyWave and
        // enemyHitCount in onHitByBullet.
        enemyHitRatio = (double) enemyHitCount / enemyBulletCount;
    }

    protected void refreshTargetingStats(DataSegmentation.DataQueryResult dataSegment) {
        // Reallocated only when the segment count changes; otherwise the same array is overwritten
        // for painting.
        if (targetingStats == null || targetingStats.length != dataSegment.getSegments()) {
            targetingStats = new double[dataSegment.getSegments()];
        }
        for (int i = 0; i < dataSegment.getSegments(); i++) {
            targetingStats[i] = dataSegment.getValueAt(i);
        }
    }

    protected void refreshSurfingStats(DataSegmentation.DataQueryResult dataSegment) {
        // Same copy-for-painting scheme as refreshTargetingStats, fed from enemy wave data.
        if (surfingStats == null || surfingStats.length != dataSegment.getSegments()) {
            surfingStats = new double[dataSegment.getSegments()];
        }
        for (int i = 0; i < dataSegment.getSegments(); i++) {
            surfingStats[i] = dataSegment.getValueAt(i);
        }
    }

    protected void processWaves(ScannedRobotEvent event) {
        double absBearing = getHeadingRadians() + event.getBearingRadians();
        // The enemy position is rebuilt from this scan's bearing and distance, and own waves whose
        // isTargetHit reports true for it are dropped.
        Point2D enemyLocation = RoboUtils.pointAtAngleInRadians(getPosition(), absBearing, event.getDistance());

        ListIterator<Wave> bulletIt = waveBullets.listIterator();
        while (bulletIt.hasNext()) {
            Wave bullet = bulletIt.next();
            if (bullet.isTargetHit(enemyLocation, event.getTime())) {
                bulletIt.remove();
            }
        }
    }

    protected void fireWithWaveBullet(ScannedRobotEvent event, DataSegmentation.DataQueryResult dataSegment, DataAverager averager) {
        double absBearing = getHeadingRadians() + event.getBearingRadians();
        // Power between 1.3 and 2.5, or 0 when this robot is low on energy.
        double power = chooseFirePower(event, 1.3, 2.5);
        Point2D targetPosition = RoboUtils.pointAtAngleInRadians(getPosition(), absBearing, event.getDistance());
        // Lateral direction of the enemy: a non-negative sine of its heading relative to the line
        // of fire, times velocity, counts as clockwise, which includes a stopped enemy.
        Wave.ClockDirection targetDirection = Math.sin(event.getHeadingRadians() - absBearing) * event.getVelocity() >= 0 ? Wave.ClockDirection.Clockwise : Wave.ClockDirection.Counterclockwise;

        // A wave is built on every scan but kept only if a real bullet leaves the gun below.
        refreshTargetingStats(dataSegment);

        BulletWave waveBullet = new BulletWave(getPosition(), targetPosition, absBearing, power, event.getTime(), targetDirection, dataSegment, averager);

        // Simulates the enemy orbiting each way against this wave, to learn how far it can get
        // before the bullet arrives.
        Point2D maxEscapeRight = getMaxInterceptionPosition(targetPosition, event.getVelocity(), event.getHeadingRadians(), waveBullet, Wave.ClockDirection.Clockwise);
        Point2D maxEscapeLeft = getMaxInterceptionPosition(targetPosition, event.getVelocity(), event.getHeadingRadians(), waveBullet, Wave.ClockDirection.Counterclockwise);

        double minAngle = Utils.normalRelativeAngle(-waveBullet.getMaxEscapeAngle());
        double maxAngle = Utils.normalRelativeAngle(waveBullet.getMaxEscapeAngle());

        // Angular reach on each side, clamped to between 0 and the max escape angle, so a side
        // blocked by walls yields a narrower range.
        double maxForwardAngle = RoboUtils.limit(0, Utils.normalRelativeAngle(RoboUtils.absoluteAngleInRadiansBetween(waveBullet.getShooterPosition(), maxEscapeRight) - waveBullet.getFireAbsoluteAngle()), maxAngle);
        double maxBackwardAngle = RoboUtils.limit(0, Utils.normalRelativeAngle(waveBullet.getFireAbsoluteAngle() - RoboUtils.absoluteAngleInRadiansBetween(waveBullet.getShooterPosition(), maxEscapeLeft)), maxAngle);

        // Reach angles are signed by the direction factor and mapped to segment indexes over the
        // full escape range; min and max order them whatever the sign.
        int forwardIndex = waveBullet.getDataSegment().getIndexFor(Utils.normalRelativeAngle(waveBullet.getDirection().getFactor() * maxForwardAngle), minAngle, maxAngle);
        int backwardIndex = waveBullet.getDataSegment().getIndexFor(Utils.normalRelativeAngle(-waveBullet.getDirection().getFactor() * maxBackwardAngle), minAngle, maxAngle);
        int minIndex = Math.min(forwardIndex, backwardIndex);
        int maxIndex = Math.max(forwardIndex, backwardIndex);

        // The scan starts from the middle of the reachable span and switches only to a strictly
        // larger value, so ties keep the middle bin.
        int bestSegmentIndex = (maxIndex + minIndex) / 2;
        for (int i = minIndex; i <= maxIndex; i++) {
            if (dataSegment.getValueAt(bestSegmentIndex) < dataSegment.getValueAt(i)) {
                bestSegmentIndex = i;
            }
        }

        // The chosen bin becomes a guess factor, then an angle offset that is added to the bearing
        // for the gun turn.
        double guessFactor = Wave.calculateGuessFactor(dataSegment.getSegments(), bestSegmentIndex);
        double gunRotation = Utils.normalRelativeAngle(absBearing - getGunHeadingRadians() + Wave.calculateFireAngleOffset(targetDirection, guessFactor, power));

        setTurnGunRightRadians(gunRotation);

        // Power 0 means no shot. If setFireBullet returns null, neither list grows.
        if ((getGunHeat() == 0) && (power != 0)) {
            Bullet realBullet = setFireBullet(power);
            if (realBullet != null) {
                waveBullets.add(waveBullet);
                realBullets.add(realBullet);

                // keep only the latest real bullets
                if (realBullets.size() > MAX_REAL_BULLETS) {
                    realBullets.remove(0);
                }
            }
        }
    }

    protected double chooseFirePower(ScannedRobotEvent event, double minFirePower, double maxFirePower) {
        // Below 3 energy this returns 0, and fireWithWaveBullet then holds fire.
        if (getEnergy() < 3) {
            return 0;
        }

        // Until more than three hits have been counted, the minimum power is used.
        if (getHitCount() <= 3) {
            return minFirePower;
        }

        // Otherwise ten times the hit ratio, kept within min and max, then capped at a ninth of
        // the enemy's energy: a 0.2 ratio gives 2.0, and an enemy with 9 energy lowers that to
        // 1.0.
        return RoboUtils.limit(Rules.MIN_BULLET_POWER, RoboUtils.limit(minFirePower, getHitRatio() * 10, maxFirePower), event.getEnergy() / 9);
    }

    protected void processEnemyWaves(ScannedRobotEvent event) {
        ListIterator<Wave> enemyWaveIt = enemyWaves.listIterator();
        while (enemyWaveIt.hasNext()) {
            Wave enemyWave = enemyWaveIt.next();
            // Removes waves that isTargetHit reports as having reached this robot's current
            // position.
            if (enemyWave.isTargetHit(getPosition(), event.getTime())) {
                enemyWaveIt.remove();
            }
        }
    }

    protected void fireWithEnemyWave(ScannedRobotEvent event, DataSegmentation.DataQueryResult dataSegment, DataAverager averager) {
        // The collector sees every scan; fireEnemyBullet returns either a new wave or null.
        enemyDataCollector.addScanData(this, event);
        refreshSurfingStats(dataSegment);
        EnemyWave enemyBullet = enemyDataCollector.fireEnemyBullet(dataSegment, averager);
        if (enemyBullet != null) {
            enemyWaves.add(enemyBullet);
            // Each added wave raises the fired count, which is the divisor of the enemy hit ratio.
            enemyBulletCount++;
            refreshEnemyHitStats();
        }
    }

    protected Point2D chooseBestSurfingPosition(Point2D maxMoveClockwise, Point2D maxMoveCounterclockwise, BulletWave enemyWave) {
        double minAngle = Utils.normalRelativeAngle(-enemyWave.getMaxEscapeAngle());
        double maxAngle = Utils.normalRelativeAngle(enemyWave.getMaxEscapeAngle());

        // Same reach computation as in fireWithWaveBullet, here for this robot against the enemy's
        // wave.
        double maxForwardAngle = RoboUtils.limit(0, Utils.normalRelativeAngle(RoboUtils.absoluteAngleInRadiansBetween(enemyWave.getShooterPosition(), maxMoveClockwise) - enemyWave.getFireAbsoluteAngle()), maxAngle);
        double maxBackwardAngle = RoboUtils.limit(0, Utils.normalRelativeAngle(enemyWave.getFireAbsoluteAngle() - RoboUtils.absoluteAngleInRadiansBetween(enemyWave.getShooterPosition(), maxMoveCounterclockwise)), maxAngle);

        int forwardIndex = enemyWave.getDataSegment().getIndexFor(Utils.normalRelativeAngle(enemyWave.getDirection().getFactor() * maxForwardAngle), minAngle, maxAngle);
        int backwardIndex = enemyWave.getDataSegment().getIndexFor(Utils.normalRelativeAngle(-enemyWave.getDirection().getFactor() * maxBackwardAngle), minAngle, maxAngle);
        int minIndex = Math.min(forwardIndex, backwardIndex);
        int maxIndex = Math.max(forwardIndex, backwardIndex);

        DataSegmentation.DataQueryResult dataSegment = enemyWave.getDataSegment();
        // The lowest-valued bins within reach are the candidates. findMinIndexes cannot return an
        // empty list, because the minimum itself qualifies, so get(0) always has an element.
        List<Integer> indexes = findMinIndexes(dataSegment, minIndex, maxIndex);

        int bestSegmentIndex = indexes.get(0);
        // Among equal minima, the bin with the widest flat neighbourhood wins; ties keep the
        // earliest.
        for (int i: indexes) {
            if (calculateIndexWeight(dataSegment, i) > calculateIndexWeight(dataSegment, bestSegmentIndex)) {
                bestSegmentIndex = i;
            }
        }

        double guessFactor = Wave.calculateGuessFactor(enemyWave.getDataSegment().getSegments(), bestSegmentIndex);
        double absMoveAngle = Utils.normalAbsoluteAngle(enemyWave.getFireAbsoluteAngle() + Wave.calculateFireAngleOffset(enemyWave.getDirection(), guessFactor, enemyWave.getFirePower()));
        // The target lies on the surf angle at the farther of the two reach distances from the
        // shooter.
        double distance = Math.max(maxMoveClockwise.distance(enemyWave.getShooterPosition()), maxMoveCounterclockwise.distance(enemyWave.getShooterPosition()));

        return RoboUtils.pointAtAngleInRadians(enemyWave.getShooterPosition(), absMoveAngle, distance);
    }

    protected List<Integer> findMinIndexes(DataSegmentation.DataQueryResult dataSegment, int leftIndex, int rightIndex) {
        // The argument sets capacity only; the list starts empty.
        ArrayList<Integer> indexes = new ArrayList<Integer>(dataSegment.getSegments());
        int minIndex = leftIndex;
        // The first pass finds the minimum over the inclusive range; the second collects every
        // index within 0.001 of it.
        for (int i = leftIndex; i <= rightIndex; i++) {
            if (dataSegment.getValueAt(i) < dataSegment.getValueAt(minIndex)) {
                minIndex = i;
            }
        }
        for (int i = leftIndex; i <= rightIndex; i++) {
            if (Math.abs(dataSegment.getValueAt(minIndex) - dataSegment.getValueAt(i)) < 0.001) {
                indexes.add(i);
            }
        }
        return indexes;
    }

    protected double calculateIndexWeight(DataSegmentation.DataQueryResult dataSegment, int index) {
        int safeSegments = 1;
        // Widens symmetrically from index, and each side counts a step while neighbouring values
        // differ by under 0.2. Forcing a side's index out of range on a jump ends the loop, as
        // does reaching either border.
        for (int leftIndex = index - 1, rightIndex = index + 1; (leftIndex >= 0) && (rightIndex < dataSegment.getSegments()); leftIndex--, rightIndex++) {
            if (Math.abs(dataSegment.getValueAt(leftIndex) - dataSegment.getValueAt(leftIndex + 1)) < 0.2) {
                safeSegments++;
            } else {
                leftIndex = -1;
            }
            if (Math.abs(dataSegment.getValueAt(rightIndex) - dataSegment.getValueAt(rightIndex - 1)) < 0.2) {
                safeSegments++;
            } else {
                rightIndex = dataSegment.getSegments();
            }
        }
        // Returned as a fraction of all segments. With 5 equal segments, index 2 scores 5/5 = 1,
        // while index 0 cannot widen and scores 1/5 = 0.2, so edge bins lose out.
        return (double) safeSegments / dataSegment.getSegments();
    }

    protected Point2D keepDistance(double distance, Point2D moveTo, Point2D target) {
        double currentDistance = moveTo.distance(target);
        // Points within 50 pixels of the desired range are kept as they are.
        if (currentDistance >= distance - 50 && currentDistance <= distance + 50) {
            return moveTo;
        }

        // Otherwise the point moves along the line from the target by at most 30: at 500 against a
        // 400 range it is pulled in to 470, and at 200 it is pushed out to 230.
        double offset = RoboUtils.limit(-30, distance - currentDistance, 30);
        double absBearing = RoboUtils.absoluteAngleInRadiansBetween(target, moveTo);
        return RoboUtils.pointAtAngleInRadians(target, absBearing, currentDistance + offset);
    }

    protected void onPaintWaves(Graphics2D g, List<Wave> waves, Color color) {
        g.setColor(color);
        g.setStroke(new BasicStroke(2));
        for (Wave bullet : waves) {

            Point2D p = bullet.getShooterPosition();
            // The radius is bullet speed times ticks since firing.
            double radius = bullet.getBulletSpeed() * (getTime() - bullet.getFireTime());

            g.drawArc((int) (p.getX() - radius),
                    (int) (p.getY() - radius),
                    (int) (2 * radius),
                    (int) (2 * radius), 0, 360);
        }
    }

    protected void onPaintHitRatio(Graphics2D g) {
        g.setColor(Color.WHITE);
        g.setStroke(new BasicStroke(1));

        // Percent truncated to two decimals: 0.12345 becomes 12.34.
        double hitRatio = ((int) (getHitRatio() * 10000)) / 100D;
        double enemyHitRatio = ((int) (getEnemyHitRatio() * 10000)) / 100D;

        StringBuilder builder = new StringBuilder();
        builder.append("My hit ratio: ").append(getHitCount()).append("/").append(getRealBullets().size()).append(" (").append(hitRatio).append("%)");
        g.drawString(builder.toString(), 20, 20);

        builder = new StringBuilder();
        builder.append("Enemy hit ratio: ").append(getEnemyHitCount()).append("/").append(getEnemyBulletCount()).append(" (").append(enemyHitRatio).append("%)");
        g.drawString(builder.toString(), 20, 4);
    }

    protected void onPaintStats(Graphics2D g, double[] stats, Color color) {
        if (stats == null) {
            return;
        }
        g.setColor(color);
        g.setStroke(new BasicStroke(1));

        double maxWidth = 200;
        double maxHeight = 200;
        double maxValue = 1;
        int xOffset = 20;
        int yOffset = 40;
        // Bar width uses integer division: 31 segments give 6 pixels each, so the chart spans 186
        // pixels rather than 200.
        int width = (int) (maxWidth / stats.length);

        for (int i = 0; i < stats.length; i++) {
            // Bar height is 200 times the value, since maxValue is 1. Both stat arrays draw at the
            // same offset and overlap.
            g.fillRect(xOffset + width * i, yOffset, width, (int) (maxWidth * stats[i] / maxValue));
        }
    }
}
