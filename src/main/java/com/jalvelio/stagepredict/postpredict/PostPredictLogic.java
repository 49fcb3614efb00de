/*
 * Loads a post-score plugin class named in the settings and calls its getPostPredict method by
 * reflection. The constructor does all the lookup once: it loads the class through a shared
 * PluginLoader, creates an instance with the no-arg constructor and resolves the four-parameter
 * method. Each postPredictLogic call then invokes that method on the cached instance. Failures
 * inside the plugin are logged and recorded, not propagated. The plugin's return value is
 * discarded and the caller gets back the same result object, so a plugin takes effect only by
 * changing that object in place.
 */
package com.jalvelio.stagepredict.postpredict;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.plugin.PluginLoader;
import com.jalvelio.runtime.debug.InvocationDebug;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import hex.genmodel.easy.EasyPredictModelWrapper;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import org.json.JSONObject;

/**
 * Plugin Class file to run in the event of code customization
 */
public class PostPredictLogic {

    private static final Logger LOGGER =
            LogManager.getLogger(PostPredictLogic.class.getName());

    /**
     * Static, so every instance shares one loader.
     */
    static PluginLoader javaClassLoader = new PluginLoader();
    Class loadedPluginClass;
    Constructor constructor;
    Object pluginClassObject;
    Method method;

    // call for class load on intialization
    public PostPredictLogic(GlobalSettings gs) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
        String postscore = gs.getPluginPostScore();
        // With no post-score plugin configured, the class, instance and method fields all stay
        // null.
        if (postscore != null) {
            loadedPluginClass = javaClassLoader.invokeClassMethod(postscore, "getPostPredict");

            // The plugin needs a public no-arg constructor. Otherwise getConstructor throws
            // NoSuchMethodException out of this constructor.
            constructor = loadedPluginClass.getConstructor();
            pluginClassObject = constructor.newInstance();
            // Parameter types must match exactly, in this order, or NoSuchMethodException is
            // thrown.
            method = loadedPluginClass.getMethod("getPostPredict", JSONObject.class, JSONObject.class, CqlSession.class, EasyPredictModelWrapper[].class);
        }
    }

    public JSONObject postPredictLogic(JSONObject predictModelMojoResult, JSONObject params, CqlSession session, EasyPredictModelWrapper[] models) {

        // params must hold a uuid string. getString throws when it is absent, and because this
        // line sits before the try, that exception reaches the caller.
        LOGGER.info("PostPredictLogic:postPredictLogic:I001:PRE-PRE:UUID: " + params.getString("uuid") + " Pre-Score Plugin Class: " + pluginClassObject.getClass().getName());

        try {
            // The invoke result is ignored. Exceptions thrown by the plugin arrive wrapped in
            // InvocationTargetException and are caught below.
            method.invoke(pluginClassObject, predictModelMojoResult, params, session, models);
        } catch (Exception e) {
            LOGGER.error("PostPredictLogic:postPredictLogic:E001:LOADING Plugin: " + params.getString("uuid") + " -- " + e.getMessage());
            e.printStackTrace();
            InvocationDebug.record("PostPredictLogic", "E001", "Post-score plugin invocation failed", e);
        }

        LOGGER.debug("PostPredictLogic:postPredictLogic:I002:POST-POST:Plugin: " + params.getString("uuid"));

        // Always the same reference that was passed in.
        return predictModelMojoResult;
    }

}
