/*
 * Loads one model in the constructor and scores JSON requests against it. The constructor resolves
 * the "mojo" name under the models folder from GlobalSettings and builds a wrapper that turns
 * invalid numbers and unknown categorical levels into NA. runModelMojo builds a row from parallel
 * input and value arrays and returns the prediction as a JSON string. Non-anomaly models are tried
 * as multinomial, regression, binomial and autoencoder in turn, each tried only when the previous
 * one throws PredictException. modelDetail loads a separate wrapper to describe columns and
 * domains, and domainIndex locates the response column for this class and ModelPredictWorkerH2O.
 */
package com.jalvelio.worker.h2o;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import hex.ModelCategory;
import hex.genmodel.MojoModel;
import hex.genmodel.easy.EasyPredictModelWrapper;
import hex.genmodel.easy.RowData;
import hex.genmodel.easy.exception.PredictException;
import hex.genmodel.easy.exception.PredictUnknownCategoricalLevelException;
import hex.genmodel.easy.prediction.AnomalyDetectionPrediction;
import hex.genmodel.easy.prediction.AutoEncoderModelPrediction;
import hex.genmodel.easy.prediction.BinomialModelPrediction;
import hex.genmodel.easy.prediction.MultinomialModelPrediction;
import hex.genmodel.easy.prediction.RegressionModelPrediction;

import java.nio.file.Path;
import java.nio.file.Paths;

import org.json.JSONArray;
import org.json.JSONObject;

