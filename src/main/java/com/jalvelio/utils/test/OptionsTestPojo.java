/*
 * Holds one public String field and has no methods.
 */
package com.jalvelio.utils.test;

public class OptionsTestPojo
{
	public String key;
}
