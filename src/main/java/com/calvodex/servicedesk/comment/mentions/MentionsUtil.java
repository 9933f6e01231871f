package com.calvodex.servicedesk.comment.mentions;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * @-mentions in rich text. A mention is an element with the attribute data-mention-{type}="{id}",
 * e.g. <span data-mention-user="3">@technician</span>.
 */
public class MentionsUtil {
    private static final Pattern MENTION = Pattern.compile("data-mention-([a-z_]+)\\s*=\\s*[\"'](\\d+)[\"']");
    private static MentionsUtil mentionsUtil = null;

    public static synchronized MentionsUtil getInstance() {
        if (mentionsUtil == null) {
            mentionsUtil = new MentionsUtil();
        }
        return mentionsUtil;
    }

    /** The ids mentioned, by type (e.g. "user"), each once, in order of appearance. */
    public Map<String, List<String>> parseMentions(String html) {
        Map<String, List<String>> mentions = new LinkedHashMap<>();
        Matcher mention = MENTION.matcher(html == null ? "" : html);
        while (mention.find()) {
            List<String> ids = mentions.computeIfAbsent(mention.group(1), type -> new ArrayList<>());
            if (!ids.contains(mention.group(2))) {
                ids.add(mention.group(2));
            }
        }
        return mentions;
    }
}
