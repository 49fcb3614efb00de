/*
 * Records responses to previously logged offers and keeps per-offer budget rows up to date. A
 * response JSON carrying an offer uuid is matched to its logged offer, first in any campaign
 * runtimes and then in the default runtime. Its accepted offers are matched against the logged
 * final_result, and a response record is stored, optionally sent to Kafka and optionally written
 * back onto the logging row. After storing, a background budget update adds each accepted offer's
 * value to its budget row, while obtainBudget reads the same rows to work out a remaining spend
 * limit. The constructor fills static fields that all the static methods share, so it must run
 * before any of them.
 */
package com.jalvelio;

import com.datastax.oss.driver.api.core.CqlSession;
import com.jalvelio.bootstrap.PreLoadCorpora;
import com.jalvelio.data.cassandra.CassandraWorker;
import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.data.mongodb.MongoDBWorkerInsertUpdate;
import com.jalvelio.data.mongodb.MongoDBWorkerLogging;
import com.jalvelio.data.mongodb.MongoDBWorkerRead;
import com.jalvelio.data.mongodb.MongoDBWorkerRuntime;
import com.jalvelio.stageresponse.postresponse.PostResponseStageOne;
import com.jalvelio.stageresponse.preresponse.PreResponseStageOne;
import com.jalvelio.utils.ActivityLog;
import com.jalvelio.utils.DataTypeConversions;
import com.jalvelio.utils.DateUtilities.DateUtils;
import com.jalvelio.utils.GenerateUUID;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.log.LogManager;
import com.jalvelio.utils.log.Logger;
import com.jalvelio.worker.kafka.BasicProducerKerberos;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;
import com.mongodb.reactivestreams.client.MongoClient;

import java.io.IOException;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Most state is static, so every instance and every static call sees the values set by the most
 * recently constructed instance.
 */
public class EcosystemResponse {

  private final static Logger LOGGER = LogManager.getLogger(EcosystemResponse.class.getName());
  /**
   * Assigned by the constructor; setResponseDocumentProcess reads its Kafka and write-back
   * switches from it.
   */
  public static GlobalSettings settings;
  public ConnectionFactory settingsConnection;
  private PreResponseStageOne preResponseStageOne;
  private PostResponseStageOne postResponseStageOne;
  /**
   * Used by updateBudgetRow to insert generated budget rows and to update existing ones.
   */
  private static MongoDBWorkerInsertUpdate mongoDBWorkerInsertUpdate;
  /**
   * The default runtime; putResponseWork appends it after any campaign runtimes, so it is searched
   * last.
   */
  private static MongoDBWorkerRuntime mongoDBWorkerRuntime;
  /**
   * The budget matrix collection; when it is null, putResponseWork skips the background budget
   * update entirely.
   */
  public static MongoCollection budgetColl;
  /**
   * Parsed budget settings; it stays null when the settings carry none, and obtainBudget then
   * returns the default row.
   */
  private static JSONObject predictorOfferBudgetParams;
  static CqlSession session;
  /**
   * The logging collection, which is the target of the responded / accepted_offers write-back.
   */
  static MongoCollection mongoCollection;
  public PreLoadCorpora preLoadCorpora;
  public static BasicProducerKerberos basicProducerKerberos;

  /**
   * Settings are assigned first because later steps read them. Each connection after the runtime
   * is opened in its own try block, so a failure is logged and leaves only that field unset while
   * the rest still initialise.
   */
  public EcosystemResponse(MongoClient mongoClientAsync, com.mongodb.client.MongoClient mongoClient,
      ConnectionFactory settingsConnectionIn, GlobalSettings settingsIn, BasicProducerKerberos basicProducerKerberosIn)
      throws Exception {
    settings = settingsIn;
    this.settingsConnection = settingsConnectionIn;
    if (settings.getPredictorOfferBudgetParams() != null) {
      // The budget settings arrive as a JSON string; the keys read later include date_from,
      // date_from_name, x_name, x_name_source, y_name and y_name_source.
      predictorOfferBudgetParams = new JSONObject(settings.getPredictorOfferBudgetParams());
    }

    this.preResponseStageOne = new PreResponseStageOne();
    this.postResponseStageOne = new PostResponseStageOne();
    this.mongoDBWorkerInsertUpdate = new MongoDBWorkerInsertUpdate();
    this.basicProducerKerberos = basicProducerKerberosIn;

    try {
      this.mongoDBWorkerRuntime = new MongoDBWorkerRuntime(mongoClientAsync, mongoClient, settingsIn,
          settingsConnection);
    } catch (Exception e) {
      LOGGER.error("EcosystemResponse:E001: Cannot perform settings on logging/response database and collection.");
      e.printStackTrace();
    }
    this.preLoadCorpora = new PreLoadCorpora();
    // This call sits outside any try block, so an exception here aborts construction.
    budgetColl = PreLoadCorpora.getBudgetColl(mongoClient);

    try {
      mongoCollection = settingsConnection.connectMongoDB(mongoClient, settings.getLoggingDatabase(),
          settings.getLoggingCollection());
    } catch (Exception e) {
      LOGGER.error("EcosystemResponse:E002: Cannot perform settings on default database and collection.");
      e.printStackTrace();
    }

    try {
      session = CassandraWorker.getCassandraSession();
    } catch (Exception e) {
      LOGGER.error("EcosystemResponse:E003: Cannot obtain Cassandra session connection.");
      e.printStackTrace();
    }

  }

