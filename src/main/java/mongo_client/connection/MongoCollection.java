package mongo_client.connection;

/**
 * Instances are used as map keys, so equals and hashCode decide which keys share a cached
 * database.
 */
public interface MongoCollection {
    public String getDatabaseName();
    public String getCollectionName();
}
