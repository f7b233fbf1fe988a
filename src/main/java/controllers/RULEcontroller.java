/*
 * Evolves a set of 30 condition-action rules that drive the robot's two motors, combining per-step
 * reinforcement with a generational genetic algorithm. On each step, translate turns the eight
 * distance sensors into a 7-character message. matching_bidding then picks a winner by noisy bid
 * among near-matching rules, and that rule's two 4-character action codes become signed motor
 * speeds. recompensa rewards or penalises the recent winners held in sequencia, and taxa_vida
 * decays every strength. After 600 steps the relation matrix and the rules are printed, then
 * crossover and mutation rebuild the rules with strengths reset to 50.
 */
package controllers;

import edu.wsu.KheperaSimulator.RobotController;

import java.util.Random;
import java.util.Vector;

public class RULEcontroller extends RobotController
{
	private int n_inputs;
	private int n_rules;
	
	private int n_sensors = 8;
	/**
	 * Rule conditions, one row per rule, over '0', '1' and '#', where '#' matches any message
	 * character.
	 */
	private char[][] rule_distance;
	/**
	 * Left and right motor actions, 4 characters each: a sign character followed by a 3-bit binary
	 * magnitude.
	 */
	private char[][] act_left;
	private char[][] act_right;
	private double[] strength;
	/**
	 * Specificity of each rule: the fraction of its conditions that are not '#', from 0 to 1; it
	 * must be recomputed whenever rule_distance changes.
	 */
	private double[] espec;
	/**
	 * Number of winners collected in sequencia before they are credited or checked for repetition.
	 */
	private static int seq_size  = 15;
	/**
	 * Rule that won the latest bid, set by matching_bidding and read by doWork.
	 */
	private int venc=0;
	/**
	 * Winning rule indices since the last credit, in firing order; duplicates are possible.
	 */
	private Vector<Integer> sequencia = new Vector();
	/**
	 * The two previous full sequences, used by monotonia to detect the same rules recurring.
	 */
	private Vector<Integer> mono1 = new Vector();
	private Vector<Integer> mono2 = new Vector();
	private int monotonias = 0;
	/**
	 * matriz[a][b] counts how often rule a won before rule b within one credited sequence; it is
	 * zeroed each generation.
	 */
	int[][] matriz = new int[30][30];
	
	public RULEcontroller()
	{
		n_inputs = 7;
		n_rules = 30;
		// espec must exist before randomRule, which fills it as a side effect.
		espec = new double[n_rules];
		rule_distance = randomRule(n_inputs,n_rules);
		act_left = randomAct(n_rules,4);
		act_right = randomAct(n_rules,4);
		strength = initStrength(n_rules);
		iteractions = 0;
		setWaitTime( 50 );
	}
	
	/**
	 * Math.round of a value in [0,2) gives 0 for [0,0.5), 1 for [0.5,1.5) and 2 for [1.5,2), so
	 * about half the characters are '1' and a quarter each are '0' or '#'.
	 */
	private char[][] randomRule(int n_inputs, int rules)
	{
		char[][] random = new char[rules][n_inputs];
		int j;
		int i;
		int n;
		double espec_aux;
		int dc;
		
		for(j=0;j<rules;j++)
		{
			dc=0;
			for(i=0;i<n_inputs;i++)
			{				
				n = (int)Math.round((Math.random()*2));
				if (n == 0)
				{
					random[j][i] = '0';
				}
				else if (n == 1)
				{
					random[j][i] = '1';
				}	
				else if(n==2)
				{
					random[j][i]='#';
					dc++;
				}
				else
					{ System.out.print("ERRO"); }
			}
			// Example: 7 inputs with two '#' give a specificity of 5/7, about 0.71.
			espec_aux = (n_inputs - dc);
			espec[j] = espec_aux / n_inputs;
		}
		
		return random;		
	}
	