  /**
   * Records a response against the original offer and returns its uuid or an error message. The
   * offer is looked up in the logging collections of campaignRuntimes, then in the default one, and
   * the response is stored in the response collection beside the one that holds it.
   *
   * @param documentJSON
   * @param campaignRuntimes
   * @return
   */
  public static String putResponse(String documentJSON, List<MongoDBWorkerRuntime> campaignRuntimes) {
    // The synchronous store is used so that the stored record, or its error, is available to build
    // the reply.
    Document response = putResponseWork(documentJSON, "sync", campaignRuntimes);
    JSONObject res = new JSONObject();
    // ErrorMessage takes precedence over uuid. A null result, or the empty document returned for
    // blank input or a missing uuid key, falls through to the generic message.
    if (response != null && response.containsKey("ErrorMessage")) {
      res = new JSONObject().put("ErrorMessage", response.getString("ErrorMessage"));
      return res.toString();
    } else if (response != null && response.containsKey("uuid")) {
      res = new JSONObject().put("uuid", response.getString("uuid"));
      return res.toString();
    } else {
      res = new JSONObject().put("message", "Error recording response.");
      return res.toString();
    }
  }

  /**
   * Searches only the default runtime and returns the full stored record as JSON, including
   * response, response_log, the uuids and the stats.
   */
  public static JSONObject putResponseReturnDetail(String documentJSON) {
    Document response = putResponseWork(documentJSON, "sync", List.of());
    if (response == null) {
      return new JSONObject().put("message", "Error recording response.");
    }
    return new JSONObject(response.toJson());
  }

  /**
   * Returns an empty object at once. The lookup, which can wait about twenty seconds, runs on the
   * common fork-join pool and its result is dropped.
   */
  public static JSONObject putResponseReturnDetailAsync(String documentJSON) {
    CompletableFuture.runAsync(() -> {
      putResponseWork(documentJSON, "sync", List.of());
    });
    return new JSONObject();
  }

