/*
 * Scores one row against a loaded model through EasyPredictModelWrapper and reshapes the result as
 * JSON. getPredict branches on the model category and writes most fields with JSONObject.append.
 * That makes each field a one-element array, or a longer one when a key is appended twice. Readers
 * such as getProbabilities, getDomains and getDomainsScores therefore take element 0. The
 * feature-object getScores builds a row, runs getPredict with detail "all" and returns the
 * probability vector. The other getScores overload turns a getPredict result into a descending
 * top-N list of domain/probability pairs, and getScoredList picks the highest-scored entries from
 * an array.
 */
package com.jalvelio.worker.h2o;

import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.JSONArraySort;
import com.jalvelio.utils.MathRandomizer;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import hex.genmodel.easy.EasyPredictModelWrapper;
import hex.genmodel.easy.RowData;
import hex.genmodel.easy.prediction.AnomalyDetectionPrediction;
import hex.genmodel.easy.prediction.AutoEncoderModelPrediction;
import hex.genmodel.easy.prediction.BinomialModelPrediction;
import hex.genmodel.easy.prediction.ClusteringModelPrediction;
import hex.genmodel.easy.prediction.MultinomialModelPrediction;
import hex.genmodel.easy.prediction.RegressionModelPrediction;

import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Has only static members; all data lives in the JSON objects and rows passed in and returned.
 */
public class ModelPredictWorkerH2O{
	

	/**
	 * The LOGGER instance for this class
	 */
	final private static Logger LOGGER = LogManager.getLogger(ModelPredictWorkerH2O.class.getName());
	/**
	 * Type codes for JSONArraySort.getComparator; getScoredList passes TYPE_DOUBLE to sort by
	 * score.
	 */
	private static int TYPE_STRING = 1;
	private static int TYPE_INT = 2;
	private static int TYPE_DOUBLE = 3;

	/*
	 * --parm: ------jsonobj will be score json object of values
	 * ---returns row rowdata
	 */
	public static RowData toRowData(JSONObject jsonObj) {
		// A fresh row per call, so nothing from earlier calls leaks in. Numbers go in as doubles,
		// the only numeric type the model wrapper takes. A result without features (null) gives
		// an empty row.
		RowData row = new RowData();
		if (jsonObj == null) {
			return row;
		}
		for(String key: jsonObj.keySet()) 
		{
			// Any Number (Integer, Long, BigDecimal and so on) is read back through getDouble, so
			// {"age": 30} puts 30.0; strings, booleans and nested JSON go in unchanged.
			row.put(key, jsonObj.get(key) instanceof Number ? jsonObj.getDouble(key) : jsonObj.get(key));
		}
		return row;
	}
	/**
	 * Builds the row like toRowData but calls keySet on the argument directly, so a null feature
	 * object throws here; the result is getPredict's probability vector, which for a regression
	 * model is {value, value}.
	 */
	public static double[] getScores(JSONObject featuresObj, 	EasyPredictModelWrapper model) throws Exception
	{
		RowData row = new RowData();
		for(String key: featuresObj.keySet()) 
		{
			// Numeric values are recognised by their lowercased runtime class name:
			// java.lang.Integer, Long, Double and BigInteger all contain "int", "long" or "double"
			// and go through DataTypeConversions.getDouble.
			String type = featuresObj.get(key).getClass().getName().toLowerCase();
			if(type.contains("double") || type.contains("int") || type.contains("long"))
				row.put(key, DataTypeConversions.getDouble(featuresObj, key));
			else
				row.put(key, featuresObj.get(key));
		}
		// getPredict catches its own errors, but getProbabilities needs a "type" array and a
		// probabilities or value entry, so a failed prediction or a category without probabilities
		// surfaces here as a JSONException.
		return ModelPredictWorkerH2O.getProbabilities(ModelPredictWorkerH2O.getPredict(model, "all", row));
	}
	
