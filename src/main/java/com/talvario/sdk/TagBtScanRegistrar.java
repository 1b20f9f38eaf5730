/*
 * Builds and names the registrar for tag scans.
 */
package com.talvario.sdk;

public class TagBtScanRegistrar extends BtScanRegistrar {

    /**
     * Same wiring as the SVR registrar, except that scan results go to the tag controller; the
     * scanner and this registrar share one callback.
     */
    public static TagBtScanRegistrar create(CoreEnv core, TagEnvironment tag, BtScanBootstraper bootstrapper) {
        final BtScan5Callback callback = new BtScan5Callback(BtScanType.TAG,
                    tag.getTagController(), core.getInternalConfiguration(), bootstrapper);
        final BtScanner scanner = new TagBtScanner(core, callback);
        return new TagBtScanRegistrar(callback, scanner);
    }

    public TagBtScanRegistrar(BtScan5Callback callback, BtScanner scanner) {
        super(callback, scanner);
    }

    @Override
    public BtScanType getScanType() {
        return BtScanType.TAG;
    }

    @Override
    public String getRegistrarName() {
        return "BtScan5TagRegistrar";
    }

}
