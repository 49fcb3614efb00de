package com.jalvelio.utils.test;

import com.jalvelio.worker.rest.RestAccess;

public class OptionsREST
{
	public static void main (String args[]) throws Exception
	{
		double start = System.nanoTime();
		// Condition i == 2 is false at i = 0, so the body never runs and only elapsed time is
		// printed.
		for(int i=0;i==2;i++)
		{
			RestAccess http = new RestAccess();
			String result = http.sendGet(args[0]);
			System.out.println(result);
		}
		double finish = System.nanoTime();
		// Nanoseconds divided by 1E06 gives milliseconds.
		System.out.println("OptionsREST:main: time in ms: " + (finish - start)/1E06);
		System.out.println("\n\n");
	}
}
