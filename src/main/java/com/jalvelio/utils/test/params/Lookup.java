/*
 * Pairs a string key with a float value; the key reads null and the value 0.0f until set.
 */
package com.jalvelio.utils.test.params;

public class Lookup {
    private float value;
    private String key;
    public float getValue() { return value; }
    public String getKey() { return key; }
    
    public void setValue(float value) { this.value = value; }
    public void setKey(String key) { this.key = key; }
}
