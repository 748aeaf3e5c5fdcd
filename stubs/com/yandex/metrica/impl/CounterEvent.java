/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica.impl;

public class CounterEvent {
    private String apiKey;
    private EventConstants.EventType type;

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public static CounterEvent copyWithType(CounterEvent event, EventConstants.EventType type) {
        CounterEvent copy = new CounterEvent();
        copy.apiKey = event.apiKey;
        copy.type = type;
        return copy;
    }
}
