/*
 * Stand-in for the Clarion client that ClarionController talks to: the real client is another
 * program, not available here. It connects to the controller on this machine and answers each
 * message of eight readings "r0;...;r7" with "Rotate" when any of sensors 0-5 reads above 500, else
 * with "Ahead". Messages both ways are framed by a 4-byte little-endian length.
 */
package clarion;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public class ClarionClient
{
	public static void main(String[] args) throws IOException, InterruptedException
	{
		Socket socket = null;
		while (socket == null)
		{
			try
			{
				socket = new Socket("localhost", 18763);
			}
			catch (ConnectException e)
			{
				Thread.sleep(100); // the controller does not listen yet
			}
		}
		DataInputStream in = new DataInputStream(socket.getInputStream());
		byte[] length = new byte[4];
		while (true)
		{
			try
			{
				in.readFully(length);
			}
			catch (EOFException e)
			{
				break; // the controller has gone
			}
			byte[] text = new byte[ByteBuffer.wrap(length).order(ByteOrder.LITTLE_ENDIAN).getInt()];
			in.readFully(text);
			String[] readings = new String(text).split(";");
			String action = "Ahead";
			for (int i = 0; i < 6; i++)
				if (Integer.parseInt(readings[i]) > 500)
					action = "Rotate";
			byte[] reply = action.getBytes();
			ByteBuffer message = ByteBuffer.allocate(4 + reply.length).order(ByteOrder.LITTLE_ENDIAN);
			message.putInt(reply.length).put(reply);
			socket.getOutputStream().write(message.array()); // length and text in one write
		}
		socket.close();
	}
}
