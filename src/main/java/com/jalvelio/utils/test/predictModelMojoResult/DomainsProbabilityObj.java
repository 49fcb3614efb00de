package com.jalvelio.utils.test.predictModelMojoResult;

/**
 * Holds two floats, zero and one: the probabilities of the two domains of a prediction.
 */
public class DomainsProbabilityObj {
     private float zero;
    private float one;
    
     public float get0() { return zero; }
    public float get1() { return one; }

    public void set0(float zero) { this.zero = zero; }
    public void set1(float one) { this.one = one; }
}
