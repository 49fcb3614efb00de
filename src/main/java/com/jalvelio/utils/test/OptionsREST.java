package com.jalvelio.utils.test;

import com.jalvelio.worker.rest.RestAccess;

public class OptionsREST
{
	public static void main (String args[]) throws Exception
	{
		double start = System.nanoTime();
		// Calls the URL twice and prints each answer, then the elapsed time.
		for(int i=0;i<2;i++)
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
