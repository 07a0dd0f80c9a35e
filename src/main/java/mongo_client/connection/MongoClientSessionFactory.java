/*
 * Starts client sessions on the injected MongoClient. Their default transaction options read from
 * the primary with local read concern, write with majority acknowledgement and cap commit time at
 * 20 seconds. Callers own each returned session and must close it.
 */
package mongo_client.connection;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.mongodb.ClientSessionOptions;
import com.mongodb.MongoClient;
import com.mongodb.ReadConcern;
import com.mongodb.ReadPreference;
import com.mongodb.TransactionOptions;
import com.mongodb.WriteConcern;
import com.mongodb.client.ClientSession;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Singleton
public class MongoClientSessionFactory {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    private static final long MAX_COMMIT_TIME_IN_SECONDS = 20;

    @Inject
    private MongoClient mongoClient;

    /**
     * Built anew on every call; a transaction started on the session without its own options uses
     * these.
     */
    private TransactionOptions getTransactionOptions() {
        return TransactionOptions.builder()
                .readPreference(ReadPreference.primary())
                .readConcern(ReadConcern.LOCAL)
                .writeConcern(WriteConcern.MAJORITY)
                .maxCommitTime(MAX_COMMIT_TIME_IN_SECONDS, TimeUnit.SECONDS)
                .build();
    }

    public ClientSession getSession() {
        ClientSessionOptions options = ClientSessionOptions.builder()
                .defaultTransactionOptions(getTransactionOptions())
                .build();

        return mongoClient.startSession(options);
    }
}
