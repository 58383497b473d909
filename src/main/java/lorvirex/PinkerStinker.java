/*
 * Robot class that keeps its statistics in static tables and, on every scan, lets the base class
 * update its state, locks the radar, aims and then surfs. The targeting table is a 5x5 grid of
 * heading and velocity slices, each holding 51 angle values, and a scan selects one slice to aim
 * with. When the enemy has zero energy the gun switches to head-on aiming instead. The
 * wave-surfing table is a single 51-value slice, seeded once in the static block with a bump at
 * the middle segment and handed, with its averager, to performWaveSurfing on every scan.
 */
package lorvirex;

import java.awt.Color;

import lorvirex.averager.DataAverager;
import lorvirex.averager.SquareRootAverager;
import lorvirex.segmentation.DataIndex;
import lorvirex.segmentation.DataSegmentation;

import robocode.Rules;
import robocode.ScannedRobotEvent;
import robocode.util.Utils;

/**
 * Main class for the PinkerStinker robot.
 * Uses guess factor targeting for the gun and wave surfing for movement.
 */
public class PinkerStinker extends BaseRobot {


	/**
	 * Definition of data segmentation used for gun/targeting systems.
	 * Each index is an independent variable.
	 * The data is a multi-dimensional grid made out of the indexes, where each axis is divided into "segment" number of segments.
	 * The data can then be read/written to by using DataQuery representing a "location" in the dataset.
	 * The "indexes" or "axises" of the dataset are: heading, velocity and firing angle for gun.
	 * The heading is divided into 5 segments.
	 * The velocity is divided into 5 segments.
	 * The firing angle is divided into 51 segments.
	 * So the data index is HEADING(5)xVELOCITY(5)xANGLE(51) = 1275 data segments, each holding a floating point value.
	 */
	protected static DataIndex targetingDataIndex;
	/**
	 * Actual storage segments using defined targetingDataIndex.
	 * Stored as a n-dimensional map of maps, where the bottom level holds the values, and each layer represents a dimension of the data.
	 */
	protected static DataSegmentation targetingDataSegments;
	/**
	 * Smoothing/averaging used for gun targeting. The defined Averager is used to "merge" new data values into the existing ones
	 */
	protected static DataAverager targetingAverager;

	//next we have to define the data storage and smoothing for wavesurfing
	
	/**
	 * For wavesurfing only one index is used: the angle, divided into 51 segments as for targeting.
	 */
	protected static DataIndex waveSurfingDataIndex;
	/**
	 * Stored as a n-dimensional map of maps, where the bottom level holds the values, and each layer represents a dimension of the data.
	 */
	protected static DataSegmentation waveSurfingDataSegments;
	/**
	 * Smoothing/averaging used for wavesurfing.
	 */
	protected static DataAverager waveSurfingAverager;
	
	/* Static initializer block to set up data storage for targeting and wavesurfing.
	 * This must be after these definitions.
	 * The wavesurfing data is pre-filled with values centered on the middle segment,
	 *  so the robot has some danger data before any wave has been registered.
	 */
	static {
		//static initializer starts with defining the index for targeting data
		targetingDataIndex = new DataIndex();
			// Index order matters: DataSegmentation nests maps in this order, and queryData walks
			// them in the order segments are added to a query. A targeting query must therefore
			// add Heading before Velocity and leave Angle out, which makes the result the 51-value
			// angle slice.
			targetingDataIndex.addIndex("Heading", 5);
			// Velocity is scaled over 0..8 into 5 segments, so a speed of 8 maps to (8*4)/8 = 4
			// and a speed of 5 truncates from 2.5 to 2.
			targetingDataIndex.addIndex("Velocity", 5);
			// The Angle count is odd so that segment (51-1)/2 = 25 stands for guess factor 0; the
			// averager is sized from this same count.
			targetingDataIndex.addIndex("Angle", 51);
		//we have our index, now for the segmentation machine
		targetingDataSegments = new DataSegmentation(targetingDataIndex);
		//and finally a square root averager, where old values weigh 4 against 3 for new ones
		targetingAverager = new SquareRootAverager(targetingDataIndex.getSegmentsByName("Angle"),0.33,4,3);
		
		//done with that, next: wavesurfing data
		
		//we start with the index
		waveSurfingDataIndex = new DataIndex();
			// With a single index the whole storage is one flat map of 51 values, so a null or
			// empty query returns it directly.
			waveSurfingDataIndex.addIndex("Angle", 51); //we re-use the same values for segmentation as for targeting
		//index yes, next the segmentation
		waveSurfingDataSegments = new DataSegmentation(waveSurfingDataIndex);
		//segmentation yes, next an averager
		waveSurfingAverager = new SquareRootAverager(waveSurfingDataIndex.getSegmentsByName("Angle"),0.02,3,2);
		
		//now the initial data for the wave surfing, centered on the middle segment (guess factor 0)
		int enemyLocation = (waveSurfingDataSegments.queryData(null).getSegments()-1)/2;
		
		//populate every segment by averaging it with a hit registered at the middle segment
		for (int pos = 0; pos < waveSurfingDataSegments.queryData(null).getSegments(); pos++) {
			// Every segment starts at 0, so each one ends at 0.7*0 + 0.3*(3*0 + 2*0.3*w)/5 =
			// 0.036*w, where w is the bin weight for its distance to segment 25: 0.036 in the
			// middle, falling to zero 25 segments away at both ends.
			double val = waveSurfingDataSegments.queryData(null).getValueAt(pos);
			// The weight 0.3 is the same one EnemyWave uses when an enemy wave reaches the robot,
			// so the seed has the shape of one recorded hit at guess factor 0.
			double newval = waveSurfingAverager.getValue(enemyLocation, pos, val, 0.3);
			// queryData(null) wraps the live storage map, so this write changes the shared table
			// itself.
			waveSurfingDataSegments.queryData(null).setValueAt(pos, newval);
		}
	}
	
	
	
