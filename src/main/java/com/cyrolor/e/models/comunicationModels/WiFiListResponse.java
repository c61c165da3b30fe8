package com.cyrolor.e.models.comunicationModels;

import com.cyrolor.e.models.WiFiResponse;

import java.util.ArrayList;
import java.util.List;

/**
 * The networks the Tecla-e sees, as parallel lists: {"SSID":["a","b"],"sc":[0,3]}. An sc of 0
 * is an open network.
 */
public class WiFiListResponse {

    private List<String> SSID;
    private List<Integer> sc;

    /**
     * One WiFiResponse per SSID, each with a divider except the last. Never null.
     */
    public List<WiFiResponse> constructWiFiList() {
        List<WiFiResponse> list = new ArrayList<>();
        if (SSID == null) {
            return list;
        }
        for (int i = 0; i < SSID.size(); i++) {
            boolean open = sc != null && i < sc.size() && sc.get(i) == 0;
            list.add(new WiFiResponse(SSID.get(i), open ? WiFiResponse.Type.OPEN : WiFiResponse.Type.SECURED, i < SSID.size() - 1));
        }
        return list;
    }
}