	/**
	 * Rounding a value in [0,1) yields 0 or 1 with equal chance.
	 */
	private char[][] randomAct(int rules, int n_acts)
	{
		char[][] rand = new char[rules][n_acts];
		int j;
		int i;
		int n;
		
		for(j=0;j<rules;j++)
		{
			for(i=0;i<n_acts;i++)
			{				
				n = (int)Math.round(Math.random());
				if (n == 0)
				{
					rand[j][i] = '0';
				}
				else if (n == 1)
				{
					rand[j][i] = '1';
				}	
				else
					{ System.out.print("ERRO");}
			}
		}
		return rand;		
	}
	
	/**
	 * Crossover also calls this, so each generation restarts from equal strengths.
	 */
	private double[] initStrength(int n_rules)
	{
		double[] st = new double[n_rules];
		int i;
		for (i=0; i<n_rules;i++)
			st[i] = 50;
		return st;
	}
	
	/**
	 * Runs 100 generations of 600 steps. Step order matters: recompensa credits earlier winners
	 * before matching_bidding appends the new one.
	 */
	public void doWork() throws Exception
	{
		char[] msg = new char[n_inputs];
		int v_esquerda;
		int v_direita;
		int iter;
		int ger;
		
		for (ger = 1;ger <= 100; ger++)
		{
		
			for (iter=0;iter<600;iter++)
			{
				recompensa(iter);
				translate(msg);
				matching_bidding(msg);
				v_esquerda = w_l_act(venc);
				v_direita = w_r_act(venc);
				setMotorSpeeds ( v_esquerda,v_direita);
				taxa_vida();
				sleep (50);
			}
			
			// Per-generation bookkeeping: print and clear the relation matrix, drop the partial
			// sequence and the monotony count, then evolve the rules.
			dumpMatriz();
			sequencia.clear();
			state.clearPathandCollision();
			dumpControllers();
			System.out.println("Geracao: "+ger);
			System.out.println("Monotonias:"+monotonias);
			monotonias = 0;
			for(int i=0;i<n_rules;i++)
				for(int j=0;j<n_rules;j++)
					matriz[i][j]=0;
			
			// Mutation then changes floor(450*0.04) = 18 randomly chosen rule characters.
			crossover_operator(0.7);		 
			mutation_operator(0.04);
		}
		finished = true;
	}
	
	
	/**
	 * Prints each rule as one semicolon-separated line: condition characters after "ant", then the
	 * left and right action bits.
	 */
	private void dumpControllers()
	{
		int j;
		int i;
		String regra;
		
		for (j = 0; j< n_rules;j++)
		{
			regra = "Regra "+ (j+1) +":;ant;";
			
			for(i=0;i<n_inputs;i++)
				regra = regra+rule_distance[j][i]+";";
			
			regra = regra+"cons;";
			regra = regra+"left;";
			for(i=0;i<4;i++)
				regra = regra+act_left[j][i]+";";
			regra = regra + "right;";
			for(i=0;i<4;i++)
				if(i==3)
					regra = regra+act_right[j][i];
				else
					regra = regra+act_right[j][i]+";";
			
			System.out.println(regra);
		}
		
		
	}

