/* Stand-in for the analytics SDK (com.yandex.metrica), which is not served: the members this project calls, plain. */
package com.yandex.metrica;

import java.util.Map;

public class UserInfo {
    private String userId;
    private String type;
    private Map<String, String> options;

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setOptions(Map<String, String> options) {
        this.options = options;
    }

    @Override
    public String toString() {
        return userId + " " + type + " " + options;
    }
}
