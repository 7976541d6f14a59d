package jp.co.peldarel.dknetlib.info.impl;

import java.util.HashMap;
import java.util.Map;

import jp.co.peldarel.dknetlib.convert.model.LibraryMessage;
import jp.co.peldarel.dknetlib.info.Result;
import jp.co.peldarel.dknetlib.info.ResultConverter;

/**
 * Converts between Message2 and the library's LibraryMessage, copying type and value entries in
 * both directions.
 */
public class MessageConverter implements ResultConverter {
    @Override
    public Message2 convert(Result result) {
        Message2 message = new Message2();
        message.setType(result.getType());
        HashMap<String, String> values = new HashMap<>();
        if (values.containsKey("ret")) {
            values.remove("ret");
        }
        // Entries go into a new map, so later changes to the returned message's values do not
        // reach the source map.
        for (Map.Entry<String, String> entry : result.getValues().entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        message.setValues(values);
        return message;
    }

    /**
     * Mirror of convert: builds a LibraryMessage from a Message2, again with its own copy of the
     * values.
     */
    public Result toLibrary(Message2 message) {
        LibraryMessage msg = new LibraryMessage();
        msg.setType(message.getType());
        HashMap<String, String> values = new HashMap<>();
        if (values.containsKey("ret")) {
            values.remove("ret");
        }
        for (Map.Entry<String, String> entry : message.getValues().entrySet()) {
            values.put(entry.getKey(), entry.getValue());
        }
        msg.setValues(values);
        return msg;
    }
}
