/*
 * Authorizes a Bluetooth tag over an auth characteristic using stored session keys, and falls back
 * to the app server when they fail. authorize reads the tag's challenge and returns early when the
 * tag is already authorized or needs no authorization. Otherwise it tries two key slots through
 * the shared TagSynchronousAccess, then asks the server and installs any key and instructions that
 * come back. readChallenge passes each fresh challenge and its flags into that access object,
 * whose authorization state the other methods query, so every key selection is followed by a
 * challenge read before the state is checked. Keys are kept in TagDb per tag address.
 */
package com.talvario.sdk;

import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.util.Base64;

import com.talvario.sdk.internal.types.NetworkResultStatus;
import com.talvario.sdk.internal.types.TagAuthorizationRequest;
import com.talvario.sdk.internal.types.TagAuthorizationResponse;
import com.talvario.sdk.internal.types.TagInstruction;
import com.talvario.sdk.internal.types.TagSessionKey;
import com.talvario.sdk.util.StringUtils;

import java.util.Arrays;
import java.util.List;

public class TagAuthorizer {

    /**
     * This class is focused on authorizing a tag. This involves the following steps:
     * - check if needed
     * - read challenge
     * - get key
     * - try to authorize with any available keys
     * - if no keys match, try to authorize with server
     * - server may refuse to authorize the new key
     * - server may return an updated key and/or instructions
     */

    public final Context context;
    public final String tagAddress;
    public final TagSynchronousAccess tagAccess;
    public final BluetoothGattCharacteristic authCharacteristic;
    public final String logTag;
    /**
     * Counts constructed instances across the process; appended to logTag so logs from successive
     * authorizers for the same tag can be told apart.
     */
    public static int instanceCount = 0;

    public TagAuthorizer(Context context,
                  final String tagAddress,
                  final BluetoothGattCharacteristic authCharacteristic,
                  TagSynchronousAccess tagAccess) {
        this.context = context;
        this.tagAddress = tagAddress;
        this.authCharacteristic = authCharacteristic;
        this.tagAccess = tagAccess;
        // Keeps the last five characters of the address; a 17-character address keeps characters
        // 12 to 16, and an address shorter than five characters throws.
        this.logTag = "TagAuth-" + tagAddress.substring(
                tagAddress.length() - 5, tagAddress.length()) + "-" + instanceCount;
        instanceCount++;
    }

    /**
     * The new key goes in the first slot. The old first key is kept as the second slot when any
     * key is stored; otherwise the second slot is saved as null.
     */
    private void storeSessionKey(TagSessionKey sessionKey) {
        // Example: stored [A, B] plus a new key C saves [C, A] and drops B; with nothing stored it
        // saves [C, null]. The key is also added to tagAccess.
        TagDb db = TagDb.get(context);
        List<TagSessionKey> existingKeys = db.getTagSessionKeys(tagAddress);
        TagSessionKey key1 = (existingKeys.size() > 0) ? existingKeys.get(0) : null;
        db.saveTagSessionKeys(tagAddress, sessionKey, key1);
        tagAccess.addSessionKey(sessionKey);
    }

    /**
     * Tries key slots 0 and 1 in order and reads a fresh challenge after each selection before
     * checking isTagAuthorized. If neither slot works, the access object is deauthorized before
     * returning false.
     */
    private boolean authorizeWithKeys() {
        CLog.i(logTag, null, "Authorize tag: try each key", null);
        for (int i = 0; i < 2; i++) {
            tagAccess.authKey(i, authCharacteristic);
            readChallenge();
            if (tagAccess.isTagAuthorized()) {
                CLog.i(logTag, null, "Tag authorized with key " + i, null);
                return true;
            }
            CLog.i(logTag, null, "Failed to authorize tag with key " + i, null);
        }
        CLog.i(logTag, null, "Tag not authorized", null);
        tagAccess.deauth();
        return false;
    }

    public List<TagSessionKey> getSessionKeys() {
        TagDb db = TagDb.get(context);
        return db.getTagSessionKeys(tagAddress);
    }

    /**
     * Reads the characteristic up to twice and stops at the first non-null value, which must be at
     * least 17 bytes long because the flags sit at index 16. If both reads fail, tagAccess is
     * still given a null challenge with flags 0, and null is returned.
     */
    public byte[] readChallenge() {

        if (null == authCharacteristic) {
            CLog.i(logTag, null, "No auth characteristic - older firmware?", null);
            return null;
        }

        byte challenge[] = null, encryptionFlags = 0;
        // the characteristic holds a 16-byte challenge followed by a flags byte
        for (int i = 0; i < 2; i++) {
            byte[] challenge_with_flags = tagAccess.readCharacteristicAndWait(authCharacteristic);
            if (null != challenge_with_flags) {
                encryptionFlags = challenge_with_flags[16];
                CLog.i(logTag, null, "read auth flags " + encryptionFlags + " on attempt " + i, null);
                challenge = Arrays.copyOfRange(challenge_with_flags, 0, 16);
                break;
            } else {
                CLog.e(logTag, "Failed to read challenge from tag on attempt " + i);
            }
        }
        // Bit 0 of the flags decides the logged message; for example, flags 0x02 log that
        // encryption is not required.
        if ((encryptionFlags & 1) == 0) {
            CLog.di(logTag, "readTagChallenge",
                    "Encryption not required: flags " + encryptionFlags, null);
        }
        tagAccess.setChallenge(challenge, encryptionFlags);
        return challenge;
    }

