package com.talvario.sdk.internal.types;

import java.util.List;

/** Server answer to register_tag_connection. */
public class TagConnectionResponse extends com.talvario.sdk.types.AppServerResponse {
    public List<LogChunkDesc> missingLogChunks;
    public List<TagInstruction> instructions;
    public String sessionKey;
    public String sessionKeyHash;
    public TagVersion firmwareVersion;
    /** Firmware image, CRC and CMAC, each base64. */
    public String firmwareImage;
    public String firmwareCrc;
    public String firmwareCmac;

    @Override
    public String toString() {
        return "TagConnectionResponse{missingLogChunks=" + missingLogChunks + ", instructions=" + instructions
                + ", sessionKeyHash=" + sessionKeyHash + ", firmwareVersion=" + firmwareVersion
                + ", firmwareImage=" + (firmwareImage != null) + '}';
    }
}
