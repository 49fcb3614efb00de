/*
 * Scores offers from per-offer accepted and rejected counts, where each row also carries two
 * categorical context fields. setData stores the rows that every other method reads.
 * getUptakeProbabilityPerProduct takes every pairing of the two context value lists and multiplies
 * two smoothed count ratios, once for acceptance and once for rejection. It sums each kind and
 * keeps the log of their quotient per offer. getNormalizedUptakeProbabilityPerProduct passes those
 * scores through a softmax so they sum to 1, and main runs both on five sample rows.
 */
package com.jalvelio.utils.test;

import com.jalvelio.runtime.continuous.RollingMasterSuper;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class BernoulliNaiveBayes
{
	/**
	 * getLogger ignores its argument, so this class name never reaches the output; the caller is
	 * read from the stack instead.
	 */
	private static final Logger LOGGER = LogManager.getLogger(BernoulliNaiveBayes.class.getName());
	private JSONArray productData;

	/**
	 * The names in products must match the offer field of the rows, since each one is looked up by
	 * that field.
	 */
	public static void main(String[] args)
	{
		final BernoulliNaiveBayes recommender = new BernoulliNaiveBayes();

		// Example input data (Unique values for contextual_variable_one: Electronics, Appliances; contextual_variable_two: Urban, Rural)
		final JSONArray productData = new JSONArray();
		productData.put(new JSONObject()
						.put("offer", "Product A")
						.put("accepted", 30)
						.put("rejected", 20)
						.put("contextual_variable_one", "Electronics")
						.put("contextual_variable_two", "Urban")
		);
		productData.put(new JSONObject()
						.put("offer", "Product B")
						.put("accepted", 40)
						.put("rejected", 10)
						.put("contextual_variable_one", "Electronics")
						.put("contextual_variable_two", "Rural")
		);
		productData.put(new JSONObject()
						.put("offer", "Product C")
						.put("accepted", 45)
						.put("rejected", 5)
						.put("contextual_variable_one", "Appliances")
						.put("contextual_variable_two", "Urban")
		);
		productData.put(new JSONObject()
						.put("offer", "Product D")
						.put("accepted", 25)
						.put("rejected", 25)
						.put("contextual_variable_one", "Appliances")
						.put("contextual_variable_two", "Rural")
		);
		productData.put(new JSONObject()
						.put("offer", "Product E")
						.put("accepted", 10)
						.put("rejected", 10)
						.put("contextual_variable_one", "Electronics")
						.put("contextual_variable_two", "Rural")
		);

		final JSONArray products = new JSONArray()
				.put("Product A").put("Product B").put("Product C").put("Product D").put("Product E");

		// Set the training data
		recommender.setData(productData);

		// Calculate and print the probability of uptake per product
		final JSONObject uptakeProbabilityPerProduct = recommender.getUptakeProbabilityPerProduct(products);
		System.out.println("Probability of uptake per product: " + uptakeProbabilityPerProduct);

		final JSONObject normalizedUptakeProbabilityPerProduct = recommender.getNormalizedUptakeProbabilityPerProduct(products);
		System.out.println("Probability of uptake per product: " + normalizedUptakeProbabilityPerProduct);
	}

	public BernoulliNaiveBayes()
	{
	}

	/**
	 * Must be called before either scoring method, since both read productData directly. The array
	 * is kept by reference, so later changes to it change later results.
	 */
	public void setData(JSONArray trainingData)
	{
		this.productData = trainingData;
	}

	/**
	 * Softmax over the log-ratio scores: each value becomes exp(score) divided by the sum of exp
	 * over all scored products. Example: scores 0 and ln 3 give exp values 1 and 3, sum 4, so the
	 * results are 0.25 and 0.75. Products skipped during scoring get no entry, and an empty result
	 * stays empty.
	 */
	public JSONObject getNormalizedUptakeProbabilityPerProduct(JSONArray products)
	{
		// Calculate uptake probabilities for each product
		final JSONObject uptakeProbabilityPerProduct = getUptakeProbabilityPerProduct(products);
		// Calculate the sum of exponential values of uptake probabilities
		double sum = 0.0;

		for(String key : uptakeProbabilityPerProduct.keySet()) sum += Math.exp(uptakeProbabilityPerProduct.getDouble(key));

		// Apply softmax normalization
		for(String key : uptakeProbabilityPerProduct.keySet())
		{
			final double normalizedProbability = Math.exp(uptakeProbabilityPerProduct.getDouble(key)) / sum;
			uptakeProbabilityPerProduct.put(key, normalizedProbability);
		}

		return uptakeProbabilityPerProduct;
	}

	/**
	 * The two value lists are read outside the try, so a row missing either context field throws
	 * out of this method instead of being logged. For each product, acceptance and rejection are
	 * summed over every (category, segment) pairing of those lists.
	 */
	public JSONObject getUptakeProbabilityPerProduct(JSONArray products)
	{
		final JSONObject uptakeProbabilityPerProduct = new JSONObject();

		// Get values for both contextual variables (contextual_variable_one and contextual_variable_two)
		final JSONArray uniqueProductCategories = getUniqueValuesForCategory("contextual_variable_one");
		final JSONArray uniqueMarketSegments = getUniqueValuesForCategory("contextual_variable_two");

		for(int i = 0; i < products.length(); i++)
		{
			final String product = products.getString(i);

			double totalAcceptanceProb = 0.0;
			double totalRejectionProb = 0.0;

			try
			{
				for(int j = 0; j < uniqueProductCategories.length(); j++)
				{
					final String category = uniqueProductCategories.getString(j);

					for(int k = 0; k < uniqueMarketSegments.length(); k++)
					{
						final String marketSegment = uniqueMarketSegments.getString(k);

						// Calculate Bernoulli probability for each contextual variable and combine them
						final double acceptanceProb = calculateBernoulliProbability(product, "accepted", "contextual_variable_one", category, 1.0) *
								calculateBernoulliProbability(product, "accepted", "contextual_variable_two", marketSegment, 1.0);
						final double rejectionProb = calculateBernoulliProbability(product, "rejected", "contextual_variable_one", category, 1.0) *
								calculateBernoulliProbability(product, "rejected", "contextual_variable_two", marketSegment, 1.0);

						totalAcceptanceProb += acceptanceProb;
						totalRejectionProb += rejectionProb;
					}
				}

				// A product whose rejection sum is Infinity is left out of the result. This
				// happens when a denominator in calculateBernoulliProbability is 0, for example
				// when every row has rejected 0 and k is 1.0.
				if(Double.isInfinite(totalRejectionProb)) continue;

				// Calculate uptake probability for each product
				final double productProbability = (totalAcceptanceProb > 0 && totalRejectionProb > 0) ?
						Math.log(totalAcceptanceProb) - Math.log(totalRejectionProb) :
						0.0;

				// The score is ln(acceptance sum) − ln(rejection sum), positive when acceptance
				// outweighs rejection. If either sum is 0 or less, the score is 0.0.
				uptakeProbabilityPerProduct.put(product, productProbability);
			}
			catch(Exception e)
			{
				LOGGER.error("BernoulliNaiveBayes:getUptakeProbabilityPerProduct:E001: " + e.getMessage());
				e.printStackTrace();
			}
		}

		return uptakeProbabilityPerProduct;
	}

	/**
	 * Returns the field's value from every row, in row order and one entry per row. A value shared
	 * by three rows therefore appears three times, and the caller's loops visit it once per entry.
	 */
	private JSONArray getUniqueValuesForCategory(String category)
	{
		final JSONArray uniqueValuesSet = new JSONArray();
		// Copy the collected values into a new JSONArray
		final JSONArray uniqueValuesArray = new JSONArray();

		for(int i = 0; i < productData.length(); i++)
		{
			final JSONObject productInfo = productData.getJSONObject(i);
			uniqueValuesSet.put(productInfo.getString(category));
		}

		for(Object value : uniqueValuesSet) uniqueValuesArray.put(value);

		return uniqueValuesArray;
	}

	private JSONObject getProductDataByName(String productName)
	{
		return RollingMasterSuper.findJSONObjectByKeyValue(productData, "offer", productName);
	}

	/**
	 * Computes (product's own count + k) / (count over rows whose category field equals
	 * categoryValue + k × count over all rows), for interaction "accepted" or "rejected". Example
	 * with main's data, for Product A, accepted, contextual_variable_one = Electronics: own count
	 * 30, matching rows 30+40+10 = 80, all rows 150, so (30+1)/(80+150) = 31/230 ≈ 0.135.
	 */
	private double calculateBernoulliProbability(String product, String interaction, String category, String categoryValue, double k)
	{
		try
		{
			final JSONObject productInfo = getProductDataByName(product);
			// When the lookup yields null, the whole data set is only logged. The next line then
			// throws NullPointerException, and the catch turns that into 0.5.
			if(productInfo == null) LOGGER.error(productData.toString());
			final int productInteraction = productInfo.getInt(interaction);
			double categorywiseInteractionCount = 0.0;
			double totalCategoryValueCount = 0.0;

			for(int i = 0; i < productData.length(); i++)
			{
				final JSONObject pInfo = productData.getJSONObject(i);

				if(pInfo.getString(category).equals(categoryValue)) categorywiseInteractionCount += pInfo.getInt(interaction);

				totalCategoryValueCount += pInfo.getInt(interaction);
			}

			return (productInteraction + k) / (categorywiseInteractionCount + k * totalCategoryValueCount);
		}
		catch(Exception e)
		{
			LOGGER.error("BernoulliNaiveBayes:calculateBernoulliProbability:E001: Error with offer: " + product + " - " + e.getMessage());
			e.printStackTrace();
			// Any failure, such as a missing key or a non-numeric count, yields 0.5 instead of
			// propagating, so scoring continues.
			return 0.5;
		}
	}
}
