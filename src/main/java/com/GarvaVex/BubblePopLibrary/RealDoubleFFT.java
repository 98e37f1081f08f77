package com.GarvaVex.BubblePopLibrary;

import org.jtransforms.fft.DoubleFFT_1D;

/**
 * Forward FFT of real data, in place, handed on to JTransforms; waitForBlow sums the magnitudes
 * of its output.
 */
public class RealDoubleFFT {

	private DoubleFFT_1D fft;

	public RealDoubleFFT(int n) {
		fft = new DoubleFFT_1D(n);
	}

	public void ft(double[] x) {
		fft.realForward(x);
	}
}
