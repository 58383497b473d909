package lorvirex;

import static org.junit.Assert.*;

import java.awt.Color;

import org.junit.BeforeClass;
import org.junit.Test;

import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;
import robocode.control.snapshot.RobotState;
import robocode.util.Utils;

/**
 * The jobs that show in a battle, read from two real battles: one against sample.Fire, which
 * fires at us, and one against sample.Crazy, which moves about and in some rounds fires its
 * energy away.
 */
public class PinkerStinkerBattleTest {

	private static Battle fire, crazy;

	@BeforeClass
	public static void fight() throws Exception {
		fire = Battle.run("sample.Fire", 3);
		crazy = Battle.run("sample.Crazy", 5);
	}

	private static double bearing(IRobotSnapshot from, IRobotSnapshot to) {
		return Utils.normalAbsoluteAngle(Math.atan2(to.getX() - from.getX(), to.getY() - from.getY()));
	}

	// Robocode loads and starts the robot, it is pink, keeps its radar on the enemy and wins
	@Test
	public void startsPinkLocksRadarAndWinsWithoutException() {
		assertEquals("lorvirex.PinkerStinker*", fire.results[0].getTeamLeaderName());
		assertEquals(3, fire.results[0].getFirsts());
		assertFalse(fire.console.toString(), fire.console.toString().contains("Exception"));
		assertEquals(Color.PINK.brighter().getRGB(), Battle.me(fire.turns.get(0)).getBodyColor());

		int locked = 0, turns = 0;
		for (ITurnSnapshot turn : fire.turns) {
			if (turn.getTurn() > 30 && Battle.enemy(turn).getState() != RobotState.DEAD) {
				turns++;
				IRobotSnapshot me = Battle.me(turn);
				if (Math.abs(Utils.normalRelativeAngle(me.getRadarHeading() - bearing(me, Battle.enemy(turn)))) < Math.PI / 2) {
					locked++;
				}
			}
		}
		assertTrue(locked + "/" + turns, locked > 0.9 * turns);
	}

	// Against a moving robot the guess-factor gun hits, with the powers chooseFirePower allows
	@Test
	public void guessFactorGunHitsWithAllowedPowers() {
		int shots = 0, hits = 0;
		for (int i = 1; i < crazy.turns.size(); i++) {
			ITurnSnapshot before = crazy.turns.get(i - 1), turn = crazy.turns.get(i);
			double energy = Battle.enemy(before).getEnergy();
			for (IBulletSnapshot shot : Battle.myShots(turn)) {
				if (energy == 0) {
					continue;
				}
				shots++;
				double cap = Math.max(0.1, energy / 9);
				double power = shot.getPower();
				assertTrue("own energy " + Battle.me(before).getEnergy(), Battle.me(before).getEnergy() >= 3);
				assertTrue(power + " at enemy energy " + energy, power == 1.3
						|| (power >= Math.min(1.3, cap) - 1e-9 && power <= Math.min(2.5, cap) + 1e-9));
			}
			for (IBulletSnapshot bullet : turn.getBullets()) {
				if (bullet.getOwnerIndex() == 0 && bullet.getState() == BulletState.HIT_VICTIM && bullet.getFrame() == 0) {
					hits++;
				}
			}
		}
		assertTrue(hits + "/" + shots, shots > 50 && hits > shots / 10);
	}

	// At a disabled enemy the gun fires power 0.1 straight at it
	@Test
	public void headOnGunAtDisabledEnemy() {
		int shots = 0, straight = 0;
		for (int i = 1; i < crazy.turns.size(); i++) {
			ITurnSnapshot before = crazy.turns.get(i - 1), turn = crazy.turns.get(i);
			if (Battle.enemy(before).getEnergy() != 0 || Battle.enemy(before).getState() == RobotState.DEAD) {
				continue;
			}
			for (IBulletSnapshot shot : Battle.myShots(turn)) {
				shots++;
				assertEquals(0.1, shot.getPower(), 1e-9);
				if (Math.abs(Utils.normalRelativeAngle(shot.getHeading() - bearing(Battle.me(before), Battle.enemy(before)))) < 0.1) {
					straight++;
				}
			}
		}
		assertTrue("no shot at a disabled enemy", shots > 0);
		assertTrue(straight + "/" + shots, straight * 2 > shots);
	}

	// Against a robot that fires, the surfing keeps PinkerStinker moving about 400 from it
	@Test
	public void surfsAtAboutFourHundred() {
		double distance = 0;
		int turns = 0, moving = 0;
		for (ITurnSnapshot turn : fire.turns) {
			IRobotSnapshot me = Battle.me(turn), enemy = Battle.enemy(turn);
			if (enemy.getState() != RobotState.DEAD && me.getState() != RobotState.DEAD) {
				turns++;
				distance += Math.hypot(me.getX() - enemy.getX(), me.getY() - enemy.getY());
				if (me.getVelocity() != 0) {
					moving++;
				}
			}
		}
		assertTrue(moving + "/" + turns, moving > 0.7 * turns);
		assertEquals(380, distance / turns, 50);
	}
}
