/*
 * Uploads single files to an S3 bucket using temporary session credentials taken from AwsTokens.
 * upload2 builds one AmazonS3Client on first use through createS3Client, which picks a region with
 * resolveRegion and then applies the configured endpoint. The client is kept in s3Client across
 * calls. An AmazonClientException clears both the shared tokens and the client, so the next call
 * must rebuild it from fresh tokens. Each object is stored under userId/folder/fileName with
 * AES-256 server-side encryption, and the boolean result reports only whether putObject completed.
 */
package com.talvario.sdk;

import com.amazonaws.AmazonClientException;
import com.amazonaws.ClientConfiguration;
import com.amazonaws.auth.BasicSessionCredentials;
import com.amazonaws.regions.Region;
import com.amazonaws.regions.Regions;
import com.amazonaws.services.s3.AmazonS3Client;
import com.amazonaws.services.s3.model.ObjectMetadata;
import com.amazonaws.services.s3.model.PutObjectRequest;
import com.talvario.sdk.types.AwsTokens;

import app.text.TextHelper;

import java.io.File;

/**
 * A file uploader that sends files to AWS S3.
 */
public class AwsS3Uploader implements FileUploader {

    /**
     * Built on the first upload2 call and reused for later uploads by this instance until a client error.
     */
    public AmazonS3Client s3Client;
    /**
     * userId, folder and bucket decide where each file lands; endpoint and regionName only shape
     * the client built by createS3Client.
     */
    public final String userId;
    public final String folder;
    public final String bucket;
    public final String endpoint;
    public final String regionName;

    public AwsS3Uploader(String userId, String folder,
                         String bucket, String endpoint, String regionName) {
        this.userId = userId;
        this.folder = folder;
        this.bucket = bucket;
        this.endpoint = endpoint;
        this.regionName = regionName;
    }

    /**
     * Tries the SDK's own name lookup first. Regions.fromName rejects names it does not know with
     * IllegalArgumentException, which is swallowed so the explicit string checks below can run. A
     * name that still matches nothing falls back to us-east-1 with a warning, so the client is
     * given some region in every case.
     */
    private Region resolveRegion() {
        String regionName = this.regionName;
        Region region = null;
        Regions regions = null;
        try {
            regions = Regions.fromName(regionName);
        } catch (IllegalArgumentException e) {
            // not a name the SDK knows; the checks below apply
        }
        if (regions != null) {
            region = Region.getRegion(regions);
        }
        if (region != null) {
            TextHelper.logVerboseObject("Using region ", region, "AwsS3Uploader");
            return region;
        }
        if ("us-west-2".equals(regionName)) {
            region = Region.getRegion(Regions.US_WEST_2);
        } else if ("us-west-1".equals(regionName)) {
            region = Region.getRegion(Regions.US_WEST_1);
        } else if ("eu-west-1".equals(regionName)) {
            region = Region.getRegion(Regions.EU_WEST_1);
        } else if ("us-east-1".equals(regionName)) {
            region = Region.getRegion(Regions.US_EAST_1);
        } else {
            CLog.w("AwsS3Uploader", "Unknown region with regionstring " + regionName + "; defaulting to us-east-1", null);
            region = Region.getRegion(Regions.US_EAST_1);
        }
        return region;
    }

    /**
     * Uploads the file to AWS S3.
     *
     * @param count sequential count for debugging
     * @param file  file to send
     * @return true if the upload succeeded
     */
    @Override
    public boolean upload2(int count, File file) throws UploaderException {
        // The client is built at the first upload. If no tokens are available, createS3Client
        // returns null and the upload fails with an exception instead of returning false.
        if (s3Client == null) {
            s3Client = createS3Client();
            if (s3Client == null) {
                throw new UploaderException(count + " Could not create AWS client");
            }
        }
        if (userId == null) {
            // shouldn't happen but who knows?
            throw new UploaderException(count + " Cannot uploadAndDeleteOneFile without valid userID");
        }
        boolean doDelete = false;
        long size = file.length();
        // For example, userId "u1", folder "trips" and file "a.bin" give the key "u1/trips/a.bin".
        String objectKey = userId + "/" + folder + "/" + file.getName();
        try {
            ObjectMetadata objectMetadata = new ObjectMetadata();
            objectMetadata.setSSEAlgorithm(ObjectMetadata.AES_256_SERVER_SIDE_ENCRYPTION);
            PutObjectRequest request = new PutObjectRequest(bucket, objectKey, file);
            request.setMetadata(objectMetadata);
            String key = s3Client.putObject(request).getETag();
            CLog.v("AwsS3Uploader", count + " result=" + key);
            doDelete = true;
        } catch (AmazonClientException ace) {
            CLog.w("AwsS3Uploader", "uploadOneFile: " + ace, null);
            //invalidate AWS tokens
            AwsTokens.set(null);
            // Dropping the client makes the next upload2 call createS3Client again. Because the
            // tokens were just cleared, that call returns null and upload2 throws until new tokens
            // are stored.
            s3Client = null;
        } catch (Exception x) {
            CLog.e("AwsS3Uploader", count + " uploadAndDeleteOneFile " + file.getName() + " size=" + size, x);
        }
        return doDelete;
    }

    public AmazonS3Client createS3Client() {
        AwsTokens tokens = AwsTokens.get();
        if (tokens == null) {
            CLog.v("AwsS3Uploader", "Cannot create AmazonS3Client without tokens");
            return null;
        }
        ClientConfiguration clientCfg = new ClientConfiguration();
        // 15000 ms, so opening a connection may take at most 15 seconds.
        clientCfg.setConnectionTimeout(15000);

        // The session token is passed alongside the key pair, as temporary credentials need all
        // three parts.
        BasicSessionCredentials credentials = new BasicSessionCredentials(tokens.accessKey, tokens.secretKey, tokens.sessionToken);
        AmazonS3Client client = new AmazonS3Client(credentials, clientCfg);

        String endpoint = this.endpoint;
        Region region = resolveRegion();
        // setRegion resets the endpoint, so the configured endpoint is set after it
        client.setRegion(region);
        client.setEndpoint(endpoint);
        CLog.v("AwsS3Uploader", "creating AmazonS3Client endpoint=" + endpoint + " region=" + region);
        return client;
    }

}
