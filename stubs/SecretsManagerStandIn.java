// A stand-in for AWS Secrets Manager, which can't be had here: it keeps secrets in memory and
// answers, over the service's JSON protocol, the five operations SecretsManagerApp calls.
// No credentials or signatures are checked. Start it with
// java -cp target/secrets-app.jar stubs/SecretsManagerStandIn.java [port]   (port 4566 by default)
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import software.amazon.awssdk.protocols.jsoncore.JsonNode;
import software.amazon.awssdk.protocols.jsoncore.JsonNodeParser;
import software.amazon.awssdk.protocols.jsoncore.JsonWriter;

public class SecretsManagerStandIn {

    // How many secrets one ListSecrets answer holds when the request sets no MaxResults
    private static final int PAGE_SIZE = 100;

    // Secret name to value, in the order the secrets were created
    private final Map<String, String> secrets = new LinkedHashMap<>();

    public static void main(String[] args) throws IOException {
        HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 4566);
        System.out.println("Secrets Manager stand-in at http://localhost:" + server.getAddress().getPort());
    }

    public static HttpServer start(int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new SecretsManagerStandIn()::handle);
        server.start();
        return server;
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        String target = String.valueOf(exchange.getRequestHeaders().getFirst("X-Amz-Target"));
        JsonNode request = JsonNodeParser.create().parse(exchange.getRequestBody());
        int status = 200;
        byte[] body;
        try {
            JsonWriter answer = JsonWriter.create().writeStartObject();
            operate(target.substring(target.indexOf('.') + 1), request, answer);
            body = answer.writeEndObject().getBytes();
        } catch (Failure e) {
            status = 400;
            body = JsonWriter.create().writeStartObject().writeFieldName("__type").writeValue(e.type)
                    .writeFieldName("message").writeValue(e.getMessage()).writeEndObject().getBytes();
        }
        exchange.getResponseHeaders().set("Content-Type", "application/x-amz-json-1.1");
        exchange.sendResponseHeaders(status, body.length);
        exchange.getResponseBody().write(body);
        exchange.close();
    }

    private void operate(String operation, JsonNode request, JsonWriter answer) {
        String name = field(request, operation.equals("CreateSecret") ? "Name" : "SecretId");
        switch (operation) {
            case "CreateSecret":
                if (name == null || !name.matches("[A-Za-z0-9/_+=.@-]{1,512}")) {
                    throw new Failure("InvalidParameterException", "Invalid name. Must be 1 to 512 characters of letters, digits and /_+=.@-");
                }
                if (secrets.containsKey(name)) {
                    throw new Failure("ResourceExistsException", "The secret " + name + " already exists.");
                }
                secrets.put(name, field(request, "SecretString"));
                break;
            case "UpdateSecret":
                secrets.put(existing(name), field(request, "SecretString"));
                break;
            case "DescribeSecret":
                existing(name);
                break;
            case "GetSecretValue":
                answer.writeFieldName("SecretString").writeValue(secrets.get(existing(name)));
                break;
            case "ListSecrets":
                // Pages of at most PAGE_SIZE names; NextToken is the index the next page starts at
                List<String> names = new ArrayList<>(secrets.keySet());
                String token = field(request, "NextToken");
                int from = token == null ? 0 : Integer.parseInt(token);
                // MaxResults is never read here, so every page holds up to PAGE_SIZE names; the
                // real service honours a MaxResults the request sets.
                int to = Math.min(from + PAGE_SIZE, names.size());
                answer.writeFieldName("SecretList").writeStartArray();
                for (String each : names.subList(from, to)) {
                    answer.writeStartObject().writeFieldName("Name").writeValue(each).writeEndObject();
                }
                answer.writeEndArray();
                if (to < names.size()) {
                    answer.writeFieldName("NextToken").writeValue(String.valueOf(to));
                }
                return;
            default:
                throw new Failure("UnknownOperationException", "Unknown operation " + operation);
        }
        // Each answer carries only the secret's Name, and ListSecrets entries carry only Name too,
        // whereas the real service also returns the secret's ARN.
        answer.writeFieldName("Name").writeValue(name);
    }

    private String existing(String name) {
        if (!secrets.containsKey(name)) {
            throw new Failure("ResourceNotFoundException", "Secrets Manager can't find the specified secret.");
        }
        return name;
    }

    private static String field(JsonNode request, String name) {
        return request.field(name).map(JsonNode::text).orElse(null);
    }

    private static class Failure extends RuntimeException {
        final String type;

        Failure(String type, String message) {
            super(message);
            this.type = type;
        }
    }
}
