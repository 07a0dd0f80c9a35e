/*
 * Exercises atomicActionWithRetryInSession. The lambda's value is returned, and a duplicate-key
 * MongoBulkWriteException reruns the action up to the retry count plus one times. Any other
 * exception is rethrown after one run. Before each test the items collection holds only the
 * document with _id "stored", which the duplicate-key cases collide with. The runs counter records
 * how often an action body ran.
 */
package mongo_client.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.inject.Guice;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.client.MongoCollection;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import mongo_client.connection.MongoModule;
import mongo_client.connection.MongoModuleTest.TestCollection;

import org.bson.Document;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class AbstractMongoDaoTest {

    /**
     * An empty subclass is enough for Guice to build a concrete DAO keyed by TestCollection.
     */
    static class TestDao extends AbstractMongoDao<TestCollection> {
    }

    private final TestDao dao = Guice.createInjector(new MongoModule()).getInstance(TestDao.class);
    private final AtomicInteger runs = new AtomicInteger();
    private MongoCollection<Document> items;

    @BeforeEach
    void emptyCollection() {
        // Reads the factory field directly, which works because this test shares the DAO's
        // package.
        items = dao.mongoDBFactory.getCollection(TestCollection.ITEMS);
        // Dropping first makes each test independent of earlier inserts. The seeded document is
        // the duplicate-key target.
        items.drop();
        items.insertOne(new Document("_id", "stored"));
    }

    @Test
    void commitsAndReturnsResult() {
        // A retry count of 0 still runs the action once.
        String result = dao.atomicActionWithRetryInSession(0, session -> {
            items.insertOne(session, new Document("_id", "new"));
            return "done";
        });
        assertEquals("done", result);
        assertEquals(1, items.countDocuments(new Document("_id", "new")));
    }

    @Test
    void retriesOnDuplicateKey() {
        String result = dao.atomicActionWithRetryInSession(2, session -> {
            // The first run inserts the stored _id and fails. The second run picks a new id,
            // giving two runs and the result "second".
            String id = runs.incrementAndGet() == 1 ? "stored" : "second";
            // insertMany reports a duplicate as MongoBulkWriteException, the type this test
            // expects to trigger a rerun.
            items.insertMany(session, List.of(new Document("_id", id)));
            return id;
        });
        assertEquals("second", result);
        assertEquals(2, runs.get());

        // Reset so the second case counts from zero.
        runs.set(0);
        assertThrows(MongoBulkWriteException.class, () -> dao.atomicActionWithRetryInSession(2, session -> {
            runs.incrementAndGet();
            items.insertMany(session, List.of(new Document("_id", "stored")));
            return null;
        }));
        // A retry count of 2 gives three runs in all: the first run plus two retries, each failing
        // on "stored".
        assertEquals(3, runs.get());
    }

    @Test
    void otherFailureRunsOnceAndIsRethrown() {
        IllegalStateException failure = new IllegalStateException("other");
        // assertSame shows the same exception object is rethrown, not wrapped.
        assertSame(failure, assertThrows(IllegalStateException.class, () -> dao.atomicActionWithRetryInSession(2, session -> {
            runs.incrementAndGet();
            throw failure;
        })));
        // Exactly one run shows that this failure is not retried.
        assertEquals(1, runs.get());
    }
}
