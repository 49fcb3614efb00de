/*
 * Builds one campaign whose corpora name seven recommenders, logs contacts and responses to
 * MongoDB, runs a single learning pass through ProductMaster, then checks the learned option
 * documents and what each rolling learner scores from them. The shared setup fixes the counts most
 * assertions depend on. The later tests build their own recommenders under their own uuids and log
 * under their own predictor names. The legacy test briefly rewrites the legacy properties file and
 * writes its original bytes back in a finally block.
 */
package com.jalvelio.runtime.continuous;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.MongoTestServer;
import com.jalvelio.algorithm.qlearn.QLearnSteps;
import com.jalvelio.data.mongodb.ConnectionFactory;
import com.jalvelio.plugin.reward.DefaultReward;
import com.jalvelio.runtime.CampaignContext;
import com.jalvelio.runtime.ProductMaster;
import com.jalvelio.utils.GlobalSettings;
import com.jalvelio.utils.PropertiesPathResolver;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * learningTrigger runs one learning pass per recommender of a campaign over the logged contacts and
 * responses of offers A (8 contacts, 6 responses), B (8, 1) and C (4, 0); the campaign's learners
 * then score with the learned state.
 */
class RollingLearnersTest {

    static final String CAMPAIGN = "learners";
    /**
     * Each row is a recommender uuid, its randomisation approach and its sub_approach; the uuid
     * also keys its three options in learners_options and its parameter document in
     * dynamic_engagement.
     */
    static final String[][] RECOMMENDERS = { { "ts", "binaryThompson", "" }, { "eg", "epsilonGreedy", "" },
            { "nb", "naiveBayes", "" }, { "la", "behaviorAlgos", "lossAversion" }, { "mf", "behaviorAlgos", "longTailBoostMF" },
            { "nw", "Network", "" }, { "ql", "QLearning", "" } };

    static MongoClient mongoClient;
    static ProductMaster productMaster;
    static CampaignContext context;

    /**
     * The order matters: contacts and recommenders must be stored before createCampaign and
     * triggerLearning, which learn from them.
     */
    @BeforeAll
    static void learnFromLoggedContactsAndResponses() throws Exception {
        MongoTestServer.start();
        mongoClient = new ConnectionFactory(new GlobalSettings()).getMongoClient();
        log(CAMPAIGN, "A", 8, 6);
        log(CAMPAIGN, "B", 8, 1);
        log(CAMPAIGN, "C", 4, 0);
        // Five contacts for A under another predictor name, in the same logging collections as the
        // campaign; A's beta of 3 for the campaign only holds if learning keeps to its own
        // predictor's contacts, and corpusWithoutResponses learns from these five.
        log("learners_no_responses", "A", 5, 0);
        // One options corpus shared by all recommenders, then one dynamic_engagement corpus per
        // recommender appended with a leading comma, so settings can wrap the whole string in
        // brackets as a JSON array.
        String corpora = "{\"type\":\"dynamic_engagement_options\",\"db\":\"ecosystem_meta\",\"table\":\"learners_options\"}";
        for (String[] recommender : RECOMMENDERS) {
            recommender(recommender[0], recommender[1], recommender[2]);
            corpora += ",{\"type\":\"dynamic_engagement\",\"uuid\":\"" + recommender[0] + "\",\"db\":\"ecosystem_meta\",\"table\":\"dynamic_engagement\"}";
        }
        productMaster = new ProductMaster();
        productMaster.createCampaign(CAMPAIGN, settings(CAMPAIGN, corpora));
        context = productMaster.getCampaignContext(CAMPAIGN);
        JSONObject learning = new JSONObject(productMaster.triggerLearning(null, new JSONObject().put("campaign", CAMPAIGN).toString()));
        // One execution covers all seven recommenders of the campaign.
        assertEquals(1, learning.getInt("execution_count"));
    }

    @AfterAll
    static void deleteCampaign() {
        productMaster.deleteCampaign(CAMPAIGN);
    }

    static String settings(String predictor, String corpora) {
        // The predictor name here is the value log() writes as predictor into each contact and
        // response, which ties a learner built on these settings to those rows.
        return "mongo.connect=mongodb://localhost:27017\npredictor.name=" + predictor
                + "\nlogging.database=logging\nlogging.collection=learners_log\nlogging.collection.response=learners_response"
                + "\npredictor.corpora=[" + corpora + "]\n";
    }

    /**
     * Customers are c0 up to c(contacts - 1) and only the first responses of them accept, so
     * log(p, "B", 8, 1) gives eight contacts with only c0 answering; the same customer names recur
     * across offers.
     */
    static void log(String predictor, String offer, int contacts, int responses) {
        for (int i = 0; i < contacts; i++) {
            log(predictor, "c" + i, offer, new Date(), i < responses);
        }
    }

