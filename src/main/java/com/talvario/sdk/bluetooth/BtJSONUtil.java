/*
 * Translates between the JSON messages of a Bluetooth socket link and Android GATT objects.
 * Incoming JSON objects are read field by field into services, characteristics, handles, status
 * codes, RSSI values, MAC strings, raw data and message types. Scan-result objects are built from
 * those same fields. Outgoing requests are built as JSON strings that share the central,
 * peripheral, cport and pport fields and take their type from BtMessageType. Each static method of
 * the outer class delegates to one shared Companion instance, which holds no state, so the calls
 * need no particular order.
 */
package com.talvario.sdk.bluetooth;

import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

public final class BtJSONUtil {
    /**
     * Single stateless instance behind every static wrapper below, so calling it directly gives
     * the same results as the wrappers.
     */
    public static final Companion Companion = new Companion();

    public static final CmtBluetoothDevice getBluetoothDeviceFromJson(JsonObject jsonObject) {
        return Companion.getBluetoothDeviceFromJson(jsonObject);
    }

    public static final BluetoothGattCharacteristic getCharFromJson(JsonObject jsonObject) {
        return Companion.getCharFromJson(jsonObject);
    }

    public static final String getConnectRequestJsonString(String pmac, String cmac, int cport) {
        return Companion.getConnectRequestJsonString(pmac, cmac, cport);
    }

    public static final byte[] getDataFromJson(JsonObject jsonObject) {
        return Companion.getDataFromJson(jsonObject);
    }

    public static final String getDisconnectJsonString(String pmac, String cmac, int pport, int cport) {
        return Companion.getDisconnectJsonString(pmac, cmac, pport, cport);
    }

    public static final String getDiscoverServicesRequestJsonString(String pmac, String cmac, int pport, int cport) {
        return Companion.getDiscoverServicesRequestJsonString(pmac, cmac, pport, cport);
    }

    public static final int getHandleFromJson(JsonObject jsonObject) {
        return Companion.getHandleFromJson(jsonObject);
    }

    public static final Map<String, Integer> getHandleMapFromJson(JsonObject jsonObject) {
        return Companion.getHandleMapFromJson(jsonObject);
    }

    public static final String getIndicateDoneJsonString(String pmac, String cmac, int pport, int cport, int handle) {
        return Companion.getIndicateDoneJsonString(pmac, cmac, pport, cport, handle);
    }

    public static final String getKeepAliveJsonString(String pmac, String cmac, int pport, int cport) {
        return Companion.getKeepAliveJsonString(pmac, cmac, pport, cport);
    }

    public static final String getMacFromJson(JsonObject jsonObject) {
        return Companion.getMacFromJson(jsonObject);
    }

    public static final int getPPortFromJson(JsonObject jsonObject) {
        return Companion.getPPortFromJson(jsonObject);
    }

    public static final String getReadRequestJson(String pmac, String cmac, int pport, int cport, int handle) {
        return Companion.getReadRequestJson(pmac, cmac, pport, cport, handle);
    }

    public static final int getRssiFromJson(JsonObject jsonObject) {
        return Companion.getRssiFromJson(jsonObject);
    }

    public static final CmtScanRecord getScanRecordFromJson(JsonObject jsonObject) {
        return Companion.getScanRecordFromJson(jsonObject);
    }

    public static final CmtScanResult getScanResultFromJson(JsonObject jsonObject) {
        return Companion.getScanResultFromJson(jsonObject);
    }

    public static final BluetoothGattService getServiceFromJson(JsonObject jsonObject) {
        return Companion.getServiceFromJson(jsonObject);
    }

    public static final List<BluetoothGattService> getServicesListFromJson(JsonObject jsonObject) {
        return Companion.getServicesListFromJson(jsonObject);
    }

    public static final int getStatusFromJson(JsonObject jsonObject) {
        return Companion.getStatusFromJson(jsonObject);
    }

    public static final BtMessageType getTypeFromJson(JsonObject jsonObject) {
        return Companion.getTypeFromJson(jsonObject);
    }