  /**
   * Returns an empty document when the input is empty or has no uuid key. It returns null when the
   * uuid is null, the logged list is empty or a needed final_result is missing. It returns a
   * document with ErrorMessage when the offer is never found or a step throws, and otherwise the
   * record stored for the last logged document processed.
   */
  private static Document putResponseWork(String documentJSON, String type, List<MongoDBWorkerRuntime> campaignRuntimes) {
    Document retVal = new Document();
    try {
      if (documentJSON.isEmpty()) {
        LOGGER.error("EcosystemResponse:putResponse:E002: Empty document submitted.");
        return retVal;
      }
      Document inDocument = Document.parse(documentJSON);
      if (!inDocument.containsKey("uuid")) {
        LOGGER.error("EcosystemResponse:putResponse:E003: Response document does not contain uuid.");
        return retVal;
      }
      String UUID = inDocument.getString("uuid");
      String predictor = "";

      if (UUID == null) {
        LOGGER
            .error("EcosystemResponse:setResponseDocument:E001:132: UUID cannot be null, or input format in provided document is not correct.");
        return null;
      }
      ArrayList<Document> doc_list = null;
      ArrayList<Document> treatment;
      // The list is copied because callers may pass an immutable List.of(); the default runtime
      // goes last, so campaign collections take priority.
      List<MongoDBWorkerRuntime> runtimes = new ArrayList<MongoDBWorkerRuntime>(campaignRuntimes);
      runtimes.add(mongoDBWorkerRuntime);
      MongoDBWorkerRuntime runtime = mongoDBWorkerRuntime;
      // Retry the lookup of the original offer once a second, up to the limit
      int i = 0;
      int limit = 20;
      // Each pass tries every runtime in order, and a null result means not found yet. With a
      // limit of 20 and a one-second sleep after each empty pass, the wait is bounded at about 20
      // seconds.
      while (i < limit) {
        for (MongoDBWorkerRuntime candidate : runtimes) {
          // When a list is found, runtime is left pointing at the runtime that returned it, and
          // the response is later stored through that same runtime.
          runtime = candidate;
          doc_list = (ArrayList<Document>) runtime.getMongoDocumentUUID(UUID);
          if (doc_list != null) {
            break;
          }
        }
        if (doc_list != null) {
          break;
        }
        try {
          Thread.sleep(1000);
        } catch (InterruptedException e) {
          // An interrupt only cuts the current sleep short; the loop still runs on to the limit.
          e.printStackTrace();
        }
        i++;
      }
      // Null after all passes means no runtime found the uuid. An empty list instead means a
      // lookup returned no rows, which is handled just below.
      if (doc_list == null) {
        LOGGER
            .error("setResponseDocument:E002: Original offer not found (document extracted is empty) from: " + UUID);
        retVal.put("ErrorMessage", "Original offer not found: " + UUID);
        return retVal;
      }
      if (doc_list.isEmpty()) {
        LOGGER.error("setResponseDocument:E001: Original offer not found from: " + UUID);
        return null;
      }
      // Each logged document for the uuid is processed in turn and stored as its own response
      // record; retVal is replaced by each stored record.
      for (Document doc : doc_list) {
        Document contact_in_parms = (Document) doc.get("in_params");
        // When the offer belongs to a network whose uuid differs from its own, the same response
        // is resubmitted in the background under the network uuid, so the network's logged offer
        // is recorded too. The inequality check keeps a document from resubmitting to its own
        // uuid.
        if (contact_in_parms.containsKey("ecosystem_network_uuid")) {
          if (!doc.getString("uuid").equals(contact_in_parms.getString("ecosystem_network_uuid"))) {
            JSONObject network_response_body = new JSONObject(documentJSON);
            network_response_body.put("uuid", contact_in_parms.getString("ecosystem_network_uuid"));
            putResponseReturnDetailAsync(network_response_body.toString());
          }
        }
        // The predictor is taken from the logged offer's stats and copied onto both the response
        // and the logged document.
        predictor = ((Document) doc.get("stats")).getString("predictor");

        // A channel_name in the request is used as given. Otherwise the channel comes from the
        // logged api_params, replacing the "None" placeholder set here.
        if (!inDocument.containsKey("channel_name")) {
          retVal.put("channel_name", "None");
        }
        if (inDocument.containsKey("channel_name")) {
          retVal.put("channel_name", inDocument.get("channel_name"));
        } else {
          Document c = (Document) doc.get("api_params");
          retVal.put("channel_name", c.get("channel"));
        }
        retVal.put("userid", doc.get("userid"));
        retVal.put("whitelist", doc.get("whitelist"));
        retVal.put("explore", doc.get("explore"));
        retVal.put("cache", doc.get("cache"));
        retVal.put("in_params", doc.get("in_params"));
        retVal.put("predictor", predictor);
        // treatment collects the logged results matched by every accepted offer. comparator is
        // passed in empty and is only set inside processTreatment.
        treatment = new ArrayList<Document>();
        String comparator = "";

        if (inDocument.containsKey("offers_accepted")) {

          ArrayList<Document> final_result = new ArrayList<Document>();
          // A list-typed offers_accepted is used as given. Any other value makes the whole request
          // one accepted offer, so {uuid, offers_accepted: true, offer_treatment_code: "T1"}
          // matches on its top-level T1.
          if (inDocument.get("offers_accepted").getClass().getName().toLowerCase().contains("list")) {
            final_result = (ArrayList<Document>) inDocument.get("offers_accepted");
          } else {
            final_result.add(inDocument);
          }

          // Without a logged final_result there is nothing to match against, so null is returned
          // at once and any remaining logged documents are skipped.
          if (!doc.containsKey("final_result")) {
            LOGGER.error("putResponse:E001: No result for final_result: " + UUID);
            return null;
          }

          ArrayList<Document> final_result_log = (ArrayList<Document>) doc.get("final_result");
          for (Document accepted_offer : final_result) {
            treatment = processTreatment(treatment, accepted_offer, comparator, final_result_log);
          }
        } else {
          // Without offers_accepted, the request must echo a final_result. Each entry's nested
          // result, or the entry itself, is then used as the accepted offer.
          if (!inDocument.containsKey("final_result")) {
            LOGGER.info("EcosystemResponse:putResponse:E001-2: No offers_accepted: " + documentJSON);
            return null;
          }
          ArrayList<Document> final_result = (ArrayList<Document>) inDocument.get("final_result");
          ArrayList<Document> final_result_log = (ArrayList<Document>) doc.get("final_result");
          for (Document document : final_result) {

            Document accepted_offer = null;
            if (document.containsKey("result")) {
              accepted_offer = (Document) document.get("result");
            } else {
              accepted_offer = document;
            }

            treatment = processTreatment(treatment, accepted_offer, comparator, final_result_log);
          }
        }
        try {
          // These fields are set after matching, so the stored record carries the matched logged
          // results under offers_accepted and the looked-up uuid.
          doc.put("predictor", predictor);
          retVal.put("offers_accepted", treatment);
          retVal.put("uuid", UUID);

          // Only the literal "async" selects the non-blocking insert, and every caller in this
          // class passes "sync".
          if (type.equals("async")) {
            // retVal is replaced by the stored record, which holds response and response_log, the
            // shape that updateBudgetRow reads.
            retVal = setResponseDocument(retVal, doc, runtime);
          } else {
            retVal = setResponseDocumentSync(retVal, doc, runtime);
          }
          if (retVal == null) {
            return null;
          }
          // Budget Activity
          if (budgetColl != null) {
            // Runs in the background after the record is stored, so budget failures do not reach
            // the caller.
            updateBudgetRowAsync(retVal);
          }
        } catch (Exception e) {
          // Errors while storing or budgeting are logged and reported as ErrorMessage, and the loop
          // moves on to the next logged document.
          LOGGER.error("EcosystemResponse:putResponse:E002: Error storing response: " + e.getMessage());
          retVal.put("ErrorMessage", "Error recording response: " + e.getMessage());
        }
      }
    } catch (Exception e) {
      LOGGER.error("EcosystemResponse:putResponse:E003: Error during submission.");
      // Also covers a malformed input JSON and cast failures when fields have unexpected types.
      retVal.put("ErrorMessage", e.getMessage());
      e.printStackTrace();
    }
    return retVal;
  }

