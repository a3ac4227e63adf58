/*
 * Stores a secret in AWS Secrets Manager under a name given on the command line, then reads it
 * back and lists every secret name. `main` checks the three arguments, sets the SDK loggers to
 * INFO and builds one client, which every helper reuses. The client is closed when the
 * try-with-resources block ends. Before writing, `main` probes for the secret, because creating a
 * secret and updating one are separate service calls. Each helper catches
 * `SecretsManagerException` and logs the service message, so a failed step does not stop the steps
 * after it.
 */
package com.example;

import ch.qos.logback.classic.Level;
import ch.qos.logback.classic.LoggerContext;

import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import software.amazon.awssdk.auth.credentials.DefaultCredentialsProvider;
import software.amazon.awssdk.regions.Region;
import software.amazon.awssdk.services.secretsmanager.SecretsManagerClient;
import software.amazon.awssdk.services.secretsmanager.model.CreateSecretRequest;
import software.amazon.awssdk.services.secretsmanager.model.DescribeSecretRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueRequest;
import software.amazon.awssdk.services.secretsmanager.model.GetSecretValueResponse;
import software.amazon.awssdk.services.secretsmanager.model.ListSecretsRequest;
import software.amazon.awssdk.services.secretsmanager.model.ResourceNotFoundException;
import software.amazon.awssdk.services.secretsmanager.model.SecretListEntry;
import software.amazon.awssdk.services.secretsmanager.model.SecretsManagerException;
import software.amazon.awssdk.services.secretsmanager.model.UpdateSecretRequest;

public class SecretsManagerApp {

    private static final Logger logger = LoggerFactory.getLogger(SecretsManagerApp.class);

    public static void main(String[] args) {

        // The cast requires Logback to be the SLF4J backend; with any other backend it throws
        // `ClassCastException` before the arguments are checked.
        LoggerContext loggerContext = (LoggerContext) LoggerFactory.getILoggerFactory();
        // Only SDK classes and their children get the INFO level; the real root level is untouched.
        ch.qos.logback.classic.Logger sdkLogger = loggerContext.getLogger("software.amazon.awssdk");
        sdkLogger.setLevel(Level.INFO);

        // Validate command-line input
        if (args.length < 3) {
            System.out.println("Usage: java -jar secrets-app.jar <SecretName> <SecretValue> <Region>");
            // Exiting here means the indexing below always sees at least three elements; any extra
            // arguments are ignored.
            System.exit(1);
        }

        String secretName = args[0];
        String secretValue = args[1];
        String regionName = args[2];

        // Only the name is checked for blanks, so a name of "  " is rejected. An empty value ""
        // passes the next check and is stored as is.
        if (secretName == null || secretName.trim().isEmpty()) {
            logger.error("Error: Secret name cannot be empty.");
            System.exit(1);
        }

        if (secretValue == null) {
            logger.error("Error: Secret value cannot be null.");
            System.exit(1);
        }

        Region region = null;
        try {
            region = Region.of(regionName);
        } catch (IllegalArgumentException e) {
            logger.error("Error: Invalid region: {}", regionName);
            System.exit(1);
        }

        if (region == null) return;

        // Initialize Secrets Manager Client
        try (SecretsManagerClient secretsClient = SecretsManagerClient.builder()
                .region(region)
                .credentialsProvider(DefaultCredentialsProvider.create()) // Uses IAM role/credentials
                .build()) {

            // Check if the secret exists, then update or create it
            if (secretExists(secretsClient, secretName)) {
                logger.info("Secret already exists. Updating...");
                // `UpdateSecret` replaces the current value of the secret found by that name.
                updateSecret(secretsClient, secretName, secretValue);
            } else {
                logger.info("Creating new secret...");
                // This branch also runs when `secretExists` returned false because of an error
                // other than not-found, such as denied access.
                storeSecret(secretsClient, secretName, secretValue);
            }

            // Retrieve the secret without writing its value to the log
            Optional<String> retrievedSecret = getSecret(secretsClient, secretName);
            // Only the length is logged: a value "abc" logs 3 characters. A secret holding only a
            // binary value has no string, so the `Optional` is empty and nothing is logged.
            retrievedSecret.ifPresent(secret -> logger.info("Retrieved Secret ({} characters).", secret.length()));

            // List all secrets
            logger.info("\n--- Listing All Secrets ---");
            listAllSecrets(secretsClient);

        } catch (SecretsManagerException e) {
            logger.error("AWS Secrets Manager Error: {}", e.awsErrorDetails().errorMessage());
        }
    }

