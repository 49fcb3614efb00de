/*
 * Checks the requested class name and plugin type, picks the matching source template, puts the
 * class name into it, writes it to disk as a .java file, and returns where to reference it. The
 * templates are fixed constants and no state is kept between calls, so each call stands alone.
 */
package com.jalvelio.runtime;

import com.jalvelio.utils.PropertiesPathResolver;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.json.JSONObject;
import org.springframework.stereotype.Component;

/**
 * Generates the Java source of a plugin class that properties can name in plugin.prescore,
 * plugin.postscore or plugin.reward. The new class starts from the default plugin of its type and is
 * written beside ecosystem.properties for the developer to complete and build.
 */
@Component
public class ResourceCodeGeneration {
    private static final Logger LOGGER = LogManager.getLogger(ResourceCodeGeneration.class.getName());

    /**
     * The class name goes in twice, as the class and as its constructor. The static getPrePredict
     * hands off to DefaultPreScore, so an unedited class behaves like the default.
     */
    private static final String PRESCORE = "package com.jalvelio.plugin.customer;\n\n"
            + "import com.datastax.oss.driver.api.core.CqlSession;\n\n"
            + "import org.json.JSONObject;\n\n"
            + "public class ^class^ extends PreScoreSuper {\n\n"
            + "    public ^class^() throws Exception {\n        super();\n    }\n\n"
            + "    public void getPrePredict() {\n    }\n\n"
            + "    public static JSONObject getPrePredict(JSONObject params, CqlSession session) {\n"
            + "        return DefaultPreScore.getPrePredict(params, session);\n    }\n}\n";

    /**
     * There is no constructor here, so only one placeholder is filled. getPostPredict hands off to
     * PostScoreBasic.
     */
    private static final String POSTSCORE = "package com.jalvelio.plugin.customer;\n\n"
            + "import com.datastax.oss.driver.api.core.CqlSession;\n\n"
            + "import hex.genmodel.easy.EasyPredictModelWrapper;\n\n"
            + "import org.json.JSONObject;\n\n"
            + "public class ^class^ extends PostScoreSuper {\n\n"
            + "    public void getPostPredict() {\n    }\n\n"
            + "    public static JSONObject getPostPredict(JSONObject predictModelMojoResult, JSONObject params, CqlSession session, EasyPredictModelWrapper[] models) {\n"
            + "        return PostScoreBasic.getPostPredict(predictModelMojoResult, params, session, models);\n    }\n}\n";

    /**
     * This template is in the reward package, not the customer package. Its reward method builds a
     * new DefaultReward on each call.
     */
    private static final String REWARD = "package com.jalvelio.plugin.reward;\n\n"
            + "import org.json.JSONObject;\n\n"
            + "public class ^class^ {\n\n"
            + "    public JSONObject reward(JSONObject params) {\n"
            + "        return new DefaultReward().reward(params);\n    }\n}\n";

    /**
     * @param request class_name (a Java class name) and type: prescore, postscore or reward
     * @return the class name to put in the properties, the file written and its source, or ErrorMessage
     */
    public JSONObject generateClass(JSONObject request) throws IOException {
        JSONObject result = new JSONObject();
        // A missing class_name becomes an empty string, which then fails the name check below.
        String className = request.optString("class_name", "");
        // A missing type means postscore. Lowercasing lets "PreScore" match "prescore".
        String type = request.optString("type", "postscore").toLowerCase();
        // Any other type gives a null template. For example, type "Reward" becomes "reward" and
        // selects REWARD.
        String template = type.equals("prescore") ? PRESCORE : type.equals("reward") ? REWARD : type.equals("postscore") ? POSTSCORE : null;
        // The name must start with an uppercase letter, followed only by letters, digits or
        // underscores. "MyPost_2" passes, while "myPost" and "My.Post" fail. With no dots or
        // slashes allowed, the resolved path is one file name inside the base directory.
        if (template == null || !className.matches("[A-Z][A-Za-z0-9_]*")) {
            LOGGER.error("ResourceCodeGeneration:generateClass:E001: Invalid class_name or type: " + request);
            // JSONObject.put returns the object itself, so the reply holds only ErrorMessage.
            return result.put("ErrorMessage", "ResourceCodeGeneration:generateClass:E001: class_name must be a Java class name and type one of prescore, postscore, reward.");
        }
        // String.replace swaps every occurrence of the placeholder, not just the first.
        String source = template.replace("^class^", className);
        Path file = PropertiesPathResolver.getPropertiesBaseDirectory().resolve(className + ".java");
        // With no open options, an existing file with the same name is overwritten. A write
        // failure throws IOException and no result is returned.
        Files.writeString(file, source, StandardCharsets.UTF_8);
        LOGGER.info("ResourceCodeGeneration:generateClass:I001: Generated " + file);

        // This prefix must match the package line in the chosen template; prescore and postscore
        // both use the customer package.
        String packageName = type.equals("reward") ? "com.jalvelio.plugin.reward." : "com.jalvelio.plugin.customer.";
        result.put("class_name", packageName + className);
        // For {"class_name":"MyPre","type":"prescore"} the reply holds
        // "com.jalvelio.plugin.customer.MyPre" and "plugin.prescore".
        result.put("property", "plugin." + type);
        result.put("file", file.toString());
        result.put("source", source);
        return result;
    }

}
