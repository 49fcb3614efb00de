package com.jalvelio.runtime.continuous;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.MongoTestServer;
import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.utils.GlobalSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import java.util.Date;
import java.util.UUID;
import java.util.function.Consumer;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * One learning run per recommender type over logged contacts and responses of offers A (8
 * contacts, 6 responses), B (8, 1) and C (4, 0), followed by a scoring call on the learned state.
 */
class RollingLearnersTest {

    static GlobalSettings settings;
    static MongoClient mongoClient;

    @BeforeAll
    static void logContactsAndResponses() throws Exception {
        MongoTestServer.start();
        settings = settings("learners");
        mongoClient = new ConnectionFactory(settings).getMongoClient();
        log("learners", "A", 8, 6);
        log("learners", "B", 8, 1);
        log("learners", "C", 4, 0);
        log("learners_no_responses", "A", 5, 0);
    }

    static GlobalSettings settings(String predictor) throws Exception {
        return new GlobalSettings("mongo.connect=mongodb://localhost:27017\npredictor.name=" + predictor
                + "\nlogging.database=logging\nlogging.collection=learners_log\nlogging.collection.response=learners_response"
                + "\npredictor.corpora=[{\"type\":\"dynamic_engagement_options\",\"db\":\"ecosystem_meta\",\"table\":\"learners_options\"}]\n", true);
    }

    static void log(String predictor, String offer, int contacts, int responses) {
        MongoCollection<Document> logging = mongoClient.getDatabase("logging").getCollection("learners_log");
        MongoCollection<Document> response = mongoClient.getDatabase("logging").getCollection("learners_response");
        for (int i = 0; i < contacts; i++) {
            String uuid = UUID.randomUUID().toString();
            logging.insertOne(new Document("uuid", uuid).append("predictor", predictor).append("date_log", new Date())
                    .append("params", new Document("value", "c" + i))
                    .append("final_result", java.util.List.of(new Document("result", new Document("offer_name", offer)))));
            if (i < responses) {
                response.insertOne(new Document("uuid", uuid).append("predictor", predictor).append("date_log", new Date())
                        .append("response", new Document("offers_accepted", java.util.List.of(new Document("offer_name", offer)))));
            }
        }
    }

    /** Stores a recommender and its options A, B, C; returns its parameter document. */
    static JSONObject recommender(String uuid, String approach, String subApproach) {
        Document paramDoc = new Document("uuid", uuid).append("name", uuid)
                .append("randomisation", new Document("approach", approach).append("sub_approach", subApproach))
                .append("contextual_variables", new Document("tracking_key", "").append("offer_key", "offer")
                        .append("contextual_variable_one_name", "").append("contextual_variable_two_name", ""));
        mongoClient.getDatabase("ecosystem_meta").getCollection("dynamic_engagement").insertOne(paramDoc);
        for (String offer : new String[] { "A", "B", "C" }) {
            options().insertOne(new Document("uuid", uuid).append("optionKey", offer).append("option", offer)
                    .append("contextual_variable_one", "").append("contextual_variable_two", "")
                    .append("alpha", 1.0).append("beta", 1.0).append("propensity", 0.1).append("weighting", 1.0)
                    .append("arm_reward", 0.1));
        }
        return new JSONObject(mongoClient.getDatabase("ecosystem_meta").getCollection("dynamic_engagement")
                .find(new Document("uuid", uuid)).first().toJson());
    }

    static MongoCollection<Document> options() {
        return mongoClient.getDatabase("ecosystem_meta").getCollection("learners_options");
    }

    static Document option(String uuid, String offer) {
        return options().find(new Document("uuid", uuid).append("optionKey", offer)).first();
    }

    static JSONObject request() {
        return new JSONObject().put("in_params", new JSONObject()).put("customer", "c1").put("resultcount", 3);
    }

    static JSONArray scored(JSONObject paramsCorpora) {
        return paramsCorpora.getJSONObject("dynamic_engagement_options").getJSONArray("data");
    }

