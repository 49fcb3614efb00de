/*
 * Collects a prediction result: an explore float, references to feature and domain-probability
 * objects, and ten lists of untyped elements. Only explore and the three object fields have
 * accessors. The lists start empty and are reachable only from code in this package. Its simple
 * name matches the Application classes in two other packages, so callers must import the right
 * one.
 */
package com.jalvelio.utils.test.predictModelMojoResult;

import java.util.ArrayList;

public class Application {
    private float explore;
    ArrayList<Object> final_result  = new ArrayList<>();
    ArrayList<Object> domains  = new ArrayList<>();
    ArrayList<Object> label  = new ArrayList<>();
    ArrayList<Object> type  = new ArrayList<>();
    FeaturesObj FeaturesObjObject;
    Features FeaturesObject;
    ArrayList<Object> names  = new ArrayList<>();
    ArrayList<Object> contributions  = new ArrayList<>();
    ArrayList<Object> label_index  = new ArrayList<>();
    ArrayList<Object> response  = new ArrayList<>();
    /**
     * Its get0 and get1 return the two stored floats as set, and no code here makes them sum to
     * one.
     */
    DomainsProbabilityObj DomainsProbabilityObjObject;
    ArrayList<Object> probabilities  = new ArrayList<>();

    public float getExplore() { return explore; }
    public FeaturesObj getFeaturesObj() { return FeaturesObjObject; }
    public Features getFeatures() { return FeaturesObject; }
    public DomainsProbabilityObj getDomainsProbabilityObj() { return DomainsProbabilityObjObject; }
    
    public void setExplore(float explore) { this.explore = explore; }
    public void setFeaturesObj(FeaturesObj FeaturesObjObject) { this.FeaturesObjObject = FeaturesObjObject; }
    public void setFeatures(Features FeaturesObject) { this.FeaturesObject = FeaturesObject; }
    public void setDomainsProbabilityObj(DomainsProbabilityObj DomainsProbabilityObjObject) { this.DomainsProbabilityObjObject = DomainsProbabilityObjObject; }
}