  /**
   * Adds to treatment every logged result whose key value equals the accepted offer's value,
   * comparing the string forms from DataTypeConversions.getString. It returns the same list so
   * that it can be chained across accepted offers.
   */
  private static ArrayList<Document> processTreatment(ArrayList<Document> treatment, Document accepted_offer,
      String comparator, ArrayList<Document> final_result_log) {
    // If the accepted offer has none of the three keys, key stays empty and comparator keeps the
    // caller's empty value, so nothing is added unless a logged result holds an empty-string key.
    String key = "";

    // Match on treatment code first, then offer, then offer name.
    if (accepted_offer.containsKey("offer_treatment_code")) {
      comparator = DataTypeConversions.getString(accepted_offer.get("offer_treatment_code"));
      key = "offer_treatment_code";
    } else if (accepted_offer.containsKey("offer")) {
      comparator = DataTypeConversions.getString(accepted_offer.get("offer"));
      key = "offer";
    } else if (accepted_offer.containsKey("offer_name")) {
      comparator = DataTypeConversions.getString(accepted_offer.get("offer_name"));
      key = "offer_name";
    }

    // response_value and response_params are copied onto each logged result before the match test,
    // so they travel with whichever results end up in treatment and in the stored response_log.
    for (Document log_offer : final_result_log) {
      Document log_result = (Document) log_offer.get("result");
      if (log_result == null) {
        LOGGER
            .error("getStringFromDoc:E000a: Malformed of missing result from original logged document.");
      }

      if (accepted_offer.containsKey("response_value")) {
        log_result.put("response_value", accepted_offer.get("response_value"));
      }
      if (accepted_offer.containsKey("response_params")) {
        log_result.put("response_params", accepted_offer.get("response_params"));
      }
      String compared = null;
      if (log_result.containsKey(key)) {
        compared = DataTypeConversions.getString(log_result.get(key));
      }
      // On a match, the logged value is written back in its string form before the result is
      // added.
      if (comparator.equals(compared)) {
        log_result.put(key, compared);
        treatment.add(log_result);
      }
    }
    return treatment;
  }

  /**
   * Stores the response document asynchronously.
   * 
   * @param inDocument
   * @param doc
   * @return
   * @throws ParseException
   * @throws UnknownHostException
   */
  public static Document setResponseDocument(Document inDocument, Document doc, MongoDBWorkerRuntime runtime)
      throws ParseException, UnknownHostException {
    return setResponseDocumentProcess(inDocument, doc, "async", runtime);
  }

  public static Document setResponseDocumentSync(Document inDocument, Document doc, MongoDBWorkerRuntime runtime)
      throws ParseException, UnknownHostException {
    return setResponseDocumentProcess(inDocument, doc, "sync", runtime);
  }