	public PinkerStinker() {
		setPaintWaves(false); //wave painting on the battlefield is turned off
	}
	
	public void run() {
		// Per Robocode's five-argument setColors, these go in order to body, gun, radar, bullet
		// and scan arc.
		setColors(Color.PINK.brighter(),
				  Color.GRAY.brighter().brighter().brighter(),
				  Color.GRAY.darker(),
				  Color.WHITE,
				  Color.PINK);

		//perform whatever basic initialization is required
		super.run();
	}	

	/**
	 * Locks the radar and gun on the scanned robot and performs wave surfing.
	 */
	public void onScannedRobot(ScannedRobotEvent event) {
		//take care to update internal variables and tables
		super.onScannedRobot(event);
		// The gun branch below turns the scan into a table slice. The enemy heading is taken
		// relative to the line from the enemy to us, normalized to -Pi..Pi and scaled onto 5
		// segments: 0 (driving straight at us) gives (0+Pi)*4/(2*Pi) = 2, and Pi gives 4. The
		// absolute velocity selects the second segment, and the chosen slice and averager are
		// passed together to the gun method.
		lockScannerOnScannedRobot(event);

		//now we lock the gun on target. there are two mutually exclusive options;
		if (event.getEnergy() != 0) {
			// Targeting strategy #1: if our enemy still has energy then guess factor targeting applies.
			
			// absolute bearing from the enemy towards us (our absolute bearing to the enemy turned by Pi)
            double absEnemyBearing = Utils.normalAbsoluteAngle(getHeadingRadians() + event.getBearingRadians() + Math.PI);
			
			// enemy heading relative to that bearing, in the -Pi..Pi range
            //                        0 means that the enemy is going straight at us
            //                        Pi means that the enemy is going straight away
            double relativeHeading = Utils.normalRelativeAngle(event.getHeadingRadians() - absEnemyBearing);

            //select the data segment for the enemy's relative heading (bounded to -Pi..Pi) and absolute velocity (bounded to 0..8)
            DataIndex.DataQuery query = targetingDataIndex.createQuery().
            		addSegment("Heading", relativeHeading, -Math.PI, Math.PI).
            		addSegment("Velocity", Math.abs(event.getVelocity()), 0, Rules.MAX_VELOCITY);
            //..next we ask the targetingDataSegments to run this query and give us the result
            //DataQueryResult holds the angle segments for that heading and velocity
            DataSegmentation.DataQueryResult targetingDataSegment = targetingDataSegments.queryData(query);
            
			//aim the gun using the selected segment
			lockGunUsingGuessFactorTargeting(event, targetingDataSegment, targetingAverager);
			
		} else {
			// Targeting #2: if our enemy is out of energy then head-on targeting is used.
			lockGunUsingHeadOnTargeting(event, Rules.MIN_BULLET_POWER);
		}
		
		// Next, we create a "query" the same way as we did for targeting. We probe the index for "all" segments
		DataIndex.DataQuery waveSurfingQuery = waveSurfingDataIndex.createQuery();
		// Next, we execute that query by constructing a DataQueryResult
		DataSegmentation.DataQueryResult waveSurfingDataSegment = waveSurfingDataSegments.queryData(waveSurfingQuery);
		
		// Finally, we perform the wavesurfing itself.
		performWaveSurfing(event, waveSurfingDataSegment, waveSurfingAverager);
		
	}
	
}