    public static final String getWriteRequestJson(String pmac, String cmac, int pport, int cport, int handle, boolean isWrite) {
        return Companion.getWriteRequestJson(pmac, cmac, pport, cport, handle, isWrite);
    }

    /**
     * Holds the parsing and building logic. Each getter assumes its key exists: Gson's get returns
     * null for a missing key, and the chained getAs call then throws a NullPointerException.
     */
    public static final class Companion {
        public Companion() {
        }

        /**
         * Builds a primary service (type 0) from service_uuid and adds one characteristic per
         * entry of the characteristics array, in array order, each parsed by getCharFromJson. An
         * empty array gives a service with no characteristics, and a malformed UUID makes
         * UUID.fromString throw IllegalArgumentException.
         */
        public final BluetoothGattService getServiceFromJson(JsonObject jsonObject) {
            String serviceUuid = jsonObject.get("service_uuid").getAsString();
            BluetoothGattService bluetoothGattService = new BluetoothGattService(UUID.fromString(serviceUuid), 0);
            JsonArray characteristics = jsonObject.get("characteristics").getAsJsonArray();
            int size = characteristics.size();
            // The size check keeps the do-while from reading index 0 of an empty array; the loops
            // below use the same guard.
            if (size > 0) {
                int i = 0;
                do {
                    int next = i + 1;
                    JsonObject characteristic = characteristics.get(i).getAsJsonObject();
                    bluetoothGattService.addCharacteristic(getCharFromJson(characteristic));
                    i = next;
                } while (i < size);
            }
            return bluetoothGattService;
        }

        /**
         * Parses each entry of the services array through getServiceFromJson and keeps array
         * order; an empty array yields an empty list.
         */
        public final List<BluetoothGattService> getServicesListFromJson(JsonObject jsonObject) {
            JsonArray services = jsonObject.get("services").getAsJsonArray();
            List<BluetoothGattService> serviceList = new ArrayList<>();
            int size = services.size();
            if (size > 0) {
                int i = 0;
                do {
                    int next = i + 1;
                    JsonObject service = services.get(i).getAsJsonObject();
                    serviceList.add(getServiceFromJson(service));
                    i = next;
                } while (i < size);
            }
            return serviceList;
        }

        public final int getStatusFromJson(JsonObject jsonObject) {
            return jsonObject.get("status").getAsInt();
        }

        public final int getHandleFromJson(JsonObject jsonObject) {
            return jsonObject.get("handle").getAsInt();
        }

        /**
         * Folds the properties name list into Android property and permission bit masks. Names are
         * lowercased with Locale.ROOT, so matching ignores case and does not depend on the device
         * locale, and unknown names are ignored. Example: ["Read", "Notify"] gives properties 2 |
         * 16 = 18 and permissions 1; bit 4 is clear, so the write type becomes 2.
         */
        public final BluetoothGattCharacteristic getCharFromJson(JsonObject jsonObject) {
            String characteristicUuid = jsonObject.get("characteristic_uuid").getAsString();
            JsonArray propertyNames = jsonObject.get("properties").getAsJsonArray();
            int size = propertyNames.size();
            int properties = 0;
            int permissions = 0;
            if (size > 0) {
                int i = 0;
                do {
                    int next = i + 1;
                    String propertyName = propertyNames.get(i).getAsString();
                    Locale locale = Locale.ROOT;
                    String lowerCase = propertyName.toLowerCase(locale);
                    // Map property names to BluetoothGattCharacteristic property and permission bits
                    switch (lowerCase) {
                        // 32 is PROPERTY_INDICATE; indicate and notify add no permission bits.
                        case "indicate":
                            properties |= 32;
                            break;
                        // 4 is PROPERTY_WRITE_NO_RESPONSE and 16 is PERMISSION_WRITE. The write
                        // case sets the same permission bit, so listing both names still leaves
                        // permissions at 16.
                        case "writewithoutresponse":
                            properties |= 4;
                            permissions |= 16;
                            break;
                        // 2 is PROPERTY_READ and 1 is PERMISSION_READ.
                        case "read":
                            properties |= 2;
                            permissions |= 1;
                            break;
                        // 8 is PROPERTY_WRITE.
                        case "write":
                            properties |= 8;
                            permissions |= 16;
                            break;
                        // This 16 is PROPERTY_NOTIFY, a separate constant that happens to share
                        // its value with PERMISSION_WRITE.
                        case "notify":
                            properties |= 16;
                            break;
                        default:
                            break;
                    }
                    i = next;
                } while (i < size);
            }
            BluetoothGattCharacteristic bluetoothGattCharacteristic = new BluetoothGattCharacteristic(UUID.fromString(characteristicUuid), properties, permissions);
            // Write without response when supported, otherwise the default write type
            int writeWithoutResponse = properties & 4;
            if (writeWithoutResponse != 0) {
                bluetoothGattCharacteristic.setWriteType(1);
            } else {
                bluetoothGattCharacteristic.setWriteType(2);
            }
            return bluetoothGattCharacteristic;
        }

