/*
 * Runs one real Robocode battle through the control API and records what happened, so that tests
 * can inspect it afterwards. The static run method prepares a Robocode home under target, copies
 * in the jar that holds the sample robots and writes a properties file that points the development
 * path at the compiled classes. It then registers a fresh Battle as listener and runs the battle
 * to the end. During the battle the listener callbacks fill the turn list, the console text and
 * the results, and tests read these once run returns. The static helpers take index 0 of a
 * snapshot's robots as PinkerStinker and index 1 as the enemy.
 */
package lorvirex;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;

import robocode.BattleResults;
import robocode.control.BattleSpecification;
import robocode.control.BattlefieldSpecification;
import robocode.control.RobocodeEngine;
import robocode.control.RobotSpecification;
import robocode.control.events.BattleAdaptor;
import robocode.control.events.BattleCompletedEvent;
import robocode.control.events.BattleErrorEvent;
import robocode.control.events.TurnEndedEvent;
import robocode.control.snapshot.BulletState;
import robocode.control.snapshot.IBulletSnapshot;
import robocode.control.snapshot.IRobotSnapshot;
import robocode.control.snapshot.ITurnSnapshot;

/**
 * Runs a real Robocode battle of the development PinkerStinker (the compiled classes) against a
 * sample robot on an 800x600 field, and keeps the results and every turn's snapshots.
 * The Robocode home is target/robocode-test: its robots/ holds the samples jar, and its config
 * points Robocode at target/classes as a development path.
 */
public class Battle extends BattleAdaptor {

	/**
	 * Snapshots of every turn of every round, in the order onTurnEnded receives them.
	 */
	public final List<ITurnSnapshot> turns = new ArrayList<ITurnSnapshot>();
	/**
	 * PinkerStinker's printed output for each turn, followed by any battle error text; tests
	 * search it for exceptions.
	 */
	public final StringBuilder console = new StringBuilder();
	/**
	 * Null until onBattleCompleted runs; the results are sorted, so index 0 is the winner.
	 */
	public BattleResults[] results;

	public static Battle run(String enemy, int rounds) throws Exception {
		File home = new File("target/robocode-test").getAbsoluteFile();
		File robots = new File(home, "robots");
		File config = new File(home, "config");
		robots.mkdirs();
		config.mkdirs();
		// The jar or directory that sample.Fire was loaded from on the test classpath, which is
		// where the sample robots come from.
		File samples = new File(sample.Fire.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// REPLACE_EXISTING lets a second run in the same home overwrite the copy instead of
		// failing.
		Files.copy(samples.toPath(), new File(robots, samples.getName()).toPath(), StandardCopyOption.REPLACE_EXISTING);
		File classes = new File(PinkerStinker.class.getProtectionDomain().getCodeSource().getLocation().toURI());
		// The file is rewritten on each run, so Robocode loads PinkerStinker from the current
		// compiled classes.
		Files.write(new File(config, "robocode.properties").toPath(),
				("robocode.options.development.path=" + classes + "\n").getBytes("UTF-8"));

		Battle battle = new Battle();
		RobocodeEngine engine = new RobocodeEngine(home);
		try {
			engine.addBattleListener(battle);
			// The trailing * picks the development version of PinkerStinker; me() and enemy()
			// assume it comes first in the selection.
			RobotSpecification[] selected = engine.getLocalRepository("lorvirex.PinkerStinker*," + enemy);
			// Fails early with the count if either robot did not load, rather than running a
			// one-robot battle.
			if (selected.length != 2) {
				throw new IllegalStateException("Robocode did not load both robots: " + selected.length);
			}
			// Passing true waits for the battle to finish, so turns and results are complete when
			// run returns.
			engine.runBattle(new BattleSpecification(rounds, new BattlefieldSpecification(800, 600), selected), true);
		} finally {
			// Closes the engine even when the load check throws.
			engine.close();
		}
		return battle;
	}

	@Override
	public void onTurnEnded(TurnEndedEvent event) {
		turns.add(event.getTurnSnapshot());
		// Only robot 0's output is kept, one chunk per turn.
		console.append(me(event.getTurnSnapshot()).getOutputStreamSnapshot());
	}

	@Override
	public void onBattleCompleted(BattleCompletedEvent event) {
		results = event.getSortedResults();
	}

	@Override
	public void onBattleError(BattleErrorEvent event) {
		console.append(event.getError());
	}

	public static IRobotSnapshot me(ITurnSnapshot turn) {
		return turn.getRobots()[0];
	}

	public static IRobotSnapshot enemy(ITurnSnapshot turn) {
		return turn.getRobots()[1];
	}

	/** The bullets PinkerStinker fired in this turn: those in their first frame of flight. */
	public static List<IBulletSnapshot> myShots(ITurnSnapshot turn) {
		List<IBulletSnapshot> shots = new ArrayList<IBulletSnapshot>();
		for (IBulletSnapshot bullet : turn.getBullets()) {
			// A bullet that is still moving and in its first frame was fired this turn, so each
			// shot is counted once over the turn list.
			if (bullet.getOwnerIndex() == 0 && bullet.getState() == BulletState.MOVING && bullet.getFrame() == 1) {
				shots.add(bullet);
			}
		}
		return shots;
	}
}