	/**
	 * Handles at most one case per call: a collision, then repetition, then a full sequence or the
	 * last step. Every case records relations and clears the sequence.
	 */
	private void recompensa(int iter)
	{
		int i;
		int regra;
		
		double responsabilidade;
		if (state.eventobatida)
		{
			calculateRelations();			
			// The collision flag is consumed here, so one collision is penalised once.
			state.eventobatida=false;
			for(i=0; i<sequencia.size();i++)
			{
				regra = sequencia.get(i);
				// The penalty grows with position: in a 15-rule sequence the first rule loses 0
				// and the last loses 14/15*20, about 18.7.
				responsabilidade=((double)i/sequencia.size());
				strength[regra] = strength[regra]-(responsabilidade*20);
				if(strength[regra]<0)
					strength[regra]=1;
			}
			sequencia.clear();
			return;
		}
		else if (monotonia())
		{
			// A repeated sequence costs each listed rule a flat 5.
			calculateRelations();
			monotonias++;
			for(i=0; i<sequencia.size();i++)
			{
				regra = sequencia.get(i);
				strength[regra] = strength[regra]-5;
				if(strength[regra]<0)
					strength[regra]=1;
			}
			sequencia.clear();
			return;			
		}
		else if(sequencia.size()==seq_size||(iter==599))
			{
				double faster_ahead=0;
				double straigth=0;
				int v_esq;
				int v_dir;
				
				calculateRelations();
				for(i=0;i<sequencia.size();i++)
				{
					v_esq=w_l_act(sequencia.get(i));
					v_dir=w_r_act(sequencia.get(i));
					
						// Forward motion counts fully, while a negative speed sum counts one
						// fifth: speeds 7 and 7 add 14, and speeds -7 and -7 add 2.8.
						if((v_esq+v_dir)>=0)
							faster_ahead = faster_ahead+Math.abs(v_esq+v_dir);
						else
							faster_ahead = faster_ahead+(Math.abs(v_esq+v_dir))/5;
					
					// Equal speeds add 1, and unequal speeds add less; for example, speeds 5 and 1
					// add 1/(1+4) = 0.2.
					straigth=straigth+(1.0/(1.0+(Math.abs(v_esq-v_dir))));						
				}
				for(i=0; i<sequencia.size();i++)
				{
					double rec=0;
					regra = sequencia.get(i);						
					// Every listed rule gets the same reward. Example: 15 steps at speeds 7 and 7
					// give 210*0.07 + 15*0.2 = 17.7, with strength capped at 75.
					rec=((faster_ahead*0.07)+(0.2*straigth));
					strength[regra] = strength[regra]+rec;
					if(strength[regra]>75.0)
						strength[regra]=75.0;	
				}
				
				sequencia.clear();
				return;
			}
					
	}

	/**
	 * Counts each ordered pair of positions i<j; a rule that fires twice is also counted against
	 * itself.
	 */
	private void calculateRelations()
	{
		int i;
		int j;
		for(i=0; i<sequencia.size();i++)
		{
			for(j=i+1; j<sequencia.size();j++)
			{
				matriz[sequencia.get(i)][sequencia.get(j)]++;
			}
		}
	}
	
	private void dumpMatriz()
	{
		int i;
		int j;
		
		for(i=0;i<n_rules;i++)
		{
			for(j=0;j<n_rules;j++)
			{
				System.out.print(matriz[i][j]+" ");
			}
			System.out.println("");
		}
	}
	/**
	 * Only a sequence of exactly seq_size rules can count as repetition. The first two full
	 * sequences fill mono2 and then mono1. After that, a sequence that contains every rule of both
	 * returns true and leaves the history untouched; any other sequence shifts the history and
	 * returns false.
	 */
	private boolean monotonia()
	{
		if(sequencia.size()<seq_size)
			return false;
		else if(sequencia.size()==seq_size)
			if (mono2.isEmpty())
			{
				mono2=(Vector)sequencia.clone();
				return false;
			}
			else if (mono1.isEmpty())
			{
				mono1=(Vector)sequencia.clone();
				return false;
			}
			else
			{
				if ((!sequencia.containsAll(mono1))||(!sequencia.containsAll(mono2)))
				{
					mono2=(Vector)mono1.clone();
					mono1=(Vector)sequencia.clone();
					return false;
				}
			}
		else return false;
		
		return true;
	}
	
	/**
	 * Characters 1 to 3 give a binary magnitude from 0 to 7, and character 0 selects the sign.
	 * Example: "1101" gives magnitude 5 with sign '1', so the result is -5.
	 */
	private int w_l_act(int index)
	{
		String s = new String(act_left[index]);
		int value;
		
		s = s.substring(1,4);
		value = Integer.parseInt(s,2);
		
		if (act_left[index][0]=='0')
			return value;
		else if (act_left[index][0]=='1')
			{
				value = (int)Math.copySign(value,-1);
				return value;
			}
		else
			return 0;
	}
			
