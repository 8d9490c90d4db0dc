package com.melvoto.android.core.sal.config;

import com.melvoto.android.core.sal.ServiceResponse;

/**
 * Answer of the server config call: the list of key/value settings.
 */
public class ConfigDataResponse extends ServiceResponse {
    public ConfigItem[] data;

    public ConfigDataResponse() {
        super();
    }
}
