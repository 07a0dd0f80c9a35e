/*
 * Base for data access classes that run a function inside a MongoDB transaction and retry on
 * duplicate key bulk write failures. The protected entry point opens one session, hands it to a
 * recursive worker and closes it in a finally block. All attempts therefore share that session,
 * and it is closed on success or failure.
 */
package mongo_client.util;

import com.google.inject.Inject;
import com.mongodb.ErrorCategory;
import com.mongodb.Function;
import com.mongodb.MongoBulkWriteException;
import com.mongodb.client.ClientSession;

import mongo_client.connection.MongoClientSessionFactory;
import mongo_client.connection.MongoCollection;
import mongo_client.connection.MongoDBFactory;

public abstract class AbstractMongoDao<T extends MongoCollection> {

    @Inject
    MongoClientSessionFactory sessionFactory;
    
    @Inject
    protected MongoDBFactory<T> mongoDBFactory;

    protected <R> R atomicActionWithRetryInSession(int retries,
                                                   Function<ClientSession, R> function) {
    	ClientSession session = sessionFactory.getSession();
        try {
            return atomicActionWithRetryInSession(session, retries, function);
        } finally {
            session.close();
        }
    }

    private <R> R atomicActionWithRetryInSession(final ClientSession session,
                                                 final int retries,
                                                 final Function<ClientSession, R> function) {
        try {
            session.startTransaction();
            // The function may run several times, so its writes must be repeatable in a fresh
            // transaction.
            R result = function.apply(session);
            session.commitTransaction();
            return result;
        } catch (MongoBulkWriteException e) {
            session.abortTransaction();
            // Retry only when every write error is a duplicate key error
            if (e.getWriteErrors().stream()
                    .noneMatch(we -> we.getCategory() != ErrorCategory.DUPLICATE_KEY) && retries > 0) {
                // Each retry lowers the count by one, so retries 2 allows at most three attempts;
                // an empty write error list also counts as all duplicates.
                return atomicActionWithRetryInSession(session, retries - 1, function);
            } else {
                throw e;
            }
        } catch (Exception e) {
            // A failed commit leaves no transaction to abort
            if (session.hasActiveTransaction()) {
                session.abortTransaction();
            }
            throw e;
        }
    }

}
