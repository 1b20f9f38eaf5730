/*
 * Builds and names the registrar for SVR scans.
 */
package com.talvario.sdk;

public class SvrBtScanRegistrar extends BtScanRegistrar {

    /**
     * One callback instance is shared: the scanner delivers results to it, and the registrar reads
     * its failure and restart state, while results go on to the tag manager.
     */
    public static SvrBtScanRegistrar create(CoreEnv core, TagEnvironment tag, BtScanBootstraper bootstrapper) {
        final BtScan5Callback callback = new BtScan5Callback(BtScanType.SVR,
                    tag.getTagManager(), core.getInternalConfiguration(), bootstrapper);
        final BtScanner scanner = new SvrBtScanner(core, callback);
        return new SvrBtScanRegistrar(callback, scanner);
    }

    public SvrBtScanRegistrar(BtScan5Callback callback, BtScanner scanner) {
        super(callback, scanner);
    }

    @Override
    public BtScanType getScanType() {
        return BtScanType.SVR;
    }

    @Override
    public String getRegistrarName() {
        return "BtScan5SvrRegistrar";
    }
}
