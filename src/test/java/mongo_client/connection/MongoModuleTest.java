/*
 * Checks what a Guice injector built from MongoModule hands out: the MongoClient binding, a
 * collection factory whose type argument is an enum key, and a session factory. Each test looks
 * its objects up from the injector field. The collection test writes a document, so it needs a
 * server the client can reach.
 */
package mongo_client.connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.google.inject.Key;
import com.google.inject.TypeLiteral;
import com.mongodb.MongoClient;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.TransactionOptions;
import com.mongodb.WriteConcern;
import com.mongodb.client.ClientSession;

import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.bson.Document;
import org.junit.jupiter.api.Test;

public class MongoModuleTest {

    /** The tests' collection key: database "test", collection "items". */
    public enum TestCollection implements MongoCollection {
        /**
         * This is the only constant, so the key names one namespace. AbstractMongoDaoTest imports
         * this enum and reuses it.
         */
        ITEMS;

        public String getDatabaseName() { return "test"; }
        public String getCollectionName() { return "items"; }
    }

    /**
     * JUnit Jupiter makes a new test instance for each test method, so each test gets its own
     * injector.
     */
    private final Injector injector = Guice.createInjector(new MongoModule());

    @Test
    void oneSharedClient() {
        // Two lookups give the same object, which shows the client is bound as one instance within
        // this injector.
        assertSame(injector.getInstance(MongoClient.class), injector.getInstance(MongoClient.class));
    }

    @Test
    void collectionForKeyReadsBackWhatIsWritten() {
        MongoDBFactory<TestCollection> factory =
                injector.getInstance(Key.get(new TypeLiteral<MongoDBFactory<TestCollection>>() {}));
        com.mongodb.client.MongoCollection<Document> collection = factory.getCollection(TestCollection.ITEMS);
        // The full name is database and collection joined by a dot. This shows the factory takes
        // both names from the enum key.
        assertEquals("test.items", collection.getNamespace().getFullName());

        // A random _id keeps reruns clear of documents left by earlier runs, since this class
        // never empties the collection.
        String id = UUID.randomUUID().toString();
        collection.insertOne(new Document("_id", id));
        assertEquals(1, collection.countDocuments(new Document("_id", id)));
    }

    @Test
    void newSessionEachCallWithDefaultTransactionOptions() {
        MongoClientSessionFactory factory = injector.getInstance(MongoClientSessionFactory.class);
        // try-with-resources closes both sessions even when an assertion fails.
        try (ClientSession first = factory.getSession(); ClientSession second = factory.getSession()) {
            assertNotSame(first, second);
            // These are the defaults every new session carries: primary reads, local read concern,
            // majority writes and a 20-second commit limit.
            TransactionOptions options = first.getOptions().getDefaultTransactionOptions();
            assertEquals(ReadPreference.primary(), options.getReadPreference());
            assertEquals(ReadConcern.LOCAL, options.getReadConcern());
            assertEquals(WriteConcern.MAJORITY, options.getWriteConcern());
            assertEquals(20, options.getMaxCommitTime(TimeUnit.SECONDS));
        }
    }
}
