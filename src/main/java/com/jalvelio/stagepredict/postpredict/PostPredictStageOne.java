package com.jalvelio.stagepredict.postpredict;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import hex.genmodel.easy.EasyPredictModelWrapper;

import java.lang.reflect.InvocationTargetException;

import org.json.JSONObject;

/**
 * Post-prediction stage one
 */
public class PostPredictStageOne {

    private static final Logger LOGGER =
            LogManager.getLogger(PostPredictStageOne.class.getName());

    /**
     * Runs the post-score plugin and then the post-prediction value assessment on the result
     *
     * @param settings               settings naming the post-score plugin
     * @param predictModelMojoResult predicted
     * @param params                 affects the flow of the application
     * @param session                cassandra connection
     * @param models                 mojos
     * @return the post-processed prediction result
     * @throws ClassNotFoundException if unable to load class
     */
    public static JSONObject postPredict(GlobalSettings settings, JSONObject predictModelMojoResult, JSONObject params,
                                         CqlSession session, EasyPredictModelWrapper[] models) throws ClassNotFoundException, InvocationTargetException, NoSuchMethodException, InstantiationException, IllegalAccessException {

        // A new instance is built on every call, so the plugin class is looked up and instantiated
        // per prediction.
        PostPredictLogic postPredictLogic = new PostPredictLogic(settings);
        new PostPredictValueAssess();

        // Order matters: value assessment sees the result after the plugin has changed it.
        predictModelMojoResult = postPredictLogic.postPredictLogic(predictModelMojoResult, params, session, models);
        predictModelMojoResult = PostPredictValueAssess.postPredictValueAssess(predictModelMojoResult, params);

        // Exceptions from loading or constructing the plugin propagate through the throws clause,
        // while invocation errors are handled inside PostPredictLogic.
        return predictModelMojoResult;


    }

}
