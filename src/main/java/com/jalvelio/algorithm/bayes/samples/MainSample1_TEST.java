/*
 * Trains a classifier from an in-memory table of string rows, then classifies one fixed feature
 * combination and prints two category probabilities. main builds a NaiveBayesClassifierMapImpl
 * with the categories Yes and No. It turns each row of data into a map keyed by the first four
 * entries of featureName and passes that map, with the row's last value, to learn. After every row
 * is learned, it builds one more map with the same four keys, calls classify, and prints the
 * category and probability of the first two entries of the result. Exceptions raised along the way
 * are logged rather than thrown out of main.
 */
package com.jalvelio.algorithm.bayes.samples;

import com.jalvelio.algorithm.bayes.ClassifyException;
import com.jalvelio.algorithm.bayes.IClassification;
import com.jalvelio.algorithm.bayes.NaiveBayesClassifierMapImpl;
import com.jalvelio.algorithm.bayes.PersistentClassifierException;

import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Holds only static constants and a main entry point, with no instance state, so the whole run
 * happens in a single pass through main.
 */
public class MainSample1_TEST {
    /**
     * Category names given to the classifier's constructor. They are spelled exactly like the
     * label strings in the last column of data, which are passed to learn as they stand.
     */
    public static final String YES = "Yes";
    /**
     * Second category name; like YES, it matches the label text used in the data rows character
     * for character.
     */
    public static final String NO = "No";
    /**
     * Column names for data, in row order. The first four become feature keys in both training and
     * classification. The last one names the label column and is never put into a feature map,
     * because both loops stop at featureName.length - 1.
     */
    public static final String[] featureName = new String[]{
        "offer",
        "bundle_usage_segment",
        "data_behav_seg",
        "active_day_segment",
        "takeup"
    };
      /**
       * Training rows, each read by position against featureName: four feature values followed by
       * the Yes/No label at index 4. Identical rows stay as separate entries and each one is
       * passed to learn, so a repeated combination is learned once per occurrence. The combination
       * queried later in main appears here with both labels.
       */
      public static final String[][] data = new String[][]{
      {"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU268_DB10GB_P_OC","Dummy","Dummy","Dummy","No"},
  //@attribute takeup {Yes,No}
	 {"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
  
 {"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},

{"JFU233_DB30MB_P_CD","Dummy","Dummy","Dummy","No"},

{"JFU228_DB10MB_P_AB","WASTER","Multi-simmers","Data only IB user","No"},


{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"}, 

{"JFU206_100MB_1day_PAU","UNKNOWN","Health Data User","Data only IB user","No"},

{"JFU66_DB10MB_P","UNKNOWN","Data Unkwn","Dummy","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","Yes"},

{"JFU279_DB150MB_P_TD","WASTER","Health Data User","Data only IB user","No"},

{"JFU252_DB20MB_P_JC","Dummy","Dummy","Dummy","Yes"},
{"JFU279_DB150MB_P_TD","MORE EFFECTIVE USER","Health Data User","Both Voice and Data IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU279_DB150MB_P_TD","RISER","Multi-simmers","Both Voice and Data IB user","Yes"},



{"JFU206_100MB_1day_PAU","UNKNOWN","Health Data User","No Voice or Data IB usage","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU230_DB20MB_OD_P_BB","UNKNOWN","Multi-simmers","Both Voice and Data IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","Yes"},
{"JFU206_100MB_1day_PAU","CRITICAL DROPPER","Low Data Affinity","Voice only IB user","No"},

{"JFU206_100MB_1day_PAU","DATA INACTIVE","Data Unkwn","Dummy","No"},
{"JFU252_DB20MB_P_JC","Dummy","Dummy","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","DATA INACTIVE","Voice Skew - LV","No Voice or Data IB usage","No"}, 
{"JFU249_DB10MB_P_IB","UNKNOWN","Multi-simmers","Data only IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU287_DB500MB_P_WD","Dummy","Dummy","Dummy","No"},



{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU279_DB150MB_P_TD","UNKNOWN","Health Data User","Both Voice and Data IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","Yes"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Multi-simmers","No Voice or Data IB usage","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Multi-simmers","Data only IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","Yes"},
{"JFU206_100MB_1day_PAU","CRITICAL DROPPER","Data skew - LV","No Voice or Data IB usage","No"},
{"JFU206_100MB_1day_PAU","OPTIMISER","Data skew - LV","Both Voice and Data IB user","Yes"},

{"JFU94_DB2GB_P_AA","RISER","Health Data User","Data only IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","Yes"},

{"JFU279_DB150MB_P_TD","UNKNOWN","Data skew - LV","Data only IB user","No"},

{"JFU405_DB5GB_P","Dummy","Dummy","Dummy","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data skew - LV","Both Voice and Data IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU279_DB150MB_P_TD","CRITICAL DROPPER","Data skew - LV","Data only IB user","No"},

{"JFU279_DB150MB_P_TD","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU279_DB150MB_P_TD","OPTIMISER","Health Data User","Both Voice and Data IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Voice Skew - LV","No Voice or Data IB usage","Yes"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Multi-simmers","Data only IB user","No"},

{"JFU206_100MB_1day_PAU","DATA INACTIVE","Data Unkwn","Dummy","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},

{"JFU230_DB20MB_OD_P_BB","Dummy","Dummy","Dummy","No"},

{"JFU279_DB150MB_P_TD","UNKNOWN","Health Data User","Data only IB user","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},


{"JFU279_DB150MB_P_TD","UNKNOWN","Multi-simmers","Data only IB user","No"},


{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU287_DB500MB_P_WD","UNKNOWN","Health Data User","Both Voice and Data IB user","No"},

{"JFU279_DB150MB_P_TD","UNKNOWN","Health Data User","Data only IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data skew - LV","Data only IB user","No"},


{"JFU279_DB150MB_P_TD","UNKNOWN","Data skew - LV","Data only IB user","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Inactive","No Voice or Data IB usage","No"},

{"JFU233_DB30MB_P_CD","Dummy","Dummy","Dummy","No"},
{"JFU279_DB150MB_P_TD","CRITICAL DROPPER","Data skew - LV","Both Voice and Data IB user","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","DATA INACTIVE","Voice Skew - LV","Voice only IB user","Yes"},
{"JFU66_DB10MB_P","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Multi-simmers","No Voice or Data IB usage","Yes"},
{"JFU233_DB30MB_P_CD","Dummy","Dummy","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","Yes"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","OPTIMISER","Data skew - LV","Both Voice and Data IB user","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},

{"JFU230_DB20MB_OD_P_BB","Dummy","Dummy","Dummy","No"},
{"JFU279_DB150MB_P_TD","Dummy","Dummy","Dummy","No"},
{"JFU279_DB150MB_P_TD","Dummy","Dummy","Dummy","No"},



{"JFU279_DB150MB_P_TD","UNKNOWN","Constrained","Both Voice and Data IB user","Yes"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Low Data Affinity","Voice only IB user","No"},
{"JFU206_100MB_1day_PAU","DATA INACTIVE","Data Unkwn","Dummy","No"},
{"JFU279_DB150MB_P_TD","CRITICAL DROPPER","Health Data User","Data only IB user","No"},
{"JFU279_DB150MB_P_TD","UNKNOWN","Data skew - LV","Data only IB user","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data skew - LV","Data only IB user","No"},
{"JFU206_100MB_1day_PAU","DATA INACTIVE","Data Unkwn","Dummy","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU94_DB2GB_P_AA","Dummy","Dummy","Dummy","No"},
{"JFU249_DB10MB_P_IB","Dummy","Dummy","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","Yes"},
{"JFU249_DB10MB_P_IB","Dummy","Dummy","Dummy","Yes"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","DATA INACTIVE","Multi-simmers","Voice only IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","Yes"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Multi-simmers","Data only IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","Yes"},
{"JFU279_DB150MB_P_TD","CRITICAL DROPPER","Multi-simmers","No Voice or Data IB usage","Yes"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","DATA INACTIVE","Inactive","No Voice or Data IB usage","No"},
{"JFU287_DB500MB_P_WD","LESS EFFECTIVE USER","Health Data User","Data only IB user","No"},

{"JFU206_100MB_1day_PAU","CRITICAL DROPPER","Constrained","No Voice or Data IB usage","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},

{"JFU279_DB150MB_P_TD","UNKNOWN","Constrained","Both Voice and Data IB user","No"},
{"JFU66_DB10MB_P","UNKNOWN","Data Unkwn","Dummy","No"},


{"JFU230_DB20MB_OD_P_BB","UNKNOWN","Voice Skew - LV","No Voice or Data IB usage","No"},



{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","DATA INACTIVE","Data Unkwn","Dummy","Yes"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU252_DB20MB_P_JC","Dummy","Dummy","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU287_DB500MB_P_WD","OPTIMISER","Health Data User","Both Voice and Data IB user","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Multi-simmers","Both Voice and Data IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU279_DB150MB_P_TD","Dummy","Dummy","Dummy","No"},
{"JFU66_DB10MB_P","UNKNOWN","Multi-simmers","Data only IB user","No"},
{"JFU252_DB20MB_P_JC","Dummy","Dummy","Dummy","No"},

{"JFU279_DB150MB_P_TD","OPTIMISER","Health Data User","Both Voice and Data IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},


{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},

{"JFU279_DB150MB_P_TD","CRITICAL DROPPER","Data skew - LV","Both Voice and Data IB user","No"},


{"JFU206_100MB_1day_PAU","DATA INACTIVE","Data Unkwn","Dummy","Yes"},


{"JFU279_DB150MB_P_TD","MORE EFFECTIVE USER","Data skew - LV","Data only IB user","No"},
{"JFU206_100MB_1day_PAU","CRITICAL DROPPER","Multi-simmers","Voice only IB user","No"},
{"JFU279_DB150MB_P_TD","UNKNOWN","Multi-simmers","Both Voice and Data IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU252_DB20MB_P_JC","Dummy","Dummy","Dummy","Yes"},


{"JFU268_DB10GB_P_OC","Dummy","Dummy","Dummy","No"},

{"JFU206_100MB_1day_PAU","LESS EFFECTIVE USER","Voice Skew - LV","Voice only IB user","No"},



{"JFU206_100MB_1day_PAU","LESS EFFECTIVE USER","Multi-simmers","No Voice or Data IB usage","No"},



{"JFU66_DB10MB_P","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU405_DB5GB_P","Dummy","Dummy","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU252_DB20MB_P_JC","OPTIMISER","Low Data Affinity","Both Voice and Data IB user","No"},


{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU249_DB10MB_P_IB","UNKNOWN","Low Data Affinity","No Voice or Data IB usage","No"},


{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},



{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU230_DB20MB_OD_P_BB","UNKNOWN","Multi-simmers","Data only IB user","Yes"},
{"JFU287_DB500MB_P_WD","OPTIMISER","Health Data User","Both Voice and Data IB user","No"},
{"JFU206_100MB_1day_PAU","DATA INACTIVE","Low Data Affinity","No Voice or Data IB usage","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Inactive","No Voice or Data IB usage","No"},

{"JFU206_100MB_1day_PAU","UNCHANGED","Data Novice","No Voice or Data IB usage","Yes"}, 

{"JFU252_DB20MB_P_JC","Dummy","Dummy","Dummy","Yes"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","DATA INACTIVE","Multi-simmers","No Voice or Data IB usage","Yes"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","MORE EFFECTIVE USER","Multi-simmers","Both Voice and Data IB user","Yes"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","No Voice or Data IB usage","Yes"},

{"JFU279_DB150MB_P_TD","OPTIMISER","Health Data User","Both Voice and Data IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","Yes"},
{"JFU228_DB10MB_P_AB","UNKNOWN","Multi-simmers","No Voice or Data IB usage","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Health Data User","Both Voice and Data IB user","No"},


{"JFU230_DB20MB_OD_P_BB","UNKNOWN","Multi-simmers","Data only IB user","No"},
{"JFU230_DB20MB_OD_P_BB","Dummy","Dummy","Dummy","Yes"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","CRITICAL DROPPER","Multi-simmers","Both Voice and Data IB user","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","Yes"},

{"JFU268_DB10GB_P_OC","Dummy","Dummy","Dummy","No"},
{"JFU206_100MB_1day_PAU","DATA INACTIVE","Multi-simmers","No Voice or Data IB usage","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Multi-simmers","No Voice or Data IB usage","No"},
{"JFU230_DB20MB_OD_P_BB","LESS EFFECTIVE USER","Multi-simmers","Data only IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Multi-simmers","Voice only IB user","No"},
{"JFU279_DB150MB_P_TD","WASTER","Health Data User","Both Voice and Data IB user","Yes"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","No Voice or Data IB usage","Yes"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Multi-simmers","Both Voice and Data IB user","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU279_DB150MB_P_TD","OPTIMISER","Health Data User","Data only IB user","Yes"},
{"JFU206_100MB_1day_PAU","DATA INACTIVE","Data Unkwn","Dummy","No"},
{"JFU230_DB20MB_OD_P_BB","UNKNOWN","Multi-simmers","Voice only IB user","No"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},


{"JFU269_DB15MB_P_PB","CRITICAL DROPPER","Multi-simmers","Data only IB user","No"},

{"JFU268_DB10GB_P_OC","Dummy","Dummy","Dummy","Yes"},

{"JFU206_100MB_1day_PAU","UNKNOWN","Voice Skew - LV","No Voice or Data IB usage","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Inactive","No Voice or Data IB usage","Yes"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU206_100MB_1day_PAU","UNKNOWN","Data Unkwn","Dummy","No"},
{"JFU279_DB150MB_P_TD","UNKNOWN","Multi-simmers","Data only IB user","No"},


    };
    
//    offer	bundle_usage_segment	data_behav_seg	active_day_segment	takeup
    
    public static final void main(String []argus){
        // Wraps training and classification together, so a failure in the constructor, in learn or
        // in classify skips the remaining steps and goes to the matching catch below.
        try {
            // Category order as handed to the constructor: YES first, then NO.
            String[] cats = new String[]{YES, NO};
            // The first argument is a fixed name string passed as-is. This single instance is
            // reused for every learn call and for the final classify, so all rows accumulate in
            // it.
            NaiveBayesClassifierMapImpl bCls = new NaiveBayesClassifierMapImpl("justforyou",cats);
            //////////////////training///////////////////////////////
            for(int i=0;i<data.length;i++){
                // A fresh map for each row, so every learn call receives its own map holding only
                // the current row's four values.
                Map<String,String> featureMap = new HashMap<String,String>();
                // Stops one short of featureName's length so the label column is skipped. For the
                // first row this maps offer to JFU206_100MB_1day_PAU, bundle_usage_segment to
                // UNKNOWN, data_behav_seg to Data Unkwn and active_day_segment to Dummy.
                for(int j=0;j<featureName.length-1;j++){
                    // Column j of the row is stored under featureName[j], so the position of each
                    // value in a row must follow the order of featureName.
                    featureMap.put(featureName[j], data[i][j]);        
                }
                // The label is read from index featureName.length - 1, which is 4. For the first
                // row that gives No.
                String label  = data[i][featureName.length-1];
                // Adds one row to the classifier; rows are fed in table order, one call per row.
                bCls.learn(label, featureMap);
            }
            
            ////////////////////////classification///////////////////////////////////////////////////
    Map<String,String> featureMap = new HashMap<String,String>();

// Query values for the four features. Together they equal the features of the first training row,
// a combination that occurs in data with both Yes and No labels.
String offer="JFU206_100MB_1day_PAU";
// Second query value, stored below under featureName[1].
String bundle_usage_segment="UNKNOWN";
// Third query value, stored below under featureName[2].
String data_behav_seg="Data Unkwn";
// Fourth query value, stored below under featureName[3].
String active_day_segment="Dummy";

    // Keys come from featureName by index, so the query map uses exactly the keys seen during
    // training.
    featureMap.put(featureName[0],offer);
    // Same key as the second column used in training.
    featureMap.put(featureName[1],bundle_usage_segment);
    // Same key as the third column used in training.
    featureMap.put(featureName[2],data_behav_seg);
    // Index 4, the label column, is left out, so the query carries only the four feature keys.
    featureMap.put(featureName[3],active_day_segment);
            // Passed unchanged as the second argument of classify; its effect is decided inside
            // classify.
            boolean distLabelModel = false;      
            // Runs only after the training loop has finished, so the result is computed from every
            // row of data.
            IClassification cResult = bCls.classify(featureMap, distLabelModel);
                // Prints the first entry of the returned probability array in the form
                // P(category)=probability. Which category comes first is set by the array classify
                // returns, not by this code.
                System.out.println("P("+cResult.getClassProbabilities()[0].getCategory()+")="+cResult.getClassProbabilities()[0].getProbability());
                // Same for the second entry. Indexes 0 and 1 are read directly, so the returned
                // array must hold at least two entries.
                System.out.println("P("+cResult.getClassProbabilities()[1].getCategory()+")="+cResult.getClassProbabilities()[1].getProbability()); 

        } catch (PersistentClassifierException ex) {
            // No message text is supplied; the logged exception carries the detail, at SEVERE
            // level, and main then returns normally.
            Logger.getLogger(MainSample1_TEST.class.getName()).log(Level.SEVERE, null, ex);
        } catch (ClassifyException ex) {
            // Handled the same way as the previous catch: logged at SEVERE with no message text.
            Logger.getLogger(MainSample1_TEST.class.getName()).log(Level.SEVERE, null, ex);
        } catch (Throwable ex) {
            // Catches everything else, errors included. It must stay last, because Java rejects a
            // catch for a subclass placed after a catch for Throwable. As a result, failures from
            // the try block do not propagate out of main and show up only in the log.
            Logger.getLogger(MainSample1_TEST.class.getName()).log(Level.SEVERE, null, ex);
        }
    
        
    }
    
   
}