public class RunModelMojo
{
    final private static Logger LOGGER = LogManager.getLogger( RunModelMojo.class.getName() );
    /**
     * Set once by the constructor and used by every runModelMojo call on this instance.
     */
    public EasyPredictModelWrapper model;
    /**
     * Only the "mojo" key is read here; a missing key, a path outside the models folder or a file
     * that cannot be loaded throws out of the constructor.
     */
    public RunModelMojo(String paramsJSON) throws Exception{
    	System.out.println("runModelMojo Constructor");
		GlobalSettings settings = new GlobalSettings();
		String baseModelDir = settings.getModels();
		JSONObject params = new JSONObject(paramsJSON);
		String modelMojoPath = resolveModelPath(baseModelDir, params.getString("mojo"));
        EasyPredictModelWrapper.Config config = new EasyPredictModelWrapper.Config();
        config.setModel(MojoModel.load(modelMojoPath));
        // With both settings on, unparseable numbers and unseen category values become NA in the
        // row instead of making the prediction fail.
        config.setConvertInvalidNumbersToNa(true);
        config.setConvertUnknownCategoricalLevelsToNa(true);
        
        model = new EasyPredictModelWrapper(config);
    }
    public String runModelMojo(String paramsJSON, String detail) throws Exception
    {
		GlobalSettings settings = new GlobalSettings();
		String baseModelDir = settings.getModels();
        LOGGER.info("runModelMojo processing for " + paramsJSON);
        JSONObject retVal = new JSONObject();
        try
        {
            JSONObject params = new JSONObject(paramsJSON);
            // input and value are parallel arrays: name i gets value i, e.g. input ["age","city"]
            // and value [30,"Paris"] give {age:30, city:"Paris"}. Values go in as parsed, so 30
            // stays an Integer, and a value array shorter than input throws into the outer catch.
            JSONArray inputArray = params.getJSONArray("input");
            JSONArray inputArrayValue = params.getJSONArray("value");
            String modelMojoPath = baseModelDir+params.getString("mojo");
            RowData  row = new RowData();        
            LOGGER.info("runModelMojo ready to run.");
            for (int i = 0; i < inputArray.length(); i++) 
            {
                String item = inputArray.getString(i);
                row.put(item, inputArrayValue.get(i));
                LOGGER.info("runModelMojo params: "+item +" - "+inputArrayValue.get(i));
            }
             
            LOGGER.info("runModelMojo prediction initiated " + paramsJSON);
            ModelCategory modelCategory = model.getModelCategory();
            String modelCat = modelCategory.name();
            // Anomaly detection is the only category chosen by name; every other category goes
            // through the fallback chain below.
            if(modelCat.equalsIgnoreCase("AnomalyDetection"))
            {
                LOGGER.info("runModelMojo prediction initiated " + paramsJSON);
                AnomalyDetectionPrediction p = model.predictAnomalyDetection(row);
                retVal.append("type", "AnomalyDetection");
                retVal.append("score", p.score);
                retVal.append("size",model.m.getPredsSize());
                retVal.append("normalizedScore",p.normalizedScore);
                retVal.append("isAnomaly",p.isAnomaly);
                retVal.append("NodeAssignment",model.leafNodeAssignment(row));
                if(detail.contains("basic") || detail.contains("all"))
                {
                	retVal.append("domains",model.m._domains);
                	retVal.append("names",model.m._names);
                }
            }
            else
            {
                try
                {
                    LOGGER.info("runModelMojo prediction initiated " + paramsJSON);
                    // The wrapper throws PredictException when the model's category does not match
                    // the requested prediction type, which is what moves the chain on to
                    // regression, then binomial, then autoencoder.
                    MultinomialModelPrediction p = model.predictMultinomial(row);   
                    LOGGER.info("runModelMojo prediction done as Multinomial " + p.label);
                    retVal.append("label", p.label);
                    // The winning class's own probability, e.g. [0.2,0.7,0.1] with labelIndex 1
                    // gives 0.7.
                    retVal.append("probability", p.classProbabilities[p.labelIndex]);                         
                    if(detail.contains("basic") || detail.contains("all"))
                    {
                        retVal.append("probabilities", p.classProbabilities);
                        retVal.append("label_index", p.labelIndex);
                        retVal.append("type","multinomial");
                    }
                    if(detail.contains("all"))
                    {
                        retVal.append("domains",model.m._domains[domainIndex(model.m._responseColumn, model.m._names)]);
                        retVal.append("names",model.m._names);
                        retVal.append("reponse",model.m._responseColumn);
                        retVal.append("stageProbabilities",p.stageProbabilities); 
                    }
                }
                catch(PredictUnknownCategoricalLevelException ex)
                {
                    LOGGER.info("runModelMojo prediction unknown categorical level " + ex);
                    // An unknown categorical level ends the chain: it is recorded and no other
                    // prediction type is tried.
                    retVal.append("ErrorMessage", ex);
                }
                catch(PredictException e)
                {
                    try
                    {
                        RegressionModelPrediction p = model.predictRegression(row);
                        LOGGER.info("runModelMojo prediction done as Regression " + p.value);
                        retVal.append("type", "regression");
                        retVal.append("value", p.value);
                        retVal.append("stageProbabilities",p.stageProbabilities);
                        retVal.append("contributions",p.contributions); 
                    }
                    catch(PredictException f)
                    {
                        try
                        {
                            BinomialModelPrediction p = model.predictBinomial(row);
                            LOGGER.info("runModelMojo prediction done as Binomial " + p.label);
                            retVal.append("type", "binomial");
                            retVal.append("label", p.label);
                            retVal.append("probabilities", p.classProbabilities);
                            retVal.append("label_index", p.labelIndex);
                            retVal.append("contributions",p.contributions); //Shapley contributions, in the order of getContributionNames()
                            retVal.append("stageProbabilities",p.stageProbabilities); 
                        }
                        catch(PredictException g)
                        {
                            try
                            {
                                AutoEncoderModelPrediction p = model.predictAutoEncoder(row);
                                LOGGER.info("runModelMojo prediction done as Autoencoder " + p.mse);
                                retVal.append("type", "autoencoder");
                                retVal.append("reconstructedRowData", p.reconstructedRowData);
                                retVal.append("reconstructed", p.reconstructed);
                                retVal.append("original", p.original);
                                retVal.append("mse", p.mse);
                                if(detail.contains("all"))
                                {
                                    try
                                    {       	
                                    	retVal.append("model",model);
                                    	retVal.append("domains",model.getResponseDomainValues());
                                    }
                                    catch(UnsupportedOperationException x)
                                    {
                                        System.out.println(x);
                                    }
                                }
                            }
                            catch(PredictException h)
                            {
                                // Reached only when all four prediction types have thrown; only
                                // this last exception is recorded.
                                retVal.append("ErrorMessage", h);
                            }
                        }
                    }
                }
             
            }
            LOGGER.info("runModelMojo processed for " + retVal.toString());
        }
        catch(Exception e)
        {
            LOGGER.info("runModelMojo error: " + e);
            // Written with put, so a later error replaces rather than adds to any ErrorMessage
            // appended earlier.
            retVal.put("ErrorMessage", e);
        }
        // The interned string lets identical results share one String instance.
        return retVal.toString().intern();
    }
    /**
     * Loads the named model on every call and returns its column names, domains, response name and
     * index and prediction size as a JSON string; only "mojo" is read from the params.
     */
    public String modelDetail(String paramsJSON) throws Exception
    {
		GlobalSettings settings = new GlobalSettings();
		String baseModelDir = settings.getModels();
        JSONObject params = new JSONObject(paramsJSON);
        String modelName = params.getString("mojo");
        String modelMojoPath = resolveModelPath(baseModelDir, modelName);
        // A wrapper of its own, so the instance's scoring model and its NA conversion stay as the
        // constructor set them.
        EasyPredictModelWrapper model = new EasyPredictModelWrapper(MojoModel.load(modelMojoPath));
        JSONObject retVal = new JSONObject();
        retVal.put("domain_values", model.m.getDomainValues());
        retVal.put("names", model.m.getNames());
        retVal.put("response", model.m.getResponseName());
        retVal.put("domains", model.m._domains);
        retVal.put("size",model.m.getPredsSize());
        retVal.put("response_index", model.m.getResponseIdx());
        return retVal.toString().intern();
    }

    /**
     * Both paths are made absolute and normalized before the prefix check, so "../other/x.zip"
     * climbing out of the base folder is refused while "sub/x.zip" passes. The name is joined by
     * plain string concatenation, so the base needs a trailing separator: "models" plus "x.zip"
     * gives "modelsx.zip", which is not inside models and is refused. A null base counts as empty,
     * checking against the working directory. The unnormalized joined string is what gets
     * returned.
     */
    private static String resolveModelPath(String baseModelDir, String modelName)
    {
        String base = baseModelDir == null ? "" : baseModelDir;
        Path baseDir = Paths.get(base).toAbsolutePath().normalize();
        Path modelPath = Paths.get(base + modelName).toAbsolutePath().normalize();
        if (!modelPath.startsWith(baseDir))
        {
            throw new IllegalArgumentException("Model path is outside the models folder: " + modelName);
        }
        return base + modelName;
    }

    /**
     * Exact, case-sensitive match returning the first matching position, or -1 when the response
     * is absent; callers use the result to index the model's domains.
     */
    public static int domainIndex(String responseColumn, String[] names)
    {
        for(int i=0;i<names.length;i++)
        {
            if(responseColumn.contentEquals(names[i]))
            {
                return i;//first occurrence
            }
        }
        return -1;
    }
}
