/*
 * Generates the source of a plugin class in one MCP call. execute turns the arguments into a
 * JSONObject, requires only class_name, and passes the whole argument object to
 * ResourceCodeGeneration.generateClass, returning its JSON result. The optional type and any other
 * fields are read by generateClass, not here. A missing class_name propagates as
 * IllegalArgumentException; other failures are wrapped with a "Failed to generate class" prefix.
 */
package com.jalvelio.mcp.tools;

import com.jalvelio.mcp.McpTool;
import com.jalvelio.runtime.ResourceCodeGeneration;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * MCP tool for generating a plugin class.
 * <p>
 * Wraps the ResourceCodeGeneration.generateClass() API to provide MCP protocol access
 * to plugin code generation. The class name to set in the properties is returned.
 * </p>
 * 
 */
public class GenerateClassTool implements McpTool {
    private static final Logger LOGGER = LogManager.getLogger(GenerateClassTool.class.getName());
    
    private final ResourceCodeGeneration codeGeneration;
    
    /**
     * Constructor.
     * 
     * @param codeGeneration The ResourceCodeGeneration instance to use for generation
     */
    public GenerateClassTool(ResourceCodeGeneration codeGeneration) {
        this.codeGeneration = codeGeneration;
    }
    
    @Override
    public String getName() {
        return "generateClass";
    }
    
    @Override
    public String getDescription() {
        return "Generate the Java source of a pre-score, post-score or reward plugin class, starting from the default plugin of that type. " +
               "Returns the class name to set in plugin.prescore, plugin.postscore or plugin.reward, then use updateProperties.";
    }
    
    @Override
    public JSONObject getInputSchema() {
        JSONObject schema = new JSONObject();
        schema.put("type", "object");
        
        JSONObject properties = new JSONObject();
        properties.put("class_name", new JSONObject()
            .put("type", "string")
            .put("description", "Java class name of the new plugin, e.g. PostScoreMyOffers"));
        // Only described here; this class neither checks the value nor applies the default the
        // description mentions.
        properties.put("type", new JSONObject()
            .put("type", "string")
            .put("description", "Plugin type: prescore, postscore or reward (default postscore)"));
        
        schema.put("properties", properties);
        
        JSONArray required = new JSONArray();
        required.put("class_name");
        schema.put("required", required);
        
        return schema;
    }
    
    @Override
    public Object execute(Object arguments) throws Exception {
        LOGGER.info("Executing generateClass tool");
        
        // Malformed argument text throws JSONException inside the try and is wrapped by the
        // generic catch rather than reported as a validation error.
        try {
            JSONObject args;
            if (arguments instanceof JSONObject) {
                args = (JSONObject) arguments;
            } else if (arguments instanceof String) {
                args = new JSONObject((String) arguments);
            } else {
                args = new JSONObject(arguments.toString());
            }
            
            // Extract class_name (required)
            String className = args.optString("class_name", null);
            // Only an absent or empty value is rejected; optString turns a value that is not a
            // string into its text form.
            if (className == null || className.isEmpty()) {
                throw new IllegalArgumentException("class_name parameter is required");
            }
            
            // The full args object is passed on, not just className, so type and any extra fields
            // reach the generator as the caller sent them.
            JSONObject result = codeGeneration.generateClass(args);
            LOGGER.info("GenerateClass tool completed for class: " + className);
            return result;
            
        } catch (IllegalArgumentException e) {
            LOGGER.warn("GenerateClass tool validation error: " + e.getMessage());
            throw e;
        } catch (Exception e) {
            // The original exception is kept as the cause in the error log, while McpToolExecutor
            // shows the caller only this combined message.
            LOGGER.error("Error executing generateClass tool: " + e.getMessage(), e);
            throw new Exception("Failed to generate class: " + e.getMessage(), e);
        }
    }
}
