/*
 * Holds one package-private list that starts empty and has no accessors.
 */
package com.jalvelio.utils.test.params;

import java.util.ArrayList;

public class Model_selector {    
    ArrayList<Object> model_selected  = new ArrayList<>();
}
