package com.talvario.sdk;

import com.talvario.sdk.internal.types.TagImpactData;
import com.talvario.sdk.internal.types.TagPanicNotification;
import com.talvario.sdk.internal.types.TagStatus;

/**
 * Classes which implement this @TagListener can be notified of changes to the
 * connection to the Tag and its state, and of data received from the Tag.
 */
public interface TagListener {
    /**
     * Called when the connection is connected
     */
    void onConnected();

    /**
     * Called when the connection is disconnected
     */
    void onDisconnected();

    /**
     * Called when a Tag status is loaded or changed
     *
     * @param mac the mac address of the tag
     * @param tagStatus contains information about the Tag (see {@link TagStatus TagStatus})
     */
    void onTagStatusChanged(String mac, TagStatus tagStatus);

    /**
     * Called when a Tag is discovered
     *
     * @param mac the mac address of the tag
     */
    void onTagDiscovered(String mac);

    /**
     * Called when a Tag is lost
     *
     * @param mac the mac address of the tag
     */
    void onTagLost(String mac);

    /**
     * Called when a Tag is named
     *
     * @param mac the mac address of the tag
     */
    void onTagNamed(String mac);

    /**
     * Called when information about an impact is retrieved
     *
     * @param impactData contains information about the impact
     */
    void onImpact(TagImpactData impactData);

    /**
     * Called when a panic event happens
     *
     * @param panicNotification contains information about the panic event
     */
    void onPanic(TagPanicNotification panicNotification);

    /**
     * Called when a data packet is received from the Tag
     *
     * @param packet byte representation of the data received
     */
    void onDataReceived(byte[] packet);
}
