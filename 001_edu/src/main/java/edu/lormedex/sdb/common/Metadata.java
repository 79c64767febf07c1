package edu.lormedex.sdb.common;

import java.io.IOException;
import java.io.StringReader;
import java.util.Properties;

/**
 * A named set of key=value pairs describing a data set, e.g. the text of a
 * &lt;Metadata name="..."&gt; element of an XFDL file. The text uses the
 * java.util.Properties format, one "key=value" per line.
 */
public class Metadata extends Properties {
    private static final long serialVersionUID = 0L;

    private String name;

    public Metadata(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * Adds the pairs held in text; a key already present takes the new value.
     */
    public void load(String text) throws IOException {
        load(new StringReader(text));
    }

    public String toString() {
        return name + "=" + super.toString();
    }
}
