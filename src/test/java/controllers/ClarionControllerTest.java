package controllers;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

import clarion.ClarionClient;

public class ClarionControllerTest
{
	@Test(timeout = 20000)
	public void appliesTheClientsActionEachStep() throws Exception
	{
		ClarionController controller = new ClarionController();
		Thread client = new Thread(() -> {
			try
			{
				ClarionClient.main(new String[0]);
			}
			catch (Exception e)
			{
				throw new IllegalStateException(e);
			}
		});
		client.setDaemon(true);
		client.start();
		while (!controller.t.isConnected())
			Thread.sleep(10);
		String output = Simulation.run(controller, "0 0 800 0 0 0 0 0\n0 0 0 0 0 0 0 0\n");
		assertEquals(Arrays.asList("30 0", "1 1"), Simulation.speeds(output));
	}
}