	/**
	 * Decodes the right action in the same way as w_l_act.
	 */
	private int w_r_act(int index)
	{
		String s = new String(act_right[index]);
		int value;
		
		s = s.substring(1,4);
		value = Integer.parseInt(s,2);
		
		if (act_right[index][0]=='0')
			return value;
		else if (act_right[index][0]=='1')
			{
				value = (int)Math.copySign(value,-1);
				return value;
			}
		else
			return 0;
	}
	
	/**
	 * Multiplies every strength by a fixed factor just below 1 on each step, so rules that are not
	 * rewarded slowly weaken.
	 */
	private void taxa_vida()
	{
		int i;

		for(i=0;i<n_rules;i++)
		{
			strength[i] = strength[i]*0.9988454217380301;
		}	
	}
	
	/**
	 * Averages the sensors into front, left, right and rear sectors and divides each by 128 to get
	 * a level. Example: front readings of 400, 500, 500 and 400 give 2800/6 = 466, and
	 * floor(466/128) = 3.
	 */
	private void translate(char[] msg)
	{
		int[] inputs = new int[n_sensors];
		double fre=0;
		double esq=0;
		double dir=0;
		double tra=0;
		int i,j;
		String m;
		int maior=0;
		
		for(i=0;i<n_sensors;i++)
			inputs[i] = getDistanceValue(i);
		
		// The sums are int expressions, so each division truncates before the result is stored as
		// a double.
		fre = (inputs[1]+2*inputs[2]+2*inputs[3]+inputs[4])/6;
		esq = (2*inputs[0]+inputs[1])/3;
		dir = (2*inputs[5]+inputs[4])/3;
		tra = (inputs[6]+inputs[7])/2;
		
		fre=Math.floor(fre/128);
		esq=Math.floor(esq/128);
		dir=Math.floor(dir/128);
		tra=Math.floor(tra/128);
		
		if(fre>maior)
			maior=(int)fre;
		if(esq>maior)
			maior=(int)esq;
		if(dir>maior)
			maior=(int)dir;
		if(tra>maior)
			maior=(int)tra;
		
		// first three bits: highest sector level in binary
		m = Integer.toBinaryString(maior);
		
		// Right-aligns the binary form of maior in msg[0..2] and pads it with '0'; level 3 becomes
		// "011".
		j=2;
		for (i = m.length()-1;i>=0;i--)
		{
			msg[j] = m.charAt(i);
			j--;
		}
		for(;j>=0;j--)
			msg[j]='0';
		
		// remaining bits: one flag per sector that is close to an obstacle
		if(fre>=3)
			msg[3]='1';
		else
			msg[3]='0';
		if(esq>=3)
			msg[4]='1';
		else
			msg[4]='0';
		if(dir>=3)
			msg[5]='1';
		else
			msg[5]='0';
			
		if(tra>=3)
			msg[6]='1';
		else
			msg[6]='0';		
	}
	
