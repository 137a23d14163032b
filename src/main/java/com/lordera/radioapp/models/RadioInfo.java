/*
 * Copies a radio's name, id, usage, allowance and expiry to test whether extra usage fits its free
 * limit.
 */
package com.lordera.radioapp.models;

public class RadioInfo {
    public String name;
    public String radio_id;
    public long data_usage;
    public long allowed;
    public boolean expired;

    public RadioInfo(String name, String radio_id) {
        this.name = name;
        this.radio_id = radio_id;
    }

    public RadioInfo(Radio radio) {
        this.name = radio.radio_name;
        this.radio_id = radio.getRadio_id();
        this.data_usage = radio.data_usage;
        this.allowed = radio.allowed;
        this.expired = radio.expired;
    }

    public boolean hasFreeLimit(long usage){
        if(expired) return false;

        // The cap for each check is one thirtieth of the allowance.
        long MB_allowed = allowed/30;
        long max = (MB_allowed > (allowed-data_usage)) ? (allowed-data_usage) : MB_allowed; // min (MB_allowed, MB_left)
        // E.g. allowed 300 and data_usage 295 give max 5, so usage 4 passes and 5 fails.
        return usage < max;
    }
}
