/*
 * Key and text value of one report line; numbers become Double.toString text, so 3 is stored as
 * "3.0".
 */
package ca.MidaVik.KeyValue;

/**
 * One named field of the results report.
 */
public class KVSResultField {
    public String key;
    public String value;

    public KVSResultField(String key, String value) {
        this.key = key;
        this.value = value;
    }

    public KVSResultField(String key, double value) {
        this(key, Double.toString(value));
    }
}
