/*
 * Checks that Template leaves both motors at 0 0, whether its readings are all clear or all 900.
 */
package controllers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

public class TemplateTest
{
	@Test
	public void leavesBothMotorsStill() throws Exception
	{
		String output = Simulation.run(new Template(), "0 0 0 0 0 0 0 0\n900 900 900 900 900 900 900 900\n");
		assertEquals(Arrays.asList("0 0", "0 0"), Simulation.speeds(output));
	}
}
