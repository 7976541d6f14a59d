/*
 * Message holding a type and a string key/value map. Values can be filled by parsing a comma list,
 * by setting a whole map, or by merging from another Result, and can be written back out as the
 * same comma form.
 */
package jp.co.peldarel.dknetlib.info.impl;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.info.Result;

public class Message2 implements Result {
    protected MessageType type = MessageType.Unknown;
    protected HashMap<String, String> values = new HashMap<>();

    @Override
    public final MessageType getType() {
        return this.type;
    }

    // Parses "key=value" pairs separated by commas.
    public final void parseParams(String in) {
        // Pairs are added to the existing map, and a key that repeats keeps its last value.
        String[] params = in.split(",");
        for (String str : params) {
            // The -1 limit keeps empty parts: "a=" stores "a" with "". "a=b=c" and "flag" are
            // skipped because they do not split into exactly two parts.
            String[] pair = str.split("=", -1);
            if (pair.length == 2) {
                this.values.put(pair[0], pair[1]);
            }
        }
    }

    public final void putParam(String key, String value) {
        this.values.put(key, value);
    }

    @Override
    public void setValues(HashMap<String, String> values) {
        // Stores the caller's map itself. Later puts and copyFrom calls write into that same map.
        this.values = values;
    }

    public final void setParams(HashMap<String, String> values) {
        // Goes through the overridable setValues, so subclass fields are refreshed here too.
        setValues(values);
    }

    public final HashMap<String, String> getParams() {
        return getValues();
    }

    public final void setType(MessageType type) {
        this.type = type;
    }

    @Override
    public void copyFrom(Result result) {
        // Null is ignored. Otherwise the source's type replaces ours and its entries are merged
        // in: matching keys are overwritten and other keys are kept.
        if (result != null) {
            this.type = result.getType();
            for (Map.Entry<String, String> entry : result.getValues().entrySet()) {
                this.values.put(entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public HashMap<String, String> getValues() {
        return this.values;
    }

    public final String toParamString() {
        StringBuffer param = new StringBuffer();
        // Entries come out in HashMap order, so {a=1,b=2} may print "a=1,b=2" or "b=2,a=1". A
        // value containing ',' or '=' will not parse back the same way.
        for (Map.Entry<String, String> entry : this.values.entrySet()) {
            param.append(entry.getKey() + "=" + entry.getValue() + ",");
        }
        // Drops the final trailing comma; an empty map gives "".
        if (param.lastIndexOf(",") != -1) {
            param.deleteCharAt(param.lastIndexOf(","));
        }
        return param.toString();
    }
}
