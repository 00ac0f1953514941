package standin;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The query and form parameters of a stand-in request; a repeated key keeps every value.
 */
class Params {

    private final Map<String, List<String>> values = new LinkedHashMap<>();

    void parse(String encoded) {
        if (encoded == null || encoded.isEmpty()) {
            return;
        }
        for (String pair : encoded.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            String value = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
            values.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        }
    }

    String get(String key) {
        List<String> list = values.get(key);
        return list == null ? "" : list.get(0);
    }

    List<String> all(String key) {
        List<String> list = values.get(key);
        return list == null ? new ArrayList<>() : list;
    }

    Map<String, List<String>> asMap() {
        return values;
    }
}
