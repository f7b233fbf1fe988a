package controllers;

import edu.wsu.KheperaSimulator.RobotController;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

/** Runs a controller through the simulator stand-in's run, as its main does, capturing the output. */
final class Simulation
{
	static String run(RobotController controller, String readings) throws Exception
	{
		PrintStream console = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush makes every line reach the buffer before it is read.
		System.setOut(new PrintStream(printed, true));
		try
		{
			RobotController.run(controller, new BufferedReader(new StringReader(readings)));
		}
		finally
		{
			// Restoring in finally keeps a throwing controller from leaving System.out captured
			// for later tests.
			System.setOut(console);
		}
		return printed.toString();
	}

	/** Each step's "left right" motor speeds, in order. */
	static List<String> speeds(String output)
	{
		List<String> speeds = new ArrayList<String>();
		for (String line : output.split("\n"))
			if (line.startsWith("step "))
				speeds.add(line.substring(line.indexOf(": ") + 2));
		return speeds;
	}
}
