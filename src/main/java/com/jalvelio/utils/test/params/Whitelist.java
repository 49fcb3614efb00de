/*
 * Declares no fields or methods, so an instance carries no data of its own.
 */
package com.jalvelio.utils.test.params;

public class Whitelist {    
    
}