        public final int getRssiFromJson(JsonObject jsonObject) {
            return jsonObject.get("rssi").getAsInt();
        }

        /**
         * Decodes the hex text under data into bytes via StringUtil.hexToBytes;
         * getScanRecordFromJson reads the same field through this method.
         */
        public final byte[] getDataFromJson(JsonObject jsonObject) {
            byte[] hexToBytes = StringUtil.hexToBytes(jsonObject.get("data").getAsString());
            return hexToBytes;
        }

        public final int getPPortFromJson(JsonObject jsonObject) {
            return jsonObject.get("pport").getAsInt();
        }

        public final String getMacFromJson(JsonObject jsonObject) {
            String mac = jsonObject.get("mac").getAsString();
            return mac;
        }

        /**
         * Returns null when type holds a string that BtMessageType does not list, so callers must
         * handle a null type.
         */
        public final BtMessageType getTypeFromJson(JsonObject jsonObject) {
            BtMessageType typeFromString = BtMessageType.getTypeFromString(jsonObject.get("type").getAsString());
            return typeFromString;
        }

        /**
         * Shared base for most outgoing requests. It adds central, peripheral, cport and pport in
         * that order, and Gson's JsonObject keeps insertion order, so each serialized request
         * begins with these four fields, followed by the type and handle that callers add.
         */
        private final JsonObject createBaseJson(String pmac, String cmac, int pport, int cport) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("central", cmac);
            jsonObject.addProperty("peripheral", pmac);
            jsonObject.addProperty("cport", Integer.valueOf(cport));
            jsonObject.addProperty("pport", Integer.valueOf(pport));
            return jsonObject;
        }

        /**
         * isWrite picks the type: true sends write and false sends command, and both carry the
         * target handle. Example: pmac "P", cmac "C", pport 1, cport 2, handle 5, isWrite true
         * gives {"central":"C","peripheral":"P","cport":2,"pport":1,"type":"write","handle":5}.
         */
        public final String getWriteRequestJson(String pmac, String cmac, int pport, int cport, int handle, boolean isWrite) {
            JsonObject createBaseJson = createBaseJson(pmac, cmac, pport, cport);
            if (isWrite) {
                createBaseJson.addProperty("type", BtMessageType.WRITE.getValue());
            } else {
                createBaseJson.addProperty("type", BtMessageType.COMMAND.getValue());
            }
            createBaseJson.addProperty("handle", Integer.valueOf(handle));
            String json = createBaseJson.toString();
            return json;
        }

        public final String getReadRequestJson(String pmac, String cmac, int pport, int cport, int handle) {
            JsonObject createBaseJson = createBaseJson(pmac, cmac, pport, cport);
            createBaseJson.addProperty("type", BtMessageType.READ.getValue());
            createBaseJson.addProperty("handle", Integer.valueOf(handle));
            String json = createBaseJson.toString();
            return json;
        }

        /**
         * Adds handle before type, so the keys come out in the opposite order from the read and
         * write requests; both values are still present.
         */
        public final String getIndicateDoneJsonString(String pmac, String cmac, int pport, int cport, int handle) {
            JsonObject createBaseJson = createBaseJson(pmac, cmac, pport, cport);
            createBaseJson.addProperty("handle", Integer.valueOf(handle));
            createBaseJson.addProperty("type", BtMessageType.INDICATE_DONE.getValue());
            String json = createBaseJson.toString();
            return json;
        }