    @Test
    void thompsonAndEpsilonGreedyLearnThroughEcosystemRewards() {
        JSONObject thompson = recommender("ts", "binaryThompson", "");
        RollingEcosystemRewards rewards = new RollingEcosystemRewards(mongoClient, settings);
        rewards.process(thompson);
        assertEquals(7.0, option("ts", "A").getDouble("alpha"));
        assertEquals(3.0, option("ts", "A").getDouble("beta"));
        JSONArray scored = scored(rewards.score(Document.parse(thompson.toString()),
                request().put("approach", "binaryThompson"), "ts", true));
        assertEquals(3, scored.length());
        for (int i = 0; i < scored.length(); i++) {
            JSONObject o = scored.getJSONObject(i);
            assertEquals(option("ts", o.getString("optionKey")).getDouble("alpha"), o.getDouble("alpha"));
        }

        JSONObject greedy = recommender("eg", "epsilonGreedy", "");
        rewards.process(greedy);
        assertEquals(0.75, option("eg", "A").getDouble("propensity"));
        assertEquals(1, option("eg", "A").getInteger("epsilon_nominated"));
        assertEquals(0, option("eg", "B").getInteger("epsilon_nominated"));
    }

    interface Learner {
        JSONObject score(Document docParams, JSONObject params, String uuid, boolean update);
    }

    /** process learns and writes the options store; a following score ranks with the learned model. */
    static void learnsAndScores(JSONObject paramDoc, Consumer<JSONObject> process, Learner learner) {
        String uuid = paramDoc.getString("uuid");
        process.accept(paramDoc);
        assertTrue(option(uuid, "A").getDouble("propensity") > option(uuid, "B").getDouble("propensity"), uuid);
        assertEquals(7.0, option(uuid, "A").getDouble("alpha"), uuid);
        JSONArray scored = scored(learner.score(Document.parse(paramDoc.toString()), request(), uuid, false));
        assertEquals("A", scored.getJSONObject(0).getString("optionKey"), uuid);
    }

    @Test
    void naiveBayesBehaviorAndNetworkLearnAndScore() {
        RollingNaiveBayes naiveBayes = new RollingNaiveBayes(mongoClient, settings);
        learnsAndScores(recommender("nb", "naiveBayes", ""), naiveBayes::process, naiveBayes::score);
        RollingBehavior behavior = new RollingBehavior(mongoClient, settings);
        learnsAndScores(recommender("la", "behaviorAlgos", "lossAversion"), behavior::process, behavior::score);
        learnsAndScores(recommender("mf", "behaviorAlgos", "longTailBoostMF"), behavior::process, behavior::score);
        RollingNetwork network = new RollingNetwork(mongoClient, settings);
        learnsAndScores(recommender("nw", "Network", ""), network::process, network::score);
    }

    @Test
    void qLearningLearnsAndScores() throws InterruptedException {
        JSONObject paramDoc = recommender("ql", "QLearning", "");
        RollingQLearning qLearning = new RollingQLearning(mongoClient, settings);
        qLearning.process(paramDoc);
        // the options are written asynchronously
        for (int i = 0; i < 50 && option("ql", "A").getDouble("alpha") != 7.0; i++) {
            Thread.sleep(100);
        }
        assertEquals(7.0, option("ql", "A").getDouble("alpha"));
        assertTrue(option("ql", "A").getDouble("arm_reward") > option("ql", "B").getDouble("arm_reward"));
        JSONArray scored = scored(qLearning.score(Document.parse(paramDoc.toString()), request(), "ql", true));
        assertEquals("A", scored.getJSONObject(0).getString("optionKey"));
    }

    @Test
    void corpusWithoutResponses() throws Exception {
        // contacts but no responses yet: the prior alpha stays, each contact counts as a failure
        JSONObject thompson = recommender("ts_none", "binaryThompson", "");
        new RollingEcosystemRewards(mongoClient, settings("learners_no_responses")).process(thompson);
        assertEquals(1.0, option("ts_none", "A").getDouble("alpha"));
        assertEquals(6.0, option("ts_none", "A").getDouble("beta"));

        // nothing logged: nothing is learned or written, options keep their configured propensity
        GlobalSettings empty = settings("learners_empty");
        JSONObject naiveBayes = recommender("nb_none", "naiveBayes", "");
        RollingNaiveBayes rollingNaiveBayes = new RollingNaiveBayes(mongoClient, empty);
        rollingNaiveBayes.process(naiveBayes);
        assertEquals(0.1, option("nb_none", "A").getDouble("arm_reward"));
        JSONArray scored = scored(rollingNaiveBayes.score(Document.parse(naiveBayes.toString()), request(), "nb_none", false));
        assertEquals(0.1, scored.getJSONObject(0).getDouble("propensity"));
        JSONObject qLearning = recommender("ql_none", "QLearning", "");
        scored = scored(new RollingQLearning(mongoClient, empty).score(Document.parse(qLearning.toString()), request(), "ql_none", true));
        assertEquals(3, scored.length());
        assertEquals(0.1, scored.getJSONObject(0).getDouble("propensity"));
    }
}