	/*
	 * Commons scoring method for binomial,regression,AnomalyDetection, clustering
	 */
	public static JSONObject getPredict(EasyPredictModelWrapper model, String detail, RowData row)
			throws Exception {
		// Kept as a double so the elapsed nanoseconds divided by 1E06 give the fractional
		// milliseconds logged after scoring.
		double startTimePost1 = System.nanoTime();
		// The contributions switch is read from a new GlobalSettings on every call rather than
		// cached.
		boolean assignContributions = (new GlobalSettings()).getContributions();
		JSONObject retVal = new JSONObject();
		try {
			final String modelCategory = model.getModelCategory().name();
			final String modelType = model.m.getClass().getName();
			final String modelClassName = model.m.getClass().getName().toLowerCase();
			// True only for a tree model class (name containing xgboost, gbm or drf) in a binomial
			// or regression category; e.g. an xgboost regression model qualifies, a GLM never
			// does. The binomial branch ignores this flag and checks only assignContributions.
			final boolean assignContributionOptions =  (modelClassName.toLowerCase().contains("xgboost")
					|| modelClassName.toLowerCase().contains("gbm")
					|| modelClassName.toLowerCase().contains("drf"))
					&&  (modelCategory.toLowerCase().contains("binomial") ||  modelCategory.toLowerCase().contains("regression"));

			// Categories are matched case-insensitively against the ModelCategory enum name; a
			// category with no branch returns an object holding only "features".
			if (modelCategory.equalsIgnoreCase("AnomalyDetection")){
				AnomalyDetectionPrediction anomalyDetectionPrediction = model.predictAnomalyDetection(row);
				retVal.append("type", "AnomalyDetection");
				retVal.append("score", anomalyDetectionPrediction.score);
				retVal.append("size", model.m.getPredsSize());
				retVal.append("normalizedScore", anomalyDetectionPrediction.normalizedScore);
				retVal.append("isAnomaly",anomalyDetectionPrediction.isAnomaly);
				retVal.append("NodeAssignment", model.leafNodeAssignment(row));
				retVal.append("modelType", modelType);	
				if (detail.contains("basic") || detail.contains("all")) {
					retVal.append("domains", model.m._domains);
					retVal.append("names", model.m._names);
				}
				if(assignContributions && assignContributionOptions){
					try{
						retVal.append("shapley_contributions_names", model.getContributionNames());
					}catch (Exception e) {
						LOGGER.error("ModelPredictWorkerH2O no shapley_contributions");
						e.printStackTrace();
					}	
				}				
			}
			else if (modelCategory.equalsIgnoreCase("Binomial")) {
				BinomialModelPrediction binomialModelPrediction = model.predictBinomial(row);
				retVal.append("type", "binomial");
				retVal.append("label", binomialModelPrediction.label);
				retVal.append("probabilities_uncalibrated", binomialModelPrediction.classProbabilities);					
				// Calibrated probabilities are preferred when the model produced them; the raw
				// ones are always kept under probabilities_uncalibrated.
				if(binomialModelPrediction.calibratedClassProbabilities==null)
					retVal.append("probabilities", binomialModelPrediction.classProbabilities);
				else
					retVal.append("probabilities", binomialModelPrediction.calibratedClassProbabilities);

				retVal.append("label_index", binomialModelPrediction.labelIndex);
				retVal.append("modelType", modelType);
				if (detail.contains("basic") || detail.contains("all")) {
					// With basic or all, probabilities gains a second element (the raw vector) and
					// type becomes ["binomial","Binomial"]; readers take element 0, so the
					// calibrated-or-raw vector appended above is the one used.
					retVal.append("probabilities", binomialModelPrediction.classProbabilities);
					retVal.append("label_index", binomialModelPrediction.labelIndex);
					retVal.append("type","Binomial");
				}
				if (detail.contains("all")) {
					// domainIndex finds the response among _names, so domains holds only the
					// response's class labels, e.g. ["no","yes"]; if the response is not found,
					// index -1 throws and the outer catch records ErrorMessage.
					retVal.append("domains", model.m._domains[RunModelMojo.domainIndex(model.m._responseColumn, model.m._names)]);
					retVal.append("names", model.m._names);
					retVal.append("response", model.m._responseColumn);
					
					if(assignContributions){
						// A failure here is logged and swallowed so the prediction fields already
						// appended are still returned.
						try{
							retVal.append("shapley_contributions", binomialModelPrediction.contributions);
							retVal.append("shapley_contributions_names", model.getContributionNames());
						}catch (Exception e) {
							LOGGER.error("ModelPredictWorkerH2O no shapley_contributions");
							e.printStackTrace();
						}
					}																
				}
			}
			else if (modelCategory.equalsIgnoreCase("Multinomial")) {
				MultinomialModelPrediction multinomialModelPrediction = model.predictMultinomial(row);
				retVal.append("label", multinomialModelPrediction.label);
				// The winning class's own probability, e.g. labels [a,b,c] with [0.2,0.7,0.1] give
				// label b and 0.7. Without basic or all, no "type" key is written for this
				// category.
				retVal.append("probability", multinomialModelPrediction.classProbabilities[multinomialModelPrediction.labelIndex]);
				retVal.append("modelType", modelType);
				if (detail.contains("basic") || detail.contains("all")) {
					retVal.append("probabilities", multinomialModelPrediction.classProbabilities);
					retVal.append("label_index", multinomialModelPrediction.labelIndex);
					retVal.append("type","multinomial");
					retVal.append("response", model.m._responseColumn);	
				}
				if (detail.contains("all")) {
					retVal.append("domains", model.m._domains[RunModelMojo.domainIndex(model.m._responseColumn, model.m._names)]);
					retVal.append("names", model.m._names);
				}
			} 
			else if (modelCategory.equalsIgnoreCase("Regression")) {
				RegressionModelPrediction p = model.predictRegression(row);
				retVal.append("type", "regression");
				retVal.append("value", p.value);
				retVal.append("modelType", modelType);
				if (detail.contains("basic") || detail.contains("all")) {
					// With basic or all, type becomes ["regression","regression"];
					// getProbabilities only checks element 0 for "regression".
					retVal.append("type", "regression");
				}
				if (detail.contains("all")) {
					
					retVal.append("names", model.m._names);
					retVal.append("response", model.m._responseColumn);
					if(assignContributions && assignContributionOptions){
						try{
							retVal.append("shapley_contributions", p.contributions);
							retVal.append("shapley_contributions_names", model.getContributionNames());
						}catch (Exception e) {
							LOGGER.error("ModelPredictWorkerH2O no shapley_contributions");
							e.printStackTrace();
						}
					}
				}
			} 
			else if (modelCategory.equalsIgnoreCase("Autoencoder")) {
				AutoEncoderModelPrediction p = model.predictAutoEncoder(row);
				retVal.append("type", "autoencoder");
				retVal.append("reconstructedRowData", p.reconstructedRowData);
				retVal.append("original", p.original);
				retVal.append("reconstructed", p.reconstructed);
				retVal.append("mse", p.mse);
				retVal.append("modelType", modelType);
				if (detail.contains("all")) {
					try {
						// The wrapper object itself is appended; if getResponseDomainValues then
						// throws, the exception is printed and the fields already added are kept.
						retVal.append("model", model);					
						retVal.append("domains", model.getResponseDomainValues());
					} catch (UnsupportedOperationException x) {
						System.out.println(x);
					}
					if(assignContributions && assignContributionOptions){
						try{
							retVal.append("shapley_contributions_names", model.getContributionNames());
							retVal.append("shapley_notes", "https://h2o.ai/wiki/shapley-values/");
						}catch (Exception e) {
							LOGGER.error("runModelMojo shapley_contributions");
							e.printStackTrace();
						}			
					}																
				}
			}
			else if (modelCategory.equalsIgnoreCase("Clustering")) {
				ClusteringModelPrediction p = model.predictClustering(row);
				retVal.append("type", "Clustering");
				// The cluster index is written under both score and cluster; getDomainsScores
				// recognises clustering output by the cluster key.
				retVal.append("score", p.cluster);
				retVal.append("cluster", p.cluster);
				retVal.append("size", model.m.getPredsSize());
				retVal.append("modelType", modelType);
				if (detail.contains("basic") || detail.contains("all")) {
					retVal.append("distances",p.distances);
					retVal.append("features", model.m.features());
					retVal.append("names", model.m._names);
					if(assignContributions && assignContributionOptions){
						try{
							retVal.append("shapley_contributions_names", model.getContributionNames());
						}catch (Exception e) {
							LOGGER.error("ModelPredictWorkerH2O no shapley_contributions");
							e.printStackTrace();
						}	
					}
				}
			} 
			else if (modelCategory.equalsIgnoreCase("WordEmbedding")) {
				// Reads the _text feature and splits it on single spaces; a row without _text
				// throws a NullPointerException here, which the outer catch turns into
				// ErrorMessage.
				final String[] stringArray = row.get("_text").toString().split(" ");
				float[] wordVector = model.predictWord2Vec(stringArray);
				retVal.append("type", "WordEmbedding");
				retVal.append("score_key", "_text");
				if(wordVector !=null)
					retVal.append("size",wordVector.length);
				if(row.containsKey("_text")){					
					// predictWord2Vec is called again for each of these two fields rather than
					// reusing wordVector.
					retVal.append("_text_word2vec_size", model.predictWord2Vec(((String)row.get("_text")).split(" ")).length);
					retVal.append("_text_word2vec", model.predictWord2Vec(((String)row.get("_text")).split(" ")));
				}				
				retVal.append("score",wordVector);
			}
			LOGGER.info("ModelPredictWorkerH2O.getPredict.Binomial:I0000a: time in ms: " + ((System.nanoTime() - startTimePost1) / 1E06) + " -- "+ modelType);
		} catch (Exception err) {
			err.printStackTrace();
			LOGGER.error(err.getStackTrace());
			// Written with put, so ErrorMessage is a single value, not an array; fillInStackTrace
			// returns the same exception object.
			retVal.put("ErrorMessage", err.fillInStackTrace());
			
		}
		// Attached on every path, including after an error, with the RowData itself as the value.
		retVal.put("features", row);
		return retVal;
	}


