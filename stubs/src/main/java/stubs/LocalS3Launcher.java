// Stand-in for the S3 service: starts LocalS3 on 127.0.0.1 with a versioned bucket (see README).
package stubs;

import com.amazonaws.auth.AWSStaticCredentialsProvider;
import com.amazonaws.auth.BasicAWSCredentials;
import com.amazonaws.client.builder.AwsClientBuilder;
import com.amazonaws.services.s3.AmazonS3;
import com.amazonaws.services.s3.AmazonS3ClientBuilder;
import com.amazonaws.services.s3.model.BucketVersioningConfiguration;
import com.amazonaws.services.s3.model.SetBucketVersioningConfigurationRequest;
import com.robothy.s3.rest.LocalS3;
import com.robothy.s3.rest.bootstrap.LocalS3Mode;

/**
 * A stand-in for the S3 service, not part of the product: starts LocalS3 (io.github.robothy:local-s3-rest)
 * as its own process, reached on 127.0.0.1 at the given port, persisting to a data directory, and creates
 * the named bucket with versioning enabled when it does not exist yet. Runs until the process is stopped.
 *
 * Usage: LocalS3Launcher PORT BUCKET DATA_DIR
 */
public class LocalS3Launcher {
    public static void main(String[] args) {
        int port = Integer.parseInt(args[0]);
        LocalS3 localS3 = LocalS3.builder().port(port).mode(LocalS3Mode.PERSISTENCE).dataPath(args[2]).build();
        localS3.start();
        Runtime.getRuntime().addShutdownHook(new Thread(localS3::shutdown));
        AmazonS3 s3 = AmazonS3ClientBuilder.standard().withPathStyleAccessEnabled(true)
                .withEndpointConfiguration(new AwsClientBuilder.EndpointConfiguration("http://127.0.0.1:" + port, "us-west-2"))
                .withCredentials(new AWSStaticCredentialsProvider(new BasicAWSCredentials("local", "local"))).build();
        if (!s3.doesBucketExistV2(args[1]))
            s3.createBucket(args[1]);
        s3.setBucketVersioningConfiguration(new SetBucketVersioningConfigurationRequest(args[1],
                new BucketVersioningConfiguration(BucketVersioningConfiguration.ENABLED)));
        s3.shutdown();
        System.out.println("LocalS3 listening on http://127.0.0.1:" + port + " with versioned bucket " + args[1]);
    }
}
