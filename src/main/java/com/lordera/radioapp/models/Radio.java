package com.lordera.radioapp.models;

import java.io.Serializable;

/**
 * Defaults keep every field non-null; data_usage and allowed are counted in MB.
 */
public class Radio implements Serializable {
    public String radio_id = "";
    public String radio_name = "";
    public long data_usage = 0;
    public long allowed = 0;
    public boolean expired = false;

    public String getRadio_id() {
        return radio_id;
    }
}
