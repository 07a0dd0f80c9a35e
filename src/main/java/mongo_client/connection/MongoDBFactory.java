/*
 * Caches MongoDatabase handles per key object and returns collections from them. getCollection
 * goes through getDatabase, which reads the concurrent map without locking. Only on a miss does it
 * fall back to a synchronized method that checks again and stores the handle.
 */
package mongo_client.connection;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoDatabase;

import java.util.concurrent.ConcurrentHashMap;

@Singleton
public class MongoDBFactory<T extends MongoCollection> {

    @Inject
    MongoClient mongoClient;

    private final ConcurrentHashMap<T, MongoDatabase> databaseMap = new ConcurrentHashMap<>();

    /**
     * Reading the map again inside the lock means two threads that miss together still store a
     * single handle for the key.
     */
    private synchronized MongoDatabase instantiateReferenceToDB(T mongoCollection) {
        MongoDatabase mongoDatabase = databaseMap.get(mongoCollection);
        if (mongoDatabase == null) {
            String databaseName = mongoCollection.getDatabaseName();
            mongoDatabase = mongoClient.getDatabase(databaseName);
            databaseMap.put(mongoCollection, mongoDatabase);
            return mongoDatabase;
        }

        return mongoDatabase;
    }

    private MongoDatabase getDatabase(T mongoCollection) {
        MongoDatabase mongoDatabase = databaseMap.get(mongoCollection);
        if (mongoDatabase != null) {
            return mongoDatabase;
        }

        return instantiateReferenceToDB(mongoCollection);
    }

    public com.mongodb.client.MongoCollection getCollection(T mongoCollection) {
        // Only the database is cached; the collection handle is looked up by name on each call.
        return getDatabase(mongoCollection).getCollection(mongoCollection.getCollectionName());
    }
}
