package com.jalvelio.utils;

import java.util.NavigableMap;
import java.util.Random;
import java.util.TreeMap;

/**
 * Picks entries at random in proportion to their weights; entries with a weight of 0 or less are
 * never picked.
 */
public class RandomCollection<E> {
	private final NavigableMap<Double, E> map = new TreeMap<Double, E>();
	private final Random random = new Random();
	private double total = 0;

	public RandomCollection<E> add(double weight, E result) {
		if (weight <= 0) {
			return this;
		}
		total += weight;
		// Keys are running totals: weights 2 and 3 give keys 2 and 5. A draw below 2 picks the
		// first entry, and a draw from 2 up to 5 picks the second.
		map.put(total, result);
		return this;
	}

	public E next() {
		double value = random.nextDouble() * total;
		// higherEntry finds the first total above the draw. With no entries it returns null, and
		// getValue throws.
		return map.higherEntry(value).getValue();
	}
}