    /** One contact logged at date_log, with its response a second later when accepted. */
    static void log(String predictor, String customer, String offer, Date date, boolean accepted) {
        // Contact and response share this uuid, which links a response to its contact; the
        // response also embeds the whole contact as response_log.
        String uuid = UUID.randomUUID().toString();
        Document contact = new Document("uuid", uuid).append("predictor", predictor).append("date_log", date)
                .append("params", new Document("value", customer)).append("final_result", List.of(new Document("result",
                        new Document("offer_name", offer).append("offer", offer).append("uuid", uuid))));
        mongoClient.getDatabase("logging").getCollection("learners_log").insertOne(contact);
        if (accepted) {
            mongoClient.getDatabase("logging").getCollection("learners_response").insertOne(new Document("uuid", uuid)
                    .append("predictor", predictor).append("date_log", new Date(date.getTime() + 1000)).append("response_log", contact)
                    .append("response", new Document("offers_accepted", List.of(new Document("offer_name", offer).append("offer", offer)))));
        }
    }

    /** Stores a recommender and its options A, B, C; returns its parameter document. */
    static Document recommender(String uuid, String approach, String subApproach) {
        Document paramDoc = new Document("uuid", uuid).append("name", uuid)
                .append("randomisation", new Document("approach", approach).append("sub_approach", subApproach))
                .append("contextual_variables", new Document("tracking_key", "").append("offer_key", "offer")
                        .append("contextual_variable_one_name", "").append("contextual_variable_two_name", ""));
        mongoClient.getDatabase("ecosystem_meta").getCollection("dynamic_engagement").insertOne(paramDoc);
        // Every option starts from alpha 1, beta 1, propensity 0.1 and arm_reward 0.1, the priors
        // the learned values in the tests are measured against.
        for (String offer : new String[] { "A", "B", "C" }) {
            options().insertOne(new Document("uuid", uuid).append("optionKey", offer).append("option", offer)
                    .append("contextual_variable_one", "").append("contextual_variable_two", "").append("customer", "")
                    .append("alpha", 1.0).append("beta", 1.0).append("propensity", 0.1).append("weighting", 1.0)
                    .append("arm_reward", 0.1));
        }
        // The round trip through JSON hands back a separate copy, so a caller can change it, as
        // qLearningFromTheLogFindsTheLoggedStates does, without touching the stored parameter
        // document.
        return Document.parse(paramDoc.toJson());
    }

    static MongoCollection<Document> options() {
        return mongoClient.getDatabase("ecosystem_meta").getCollection("learners_options");
    }

    static Document option(String uuid, String offer) {
        return options().find(new Document("uuid", uuid).append("optionKey", offer)).first();
    }

    static Document paramDoc(String uuid) {
        return mongoClient.getDatabase("ecosystem_meta").getCollection("dynamic_engagement").find(new Document("uuid", uuid)).first();
    }

    static JSONObject request(String approach) {
        // Three results are asked for, so with options A, B and C every option comes back scored.
        return new JSONObject().put("in_params", new JSONObject()).put("customer", "c1").put("resultcount", 3).put("approach", approach);
    }

    static JSONArray scored(JSONObject paramsCorpora) {
        return paramsCorpora.getJSONObject("dynamic_engagement_options").getJSONArray("data");
    }

    @Test
    void thompsonAndEpsilonGreedyLearnThroughEcosystemRewards() {
        // A had 8 contacts and 6 responses: alpha is 1 + 6 = 7 and beta is 1 + 2 = 3 for the two
        // left unanswered.
        assertEquals(7.0, option("ts", "A").getDouble("alpha"));
        assertEquals(3.0, option("ts", "A").getDouble("beta"));
        JSONArray scored = scored(context.getRollingEcosystemRewards().score(paramDoc("ts"), request("binaryThompson"), "ts", true));
        assertEquals(3, scored.length());
        for (int i = 0; i < scored.length(); i++) {
            JSONObject o = scored.getJSONObject(i);
            assertEquals(option("ts", o.getString("optionKey")).getDouble("alpha"), o.getDouble("alpha"));
        }

        // 6 accepted out of 8 contacts gives A the propensity 0.75; A is marked epsilon_nominated
        // while B, at 1 of 8, is not.
        assertEquals(0.75, option("eg", "A").getDouble("propensity"));
        assertEquals(1, option("eg", "A").getInteger("epsilon_nominated"));
        assertEquals(0, option("eg", "B").getInteger("epsilon_nominated"));
    }

