/*
 * A DAO runnable from the command line, built on AbstractMongoDao. main takes the DAO from a
 * MongoModule injector, saves the arguments through the inherited retrying transaction helper,
 * then lists the collection and closes the shared client.
 */
package mongo_client.example;

import com.google.inject.Guice;
import com.google.inject.Injector;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.MongoClient;
import com.mongodb.client.MongoCollection;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import mongo_client.connection.MongoModule;
import mongo_client.util.AbstractMongoDao;

import org.bson.Document;

/**
 * Saves the names given as arguments, one document each with the name as _id, in one transaction,
 * then prints every name stored.
 */
public class NamesExample extends AbstractMongoDao<NamesExample.Names> {

    public enum Names implements mongo_client.connection.MongoCollection {
        NAMES;

        public String getDatabaseName() { return "example"; }
        public String getCollectionName() { return "names"; }
    }

    /**
     * Fetched from the inherited factory on each call rather than stored in a field.
     */
    private MongoCollection<Document> collection() {
        return mongoDBFactory.getCollection(Names.NAMES);
    }

    /**
     * The document list is built once, outside the lambda, so a retried attempt inserts the same
     * documents again. The result is the number of documents, which equals names.size().
     */
    public int save(List<String> names) {
        List<Document> documents = new ArrayList<>();
        names.forEach(name -> documents.add(new Document("_id", name)));
        // With a retry count of 2, a failing attempt can run three times before the exception
        // escapes, as AbstractMongoDaoTest shows.
        return atomicActionWithRetryInSession(2, session -> {
            collection().insertMany(session, documents);
            return documents.size();
        });
    }

    public static void main(String[] args) {
        Injector injector = Guice.createInjector(new MongoModule());
        NamesExample dao = injector.getInstance(NamesExample.class);
        try {
            System.out.println("saved " + dao.save(Arrays.asList(args)));
        } catch (MongoBulkWriteException e) {
            System.out.println(e.getMessage());
        }
        // find() is given no session, so it reads outside any transaction.
        for (Document document : dao.collection().find()) {
            System.out.println(document.get("_id"));
        }
        // The client is the single instance bound in this injector, so closing it ends the
        // connections the DAO used.
        injector.getInstance(MongoClient.class).close();
    }
}
