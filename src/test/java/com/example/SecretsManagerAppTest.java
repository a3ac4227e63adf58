package com.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import software.amazon.awssdk.auth.credentials.AwsBasicCredentials;
import software.amazon.awssdk.auth.credentials.StaticCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.CreateSecretRequest;
import stubs.SecretsManagerStandIn;

class SecretsManagerAppTest {

    private static HttpServer standIn;

    @BeforeAll
    static void startStandIn() throws Exception {
        // Port 0 lets the operating system choose a free port; run and the client below read the
        // real port back from getAddress().
        standIn = SecretsManagerStandIn.start(0);
    }

    @AfterAll
    static void stopStandIn() {
        standIn.stop(0);
    }

    @Test
    void storesNewSecretAndLogsOnlyItsLength() throws Exception {
        // "hunter2!" is 8 characters, which is where the expected "(8 characters)" comes from; the
        // last assertion checks that the value itself is never printed.
        String output = run(0, "store-me", "hunter2!", "us-east-1");
        assertTrue(output.contains("Creating new secret..."), output);
        assertTrue(output.contains("Secret stored successfully."), output);
        assertTrue(output.contains("Retrieved Secret (8 characters)."), output);
        assertTrue(output.contains("Secret Name: store-me"), output);
        assertFalse(output.contains("hunter2!"), output);
    }

    @Test
    void updatesExistingSecret() throws Exception {
        run(0, "update-me", "old", "us-east-1");
        // The first run created update-me, so this second run takes the update path; "newer value"
        // is 11 characters, counting the space.
        String output = run(0, "update-me", "newer value", "us-east-1");
        assertTrue(output.contains("Secret already exists. Updating..."), output);
        assertTrue(output.contains("Secret updated successfully."), output);
        assertTrue(output.contains("Retrieved Secret (11 characters)."), output);
    }

    @Test
    void listsEverySecret() throws Exception {
        run(0, "list-first", "a", "eu-west-1");
        // Fill the stand-in's first page of 100, so list-second lies on a later page
        try (SecretsManagerClient client = SecretsManagerClient.builder().region(Region.EU_WEST_1)
                .endpointOverride(URI.create("http://localhost:" + standIn.getAddress().getPort()))
                .credentialsProvider(StaticCredentialsProvider.create(AwsBasicCredentials.create("test", "test")))
                .build()) {
            for (int i = 0; i < 100; i++) {
                client.createSecret(CreateSecretRequest.builder().name("filler-" + i).secretString("x").build());
            }
        }
        String output = run(0, "list-second", "b", "eu-west-1");
        assertTrue(output.contains("Secret Name: list-first"), output);
        assertTrue(output.contains("Secret Name: list-second"), output);
    }

    @Test
    void rejectsBadArguments() throws Exception {
        assertTrue(run(1, "only", "two").contains("Usage: java -jar secrets-app.jar <SecretName> <SecretValue> <Region>"));
        // A name made only of spaces is expected to count as empty and end with exit code 1.
        assertTrue(run(1, "  ", "value", "us-east-1").contains("Error: Secret name cannot be empty."));
        assertTrue(run(1, "name", "value", " ").contains("Error: Invalid region:"));
    }

    @Test
    void logsServiceErrorsAndGoesOn() throws Exception {
        String output = run(0, "bad name", "value", "us-east-1");
        assertTrue(output.contains("Error storing secret: Invalid name."), output);
        assertTrue(output.contains("Error retrieving secret:"), output);
        assertTrue(output.contains("--- Listing All Secrets ---"), output);
    }

    private static String run(int expectedExit, String... args) throws Exception {
        // Uses the running JVM's java binary and class path, so the child process sees the same
        // compiled classes and SDK.
        List<String> command = new ArrayList<>(List.of(
                System.getProperty("java.home") + File.separator + "bin" + File.separator + "java",
                "-cp", System.getProperty("java.class.path"), SecretsManagerApp.class.getName()));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        builder.environment().put("AWS_ENDPOINT_URL", "http://localhost:" + standIn.getAddress().getPort());
        builder.environment().put("AWS_ACCESS_KEY_ID", "test");
        builder.environment().put("AWS_SECRET_ACCESS_KEY", "test");
        Process process = builder.start();
        // Reading all output before waitFor keeps the child from blocking on a full pipe.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        // On an exit-code mismatch, the captured output becomes the failure message.
        assertEquals(expectedExit, process.waitFor(), output);
        return output;
    }
}
