/*
 * Exercises the MongoDB worker classes against the test server: three customers are inserted, one
 * is updated, and the collection is then read back sorted, keyed by a field, as single documents
 * in two shapes and as a per-segment count. Several reads assert on values that only hold after
 * the update, so a lost write shows up downstream.
 */
package com.jalvelio.data.mongodb;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.jalvelio.MongoTestServer;
import com.jalvelio.utils.GlobalSettings;
import com.mongodb.client.MongoClient;
import com.mongodb.client.MongoCollection;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Updates;

import java.util.List;

import org.bson.Document;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class MongoDBWorkersTest {

	static ConnectionFactory connectionFactory;
	static MongoClient mongoClient;

	@BeforeAll
	static void start() throws Exception {
		MongoTestServer.start();
		// The connection factory takes its settings from a default GlobalSettings, and its one
		// client serves every read and write below.
		connectionFactory = new ConnectionFactory(new GlobalSettings());
		mongoClient = connectionFactory.getMongoClient();
	}

	@Test
	void readsUpdatesAndAggregatesDocuments() {
		MongoCollection<Document> coll = connectionFactory.connectMongoDB(mongoClient, "test_read", "budget");
		// Dropped first so a rerun against the same server still starts with exactly three
		// documents.
		coll.drop();
		MongoDBWorkerInsertUpdate insertUpdate = new MongoDBWorkerInsertUpdate();
		insertUpdate.insertOne(coll, new Document("customer", 1).append("segment", "gold").append("age", 42));
		insertUpdate.insertOne(coll, new Document("customer", 2).append("segment", "gold").append("age", 30));
		insertUpdate.insertOne(coll, new Document("customer", 3).append("segment", "blue").append("age", 25));
		assertEquals(1, insertUpdate.updateOne(coll, Updates.set("age", 31), Filters.eq("customer", 2)));

		JSONArray all = new MongoDBWorkerRead().getMongoDBfindSort(mongoClient, coll, "{}", "{}", "{customer:-1}", 0, 0).getJSONArray("data");
		assertEquals(3, all.getJSONObject(0).getInt("customer"));
		// Keyed by customer, the two gold rows come back under "1" and "2"; customer 2 reads 31,
		// the updated age, not 30.
		JSONObject keyed = MongoDBWorkerRead.getMongoDBfindSortWithKey(coll, "{segment:'gold'}", "{}", "{}", "customer", 0, 0).getJSONObject("data");
		assertEquals(31, keyed.getJSONObject("2").getInt("age"));
		assertEquals(2, keyed.length());

		JSONObject columns = MongoDBWorkerRead.getMongoDBfindOneMulti(coll, "{customer:1}", "segment,age", "c").getJSONArray("data").getJSONObject(0);
		// In "c" shape the document is split into parallel input and value arrays, so age's value
		// is found at age's index in input.
		assertEquals(42, columns.getJSONArray("value").get(columns.getJSONArray("input").toList().indexOf("age")));
		assertEquals("blue", MongoDBWorkerRead.getMongoDBfindOneMulti(coll, "{customer:3}", "{}", "r").getJSONArray("data").getJSONObject(0).getString("segment"));
		// A missing document: an empty data list (the lookup then falls back to its default) and an empty document.
		assertTrue(MongoDBWorkerRead.getMongoDBfindOneMulti(coll, "{customer:9}", "{}", "c").getJSONArray("data").isEmpty());
		assertTrue(MongoDBWorkerRead.getMongoDBfindOne(coll, "{customer:9}", "{}").isEmpty());

		Document segments = MongoDBWorkerRead.aggregateList(coll, "segment", "{}", 10, false);
		assertEquals(List.of("blue", "gold"), List.copyOf(segments.keySet()));
		assertEquals(2, segments.getInteger("gold"));
	}
}