        public final String getDisconnectJsonString(String pmac, String cmac, int pport, int cport) {
            JsonObject createBaseJson = createBaseJson(pmac, cmac, pport, cport);
            createBaseJson.addProperty("type", BtMessageType.DISCONNECT.getValue());
            String json = createBaseJson.toString();
            return json;
        }

        public final String getDiscoverServicesRequestJsonString(String pmac, String cmac, int pport, int cport) {
            JsonObject createBaseJson = createBaseJson(pmac, cmac, pport, cport);
            createBaseJson.addProperty("type", BtMessageType.DISCOVER.getValue());
            String json = createBaseJson.toString();
            return json;
        }

        public final String getKeepAliveJsonString(String pmac, String cmac, int pport, int cport) {
            JsonObject createBaseJson = createBaseJson(pmac, cmac, pport, cport);
            createBaseJson.addProperty("type", BtMessageType.KEEPALIVE.getValue());
            String json = createBaseJson.toString();
            return json;
        }

        /**
         * Built without createBaseJson: type comes first, and the message has no pport field, only
         * the central port.
         */
        public final String getConnectRequestJsonString(String pmac, String cmac, int cport) {
            JsonObject jsonObject = new JsonObject();
            jsonObject.addProperty("type", BtMessageType.CONNECT.getValue());
            jsonObject.addProperty("central", cmac);
            jsonObject.addProperty("peripheral", pmac);
            jsonObject.addProperty("cport", Integer.valueOf(cport));
            String json = jsonObject.toString();
            return json;
        }

        /**
         * Flattens every characteristic of every service into a map from characteristic UUID to
         * handle. Each UUID goes through UUID.fromString and toString, so keys are stored in
         * lowercase canonical form; an input of "12345678-ABCD-..." is stored as
         * "12345678-abcd-...". A UUID that appears twice keeps the handle from its last
         * occurrence.
         */
        public final Map<String, Integer> getHandleMapFromJson(JsonObject jsonObject) {
            Map<String, Integer> hashMap = new HashMap<>();
            // getAsJsonArray casts, so services and each characteristics value must be arrays; a
            // missing key gives null here, and the size call then throws.
            JsonArray services = jsonObject.getAsJsonArray("services");
            int size = services.size();
            if (size > 0) {
                int i = 0;
                do {
                    int next = i + 1;
                    JsonArray characteristics = services.get(i).getAsJsonObject().getAsJsonArray("characteristics");
                    int characteristicCount = characteristics.size();
                    for (int j = 0; j < characteristicCount; j++) {
                        JsonObject characteristic = characteristics.get(j).getAsJsonObject();
                        String uuid = UUID.fromString(characteristic.get("characteristic_uuid").getAsString()).toString();
                        hashMap.put(uuid, Integer.valueOf(characteristic.get("handle").getAsInt()));
                    }
                    i = next;
                } while (i < size);
            }
            return hashMap;
        }

        /**
         * Reads data, mac and rssi from the same JSON object, each through its own getter, and
         * wraps them in a CmtScanResultMock.
         */
        public final CmtScanResult getScanResultFromJson(JsonObject jsonObject) {
            CmtScanRecord scanRecord = getScanRecordFromJson(jsonObject);
            CmtBluetoothDevice bluetoothDevice = getBluetoothDeviceFromJson(jsonObject);
            int rssi = getRssiFromJson(jsonObject);
            return new CmtScanResultMock(scanRecord, rssi, bluetoothDevice);
        }

        public final CmtScanRecord getScanRecordFromJson(JsonObject jsonObject) {
            return new CmtScanRecordMock(getDataFromJson(jsonObject));
        }

        public final CmtBluetoothDevice getBluetoothDeviceFromJson(JsonObject jsonObject) {
            return new CmtBluetoothDeviceMock(getMacFromJson(jsonObject));
        }
    }
}
