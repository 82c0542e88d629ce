// Stand-in for the maker's library com.manchac.dosis, which no registry serves.
package com.manchac.dosis.util.comm;

import java.util.HashMap;
import java.util.Map;

public class CommHelper
{
    /**
     * A copy of the map whose text values are HTML-escaped; other values are kept as they are.
     */
    public static HashMap<String, Object> htmlEscapeMap(HashMap<String, Object> map)
    {
        HashMap<String, Object> escaped = new HashMap<>();
        for (Map.Entry<String, Object> entry : map.entrySet())
        {
            Object val = entry.getValue();
            if (val instanceof String)
            {
                val = ((String) val).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                        .replace("\"", "&quot;").replace("'", "&#39;");
            }
            escaped.put(entry.getKey(), val);
        }
        return escaped;
    }
}