	/**
	 * A rule's distance is the number of its non-'#' characters that differ from msg. Rules within
	 * one of the smallest distance compete, so some rule always wins even when none matches
	 * exactly.
	 */
	private void matching_bidding(char[] msg)
	{
		double max_bid;
		int i;
		int j;
		int count, min;
		double p=0.1;
		double espec_cubo;
		
		venc = 0;
		max_bid = 0.0;
		min = n_rules;		
		int[] distance = new int[n_rules];
		double ebid;
		Vector<Integer> selected = new Vector<Integer>();
		Vector<Double>bids = new Vector<Double>();
		
		for(i=0; i<n_rules;i++)
		{
			count=0;
			for(j=0;j<n_inputs;j++)
			{
				if((msg[j]!=rule_distance[i][j])&&(rule_distance[i][j]!='#'))
					count++;
			}
			distance[i] = count;
			if (count<min)
				min = count;
		}
		
		for(i=0; i<n_rules;i++)
		{
			if (distance[i]<=min+1)
				selected.add(i);
		}

		Random rd = new Random(); 
		for(i=0;i<selected.size(); i++)
		{
			ebid=0.0;
			espec_cubo = espec[selected.get(i)]*espec[selected.get(i)]*espec[selected.get(i)];
			// Example: a fully specific rule with strength 50 bids 0.1*0.18333*50, about 0.92,
			// plus Gaussian noise with standard deviation 0.1.
			ebid=p*(0.1+(0.08333*espec_cubo))*strength[selected.get(i)]+((0.1*rd.nextGaussian()));
			bids.add(ebid);
			// venc is a position in selected until it is converted after payment. Because max_bid
			// starts at 0, the first candidate wins if every bid is negative.
			if (ebid > max_bid)
			{
				max_bid = ebid;
				venc=i;
			}
			else if (ebid==max_bid)
			{
				// Exact ties go to the more specific rule.
				if(espec[selected.get(i)]>espec[selected.get(venc)])
				{
					max_bid=ebid;
					venc = i;
				}
			}			
		}		
		// Losing candidates pay 30% of their bid and the winner pays its whole bid.
		for(i=0;i<selected.size();i++)
		{
			if(i!=venc)
				strength[selected.get(i)]=strength[selected.get(i)]-0.3*bids.get(i);
		}
		strength[selected.get(venc)]=(strength[selected.get(venc)]-max_bid);
		venc = selected.get(venc);
		sequencia.add(venc);
	}
	
	/**
	 * Parents are chosen by roulette in proportion to strength. Consecutive pairs are recombined
	 * with probability tax, and the offspring replace all rules.
	 */
	public void crossover_operator(double tax)
	{
	   	int[] selected = new int[n_rules];
		char [][]off_rule_distance = new char[n_rules][n_inputs];
		char [][]off_act_left = new char[n_rules][4];
		char [][]off_act_right = new char[n_rules][4];
		int []parents = new int[n_rules];
		int best=0;
		double lucky=0.0;
		double sumOfProbs = 0.0;
		double max = 0.0;
		double[] prob;
		double stSum = 0.0;
		
		int i;
		int j;
		
		for (i=0; i < n_rules; i++)
			stSum = stSum+strength[i];

		System.out.println("StM\ufffddio: "+stSum/n_rules);
		
		prob = new double[n_rules];
		
		for (i=0;i<n_rules;i++)
		{
			if(max<strength[i])
			{
				max = strength[i];
				best=i;
			}
			prob[i] = strength[i]/stSum;	
		}
		System.out.println("Max: "+max);
		stSum = 0.0;
	
		// roulette-wheel selection, each rule may be picked at most 4 times
		j = 0;
		for (i=0;i<n_rules;i++)
		{
			// The tiny offset keeps lucky above zero, so the wheel always advances at least once
			// and j-1 is a valid index.
			lucky = (Math.random())+0.0000001;
			while(sumOfProbs < lucky) { 
			   sumOfProbs += prob[j];
			   j++;
			}
			// A rule drawn a fifth time is not used and the draw is repeated, so no rule is a
			// parent more than four times.
			selected[j-1]++;
			if(selected[j-1]>4)
				i--;
			else
				parents[i]=j-1;
			j=0;
			sumOfProbs = 0.0;
		}		
		
		// Pairs run as (0,1), (2,3) and so on, which needs an even n_rules.
		for(i=0;i<n_rules;i=i+2)
		{
			int l, quebra;
			Random rand = new Random(); 
			quebra = 0;
					
			lucky = rand.nextDouble();
			
			if (lucky<=tax)
			{
				// With a cut at 3, child i takes characters 0-2 from parent i and 3-6 from parent
				// i+1, and child i+1 gets the reverse; a cut at 0 swaps the whole string.
				quebra = rand.nextInt(n_inputs);
				for(l = 0; l<quebra; l++)
				{
					off_rule_distance[i][l]=rule_distance[parents[i]][l];
					off_rule_distance[i+1][l]=rule_distance[parents[i+1]][l];
				}
				for(l = quebra; l<n_inputs; l++)
				{
					off_rule_distance[i+1][l]=rule_distance[parents[i]][l];
					off_rule_distance[i][l]=rule_distance[parents[i+1]][l];
				}
				
				// Each action string gets its own independent cut from 0 to 3.
				quebra = rand.nextInt(4);
				for(l = 0; l<quebra; l++)
				{
					off_act_left[i][l]=act_left[parents[i]][l];
					off_act_left[i+1][l]=act_left[parents[i+1]][l];
				}
				for(l = quebra; l<4; l++)
				{
					off_act_left[i+1][l]=act_left[parents[i]][l];
					off_act_left[i][l]=act_left[parents[i+1]][l];
				}			
				
				quebra = rand.nextInt(4);
				for(l = 0; l<quebra; l++)
				{
					off_act_right[i][l]=act_right[parents[i]][l];
					off_act_right[i+1][l]=act_right[parents[i+1]][l];
				}
				for(l = quebra; l<4; l++)
				{
					off_act_right[i+1][l]=act_right[parents[i]][l];
					off_act_right[i][l]=act_right[parents[i+1]][l];
				}				
			}
			else
			{
				// Without crossover, the pair is copied unchanged.
				for(l=0;l<n_inputs;l++)
				{
					off_rule_distance[i][l]=rule_distance[parents[i]][l];
					off_rule_distance[i+1][l]=rule_distance[parents[i+1]][l];
				}
				for(l=0;l<4;l++)
				{
					off_act_left[i][l]=act_left[parents[i]][l];
					off_act_left[i+1][l]=act_left[parents[i+1]][l];
					off_act_right[i][l]=act_right[parents[i]][l];
					off_act_right[i+1][l]=act_right[parents[i+1]][l];
				}				
			}			
		}
		// The offspring replace the rules; espec is refreshed because the conditions changed.
		rule_distance = off_rule_distance.clone();
		act_left = off_act_left.clone();
		act_right = off_act_right.clone();
		strength = initStrength(n_rules);
		countSpec(rule_distance);
	}
	