    /**
     * Matches the score signature of each rolling learner, so their method references can share
     * learnedAndScores.
     */
    interface Learner {
        JSONObject score(Document docParams, JSONObject params, String uuid, boolean update);
    }

    /** The options store holds the learned propensity and posterior; scoring ranks with the learned model. */
    static void learnedAndScores(String uuid, Learner learner) {
        assertTrue(option(uuid, "A").getDouble("propensity") > option(uuid, "B").getDouble("propensity"), uuid);
        assertEquals(7.0, option(uuid, "A").getDouble("alpha"), uuid);
        // Scored with update false and an empty approach; A must still rank first from the learned
        // state alone.
        JSONArray scored = scored(learner.score(paramDoc(uuid), request(""), uuid, false));
        assertEquals("A", scored.getJSONObject(0).getString("optionKey"), uuid);
    }

    @Test
    void naiveBayesBehaviorAndNetworkLearnAndScore() {
        learnedAndScores("nb", context.getRollingNaiveBayes()::score);
        learnedAndScores("la", context.getRollingBehavior()::score);
        learnedAndScores("mf", context.getRollingBehavior()::score);
        learnedAndScores("nw", context.getRollingNetwork()::score);
        // an offer never taken gets no network share, and the loss-aversion sigmoid scores it well under one half
        assertEquals(0.0, option("nw", "C").getDouble("propensity"));
        assertTrue(option("la", "C").getDouble("propensity") < 0.2);
    }

    @Test
    void qLearningLearnsAndScores() throws InterruptedException {
        // the options are written asynchronously
        for (int i = 0; i < 50 && option("ql", "A").getDouble("alpha") != 7.0; i++) {
            // Polls up to 50 times at 100 ms, about five seconds, until A's alpha reaches 7.0; the
            // assertion below then fails if it never did.
            Thread.sleep(100);
        }
        assertEquals(7.0, option("ql", "A").getDouble("alpha"));
        // A, accepted 6 of 8 times, must end with a higher arm_reward than B at 1 of 8.
        assertTrue(option("ql", "A").getDouble("arm_reward") > option("ql", "B").getDouble("arm_reward"));
        JSONArray scored = scored(context.getRollingQLearning().score(paramDoc("ql"), request("QLearning"), "ql", true));
        assertEquals("A", scored.getJSONObject(0).getString("optionKey"));
    }

    @Test
    void qLearningDiscountsTheNextState() throws Exception {
        // newest first: A, unanswered in state no_B, led to state no_A, where C was accepted
        JSONArray history = new JSONArray()
                .put(new JSONObject().put("offer", "C").put("response", 1).put("state", "no_A").put("offer_date", "d2"))
                .put(new JSONObject().put("offer", "A").put("response", 0).put("state", "no_B").put("offer_date", "d1"));
        // Worked value: 0.25 * 0.75 * 0.25 = 0.046875; A's own response is 0, so all of it comes
        // from the discounted Q of the state no_A that A led to.
        List<List<Object>> q = new QLearnSteps(DefaultReward.class.getMethod("reward", JSONObject.class))
                .train(List.of("A", "C"), List.of("0", "0"), 1, null, null, history, "no_B");
        // Q(no_A,C) = 0.25 * 1; Q(no_B,A) = 0.25 * (0 + 0.75 * Q(no_A,C))
        assertEquals(0.25 * 0.75 * 0.25, (double) q.get(0).get(4));
    }

    @Test
    void qLearningFromTheLogFindsTheLoggedStates() throws Exception {
        // c1 was offered B, B, A (not accepted), B, B: its state now, its last two contacts and accepted
        // offer "yes_Byes_BB", is the state A was offered in, so A leads; without the logged states B would
        String offers = "BBABB";
        // Contacts start an hour back and are ten seconds apart, so their dates keep the order of
        // the string BBABB; only the B contacts are accepted.
        long start = System.currentTimeMillis() - 3600000;
        for (int i = 0; i < offers.length(); i++) {
            log("learners_qlog", "c1", offers.substring(i, i + 1), new Date(start + i * 10000), offers.charAt(i) == 'B');
        }
        Document qLearning = recommender("ql_log", "QLearning", "");
        // Set only on the returned copy, which goes straight to score; the stored parameter
        // document keeps no training_data_source.
        qLearning.get("randomisation", Document.class).append("training_data_source", "logging");
        GlobalSettings settings = new GlobalSettings(settings("learners_qlog", "{\"type\":\"dynamic_engagement_options\",\"db\":\"ecosystem_meta\",\"table\":\"learners_options\"}"), true);
        // This RollingQLearning is built directly on settings for the learners_qlog predictor.
        JSONArray scored = scored(new RollingQLearning(mongoClient, settings).score(qLearning, request("QLearning"), "ql_log", false));
        assertEquals("A", scored.getJSONObject(0).getString("optionKey"));
    }

