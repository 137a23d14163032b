/*
 * Serializable category record; the id defaults to -1 and the text fields default to empty
 * strings.
 */
package com.lordera.radioapp.models;

import java.io.Serializable;

public class Category implements Serializable {
    public int cid = -1;
    public String category_name = "";
    public String category_image = "";
    public String radio_count = "";
}
