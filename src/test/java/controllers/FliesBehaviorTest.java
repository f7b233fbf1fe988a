package controllers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class FliesBehaviorTest
{
	@Test
	public void picksTheSpeedsFromTheLargestReading() throws Exception
	{
		String readings =
				"0 0 0 0 0 0 0 0\n"        // all clear: both wheels rise by 1
				+ "0 0 0 0 0 20 0 0\n"     // 20 keeps the speed
				+ "19 0 0 0 0 0 0 0\n"     // below 20 rises
				+ "0 0 0 200 0 0 0 0\n"    // 200 keeps
				+ "0 0 0 0 0 0 0 0\n"
				+ "0 0 0 0 0 0 0 0\n"
				+ "0 0 0 0 0 0 0 0\n"      // up to 5
				+ "0 0 0 0 0 0 0 0\n"
				+ "0 0 0 0 201 0 0 0\n"    // sensors 3-5 stop the left wheel
				+ "0 0 0 0 0 0 900 0\n"    // sensors 6-7 stop both
				+ "0 0 0 0 0 0 0 0\n"
				+ "0 300 0 0 0 0 0 0\n";   // sensors 0-2 stop the right wheel
		// Speeds stop rising at 5 in steps 7 and 8, and a stopped wheel climbs again from 0, one a
		// step.
		assertEquals(Arrays.asList("1 1", "1 1", "2 2", "2 2", "3 3", "4 4", "5 5", "5 5", "0 5", "0 0",
				"1 1", "1 0"), Simulation.speeds(Simulation.run(new FliesBehavior(), readings)));
	}
}
