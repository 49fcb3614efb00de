/*
 * Holds one public field of the type parameter T and has no behavior.
 */
package com.jalvelio.utils.test;

public class GenericPojo<T>
{
	public T key;
}
