/*
 * Guice module that binds MongoClient to MongoClientProvider, so every injected client comes from
 * that provider's shared instance.
 */
package mongo_client.connection;

import com.google.inject.AbstractModule;
import com.mongodb.MongoClient;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MongoModule extends AbstractModule {

    private final Logger logger = LoggerFactory.getLogger(this.getClass().getName());

    @Override
    protected void configure() {
        logger.info("[MongoModule] MongoClient Configuration started...");
        logger.debug("[MongoModule] Make sure you have provided 'apps.db.mongo.url' in configuration.");

        // The provider reads 'apps.db.mongo.url', so that setting must exist before the first
        // client is injected.
        bind(MongoClient.class).toProvider(MongoClientProvider.class);

        logger.debug("[MongoModule] Provided the MongoClient object.");
    }
}