	/*
	 * Expose scores
	 */
	public static JSONObject getDomainsScores(JSONObject retVal) {
		
		if (retVal.has("cluster")) {
			JSONObject domainsProbabilityObj = new JSONObject();
			// Element 0 of score is the cluster index; no domain/probability pairs are built for
			// clustering.
			domainsProbabilityObj.put("score", retVal.getJSONArray("score").get(0));
			return domainsProbabilityObj;
		} 
		else {
			JSONObject domainsProbabilityObj = new JSONObject();
			if (retVal.has("domains")) {
				try {
					// Element 0 must be a Java array as appended from the model's domains, not a
					// JSONArray; any other value makes the cast throw, which is caught below.
					Object[] domains = (Object[]) retVal.getJSONArray("domains").get(0);
					double[] probabilities;
					String type = null;
					// type may be a plain string or an appended array; the class-name check picks
					// the right accessor for both.
					if (retVal.get("type").getClass().getName().toLowerCase(Locale.ROOT).contains("array"))
						type = String.valueOf(retVal.getJSONArray("type").get(0));
					else
						type = String.valueOf(retVal.getString("type"));	
					if (type.equals("AnomalyDetection")) {						
						probabilities = new double[1];
						final double normalizedScore = (double) retVal.getJSONArray("normalizedScore").get(0);
						probabilities[0] = normalizedScore;
						// Anomaly output gets one score entry holding the normalized score, e.g.
						// {score: [0.83]}, instead of per-domain pairs.
						domainsProbabilityObj.put("score", probabilities); //doesnt' combine w/ dom + prob
					} else {
						try{//binomial and multinomial						
						probabilities = (double[]) retVal.getJSONArray("probabilities").get(0);
						}catch(JSONException e)
						{
							// getJSONArray throws JSONException when probabilities is absent,
							// which switches to the uncalibrated vector.
							probabilities = (double[]) retVal.getJSONArray("probabilities_uncalibrated").get(0);
						}
						// Pairs label i with probability i, e.g. ["no","yes"] and [0.3,0.7] give
						// {"no":0.3,"yes":0.7}; if domains is longer than probabilities, the throw
						// is caught and the pairs added so far are returned.
						for (int i = 0; i < domains.length; i++) {
							domainsProbabilityObj.put(String.valueOf(domains[i]), probabilities[i]);
						}
					}

				} catch (Exception e) {
					e.printStackTrace();
					LOGGER.info("getDomainsScores:E001: domain value in predictor: "+retVal.toString());
					
					
				}
				return domainsProbabilityObj;
			}
			// A result without domains (regression, or multinomial and binomial below detail
			// "all") gives null, so callers must check for it.
			return null;
		}
	}
	/*
	 * Commons scoring method for binomial,regression,AnomalyDetection
	 * ----parm---scores : output object from getPredict
	 * ----total: top scores to return
	 */
	public static JSONObject getScores(JSONObject scores, int total) {
		
		// getDomains yields an empty array on any failure, which makes the loop add nothing and
		// the result an empty scores list.
		String[] domains = getDomains(scores);
		double[] probabilities = getProbabilities(scores);
		JSONArray storeArray = new JSONArray();
		JSONObject element;
		for (int i = 0; i < domains.length; i++) {
			element = new JSONObject();
			element.put("domain", domains[i]);
			element.put("probability", probabilities[i]);
			storeArray.put(i, element);
		}
		JSONArray toScoreArray = new JSONArray();
		// The loop below walks from the last element backwards, taking the top entries from the
		// end of the sorted array; e.g. k=3 and total=2 take indices 2 and 1, in that order.
		storeArray = JSONArraySort.sortArray(storeArray, "probability", "double");
		int j = 0;
		int k = storeArray.length();
		// total is capped at the element count; a total of zero or less leaves the list empty.
		if (total > k) {
			total = k;
		}
		for (int i = k - 1; i > k - 1 - total; i--) {
			toScoreArray.put(j, storeArray.get(i));
			j++;
		}
		return new JSONObject().put("scores", toScoreArray);
	}

