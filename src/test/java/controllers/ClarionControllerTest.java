package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.net.Socket;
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
		// The readings start only once isConnected reports true, so the first message goes to a
		// client that is already listening.
		while (!controller.t.isConnected())
			Thread.sleep(10);
		// Sensor 2 reads 800, above the client's 500 limit, so it answers Rotate and the step gets
		// 30 0; the all-zero line gets Ahead, giving 1 1.
		String output = Simulation.run(controller, "0 0 800 0 0 0 0 0\n0 0 0 0 0 0 0 0\n");
		assertEquals(Arrays.asList("30 0", "1 1"), Simulation.speeds(output));
	}

	@Test(timeout = 20000)
	public void aClientThatLeavesEndsTheConnectionAndCloseFreesThePort() throws Exception
	{
		ClarionController idle = new ClarionController();
		idle.close(); // no client came
		idle.t.join(); // the port is free once the thread has left accept()
		ClarionController controller = new ClarionController();
		Thread client = new Thread(() -> {
			try (Socket socket = new Socket("localhost", 18763))
			{
				new DataInputStream(socket.getInputStream()).readFully(new byte[4 + 15]); // "0;0;0;0;0;0;0;0", no reply
			}
			catch (IOException e)
			{
				throw new UncheckedIOException(e);
			}
		});
		client.setDaemon(true);
		client.start();
		while (!controller.t.isConnected())
			Thread.sleep(10);
		String output = Simulation.run(controller, "0 0 0 0 0 0 0 0\n0 0 0 0 0 0 0 0\n");
		// Neither step gets a reply, so both leave the motors at 0 0.
		assertEquals(Arrays.asList("0 0", "0 0"), Simulation.speeds(output));
		assertFalse(controller.t.isConnected());
		controller.t.join();
		// Binding port 18763 again succeeds only once the controller's socket is released, so this
		// checks that the port is free.
		new ServerSocket(18763, 1).close();
	}
}
