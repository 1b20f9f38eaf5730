/*
 * Declares the one call that uploads a single compressed bz2 file.
 */
package com.talvario.sdk;

import java.io.File;

public interface FileUploader {
    boolean upload2(int maxRegistrationTries,File bz2File) throws UploaderException;
}
