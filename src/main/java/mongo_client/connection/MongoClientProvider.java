/*
 * Lazily creates one MongoClient per JVM from the configured URI and returns it from get(). The
 * client sits in a static volatile field and is built under a class-level lock after a second null
 * check. As a result, concurrent first calls build it only once, and later calls skip the lock.
 */
package mongo_client.connection;

import com.google.inject.Provider;
import com.google.inject.Singleton;
import com.mongodb.MongoClient;
import com.mongodb.MongoClientOptions;
import com.mongodb.MongoClientURI;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Configurations;

/**
 * <p>
 *      This class is used to provide {@code MongoClient} object
 * </p>
 *
 */
@Singleton
public class MongoClientProvider implements Provider<MongoClient> {
    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    /**
     * Both timeouts are in milliseconds: 20 * 1000 gives 20000, which is twenty seconds.
     */
    private final int CONNECTION_TIME_OUT = 20 * 1000;
    private final int SERVER_SELECTION_TIME_OUT = 20 * 1000;
    protected String mongoServerURI = Configurations.getString("apps.db.mongo.url");
    private static volatile MongoClient mongoClient;

    @Override
    public MongoClient get() {
        if (mongoClient == null) {
            synchronized (MongoClientProvider.class) {
                if (mongoClient == null) {
                    logger.debug("[MongoDB] Establishing client session ...");
                    try {
                        MongoClientOptions.Builder builder = MongoClientOptions.builder()
                                .connectTimeout(CONNECTION_TIME_OUT)
                                .serverSelectionTimeout(SERVER_SELECTION_TIME_OUT);
                        mongoClient = new MongoClient(new MongoClientURI(mongoServerURI, builder));
                    } catch(Exception e) {
                        logger.error("[MongoDB] Connection error : ", e);
                        // If building the client throws, the field stays null, so the next get()
                        // call tries to connect again.
                        throw e;
                    }
                    logger.info("[MongoDB] Instantiated mongoClient connection.");
                }
            }
        }

        return mongoClient;
    }
}
