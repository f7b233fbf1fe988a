/*
 * Holds the weights of a small tanh network that drives the robot, and supports evolving them.
 * Depending on the constructor, weights are created randomly, blended from two parents, copied
 * from one parent or read from a population file. getWeight gives the indexed reads used by
 * crossover and copying, and setWeight the matching writes. doWork runs the network while the step
 * counter is below iter_LIMIT, and close resets that counter. dumpController writes the weights as
 * text in the same line order that loadWeights reads back.
 */
package controllers;

import edu.wsu.KheperaSimulator.RobotController;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintStream;
import java.util.Random;

public class MLPcontroller extends RobotController {

    /**
     * One row per hidden neuron and one column per input, where input 0 is the bias.
     */
    private double 			weights_input[][];
    /**
     * Two rows for the left and right outputs; column 0 is the output bias, and columns 1 onward
     * hold one weight per hidden neuron.
     */
    private double 			weights_hidden[][];
    
    private int 			bias				= 1;										
    private int 			n_inputs;										
    private int 			hidden_neurons;

    public MLPcontroller(){

    	n_inputs			= 8;										
    	hidden_neurons 		= 5;   
    	weights_input 		= new double[hidden_neurons][n_inputs];					
        weights_hidden 		= new double[2][hidden_neurons + 1];
        
        startWeights();
        setWaitTime(50);
    }


    //constructor 1 for random population
    public MLPcontroller(int n_inputs,int hidden_neurons){

    	this.n_inputs=n_inputs;
    	this.hidden_neurons=hidden_neurons;						
    	weights_input 	= new double[hidden_neurons][n_inputs];					
        weights_hidden 	= new double[2][hidden_neurons + 1];
        startWeights();

    }

    //constructor 2 for Crossover
    public MLPcontroller(int n_inputs, int hidden_neurons, double alpha, MLPcontroller parent1, MLPcontroller parent2){

    	this.n_inputs		= n_inputs;
    	this.hidden_neurons	= hidden_neurons;
    	weights_input 		= new double[hidden_neurons][n_inputs];					
        weights_hidden 		= new double[2][hidden_neurons + 1];
        // Both parents must have at least these layer sizes, since every index here is read from
        // them.
        crossover_Weights(alpha,parent1, parent2);
    }

    //constructor 3 for elitism selection
    public MLPcontroller(int n_inputs, int hidden_neurons,MLPcontroller parent){

    	this.n_inputs=n_inputs;
    	this.hidden_neurons=hidden_neurons;						
    	weights_input 	= new double[hidden_neurons][n_inputs];					
        weights_hidden 	= new double[2][hidden_neurons + 1];		

        clone_parent(parent);

    }

    //constructor 4 for sequential simulations
    public MLPcontroller(int n_inputs,int hidden_neurons, File load_pop, int element){

    	this.n_inputs=n_inputs;
    	this.hidden_neurons=hidden_neurons;
    	weights_input 	= new double[hidden_neurons][n_inputs];					
        weights_hidden 	= new double[2][hidden_neurons + 1];

        try {
			// On an IOException the trace is printed and the weights stay 0.0.
			loadWeights(load_pop, element);
		} catch (IOException e) {
			e.printStackTrace();
		}

    }

    @Override
	public void close() throws Exception 
	{
	// Resetting the counter lets the next run take a full iter_LIMIT steps again.
	iteractions = 0;	
	}

	@Override
	public void doWork() throws Exception 
	{

		// Once the limit is reached the step returns before touching the motors, so no further
		// speeds are set.
		if(iteractions >= iter_LIMIT)
			return;
		
        double 	inputs[] 			= new double[n_inputs];
        double 	sum_input 			= 0;
        double 	m_left 				= 0;
        double  m_right				= 0;
        
        // Slot 0 is the bias, so sensor 0 is skipped and slots 1 to n_inputs-1 read the sensors
        // with the same index.
        inputs[0] = bias;
        
        //Sensor Inputs
        for(int i=1; i<=n_inputs-1; i++){
            inputs[i] = getDistanceValue(i);
        }
        
        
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
        // Each speed is round(10*tanh(sum)), within -10 to 10; a sum of -1 gives round(-7.62)=-8.
        setMotorSpeeds( (int) Math.round(10 * Math.tanh(m_left)), (int) Math.round(10 * Math.tanh(m_right)) );
		storeValues((int) Math.round(10 * Math.tanh(m_left)), (int) Math.round(10 * Math.tanh(m_right)));
		
		iteractions++;
	}

	public void startWeights()
	{
		Random rand		= new Random();
        int n_outputs	= 2;

        //set initial weights for input to hidden 
		for (int i=0; i<hidden_neurons; i++){
			for (int j=0; j<n_inputs; j++){
				// nextDouble lies in [0,1), so dividing by 2.5 and subtracting 0.2 gives a weight
				// in [-0.2,0.2).
				weights_input [i][j]= rand.nextDouble() / 2.5 - 0.2;
			}
		}

		//set initial weights for hidden to output
		for(int i=0; i<n_outputs; i++){
			for (int j=0; j<hidden_neurons+1; j++){
				weights_hidden[i][j]=rand.nextDouble() / 2.5 - 0.2;
			}
		}

	}
	
