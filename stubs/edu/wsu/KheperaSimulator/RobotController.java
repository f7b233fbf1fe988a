/*
 * Stand-in for the robot simulator's controller base class: the simulator is a host program that
 * is not available here. It holds only what the controllers use, and a run that plays the host:
 * it feeds a controller distance readings from standard input, one step a line, and prints each
 * step's motor speeds.
 */
package edu.wsu.KheperaSimulator;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;

public abstract class RobotController
{
	/** The world's state as the controllers see it: whether a collision happened. */
	public static class State
	{
		public boolean eventobatida = false;

		public void clearPathandCollision()
		{
			eventobatida = false;
		}
	}

	protected boolean finished = false;
	protected int iteractions = 0;
	protected int iter_LIMIT = 600; // steps one evaluation gets
	protected State state = new State();

	private final int[] distances = new int[8];
	private int leftSpeed = 0;
	private int rightSpeed = 0;
	private int[] storedValues;
	private long waitTime;
	private BufferedReader readings;
	private int step = 0;

	public abstract void doWork() throws Exception;

	public abstract void close() throws Exception;

	public int getDistanceValue(int sensor)
	{
		return distances[sensor];
	}

	public void setMotorSpeeds(int left, int right)
	{
		leftSpeed = left;
		rightSpeed = right;
	}

	public void setWaitTime(long ms)
	{
		waitTime = ms;
	}

	/** Keeps an evaluation's outputs, as the simulator records them. */
	public void storeValues(int left, int right)
	{
		storedValues = new int[] {left, right};
	}

	/** The world goes on one step: this step ends and the next readings are taken. */
	public void sleep(long ms) throws InterruptedException, IOException
	{
		endStep();
		if (!nextStep())
			throw new InterruptedException("no readings left");
	}

	private boolean nextStep() throws IOException
	{
		String line = readings.readLine();
		if (line == null)
			return false;
		String[] values = line.trim().split("\\s+");
		for (int i = 0; i < 8; i++)
		{
			distances[i] = Integer.parseInt(values[i]);
			if (distances[i] == 1023) // a sensor touching an obstacle
				state.eventobatida = true;
		}
		step++;
		return true;
	}

	private void endStep()
	{
		System.out.println("step " + step + ": " + leftSpeed + " " + rightSpeed);
	}

	/** Runs a controller on the readings, one step a line, until they end or it has finished. */
	public static void run(RobotController controller, BufferedReader readings) throws Exception
	{
		controller.readings = readings;
		try
		{
			while (!controller.finished && controller.nextStep())
			{
				controller.doWork();
				controller.endStep();
			}
		}
		catch (InterruptedException e)
		{
			// the readings ended inside doWork
		}
		controller.close();
	}

	/** Arguments: a controller's class name and, for a controller built from a file, its path. */
	public static void main(String[] args) throws Exception
	{
		Class<?> type = Class.forName(args[0]);
		RobotController controller = (RobotController) (args.length > 1
				? type.getConstructor(File.class).newInstance(new File(args[1]))
				: type.getConstructor().newInstance());
		run(controller, new BufferedReader(new InputStreamReader(System.in)));
		System.exit(0); // ends threads a controller leaves running
	}
}
