/*
 * Plain holder of a name, a full name and an age as public fields.
 */
package com.jalvelio.utils.test;

public class MyValue
{
	public String name;
	public String fullName;
	public int age;
}
