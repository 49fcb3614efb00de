/*
 * Wraps two H2O MOJO models and turns one row of input into a BSON Document of predictions. The
 * constructor loads both models from the configured models directory. predictClassCategory then
 * runs each model on the same RowData, splits the first model's label into category and
 * subcategory, and takes the class from the second. When the caller asks for "all" details, it
 * also returns each model's label domain and full probability array.
 */
package com.jalvelio.model;

import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;

import hex.genmodel.MojoModel;
import hex.genmodel.easy.EasyPredictModelWrapper;
import hex.genmodel.easy.RowData;
import hex.genmodel.easy.exception.PredictUnknownCategoricalLevelException;
import hex.genmodel.easy.prediction.MultinomialModelPrediction;

import java.io.IOException;

import org.bson.Document;

public class PredictorModel {

  private static final Logger LOGGER = LogManager.getLogger(PredictorModel.class.getName());
  /**
   * Set once by the static block below; it stays null if GlobalSettings construction throws,
   * because the exception is only printed.
   */
  static GlobalSettings settings = null;
  /**
   * Initialize models
   */
  public EasyPredictModelWrapper model0;
  /**
   * model0 gives the combined "category - subcategory" label and model1 gives the class label;
   * predictClassCategory passes both the same RowData.
   */
  public EasyPredictModelWrapper model1;

  static {
    try {
      settings = new GlobalSettings();// Global Parameters
    } catch (IOException e) {
      e.printStackTrace();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  public PredictorModel(String modelCategory, String modelClass) throws Exception {
    System.out.println("runModelMojo Constructor");
    GlobalSettings settings = new GlobalSettings(); // Global Parameters
    String baseModelDir = settings.getModels();
    // The directory and file name are joined with no separator, so the models setting must end
    // with one for the path to resolve.
    String modelMojoPath = baseModelDir + modelCategory;
    model0 = new EasyPredictModelWrapper(MojoModel.load(modelMojoPath));
    modelMojoPath = baseModelDir + modelClass;
    model1 = new EasyPredictModelWrapper(MojoModel.load(modelMojoPath));
  } // endof constructor

  public Document predictionVersions() {
    return null;
  } // endof predictionVersions


  public Document predictClassCategory(RowData rowData,String details) throws Exception {
    Document r = new Document();
    try {
      MultinomialModelPrediction c = model0.predictMultinomial(rowData);
      MultinomialModelPrediction p = model1.predictMultinomial(rowData);

      // category labels have the form "category - subcategory"
      if (details.contentEquals("all") ) {

      // Splitting a label such as "Food - Bakery": indexOf returns 4, so category is "Food", and
      // subcategory, which starts at index 7, is "Bakery". The "all" branch then adds each model's
      // domain, chosen label index and whole probability array.
      r.append("class", p.label)
            .append("category", c.label.substring(0, c.label.indexOf(" - ")))
            .append("subcategory", c.label.substring(c.label.indexOf(" - ") + 3))
          .append("predictor", "m")
          .append("version", GlobalSettings.getVersion())
          .append("probability_class", p.classProbabilities[p.labelIndex])
          .append("probability_category", c.classProbabilities[c.labelIndex])
          .append("type", "multinomial")
          .append("reponse", model0.m._responseColumn)
          .append("label_model0_index", c.labelIndex)
          .append("label_model1_index", p.labelIndex)
          .append("domains_model1", model1.getResponseDomainValues())
          .append("domains_model0", model0.getResponseDomainValues())
          .append("names", model0.m._names)
          .append("probabilities_model1", p.classProbabilities)
          .append("probabilities_model0", c.classProbabilities)
      ;

      } else {
      // Summary only: the labels, plus the probability each model gave its own chosen label, read
      // from classProbabilities at labelIndex.
      r.append("class", p.label)
              .append("category", c.label.substring(0, c.label.indexOf(" - ")))
              .append("subcategory", c.label.substring(c.label.indexOf(" - ") + 3))
          .append("predictor", "m")
          .append("version", GlobalSettings.getVersion())
          .append("probability_class", p.classProbabilities[p.labelIndex])
          .append("probability_category", c.classProbabilities[c.labelIndex])
          .append("type", "multinomial")
          .append("reponse", model0.m._responseColumn)
      ;

    } // endof if
        System.out.println("_prediction: " + r.get("category").toString().intern() + " " + r.get("subcategory").toString().intern() + "\n");

    } catch (PredictUnknownCategoricalLevelException | StringIndexOutOfBoundsException e) {
      // A label without " - " makes indexOf return -1 and substring throw. By then "class" is
      // already appended, so put overwrites it with "not" and the partly built document is
      // returned.
      LOGGER.error("PredictorModel:predictClassCategory:E001: " + e);
      r.put("class", "not");
    }
    return r;
  } // endof predictClassCategory

} // endof Model
