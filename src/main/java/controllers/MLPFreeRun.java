/*
 * Drives the robot with a fixed two-layer network whose weights come from a text file. The
 * constructor sizes both weight arrays and fills them through getWeights. Each doWork then feeds a
 * bias and seven distance readings through five tanh hidden units to two outputs and sends the
 * scaled results to the motors.
 */
package controllers;

import edu.wsu.KheperaSimulator.RobotController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

public class MLPFreeRun extends RobotController {
	
    private double 			weights_input[][];
    private double 			weights_hidden[][];
    
    private int 			bias				= 1;										
    private int 			n_inputs			= 8;										
    private int 			hidden_neurons 		= 5;
    
    /**
     * If reading the file fails with an IOException, the trace is printed and all weights stay
     * 0.0, so both outputs and both motor speeds come out as 0.
     */
    public MLPFreeRun(File best){
    	
        weights_input 	= new double[hidden_neurons][n_inputs];					
        weights_hidden 	= new double[2][hidden_neurons + 1];						
        
        try {
			getWeights(best);	
			
		} catch (IOException e) 
		{
			e.printStackTrace();
		}
        
        setWaitTime(50);															
    }

	@Override
	public void doWork() throws Exception 
	{
        double 	inputs[] 			= new double[n_inputs];
        double 	sum_input 			= 0;
        double 	m_left 				= 0;
        double  m_right				= 0;
        
        // Slot 0 holds the constant bias, so sensor 0 is never read; slots 1 to 7 take sensors 1
        // to 7.
        inputs[0] = bias;
        
        //Sensor Inputs
        for(int i=1; i<=n_inputs-1; i++){
            inputs[i] = getDistanceValue(i);
        }
        
        
        // Index j=0 adds the output bias weight; each j from 1 to 5 uses input-weight row j-1 and
        // output column j, so both arrays must match these sizes.
        for (int j=0; j < hidden_neurons+1; j++){
            if(j != 0)
            {
            //Summation of weights input and hidden neurons
                for (int i = 0; i < n_inputs; i++) {
                    sum_input+=weights_input[j-1][i]*inputs[i];
                }

            //Results with tanh activation function
            m_left+=weights_hidden[0][j] * Math.tanh(sum_input);
            m_right+=weights_hidden[1][j] * Math.tanh(sum_input);
            sum_input=0;
            }
            else
            {
            	m_left+=weights_hidden[0][j]*bias;
                m_right+=weights_hidden[1][j]*bias;
            }
            

        }
        // tanh keeps each speed within -10 to 10 after scaling: an output sum of 0.5 gives
        // round(10*0.462)=5.
        setMotorSpeeds( (int) Math.round(10 * Math.tanh(m_left)), (int) Math.round(10 * Math.tanh(m_right)) );
		storeValues((int) Math.round(10 * Math.tanh(m_left)), (int) Math.round(10 * Math.tanh(m_right)));

	
		
	}

	@Override
	public void close() throws Exception 
	{

		
	}
	

	//import thebest weights from the evolution or population in memory (Best File)
		public void getWeights(File best) throws IOException {


			// The file holds one number per line: 40 input weights row by row, then 12
			// hidden-to-output weights, left output first.
			BufferedReader reader= new BufferedReader(new FileReader(best));

			int n_outputs		= 2;
			//import weights from input to hidden layer
			for (int i=0; i<hidden_neurons; i++){
				for (int j=0; j<n_inputs; j++){
					String line = reader.readLine();
					weights_input [i][j]= Double.parseDouble(line);

				}}


			//import weights from hidden to output layer
			for(int i=0; i<n_outputs; i++){
				for (int j=0; j<hidden_neurons+1; j++){
					String line=reader.readLine();
					weights_hidden[i][j]= Double.parseDouble(line);

				}}
				reader.close();
		}
	
}