    @Test
    void legacyLearningRaisesTheAcceptedOffersAlpha() throws Exception {
        // Four contacts of A, three accepted: the expected alpha is 1 + 3 = 4 and beta 1 + 1 = 2,
        // while B, never logged for this predictor, keeps alpha 1.
        log("learners_legacy", "A", 4, 3);
        recommender("legacy", "binaryThompson", "");
        // Unit rewards and a decay_gamma of 1, so the expected alpha and beta are plain counts of
        // accepted and unanswered contacts.
        mongoClient.getDatabase("ecosystem_meta").getCollection("dynamic_engagement").updateOne(new Document("uuid", "legacy"),
                Document.parse("{$set:{'randomisation.success_reward':1,'randomisation.fail_reward':1,'randomisation.calendar':'none',"
                        + "'randomisation.processing_window':0,'randomisation.processing_count':0,'randomisation.decay_gamma':1,'randomisation.interaction_count':0}}"));
        // alpha_zero and beta_zero of 1.0 are the priors the legacy counts are added to.
        options().updateMany(new Document("uuid", "legacy"), Document.parse("{$set:{alpha_zero:1.0,beta_zero:1.0}}"));
        // without a campaign, learningTrigger learns for ecosystem.properties, which is put back as it was
        Path legacy = Paths.get(PropertiesPathResolver.getLegacyPropertiesFilePath());
        // The file is kept as bytes and written back in finally, so the settings appended for this
        // test do not outlive it even when triggerLearning throws.
        byte[] original = Files.readAllBytes(legacy);
        try {
            Files.writeString(legacy, new String(original) + "\n" + settings("learners_legacy", "{\"type\":\"dynamic_engagement_options\",\"db\":\"ecosystem_meta\",\"table\":\"learners_options\"},"
                    + "{\"type\":\"dynamic_engagement\",\"uuid\":\"legacy\",\"db\":\"ecosystem_meta\",\"table\":\"dynamic_engagement\"}"));
            // With "{}" no campaign is named; the reply must carry a message field.
            assertTrue(new JSONObject(productMaster.triggerLearning(null, "{}")).has("message"));
        } finally {
            Files.write(legacy, original);
        }
        assertEquals(4.0, option("legacy", "A").getDouble("alpha"));
        assertEquals(2.0, option("legacy", "A").getDouble("beta"));
        assertEquals(1.0, option("legacy", "B").getDouble("alpha"));
    }

    @Test
    void corpusWithoutResponses() throws Exception {
        // contacts but no responses yet: the prior alpha stays, each contact counts as a failure
        String corpora = "{\"type\":\"dynamic_engagement_options\",\"db\":\"ecosystem_meta\",\"table\":\"learners_options\"}";
        Document thompson = recommender("ts_none", "binaryThompson", "");
        // Setup logged five unanswered contacts of A for learners_no_responses, so beta becomes 1
        // + 5 = 6.
        new RollingEcosystemRewards(mongoClient, new GlobalSettings(settings("learners_no_responses", corpora), true))
                .process(new JSONObject(thompson.toJson()));
        assertEquals(1.0, option("ts_none", "A").getDouble("alpha"));
        assertEquals(6.0, option("ts_none", "A").getDouble("beta"));

        // nothing logged: nothing is learned or written, options keep their configured propensity
        GlobalSettings empty = new GlobalSettings(settings("learners_empty", corpora), true);
        Document naiveBayes = recommender("nb_none", "naiveBayes", "");
        RollingNaiveBayes rollingNaiveBayes = new RollingNaiveBayes(mongoClient, empty);
        rollingNaiveBayes.process(new JSONObject(naiveBayes.toJson()));
        assertEquals(0.1, option("nb_none", "A").getDouble("arm_reward"));
        JSONArray scored = scored(rollingNaiveBayes.score(naiveBayes, request(""), "nb_none", false));
        assertEquals(0.1, scored.getJSONObject(0).getDouble("propensity"));
        Document qLearning = recommender("ql_none", "QLearning", "");
        // Q-learning with nothing logged for learners_empty still returns all three options, the
        // first at the configured propensity of 0.1.
        scored = scored(new RollingQLearning(mongoClient, empty).score(qLearning, request("QLearning"), "ql_none", true));
        assertEquals(3, scored.length());
        assertEquals(0.1, scored.getJSONObject(0).getDouble("propensity"));
    }
}
