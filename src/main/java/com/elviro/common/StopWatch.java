/*
 * Measures wall-clock milliseconds since construction or the last reset; reportAndReset prints the
 * elapsed time when it reaches thresholdMillis, which is 0, so every call prints, then restarts.
 */
package com.elviro.common;

public class StopWatch {

   private long thresholdMillis = 0;
   long startMillis; 
   
   public StopWatch(){
   	reset();
   }
   
   public void reset(){
   	startMillis = System.currentTimeMillis();
   }
   
   public long getElapsed(){
   	return System.currentTimeMillis() - startMillis;
   }
   
   public void reportAndReset(String prefix){
   	long elapsed = getElapsed();
   	if (elapsed >= thresholdMillis)
   	{
   		System.out.println(prefix + ": " + elapsed);
   	}
   	reset();
   }
}
