package com.jalvelio.plugin;

import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import java.lang.reflect.Method;

/**
 * Loads the plugin classes named in the properties (plugin.prescore, plugin.postscore,
 * plugin.reward) from the runtime class path.
 */
public class PluginLoader extends ClassLoader {

    private static final Logger LOGGER = LogManager.getLogger(PluginLoader.class.getName());

    /**
     * Loads the class and calls its no-argument method of the given name on a new instance, which
     * checks that the class is a plugin of that kind.
     *
     * @param classBinName fully qualified class name
     * @param methodName   plugin method, such as getPrePredict, getPostPredict or reward
     * @return the loaded class
     */
    public Class invokeClassMethod(String classBinName, String methodName) {
        // Any failure is rethrown unchecked, so a bad plugin name stops whoever is loading it:
        // unknown class, no public no-argument constructor, no such method, or a method that
        // throws.
        try {
            // The class comes from the loader that loaded PluginLoader, not from this loader
            // instance.
            Class loadedMyClass = PluginLoader.class.getClassLoader().loadClass(classBinName);
            // A throwaway instance, made only so the method can be called; the constructor runs on
            // every load.
            Object myClassObject = loadedMyClass.getConstructor().newInstance();
            Method method = loadedMyClass.getMethod(methodName);
            method.invoke(myClassObject);
            LOGGER.debug("PluginLoader:invokeClassMethod:I001: Loaded plugin " + classBinName + " method " + methodName);
            return loadedMyClass;
        } catch (Exception e) {
            LOGGER.error("PluginLoader:invokeClassMethod:E001: Cannot load plugin " + classBinName + " with method " + methodName + ": " + e);
            throw new RuntimeException("Plugin " + classBinName + " cannot be loaded: " + e, e);
        }
    }

}