    /**
     * If the name is already taken, `createSecret` throws. The error is logged and not rethrown,
     * so `main` still goes on to the read and the listing.
     */
    private static void storeSecret(SecretsManagerClient secretsClient, String secretName, String secretValue) {
        try {
            CreateSecretRequest createRequest = CreateSecretRequest.builder()
                    .name(secretName)
                    .secretString(secretValue)
                    .build();

            secretsClient.createSecret(createRequest);
            logger.info("✅ Secret stored successfully.");
        } catch (SecretsManagerException e) {
            logger.error("❌ Error storing secret: {}", e.awsErrorDetails().errorMessage());
        }
    }

    private static void updateSecret(SecretsManagerClient secretsClient, String secretName, String secretValue) {
        try {
            UpdateSecretRequest updateRequest = UpdateSecretRequest.builder()
                    .secretId(secretName)
                    .secretString(secretValue)
                    .build();

            secretsClient.updateSecret(updateRequest);
            logger.info("✅ Secret updated successfully.");
        } catch (SecretsManagerException e) {
            logger.error("❌ Error updating secret: {}", e.awsErrorDetails().errorMessage());
        }
    }

    /**
     * Returns empty both on a service error and when the response carries no string value, so
     * callers cannot tell these cases apart.
     */
    private static Optional<String> getSecret(SecretsManagerClient secretsClient, String secretName) {
        try {
            GetSecretValueRequest getRequest = GetSecretValueRequest.builder()
                    .secretId(secretName)
                    .build();

            GetSecretValueResponse getResponse = secretsClient.getSecretValue(getRequest);
            return Optional.ofNullable(getResponse.secretString());
        } catch (SecretsManagerException e) {
            logger.error("❌ Error retrieving secret: {}", e.awsErrorDetails().errorMessage());
            return Optional.empty();
        }
    }

    private static void listAllSecrets(SecretsManagerClient secretsClient) {
        try {
            // A request with no filters lists every secret the credentials are allowed to see.
            ListSecretsRequest listRequest = ListSecretsRequest.builder().build();
            // The paginator fetches every page, so secrets beyond the first page are listed too.
            List<SecretListEntry> secrets = secretsClient.listSecretsPaginator(listRequest).stream()
                    .flatMap(page -> page.secretList().stream()).toList();

            // The list is empty only when no page held any entries.
            if (secrets.isEmpty()) {
                logger.info("No secrets found.");
            } else {
                for (SecretListEntry secret : secrets) {
                    logger.info("🔑 Secret Name: {}", secret.name());
                }
            }
        } catch (SecretsManagerException e) {
            logger.error("❌ Error listing secrets: {}", e.awsErrorDetails().errorMessage());
        }
    }

    /**
     * `DescribeSecret` serves as a probe: if the call returns normally, the secret exists.
     * `ResourceNotFoundException` extends `SecretsManagerException`, so its catch must come first.
     * Any other service error also yields false, after being logged.
     */
    private static boolean secretExists(SecretsManagerClient secretsClient, String secretName) {
        try {
            secretsClient.describeSecret(DescribeSecretRequest.builder().secretId(secretName).build());
            return true;
        } catch (ResourceNotFoundException e) {
            return false;
        } catch (SecretsManagerException e) {
            logger.error("❌ Error checking secret existence: {}", e.awsErrorDetails().errorMessage());
            return false;
        }
    }
}
