/*
 * Empty robot controller with a no-op constructor, work loop and close.
 */
package controllers;

import edu.wsu.KheperaSimulator.RobotController;

public class
	Template
	extends RobotController
{
	public Template()
	{
	}

	public void doWork() throws Exception
	{
	}

	public void close() throws Exception
	{
	}
}
