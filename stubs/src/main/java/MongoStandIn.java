/*
 * Stand-in for the MongoDB server, for tests and tries on this machine only: not a MongoDB server.
 * It is mongo-java-server's in-memory backend, plus what the driver needs for sessions: the hello
 * reply names a session timeout, and commitTransaction and abortTransaction answer ok. Writes apply
 * at once and an abort rolls nothing back.
 */
import de.bwaldvogel.mongo.MongoServer;
import de.bwaldvogel.mongo.backend.memory.MemoryBackend;
import de.bwaldvogel.mongo.bson.Document;

import io.netty.channel.Channel;

public class MongoStandIn extends MemoryBackend {

    @Override
    public Document handleCommand(Channel channel, String databaseName, String command, Document query) {
        switch (command.toLowerCase()) {
            case "committransaction":
            case "aborttransaction":
                return new Document("ok", 1.0);
            case "ismaster":
            case "hello":
                Document reply = super.handleCommand(channel, databaseName, command, query);
                reply.put("logicalSessionTimeoutMinutes", 30);
                return reply;
            default:
                return super.handleCommand(channel, databaseName, command, query);
        }
    }

    public static void main(String[] args) {
        new MongoServer(new MongoStandIn()).bind("127.0.0.1", 27017);
    }
}
