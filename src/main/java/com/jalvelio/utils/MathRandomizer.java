/*
 * Random number helpers built on Math.random(), which returns a value in [0, 1).
 */
package com.jalvelio.utils;

public class MathRandomizer {
	
	public static double getRandomIntegerBetweenRange(double min, double max) {
		  // With min 2 and max 5, the product lies in [0, 4) and truncates to 0 through 3, so the
		  // result is 2 through 5 inclusive.
		  double x = (int)(Math.random() * ((max - min) + 1))+min;

		  return x;
	}
	
	public static int getRandomIntBetweenRange(double min, double max) {
		  double x = (int)(Math.random() * ((max - min) + 1))+min;

		  return (int)x;
	}
	
	public static double getRandomDoubleBetweenRange(double min, double max){
	    double range = max - min;
	    double x = (Math.random() * range) + min;
	    
	    return x;
	}

}
