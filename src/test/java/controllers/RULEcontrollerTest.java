/*
 * Runs RULEcontroller on 60100 generated reading lines and checks that it reaches generation 100,
 * stops itself after 60001 steps, and keeps every motor speed within -7 to 7.
 */
package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

public class RULEcontrollerTest
{
	@Test
	public void runsItsHundredGenerationsThroughCollisionsAndFinishes() throws Exception
	{
		StringBuilder readings = new StringBuilder();
		for (int i = 0; i < 60100; i++)
		{
			for (int sensor = 0; sensor < 8; sensor++)
				readings.append(i % 50 == 0 && sensor == 2 ? 1023 : (i * 37 + sensor * 101) % 1000).append(' ');
			readings.append('\n');
		}
		String output = Simulation.run(new RULEcontroller(), readings.toString());
		List<String> speeds = Simulation.speeds(output);
		assertTrue(output.contains("Geracao: 100"));
		// 100 generations of 600 steps, plus the step in which the last one ends; then finished stops the run
		assertEquals(60001, speeds.size());
		for (String pair : speeds)
			for (String speed : pair.split(" "))
				assertTrue(pair, Math.abs(Integer.parseInt(speed)) <= 7);
	}
}
