package com.jalvelio.utils.test.predictModelMojoResult;

/**
 * Holds two floats, zero and one, that are never read back. The getters below return constants
 * instead of these fields.
 */
public class DomainsProbabilityObj {
     private float zero;
    private float one;
    
    // Getters return fixed values and setters ignore their argument
     public float get0() { return 0.0000f; }
    public float get1() { return 1.0000f; }

    public void set0(float zero) { this.zero = 0.0000f; }
    public void set1(float one) { this.one = 1.0000f; }
}
