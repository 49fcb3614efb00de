/*
 * Builds and checks the JSON parameter objects used to run a scoring model. getLookupFromParams
 * edits the given param object in place, filling input, value, lookup and dbparam from
 * GlobalSettings and a customer id. isDynamicCampaign decides which fallback inputs it uses when
 * no lookup is configured. validateRunModelMojoParams and checkDBParam inspect a model-run
 * request, while the small static getters each read one field and log instead of throwing,
 * returning null or an empty default on trouble.
 */
package com.jalvelio.runtime;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ValidateParams
{
private static final Logger LOGGER = LogManager.getLogger ( ValidateParams.class.getName() );

    /**
     * Returns the same param object after one of three paths. With no lookup configured and the
     * prescore plugin set to one of two named classes, it gets placeholder inputs plus a customer
     * lookup. With a blank or {} lookup setting, it gets fallback defaults. Otherwise it gets a
     * lookup copied from the configured template with the customer as its value.
     */
    public static JSONObject getLookupFromParams ( GlobalSettings settings,
                                                    JSONObject param, String customer )
    {
        // Check to see if the plugin is engaged. If engaged, we need to pass information. Else just return.
        try {
        // Any exception while reading these settings is logged below, and the method then goes on
        // to the later branches instead of returning.
        if ( ( settings.getPredictorParamLookup() == null ) && 
        ( ( settings.getPluginPreScore().equals ( "com.jalvelio.plugin.customer.PreScoreInsert" ) ) 
            | ( settings.getPluginPreScore().equals ( "com.jalvelio.plugin.customer.PreScoreInsertProcess" ) ) ) )
        {

        // put dummy data in that was prohibited before, put real lookup data in
        param.put ( "input", new JSONArray ().put ( "default" ) );
        param.put( "value", new JSONArray ().put ( "default" ) );
        // The lookup key here is the literal customer and the value is the raw customer string,
        // with no type conversion.
        param.put( "lookup", new JSONObject ().put ( "value", customer ).put( "key","customer" ) );
        // checkDBParam reads this Boolean false as the text false, which contains none of true, 1
        // or yes, so it yields false.
        param.put( "dbparam", false );
        return param;
        } 
        } 
        catch ( Exception e )
        {
            LOGGER.error ( "getLookupFromParams:E002: Unexpected error checking prescore name:" + e );
        }

        String paramLookupString = settings.getPredictorParamLookup();

        // Check if the caller already supplied in_params.
        boolean hasInParams = false;
        // An absent in_params, a non-object value and an empty object all count as no caller
        // inputs.
        JSONObject existingParams = param.optJSONObject ( "in_params" );
        if ( ( existingParams != null ) && ( existingParams.length() > 0 ) )
        {
            hasInParams = true;
        }

        // No lookup defined in properties: use customer-based fallback defaults.
        // Dynamic campaigns without in_params: contextual_variable_one + contextual_variable_two.
        // Otherwise: empty arrays (no feature inputs).
        if ( paramLookupString == null || paramLookupString.trim().isEmpty()
                || "{}".equals ( paramLookupString.trim() ) )
        {
            // Example: lookup setting null, a corpora entry of type dynamic_engagement_v2 and no
            // in_params gives input [contextual_variable_one, contextual_variable_two] and value
            // ["", ""], one empty value per input; in the else branch both arrays are empty.
            if ( isDynamicCampaign ( settings ) && !hasInParams )
            {
                param.put( "input", new JSONArray ()
                        .put ( "contextual_variable_one" )
                        .put ( "contextual_variable_two" ) );
                param.put( "value", new JSONArray ()
                        .put ( "" )
                        .put ( "" ) );
            }
            else
            {
                param.put( "input", new JSONArray () );
                param.put( "value", new JSONArray () );
            }
            param.put( "lookup", new JSONObject ().put ( "value", customer ).put( "key","customer" ) );
            param.put( "dbparam", false );
            // featuresObj is set only on this fallback path; the other paths leave it as the
            // caller sent it.
            param.put( "featuresObj", new JSONObject () );
            return param;
        }

        try {
        String paramLookup = "";

            if ( paramLookupString == null || paramLookupString.isEmpty() )
            {
                return param;
            }

            // The setting may hold a single template object or a JSON array of templates, of which
            // only the first element is used. Example: [{"lookup":{"key":"cust_id","value":0}}]
            // yields the text of that first object.
            if ( paramLookupString.charAt ( 0 ) == '[' )
            {
                JSONArray paramLookupArray = new JSONArray ( paramLookupString );
                paramLookup = paramLookupArray.get ( 0 ).toString();
            } else {
                paramLookup = paramLookupString;
            }

            JSONObject lookup = new JSONObject();
            // The template must contain a lookup object with a key and a value; if either is
            // missing, the JSONException is caught below and param is returned with its lookup
            // unchanged.
            String lookupKey = new JSONObject ( paramLookup ).getJSONObject( "lookup" ).getString ( "key" );
            Object objectValue = new JSONObject ( paramLookup ).getJSONObject( "lookup" ).get ( "value" );
            lookup.put("key", lookupKey);
            // The template value's type chooses the customer's type. Example: template value 123
            // parses as an Integer, whose class name lacks string, so customer 42 is stored as
            // Long 42, while a template value "123" keeps the customer as the string 42. A
            // non-numeric customer in the Long case throws NumberFormatException, which is logged
            // below.
            if ( objectValue.getClass().getName().toLowerCase().contains("string") )
                lookup.put("value", String.valueOf(customer));
            else
                lookup.put("value", Long.valueOf(customer));
            param.put("lookup", lookup);
        }
        catch ( Exception e )
        {
            // Errors are only logged and printed; param is still returned, possibly without a new
            // lookup.
            LOGGER.error ( "getLookupFromParams:E001: Error obtaining customer value "
                                + "(check data types and review input params or customer lookup settings):" + e );
            e.printStackTrace();
        }
        return param;
    } // end getLookupFromParams()

    /**
     * Determine whether the currently loaded campaign is a dynamic engagement
     * campaign by inspecting the corpora type in GlobalSettings.
     *
     * <p>An entry whose {@code type} starts with {@code "dynamic_engagement"}
     * marks the campaign as dynamic.
     *
     * @param settings global settings containing the corpora JSON array
     * @return true if the corpora type indicates dynamic engagement
     */
    private static boolean isDynamicCampaign ( GlobalSettings settings )
    {
        try
        {
            JSONArray corpora = settings.getCorpora();
            if ( corpora == null )
            {
                return false;
            }
            // Non-object entries are skipped, and the first entry whose type starts with
            // dynamic_engagement decides the answer; a missing type reads as empty and never
            // matches.
            for ( int i = 0; i < corpora.length (); i++ )
            {
                JSONObject corporaEntry = corpora.optJSONObject ( i );
                if ( corporaEntry != null )
                {
                    String type = corporaEntry.optString ( "type", "" );
                    if ( "dynamic_engagement".equals ( type )
                            || type.startsWith ( "dynamic_engagement" ) )
                    {
                        return true;
                    }
                }
            }
            return false;
        }
        catch ( Exception e )
        {
            LOGGER.warn ( "isDynamicCampaign: Unable to determine campaign type from corpora: " + e.getMessage() );
            // Treat as static on error.
            return false;
        }
    }


    /**
     * Returns the parsed object only when it has mojo, an input array and a value array. Checks
     * run in the order mojo, input, value, so only the first problem is logged with its own code
     * before null is returned. Example: {"mojo":"m","input":["a"],"value":"x"} fails with E004.
     * Malformed text throws from the JSONObject constructor.
     */
    public JSONObject validateRunModelMojoParams ( String valueJSON )
    {
        JSONObject params = new JSONObject ( valueJSON );
    
        if ( params.has( "mojo" ) )
        {
            if ( params.has( "input" ) )
            {
                // Array-ness is tested by the value's class name, so a string such as "a,b" is
                // rejected even though it lists several inputs.
                if ( !( params.get( "input" ).getClass().getTypeName().contains( "JSONArray" ) ) )
                {
                    LOGGER.error ( "validateRunModelMojoParams:E002: 'input' not an array." );
                    
                    return null;
                }
                
                if ( params.has( "value" ) )
                {
                    if ( !( params.get( "value" ).getClass().getTypeName().contains( "JSONArray" ) ) )
                    {
                        LOGGER.error ( "validateRunModelMojoParams:E004: 'value' not an array." );
                        
                        return null;
                    }
                }
                else
                {
                    LOGGER.error ( "validateRunModelMojoParams:E005: 'value' not defined." );

                    return null;
                }
            }
            else
            {
                LOGGER.error ( "validateRunModelMojoParams:E003: 'input' not defined." );
    
                return null;
            }
    
        }
        else
        {
            LOGGER.error ( "validateRunModelMojoParams:E001: 'mojo' not defined." );
    
            return null;
        }
        return params;
    }

    /**
     * Reads the database key, while getDatabase reads db; both log under the getDatabase:E001
     * label and return null when the key is missing.
     */
    public static String getDatabaseType ( JSONObject jsonObj )
    {
        String database = null;

        try {
            database = jsonObj.getString( "database" );
    
        }
        catch ( Exception e )
        {
            LOGGER.error ( "getDatabase:E001: Database value not correct': " + jsonObj.toString() );
        }

        return database;
    }

    public static String getDatabase ( JSONObject jsonObj )
    {
        String database = null;

        try {
            database = jsonObj.getString( "db" );
    
        }
        catch ( Exception e )
        {
            LOGGER.error ( "getDatabase:E001: Database value not correct': " + jsonObj.toString() );
        }

        return database;
    }

    /**
     * Returns the table string, or null after logging when the key is missing.
     */
    public static String getTable ( JSONObject jsonObj )
    {
        String table = null;

        try {
            table = jsonObj.getString( "table" );
    
        }
        catch ( Exception e )
        {
            LOGGER.error ( "getTable:E001: Table value not correct': " + jsonObj.toString() );
        }

        return table;
    }

    /**
     * Callers must tell three outcomes apart: no url key gives an empty string, a readable url
     * gives its text, and a read failure gives null.
     */
    public static String getURL ( JSONObject jsonObj )
    {
        String url = "";

        try {
            
            if ( !(jsonObj.has( "url" ) ))
                return "";

            url = jsonObj.getString( "url" );
    
        }
        catch ( Exception e )
        {
            LOGGER.error ( "getURL:E001: URL value not correct': " + jsonObj.toString() );
            return null;
        }

        return url;
    }

    /**
     * A missing virtual_variables key gives a new empty array; a value that cannot be read as an
     * array gives null after logging.
     */
    public static JSONArray getVirtualVariables ( JSONObject jsonObj )
    {
        try {
            if ( jsonObj.has( "virtual_variables" ))
                return jsonObj.getJSONArray( "virtual_variables" );
            else 
                return new JSONArray ();
        }
        catch ( Exception e )
        {
            LOGGER.error ( "getVirtualVariables:E001: virtual_variables value not correct': " + jsonObj.toString() );
            return null;
        }
    }

    /**
     * Turns dbparam into text whether it is stored as a String, Boolean or Integer, then treats it
     * as true when the lowercased text contains true, 1 or yes. Examples: "Yes" gives true,
     * Boolean false gives false, Integer 0 gives false and Integer 1 gives true. The key must be
     * present, since get throws JSONException for a missing key and nothing here catches it.
     */
    public static boolean checkDBParam( JSONObject runModelMojo )
    {
        String dbp = null;

        if ( 
            runModelMojo.get("dbparam").getClass().getName().toLowerCase().contains("string") )
        {
            dbp = ( (String)runModelMojo.get("dbparam") ).intern();

        } else if ( runModelMojo.get("dbparam").getClass().getName().toLowerCase().contains("bool") ) {

            dbp = ( String.valueOf( runModelMojo.get( "dbparam" ) ) ).intern();
        
        } else if ( runModelMojo.get("dbparam").getClass().getName().toLowerCase().contains("int") ) {

            dbp = ( String.valueOf( ( (Integer)runModelMojo.get( "dbparam" ) ) ) ).intern();
        }
        
        boolean b = ( dbp.toLowerCase().contains( "true" ) | dbp.toLowerCase().contains( "1" )
                | dbp.toLowerCase().contains( "yes" ) );
        
        return b;
    } // end checkDBParam ()

}
