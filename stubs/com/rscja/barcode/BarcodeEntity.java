// Stand-in for the Chainway device SDK's BarcodeEntity: one decode result as the decode callback gets it.
package com.rscja.barcode;

public class BarcodeEntity {
    private final int resultCode;
    private final String data;
    private final byte[] bytes;
    private final String name;

    BarcodeEntity(int resultCode, String data, byte[] bytes, String name) {
        this.resultCode = resultCode;
        this.data = data;
        this.bytes = bytes;
        this.name = name;
    }

    public int getResultCode() {
        return resultCode;
    }

    public String getBarcodeData() {
        return data;
    }

    public byte[] getBarcodeBytesData() {
        return bytes;
    }

    public String getBarcodeName() {
        return name;
    }
}