  /**
   * Builds the stored record from several parts: date fields from getDateLog, the logged offer
   * under response_log, the enriched response under response, a fresh response_uuid, server
   * details, timing stats, and the logged uuid and predictor at the top level.
   */
  public static Document setResponseDocumentProcess(Document inDocument, Document doc, String type, MongoDBWorkerRuntime runtime)
      throws ParseException, UnknownHostException {
    String retVal = "true";

    // Implement Stats
    Document logStats = new Document();
    // logStart and logStop bracket only the assembly of the record, so the stats do not include
    // the insert.
    logStats = ActivityLog.logStart(logStats);
    Document jObj = new Document();
    jObj = MongoDBWorkerLogging.getDateLog(jObj);
    jObj.put("response_log", doc);
    jObj.put("response", inDocument);
    jObj.put("response_uuid", GenerateUUID.generateUUID());
    jObj.put("server", GlobalSettings.serverDetails());
    jObj.put("stats", ActivityLog.logStop(logStats));
    jObj.put("uuid", doc.getString("uuid"));
    jObj.put("predictor", doc.getString("predictor"));

    // The Kafka message is keyed by response_uuid and is sent before the database write.
    if (!settings.getKafkaLogging().isEmpty()) {
      BasicProducerKerberos.sendTopic((String) jObj.get("response_uuid"), jObj.toJson(), "response");
    }

    // Process Record
    if (type.equals("async")) {
      retVal = String.valueOf(runtime.addMongoDocumentsAsync(jObj));
    } else {
      retVal = String.valueOf(runtime.addMongoDocuments(jObj));
    }

    // Optional fire-and-forget write-back of responded / accepted offers onto the logging row.
    if (settings != null && settings.getAggregationWriteDenorm()) {
      writeResponseDenormAsync(inDocument, doc.getString("uuid"));
    }
    return jObj;
  }

  /**
   * Non-blocking Mongo update of responded / accepted_offers on the logging row
   * with the given uuid. Skipped when there is no logging collection or uuid.
   *
   * @param inDocument the enriched response; accepted offer names are taken
   *                   from its "offers_accepted" list.
   * @param loggingUuid the uuid of the logging row to update.
   */
  private static void writeResponseDenormAsync(Document inDocument, String loggingUuid) {
    if (mongoCollection == null || loggingUuid == null || loggingUuid.isEmpty()) {
      return;
    }
    final ArrayList<String> acceptedNames = extractAcceptedOfferNames(inDocument);
    // Names are extracted before going async, so the background task works on its own list.
    // addEachToSet adds only names not already in accepted_offers, so repeated responses do not
    // duplicate them.
    CompletableFuture.runAsync(() -> {
      try {
        // With no names, only the responded flag is set.
        if (acceptedNames.isEmpty()) {
          mongoCollection.updateOne(
              Filters.eq("uuid", loggingUuid),
              Updates.set("responded", true));
        } else {
          mongoCollection.updateOne(
              Filters.eq("uuid", loggingUuid),
              Updates.combine(
                  Updates.set("responded", true),
                  Updates.addEachToSet("accepted_offers", acceptedNames)));
        }
      } catch (Exception e) {
        // Failures are only logged as warnings, because the response record has already been
        // stored by then.
        LOGGER.warn("EcosystemResponse:writeResponseDenormAsync:W001: failed for "
            + "uuid=" + loggingUuid + " : " + e.getMessage());
      }
    });
  }

  /**
   * Collects the offer_name (or else offer) of each document in the
   * "offers_accepted" list. Returns an empty list when the document or the
   * list is missing.
   */
  private static ArrayList<String> extractAcceptedOfferNames(Document inDocument) {
    ArrayList<String> names = new ArrayList<String>();
    if (inDocument == null) {
      return names;
    }
    Object oa = inDocument.get("offers_accepted");
    // offers_accepted is an ArrayList when it comes from the treatment list built in
    // putResponseWork; any other type yields no names.
    if (!(oa instanceof ArrayList)) {
      return names;
    }
    ArrayList<?> list = (ArrayList<?>) oa;
    for (Object item : list) {
      if (!(item instanceof Document)) {
        continue;
      }
      Document d = (Document) item;
      String name = null;
      // offer_name is preferred. For {offer: 7} the name becomes "7" through String.valueOf, and
      // empty names are skipped.
      if (d.get("offer_name") != null) {
        name = String.valueOf(d.get("offer_name"));
      } else if (d.get("offer") != null) {
        name = String.valueOf(d.get("offer"));
      }
      if (name != null && !name.isEmpty()) {
        names.add(name);
      }
    }
    return names;
  }

  // Budget Maintenance

