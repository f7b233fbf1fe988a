/*
 * Steers the robot from its eight distance readings and keeps the last wheel speeds in lastSpeeds
 * between steps. Each doWork finds the strongest reading and its sensor. handleMinDist maps that
 * pair to a DistBehave case. doWork then derives new speeds from the previous ones and stores them
 * for the next step.
 */
package controllers;

import edu.wsu.KheperaSimulator.RobotController;

import java.awt.Point;

public class FliesBehavior extends RobotController {
    
    /**
     * Left wheel speed is in x and right in y; Point keeps ints, so setLocation rounds its double
     * arguments to the nearest whole number.
     */
    private Point lastSpeeds;
    private enum DistBehave{follow,getCloser,turn180,turnAbruptelyRight,turnAbruptelyLeft};
    
    public FliesBehavior(){
        super();
        lastSpeeds = new Point(0,0);
        setWaitTime(5);
    }
    
    
    @Override
    public void doWork() throws Exception {
        double[] inputs 		= new double[8];
        double maxDistance 		= -1;
        int maxSensor 			= -1;
        
        for(int i=0;i<8;i++)
        	{
        		inputs[i]		= getDistanceValue(i);
        	}
        
        // get distance from wall 0 -> 7
        for(int i=0;i<8;i++){
            // maxDistance ends as the largest reading and maxSensor as its sensor index. On ties the
            // lowest index is kept.
            inputs[i] = getDistanceValue(i);
            if(maxDistance<inputs[i]){
                maxDistance = inputs[i];
                maxSensor = i;
            }
        }
        
        // When handleMinDist returns null (strongest reading above 200 on sensor 6 or 7), no
        // branch below matches and newspeeds stays at (0,0), stopping both wheels.
        DistBehave toDo = handleMinDist(maxDistance,maxSensor);
        Point newspeeds = new Point();
        if(toDo==DistBehave.turnAbruptelyRight)
        {
            // Keeps the left wheel and stops the right: with lastSpeeds (3,3) and a reading of 300
            // on sensor 1 the result is (3,0).
            newspeeds.setLocation(lastSpeeds.getX(),0);
        }
        else if(toDo==DistBehave.turnAbruptelyLeft)
        {
            newspeeds.setLocation(0,lastSpeeds.getY());
        }
        else if(toDo==DistBehave.getCloser)
        {
            // Both wheels get the previous left speed plus 0.5, which rounds up by one: from (2,2)
            // this gives (3,3), and repeated steps climb to the clamp of 5.
            newspeeds.setLocation(lastSpeeds.x+ 0.5f,lastSpeeds.x+ 0.5f);
            newspeeds.x = (newspeeds.x > 5)?5:newspeeds.x;
            newspeeds.y = (newspeeds.y > 5)?5:newspeeds.y;
            newspeeds.x = (newspeeds.x < -5)?-5:newspeeds.x;
            newspeeds.y = (newspeeds.y < -5)?-5:newspeeds.y;
        }
        else if(toDo==DistBehave.follow)
        {
            newspeeds.setLocation(lastSpeeds.x,lastSpeeds.x);
        }
        
        setMotorSpeeds(newspeeds.x,newspeeds.y);
        lastSpeeds = newspeeds;
         
    }
    
    private DistBehave handleMinDist(double maxDistance,int i)
    {
        if(maxDistance > 200)
        {
            switch(i)
            {
                case 0:case 1:case 2:
                    return DistBehave.turnAbruptelyRight;
                case 3:case 4:case 5:
                    return DistBehave.turnAbruptelyLeft;
                default:
                    return null;
            }
        }
        
        else if(maxDistance <= 200 && maxDistance >= 20)
        {
            return DistBehave.follow;
        }
        else
        {
            return DistBehave.getCloser;
        }
        
    }
    
    @Override
    public void close() throws Exception {

        
    }

}
