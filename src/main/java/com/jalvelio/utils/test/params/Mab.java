/*
 * Stores an epsilon float and a class-name string; the string's setter is named setClass while its
 * getter is getMabClass.
 */
package com.jalvelio.utils.test.params;

public class Mab {    
    private float epsilon;
    private String Mabclass;
    public float getEpsilon() { return epsilon; }
    public String getMabClass() { return Mabclass; }

    public void setEpsilon(float epsilon) { this.epsilon = epsilon; }
    public void setClass (String Mabclass ) { this.Mabclass = Mabclass; }
}
