/*
 * Holds two public double arrays, x and y, with no behavior.
 */
package com.GarvaVex.BubblePopLibrary;

public class Complex1D {
	public double x[], y[];
}
