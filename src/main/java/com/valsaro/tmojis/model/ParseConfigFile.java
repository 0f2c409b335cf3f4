/*
 * Serializable wrapper pairing a Parse SDK config with a last-update time; both can be replaced
 * through setters.
 */
package com.valsaro.tmojis.model;

import com.parse.ParseConfig;

import java.io.Serializable;

public class ParseConfigFile implements Serializable {
    /**
     * Fixed version id so Java serialization can match stored instances of this class.
     */
    private static final long serialVersionUID = 4654344L;

    private ParseConfig config;
    private long lastUpdate;

    public ParseConfigFile(ParseConfig config, long lastUpdate) {
        this.config = config;
        this.lastUpdate = lastUpdate;
    }

    public ParseConfig getConfig() {
        return config;
    }

    public long getLastUpdate() {
        return lastUpdate;
    }

    public void setConfig(ParseConfig config) {
        this.config = config;
    }

    public void setLastUpdate(long lastUpdate) {
        this.lastUpdate = lastUpdate;
    }
}
