package controllers;

import edu.wsu.KheperaSimulator.RobotController;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Controller that sends the eight distance readings to one Clarion client over TCP each step, then
 * applies the action string the client answers with.
 */
public class ClarionController extends RobotController
{
    ServerThread t = null;
    /**
     * The server thread sets this after each completed receive. doWork clears it before sending
     * and waits for it again.
     */
    private volatile boolean dataReceived = false; // flag for controler thread: true = do simulation step

	public ClarionController()
	{
		try
		{
			// The thread blocks in accept(), so doWork does nothing until a client has connected.
			t = new ServerThread();	// create Thread and start it
			t.start();				// go blocking on accept()-call
		}
		catch (Exception e) {}
	}

	@Override
	public void doWork() throws Exception
	{
		if (t != null && t.isConnected()) // for accepted connection while controller exists
		{
			String sensorData = "";
			// The message is the eight values joined by ";" with no trailing separator, e.g.
			// "12;0;3;0;0;0;0;40".
			for (int i = 0; i < 8; i++) // only 8 sensors
			{
				if (i < 7)
					sensorData += getDistanceValue(i) + ";";
				else
					sensorData += getDistanceValue(i); // last sensor-value without semicolon
			}
			dataReceived = false;
			t.sendData(sensorData); // send to Clarion
			while (!dataReceived && t.isConnected()) // wait until data back from Clarion or connection gone
				Thread.sleep(5);

			String action = t.getReceivedData(); // get received action
			System.out.println("Received action " + action);
			// "Rotate" is tested first, so a reply containing both words rotates. Any other reply
			// leaves the motor speeds unchanged.
			if (action.contains("Rotate"))
				setMotorSpeeds(30, 0); // turn right
			else if (action.contains("Ahead"))
				setMotorSpeeds(1, 1); // drive straight ahead slowly
 		}
	}
	
    @Override
    public void close() throws Exception
    {
    	// Ends the server thread and frees the port: closing the server socket ends a waiting
    	// accept(), closing the input stream closes the client's socket.
    	if (t != null)
    	{
    		t.running = false;
    		t.serverSocket.close();
    		if (t.is != null)
    			t.is.close();
    	}
    }

    /** Net-Server-Thread for connection with one Clarion-Client */
    class ServerThread extends Thread
    {
    	ServerSocket serverSocket; // server socket
    	private volatile boolean running = false; // flag for thread execution
    	private volatile boolean isConnected = false; // flag indicating whether connection established
    	
        InputStream is; // Stream to receive (raw) data from Clarion
        OutputStream os; // Stream sending (raw) data to Clarion

    	private String contentReceived = ""; // received action from Clarion
    	
    	public ServerThread() throws IOException
    	{
    		try
    		{
    			int port = 18763;
    			// Backlog of 1, so at most one pending connection is queued.
    			serverSocket = new ServerSocket(port, 1); // listen on specified port
    			running = true;
    		}
    		catch (IOException ex) 
    		{
    			ex.printStackTrace();
    			throw ex; // leaves t null, so the controller does nothing
    		}
    	}
    	
        @Override
        public void run() 
        {
            Socket socket = null;
            try 
            {
                socket = serverSocket.accept(); // wait for connection of one Clarion client

                is = socket.getInputStream();	//get input and output streams
                os = socket.getOutputStream();

                isConnected = true; // connection established
                
                // After the connection, each completed receive stores the content and signals the
                // controller thread.
                while (running)
                {
                	receive();
                	dataReceived = true; // tell controler thread of new data received from Clarion
                }
            }                 
            catch (IOException ex) {System.out.println("Connection finished!");}
            finally
            {
            	isConnected = false;
            	try
            	{
            		if (socket != null)
            			socket.close();
            		serverSocket.close();
            	}
            	catch (IOException ex) {}
            }
        }
                
    	private void receive() throws IOException 
    	{
    		if (is == null)
    			return;  
    		
    		//read # bytes content
    		byte[] lenBytes = new byte[4];
    		new DataInputStream(is).readFully(lenBytes, 0, 4); // EOFException when the client has gone
    		// The 4-byte length prefix is little-endian: bytes 05 00 00 00 give 5.
    		int len = (((lenBytes[3] & 0xff) << 24) | ((lenBytes[2] & 0xff) << 16) |
    				((lenBytes[1] & 0xff) << 8) | (lenBytes[0] & 0xff));
    		
    		// A set high bit in the last byte makes the length negative.
    		if (len < 0)
    			throw new IOException("Invalid message length: " + len);
    		
    		//read content
    		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    		byte[] chunk = new byte[4096];
    		int remaining = len;
    		while (remaining > 0)
    		{
    			int n = is.read(chunk, 0, Math.min(chunk.length, remaining));
    			// A message cut short by the end of stream is not stored.
    			if (n < 0)
    				throw new EOFException("Connection closed inside a message");
    			buffer.write(chunk, 0, n);
    			remaining -= n;
    		}
    		byte[] receivedBytes = buffer.toByteArray();
    		// Decoded with the platform default charset, the same one sendData's getBytes uses.
    		String received = new String(receivedBytes, 0, receivedBytes.length);
    		contentReceived = received; // store content
    		System.out.println("Server received: "+received);
    	}

    	public String getReceivedData()
    	{
    	return contentReceived;
    	}
    	
    	public void sendData(String toSend) throws IOException 
    	{
    		if (os == null)
    			return;

    		// send # bytes
    		byte[] toSendBytes = toSend.getBytes();
    		int toSendLen = toSendBytes.length;
    		// The length is written little-endian to mirror receive: "1;2" goes out as 03 00 00 00
    		// followed by 3 bytes.
    		byte[] toSendLenBytes = new byte[4];
    		toSendLenBytes[0] = (byte)(toSendLen & 0xff);
    		toSendLenBytes[1] = (byte)((toSendLen >> 8) & 0xff);
    		toSendLenBytes[2] = (byte)((toSendLen >> 16) & 0xff);
    		toSendLenBytes[3] = (byte)((toSendLen >> 24) & 0xff);
    		os.write(toSendLenBytes);
    		
    		// send content
    		os.write(toSendBytes);
    		System.out.println("Server sent: "+toSend);
    	}
 
    	/** Is a connection with a Clarion-Client established? */
    	public boolean isConnected()
    	{
    		return isConnected;
    	}
    }

}
