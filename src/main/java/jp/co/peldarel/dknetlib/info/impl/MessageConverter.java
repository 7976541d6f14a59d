package jp.co.peldarel.dknetlib.info.impl;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.info.Result;
import jp.co.peldarel.dknetlib.info.ResultConverter;

/**
 * Converts between Message2 and the library's form (also a Message2), copying type and value
 * entries in both directions.
 */
public class MessageConverter implements ResultConverter {
    @Override
    public Message2 convert(Result result) {
        Message2 message = new Message2();
        message.setType(result.getType());
        HashMap<String, String> values = new HashMap<>();
        // Entries go into a new map, so later changes to the returned message's values do not
        // reach the source map.
        for (Map.Entry<String, String> entry : result.getValues().entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        if (values.containsKey("ret")) {
            values.remove("ret");
        }
        message.setValues(values);
        return message;
    }

    /**
     * Mirror of convert: builds the library form from a Message2, again with its own copy of the
     * values.
     */
    public Result toLibrary(Message2 message) {
        Message2 msg = new Message2();
        msg.setType(message.getType());
        HashMap<String, String> values = new HashMap<>();
        for (Map.Entry<String, String> entry : message.getValues().entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        if (values.containsKey("ret")) {
            values.remove("ret");
        }
        msg.setValues(values);
        return msg;
    }
}