    //getWeight for selection
    public double getWeight(int i, int j, int local){	

    	// local selects the layer: 1 for input-to-hidden, 2 for hidden-to-output; any other value
    	// yields 0.
    	if(local == 1)
    		return weights_input[i][j];
    	else if(local == 2)
    		return weights_hidden[i][j];
    	else
    		return 0;
    }

    
    public void setWeight(int i, int j, int local, double weight){		

    	// Any local other than 1 or 2 leaves the weights unchanged.
    	if(local == 1)
    		weights_input[i][j]=weight;
    	else if(local == 2)
    		weights_hidden[i][j]=weight;
    			
    }
    
    //Crossover process for selection
    public void crossover_Weights(double alpha, MLPcontroller parent1, MLPcontroller parent2){

    	int n_outputs	= 2;

		//Arithmetic crossover for inputs to hidden 
       for (int i=0; i<hidden_neurons; i++){
            for (int j=0; j<n_inputs; j++){
            		// Each child weight is a weighted mean of the parents' weights: with alpha
            		// 0.3, parent weights 1.0 and 0.0 give 0.3, and alpha 1 copies parent1.
            		weights_input[i][j]=alpha*parent1.getWeight(i,j,1)+(1-alpha)*parent2.getWeight(i,j,1);
            	}
        }

		//Arithmetic crossover for hidden to output
        for(int i=0; i<n_outputs; i++){
            for (int j=0; j<hidden_neurons+1; j++){
            	weights_hidden[i][j]=alpha*parent1.getWeight(i,j,2)+(1-alpha)*parent2.getWeight(i,j,2);
            	}
        }

    }
    
    public void clone_parent(MLPcontroller parent)
    {
        int n_outputs	= 2;
        
        //Copy weights for inputs to hidden 
        for (int i=0; i<hidden_neurons; i++){
            for (int j=0; j<n_inputs; j++){
            	weights_input[i][j]=parent.getWeight(i,j,1);
            }
        }

		//Copy weights for hidden to output
        for(int i=0; i<n_outputs; i++){
            for (int j=0; j<hidden_neurons+1; j++){
            	weights_hidden[i][j]=parent.getWeight(i,j,2);
           	}
        }
    }
    
  //Export MLPcontroller weights in an external txt file
	public void dumpController(short flag,  String time_stamp)
	{
		PrintStream file=null;

		int n_outputs	= 2;

		// Flags other than 0 and 1 write nothing.
		switch(flag)
		{
			case 0:
				try {
					// Flag 0 writes a new best file, replacing any existing one; mkdir creates
					// only the last directory, so ./saves must already exist, or the message is
					// printed and nothing is written.
					if ((new File("./saves/sim_" + time_stamp + "/")).exists())
					{
						// Directory exists
						FileOutputStream	Output = new FileOutputStream("./saves/sim_" + time_stamp + "/best_" + time_stamp + ".txt");
						file=new PrintStream(Output);
					}
					else
					{
						// Create Directory
						if((new File("./saves/sim_" + time_stamp + "/")).mkdir())
						{
							FileOutputStream	Output = new FileOutputStream("./saves/sim_" + time_stamp + "/best_" + time_stamp + ".txt");
							file=new PrintStream(Output);
						}
						else
							System.out.println("Could not create simulation directory!");
					}
				}
				catch (Exception e){
					System.out.println("Could not load file best.txt!");
				}

				if (file == null)
					break;
		
		         for(int i=0; i<hidden_neurons; i++){
		                 for (int j=0; j<n_inputs; j++){
		                	 file.println(weights_input[i][j]);
		                 }}

		            for(int i=0; i<n_outputs; i++){
		                 for (int j=0; j<hidden_neurons+1; j++){
		                	 file.println(weights_hidden[i][j]);
		                 }}

		            file.close();

	            break;
	            
			case 1:
				
				// Flag 1 appends one entry to the population file in append mode; the directory
				// must already exist, or the open fails and nothing is written.
				try {
					//entries separated by a line "---"

					FileOutputStream	Output = new FileOutputStream("./saves/sim_" + time_stamp + "/saved_pop_" + time_stamp +".txt",true);
					file=new PrintStream(Output);

				}
				catch (Exception e){
					System.out.println("Could not load file saved_pop"+time_stamp+".txt!");
				}

				if (file == null)
					break;

					for(int i=0; i<hidden_neurons; i++){
						for (int j=0; j<n_inputs; j++){
							file.println(weights_input[i][j]);
						}}

					for(int i=0; i<n_outputs; i++){
						for (int j=0; j<hidden_neurons+1; j++){
							file.println(weights_hidden[i][j]);
						}}

					// The separator makes each entry one line longer than its weights, which
					// loadWeights relies on when skipping entries.
					file.println("---");
					file.close();
					
				
				break;
		}
		
		
	}

	public void loadWeights(File pop, int element) throws IOException{

		BufferedReader reader= new BufferedReader(new FileReader(pop));

		int n_outputs=	2;

		// skip the entries before the requested one (weights plus separator line each)
		for (int j=0;j<element;j++){

			// 53 lines per entry equals 40 input weights, 12 output weights and the separator for
			// the 8-input, 5-hidden layout; element is zero-based, so element 2 skips 106 lines.
			for(int i=0; i<53; i++)
				reader.readLine();

		}

		//read weights

		for(int i=0; i<hidden_neurons; i++){
			for (int j=0; j<n_inputs; j++){
				String line = reader.readLine();
				weights_input [i][j]= Double.parseDouble(line);
			}}


		for(int i=0; i<n_outputs; i++){
			for (int j=0; j<hidden_neurons+1; j++){
				String line=reader.readLine();
				weights_hidden[i][j]= Double.parseDouble(line);
			}}

		// Consumes the entry's separator line.
		reader.readLine();
		reader.close();

	}

}