	private void countSpec(char[][] rd)
	{
		int i, j, dc;
		double espec_aux;
		
		for(j=0;j<n_rules;j++)
		{
			dc=0;
			for(i=0;i<n_inputs;i++)
			{				
				if(rd[j][i]=='#')
					dc++;
			}
			espec_aux = (n_inputs - dc);
			espec[j] = espec_aux / n_inputs;
		}
	}
	
	/**
	 * Views each rule as 15 positions: 0-6 are condition characters, 7-10 the left action and
	 * 11-14 the right action. Positions are drawn with repetition; conditions are redrawn as in
	 * randomRule and action bits are flipped.
	 */
	public void mutation_operator(double tax)
	{
		int lucky=0;
		int indv=0;
		int pos=0;
		int i;
		int nb_of_weights=15;
		int total = n_rules*nb_of_weights;
		int n;
		
		Random rand = new Random(); 
		
		for (i=0;i<Math.floor(total*tax);i++)
		{
			lucky = rand.nextInt(total);
			indv=lucky/nb_of_weights;
			pos=(lucky%nb_of_weights);
			if (pos<=6)
			{
				n = (int)Math.round((Math.random()*2));
				if (n == 0)
				{
					rule_distance[indv][pos]='0';
				}
				else if (n == 1)
				{
					rule_distance[indv][pos]='1';
				}
				else if(n==2)
				{
					rule_distance[indv][pos]='#';
				}
			}
			else if(pos<=10)
			{
				// pos%4 maps 7-10 and 11-14 to 3, 0, 1, 2, so every action character can be
				// reached.
				if(act_left[indv][pos%4]=='0')
					act_left[indv][pos%4]='1';
				else
					act_left[indv][pos%4]='0';
			}
			else if(pos<=14)
			{
				if(act_right[indv][pos%4]=='0')
					act_right[indv][pos%4]='1';
				else
					act_right[indv][pos%4]='0';
			}
			else System.out.println("Deu pau");
		}
		// Condition changes alter specificity, so espec is recomputed.
		countSpec(rule_distance);		
	}
	
	public void close()
		throws Exception
	{
	}

}