  /**
   * 
   * @param singleOffer
   * @param featuresObj
   * @param offer_value
   * @return
   * @throws IOException
   */
  public static JSONObject obtainBudget(JSONObject singleOffer, JSONObject featuresObj,
      Double offer_value) throws IOException {

    // Returns actual, number, _over_limit and spend_limit for the budget cell that this offer and
    // feature set fall into. Without budget settings or a matching open row, it returns the
    // default row.
    JSONObject retVal = new JSONObject();
    if (predictorOfferBudgetParams == null || predictorOfferBudgetParams.isEmpty()) {
      retVal = setDefaultBudgetRow(retVal);
      return retVal;
    }

    // These keys are read with getString, so once any budget settings exist each key must be
    // present or org.json throws JSONException.
    String calendarNameFrom = predictorOfferBudgetParams.getString("date_from_name");
    String budgetDateFrom = predictorOfferBudgetParams.getString("date_from");
    String xName = predictorOfferBudgetParams.getString("x_name");
    String xNameSource = predictorOfferBudgetParams.getString("x_name_source");
    String yName = predictorOfferBudgetParams.getString("y_name");
    String yNameSource = predictorOfferBudgetParams.getString("y_name_source");

    String x = "";
    String y = "";

    // A source without a dot defaults to the features object, so "cop_car" becomes
    // "features.cop_car" and is read as featuresObj.getString("cop_car").
    // "offer_matrix.offer_type" reads singleOffer.getString("offer_type"), and any other prefix
    // leaves x empty.
    if (!xNameSource.contains(".")) {
      xNameSource = "features." + xNameSource;
    }

    if (xNameSource.startsWith("offer_matrix.")) {
      x = singleOffer.getString(xNameSource.substring(xNameSource.indexOf(".") + 1));
    } else if (xNameSource.startsWith("features.")) {
      x = featuresObj.getString(xNameSource.substring(xNameSource.indexOf(".") + 1));
    }

    if (!yNameSource.contains(".")) {
      yNameSource = "features." + yNameSource;
    }

    if (yNameSource.startsWith("offer_matrix.")) {
      y = singleOffer.getString(yNameSource.substring(yNameSource.indexOf(".") + 1));
    } else if (yNameSource.startsWith("features.")) {
      y = featuresObj.getString(yNameSource.substring(yNameSource.indexOf(".") + 1));
    }

    // Finds the open row for this calendar date and x/y pair. Such a row keeps its budget under
    // the x value itself, the running total in x_actual and the overspend setting in x_over_limit.
    Document budgetRow = readBudgetRow(calendarNameFrom, budgetDateFrom, xName, yName, x, y);

    if (!budgetRow.isEmpty()) {
      Double number = budgetRow.getDouble(x);
      Double balance = budgetRow.getDouble(x + "_actual");
      Double number_overspend_limit = budgetRow.getDouble(x + "_over_limit");
      retVal.put("actual", balance); // <===== obtain account balance
      retVal.put("number", number); // <====== detect Number from budget
      retVal.put("_over_limit", number_overspend_limit); // <====== is overspend allowed?
      // spend_limit is what remains after taking this offer: number 100, actual 40, _over_limit -1
      // and offer_value 10 give 100 - (40 - 1 + 10) = 51.
      Double spend_limit = number - (balance + number_overspend_limit + offer_value);
      retVal.put("spend_limit", spend_limit);
      retVal.put("spend_limit", spend_limit);

      // A zero budget with a negative overspend value, as in the generated defaults, reports 1.0
      // instead of the formula's result. With offer_value 10, for example, the formula would give
      // 0 - (0 - 1 + 10) = -9.
      if (number_overspend_limit < 0 & number == 0) {
        retVal.put("spend_limit", 1.0);
      }

    } else {
      retVal = setDefaultBudgetRow(retVal);
    }
    return retVal;
  }

  /**
   * The default row means no budget applies: zero budget and balance, with -1 for both _over_limit
   * and spend_limit.
   */
  private static JSONObject setDefaultBudgetRow(JSONObject retVal) {
    retVal.put("closed", false);
    retVal.put("actual", 0.0); // <===== obtain account balance
    retVal.put("number", 0.0); // <====== detect Number from budget
    retVal.put("_over_limit", -1.0); // <====== is overspend allowed?
    retVal.put("spend_limit", -1.0); // <====== is overspend allowed?
    return retVal;
  }

  /**
   * Use this to read the budget matrix row.
   * 
   * @param calendarName
   * @param matrixDate
   * @param xName
   * @param yName
   * @param x
   * @param y
   * @return
   * @throws IOException
   */
  public static Document readBudgetRow(String calendarName, String matrixDate, String xName,
      String yName, String x, String y) throws IOException {

    // Built as a document so that values are escaped in the query JSON
    Document query = new Document(calendarName, matrixDate).append(xName, x).append(yName, y)
        .append("closed", new Document("$ne", true));
    // Both callers test the result with isEmpty to detect that no open row exists.
    Document budgetRow = MongoDBWorkerRead.getMongoDBfindOne(budgetColl, query.toJson(), "{}");
    return budgetRow;
  }

  /**
   * This is used to obtain the value performed through a dot based mapping
   * 
   * @param doc
   * @param source
   * @return
   */
  public static String getStringFromDoc(Document doc, String source) {

    // "result.offer_value" reads doc.result.offer_value as text, while paths deeper than two parts
    // give null. A missing outer document is caught and gives an empty string, and a missing inner
    // key gives the text "null" from String.valueOf.
    if (source.contains(".")) {
      String[] parts = source.split("\\.");
      if (parts.length > 2) {
        return null;
      }

      String item = "";
      try {
        item = String.valueOf(doc.get(parts[0], org.bson.Document.class).get(parts[1]));
      } catch (Exception e) {
        e.printStackTrace();
        LOGGER.error("getStringFromDoc:E001: Budget not setup correctly. Item not found: " + source);
      }
      return item;
    } else {
      // A plain field name must hold a string, because Document.getString casts the value.
      return doc.getString(source);
    }
  }