    /**
     * Requires exactly two instructions; each is Base64-decoded and written unencrypted, and every
     * write is attempted even after one fails. The key is stored only if all writes succeeded, and
     * a null key with successful writes still goes on to the reauthorization check.
     */
    public boolean installSessionKey(TagSessionKey sessionKey, List<TagInstruction> instructions) {
        if (null == authCharacteristic) {
            CLog.e(logTag, "Cannot install key if no auth characteristic exists.");
            return false;
        }
        boolean instructionsSucceeded = true;
        if (instructions != null && instructions.size() == 2) {
            for (TagInstruction ti : instructions) {
                byte[] data = Base64.decode(ti.data, Base64.DEFAULT);
                String dataHex = StringUtils.getHex(data);
                CLog.i(logTag, null, "Writing auth instruction " + dataHex, null);
                if (!tagAccess.write(authCharacteristic, data, TagSynchronousAccess.WriteMode.Unencrypted)) {
                    CLog.w(logTag, "Auth instruction failed", null);
                    instructionsSucceeded = false;
                }
            }
        }
        else{
            CLog.w(logTag, "No instructions or wrong size in installSessionKey", null);
            instructionsSucceeded = false;
        }

        if (instructionsSucceeded) {
            if (null != sessionKey) {
                storeSessionKey(sessionKey);
                CLog.i(logTag, null, "Finished installing session key " + sessionKey.hash_b64, null);
            } else {
                CLog.w(logTag, "Finished installSessionKey. SessionKey is null", null);
            }

            // The tag now has new key material, so both slots are tried again, and that result
            // becomes the return value.
            if (tagAccess.isTagAuthorizationRequired()) {
                CLog.i(logTag, null, "Tag requires authorization. Reauthorizing tag after key install.", null);
                return authorizeWithKeys();
            } else{
                CLog.i(logTag, null, "Tag does not require authorization. Not reauthorizing tag after key install.", null);
            }
            return true;
        } else {
            CLog.w(logTag, "Unable to install new key.", null);
            return false;
        }
    }

    enum AuthorizeResult { SUCCESS, FAIL_MISSING_CHALLENGE, FAIL_SERVER_REJECTION, FAIL_MISC }

    /**
     * Returns SUCCESS early when the tag is already authorized or needs no authorization, even if
     * the challenge read failed. Otherwise a missing challenge gets one retry after a one-second
     * pause before FAIL_MISSING_CHALLENGE.
     */
    public AuthorizeResult authorize() {
        byte[] challenge = readChallenge();
        CLog.i(logTag, null, "Tag challenge read", null);
        if (tagAccess.isTagAuthorized()) {
            CLog.i(logTag, null, "Tag already authorized", null);
            return AuthorizeResult.SUCCESS;
        }
        if (!tagAccess.isTagAuthorizationRequired()) {
            CLog.i(logTag, null, "Auth not required", null);
            return AuthorizeResult.SUCCESS;
        }

        if (null == challenge) {
            CLog.w(logTag, "Failed to read challenge - retry", null);
            try {
                Thread.sleep(1000);
            } catch (Exception ex) {
                CLog.i(logTag, null, "Exception in sleep", null);
            }

            challenge = readChallenge();
            if (null == challenge) {
                CLog.i(logTag, null, "Authorize tag: Missing challenge", null);
                return AuthorizeResult.FAIL_MISSING_CHALLENGE;
            }
        }

        // Stored keys, newest first as storeSessionKey saves them, are loaded into tagAccess
        // before the local attempt; a null list leaves tagAccess's keys as they were.
        List<TagSessionKey> keys = getSessionKeys();
        CLog.v(logTag, "authorizeTag: setSessionKeys " + keys);
        if (null != keys) {
            tagAccess.setSessionKeys(keys);
        }
        if (authorizeWithKeys()) {
            return AuthorizeResult.SUCCESS;
        }

        // Up to two server rounds, each with a fresh challenge. A response whose key install
        // fails, or a network failure with no response, moves on to the next round. No response
        // with any other status ends at once with FAIL_SERVER_REJECTION, and using up both rounds
        // yields FAIL_MISC.
        for (int i = 0; i < 2; i++) {
            challenge = readChallenge();
            if (null == challenge) {
                CLog.w(logTag, "Unable to read challenge on attempt " + i, null);
                continue;
            }
            TagAuthorizationRequest authReq = new TagAuthorizationRequest(tagAddress, challenge);
            AppServerTask<TagAuthorizationRequest, TagAuthorizationResponse> authorizeTagTask =
                    new AppServerTagAuthorizeTask(context, authReq);

            NetworkResultStatus status = authorizeTagTask.makeRequest();
            TagAuthorizationResponse response = authorizeTagTask.getResponse();
            if (null != response) {
                if (installSessionKey(response.getSessionKey(), response.instructions)) {
                    return AuthorizeResult.SUCCESS;
                }
            } else if (status != NetworkResultStatus.NETWORK_FAILURE) {
                CLog.e(logTag, "Tag refused by server during authorize_tag call.");
                return AuthorizeResult.FAIL_SERVER_REJECTION;
            }
        }

        return AuthorizeResult.FAIL_MISC;
    }

}
