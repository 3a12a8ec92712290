/*
 * Stand-in for com.sunmi.ds.data.UPacketFactory of the secondary-display SDK, which no registry
 * serves: it wraps the JSON that the app gives into a DataPacket. createJson writes a command as
 * {"model": ..., "data": ...}.
 */
package com.sunmi.ds.data;

import org.json.JSONException;
import org.json.JSONObject;

import sunmi.ds.callback.ISendCallback;
import sunmi.ds.data.DSData;
import sunmi.ds.data.DataPacket;

public class UPacketFactory {
    public static DataPacket buildShowText(String packageName, String json, ISendCallback callback) {
        return new DataPacket(json);
    }

    public static DataPacket buildPack(String packageName, DSData.DataType type, DataModel model, String json,
            ISendCallback callback) {
        return new DataPacket(json);
    }

    public static String createJson(DataModel model, String data) {
        try {
            return new JSONObject().put("model", model.name()).put("data", data).toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