  /**
   * Runs the budget update for a stored response asynchronously.
   *
   * @param inDocument
   * @return
   * @throws IOException
   */
  public static boolean updateBudgetRowAsync(Document inDocument) throws IOException {
    // Always returns true at once, and an IOException in the background is only printed.
    CompletableFuture.runAsync(() -> {
      try {
        updateBudgetRow(inDocument);
      } catch (IOException e) {
        e.printStackTrace();
      }
    });
    return true;
  }

  /**
   * Allows normal sync update
   * 
   * @param inDocument
   * @return
   * @throws IOException
   */
  public static synchronized boolean updateBudgetRow(Document inDocument) throws IOException {
    // The method is synchronized on the class, so concurrent background updates cannot interleave
    // the read-then-write of a row's actual total within this process.
    double startTime = System.nanoTime();
    if (!predictorOfferBudgetParams.isEmpty()) {

      JSONObject paramsObj = predictorOfferBudgetParams;

      // Assign defaults
      String budgetDateFrom = DateUtils.nowDate("yyyy-MM-dd");
      // Both dates default to today and the calendar columns default to CalendarFrom and
      // CalendarTo when the settings omit them. The x, y, number and group names below fall back
      // to defaults in the same way.
      String budgetDateTo = DateUtils.nowDate("yyyy-MM-dd");

      String calendarNameFrom = "CalendarFrom";
      String calendarNameTo = "CalendarTo";

      // Extract BB Name
      if (paramsObj.has("date_from")) {
        budgetDateFrom = paramsObj.getString("date_from");
      }
      if (paramsObj.has("date_to")) {
        budgetDateTo = paramsObj.getString("date_to");
      }

      if (paramsObj.has("date_from_name")) {
        calendarNameFrom = paramsObj.getString("date_from_name");
      }
      if (paramsObj.has("date_to_name")) {
        calendarNameTo = paramsObj.getString("date_to_name");
      }

      String xName = "offer_type";
      String xNameSource = "offer_matrix.offer_type";
      String yName = "cop_car";
      String yNameSource = "offer_matrix.cop_car";
      String numberName = "Number";
      String numberNameSource = "result.offer_value";
      String groupDesc = "GroupDescription";
      // When this is false, a cell with no budget row stops the update instead of creating the
      // row.
      boolean generateIfEmpty = true;

      if (paramsObj.has("x_name")) {
        xName = paramsObj.getString("x_name");
      }
      if (paramsObj.has("x_name_source")) {
        xNameSource = paramsObj.getString("x_name_source");
      }
      if (paramsObj.has("y_name")) {
        yName = paramsObj.getString("y_name");
      }
      if (paramsObj.has("y_name_source")) {
        yNameSource = paramsObj.getString("y_name_source");
      }
      if (paramsObj.has("number")) {
        numberName = paramsObj.getString("number");
      }
      if (paramsObj.has("number_source")) {
        numberNameSource = paramsObj.getString("number_source");
      }
      if (paramsObj.has("group_description")) {
        groupDesc = paramsObj.getString("group_description");
      }
      if (paramsObj.has("generate_if_empty")) {
        generateIfEmpty = paramsObj.getBoolean("generate_if_empty");
      }

      // Expects the stored record built by setResponseDocumentProcess, where response_log holds
      // the presented final_result and response holds offers_accepted, the matched logged results.
      if (inDocument.containsKey("response")) {
        // Loop over offers accepted
        JSONArray offersToProcess = new JSONArray();
        Document response_log = (Document) inDocument.get("response_log");
        Document response = (Document) inDocument.get("response");
        ArrayList<Document> offers_presented = null;
        ArrayList<Document> offers_accepted = null;
        try {
          offers_presented = (ArrayList<Document>) response_log.get("final_result");
          offers_accepted = (ArrayList<Document>) response.get("offers_accepted");
        } catch (Exception e) {
          LOGGER.error("updateBudgetRow:E001: " + e.getStackTrace());
        }

        for (int i = 0; i < offers_accepted.size(); i++) {
          // Accepted offers are matched by offer_treatment_code against each presented result's
          // offer_name, or its offer_treatment_code when it has no name, ignoring case.
          String offer_accepted = offers_accepted.get(i).getString("offer_treatment_code");
          // Find treatment offer
          for (Document o : offers_presented) {
            String offer_presented = o.get("result", Document.class).getString("offer_name");
            if (offer_presented == null) {
              offer_presented =
                  o.get("result", Document.class).getString("offer_treatment_code");
            }
            if (offer_presented.equalsIgnoreCase(offer_accepted)) {
              // put(i, o) stores the match at the accepted offer's index, and org.json pads any
              // skipped indices with nulls. A later match for the same index replaces an earlier
              // one, so at most one presented offer is kept per accepted offer.
              offersToProcess.put(i, o);
            }
          }
        }

        for (int k = 0; k < offersToProcess.length(); k++) {
          // Skips the padding left where an accepted offer matched nothing.
          if (offersToProcess.isNull(k)) {
            continue;
          }
          Document final_final = (Document) offersToProcess.get(k);
          String x = getStringFromDoc(final_final, xNameSource);  // result.cop_car
          String y = getStringFromDoc(final_final, yNameSource);  // cop_car

          // A missing x or y ends the whole update with false, so later offers in the list are not
          // budgeted.
          if (x == null | y == null) {
            return false;
          }
          // offerValue for processing
          Double offerValue =
              DataTypeConversions.getDoubleFromDoc(final_final, numberNameSource);

          // Function to detect row based on criteria
          Document budgetRow = null;
          // Only the from-date is used for lookup; the to-date is written only on newly generated
          // rows.
          budgetRow = readBudgetRow(calendarNameFrom, budgetDateFrom, xName, yName, x, y);

          boolean closed = false;
          boolean isNew = false;
          // If no record found create one
          if (budgetRow.isEmpty()) {
            // An empty result means there is no open row. Unless generation is off, a row is built
            // with budget 0, actual 0 and overspend -1 under columns named from the x value, so x
            // "voucher" gives voucher, voucher_actual and voucher_over_limit.
            if (!generateIfEmpty) {
              return false;
            }
            // Defaults
            budgetRow.put(x, 0d);
            budgetRow.put("closed", closed);
            budgetRow.put(calendarNameFrom, budgetDateFrom);
            budgetRow.put(calendarNameTo, budgetDateTo);
            budgetRow.put(groupDesc, "Auto generated for: " + y + " - " + x);
            budgetRow.put(yName, y);
            budgetRow.put(xName, x);
            budgetRow.put(x + "_over_limit", -1d);
            budgetRow.put(x + "_actual", 0d);
            budgetRow.put("created", DateUtils.nowDate());
            isNew = true;
          }
          // Compare x value or create one in document
          Double cellValueBudget =
              DataTypeConversions.getDouble(budgetRow, x);
          if (!budgetRow.containsKey(x + "_actual")) {
            budgetRow.put(x + "_actual", 0d);
          }

          // Obtain superceeding value inc detected offerValue
          Double cellValue =
              DataTypeConversions.getDouble(budgetRow, x + "_actual");
          // Example: an actual of 40 plus an offerValue of 10 gives 50, which is the value stored
          // back.
          cellValue += offerValue;
          budgetRow.put(x + "_actual", cellValue);
          // The write below happens whether or not the budget is exceeded; exceeding it only
          // prints a line.
          if (cellValueBudget > -1d) { // avoids processing if no limit is set
            if (cellValue > cellValueBudget) {
              System.out.println("Budget on: " + x + " sold: " + cellValue + " budget: " + cellValueBudget);
            }
          }

          // If new insert otherwise update
          if (isNew) {
            // Inserts the whole generated row, including its overspend and group description
            // defaults.
            mongoDBWorkerInsertUpdate.insertOne(budgetColl, budgetRow);
          } else {
            // Update Row
            budgetRow.put("created", DateUtils.nowDate());
            // The filter matches on the calendar date and the x/y pair, the same keys
            // readBudgetRow used, but without its closed condition; only closed, x_actual and
            // updated are written.
            Bson filter = Filters.and(Filters.eq(calendarNameFrom, budgetDateFrom), Filters.eq(yName, y),
                Filters.eq(xName, x));
            Bson query = Updates.combine(Updates.set("closed", closed),
                Updates.set(x + "_actual", cellValue),
                Updates.set("updated", DateUtils.nowDate()));
            // c is the count that updateOne reports, and a zero count is only printed.
            long c = mongoDBWorkerInsertUpdate.updateOne(budgetColl, query, filter);
            if (c == 0) {
              System.out.println("c: " + c + "\n\n");
            }

          }
        }
        // The elapsed time covers reading the settings, the matching, and all row reads and
        // writes.
        double endTime = System.nanoTime();
        LOGGER
            .info("EcosystemResponse:updateBudgetRow:I001-1: time in ms: " + (endTime - startTime) / 1000000.0);
        return true;
      } else {
        // A document without response is not a stored response record, so nothing is budgeted.
        System.out.println("No Result for: \n" + inDocument.toJson() + "\n");
        return false;
      }
    } else {
      return false;
    }
  }

}