	/*
	 * Commons scoring method for binomial,regression,AnomalyDetection
	 */
	public static double[] getProbabilities(JSONObject predictModelMojoResult) {
		double[] probabilities = {};
		// Regression has no class vector, so its value fills both slots of a two-element array,
		// e.g. 4.2 gives {4.2, 4.2}.
		if (predictModelMojoResult.getJSONArray("type").get(0).toString().contains("regression"))//regression
		{ 
			final double[] regressionProbs = new double[2];
			regressionProbs[0] = (double) predictModelMojoResult.getJSONArray("value").get(0);
			regressionProbs[1] = regressionProbs[0];
			probabilities = regressionProbs;
		}
		else {
			JSONArray probArray = predictModelMojoResult.getJSONArray("probabilities");
			// Element 0 is the first appended vector: for binomial the calibrated-or-raw one, for
			// multinomial the class probabilities.
			probabilities = (double[]) probArray.get(0);
		}
		return probabilities;
	}

	/*
	 * Commons scoring method for binomial,regression,AnomalyDetection
	 */
	public static String[] getDomains(JSONObject predictModelMojoResult) {
		String[] domains = {};		
		try {
			JSONArray domainArray = predictModelMojoResult.getJSONArray("domains");
			// Any failure gives an empty array: a missing domains key, or an element 0 that is not
			// a String[], such as the String[][] appended for anomaly models.
			domains = (String[]) domainArray.get(0);
		} catch (Exception e) {			
		}
		return domains;
		
	}
	
	
	/**
	 * Sorts finalArray by its score field with a double comparator and returns up to resultCount
	 * entries, highest first; offerList bounds the random index used when an entry cannot be read
	 * from the sorted array.
	 */
	public static JSONArray getScoredList(JSONArray finalArray, int offerList, int resultCount) 
	{
		JSONArray scoredArray = new JSONArray();
		JSONArray best = JSONArraySort.sort(finalArray, JSONArraySort
				.getComparator("score", TYPE_DOUBLE));
		int s = 0;
		
		if(best.length() >0)
		{
			//adjust n in best top of final array for total available
			if (resultCount > best.length()) {
				// Caps the count so the loop below reads at most every sorted entry once.
				resultCount = best.length();
			}

			while (s < resultCount) {
				try {
		    	//best top of final array	
				scoredArray.put(s, best.get(best.length() - (s + 1)));
				}
				catch (Exception ae) 
				{
					//in-case length() doesnt accomodate top n then randomly select
					scoredArray.put(s, finalArray.get((int) MathRandomizer.getRandomIntegerBetweenRange(0, offerList - 1)));
				}
				s++;				
			}
		}
		
		return scoredArray;
	}
	
}
