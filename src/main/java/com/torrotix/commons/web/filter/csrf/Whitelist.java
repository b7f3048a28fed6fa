/*
 * Decides whether a request path is accepted from compiled include and exclude patterns. A path
 * must fully match at least one include and none of the excludes, so an empty include list rejects
 * every path.
 */
package com.torrotix.commons.web.filter.csrf;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class Whitelist {

    private final List<Pattern> includes;
    private final List<Pattern> excludes;

    Whitelist(List<Pattern> includes, List<Pattern> excludes) {
        // The lists are copied, so later changes to the caller's lists do not alter this
        // whitelist.
        this.includes = Collections.unmodifiableList(new ArrayList<Pattern>(includes));
        this.excludes = Collections.unmodifiableList(new ArrayList<Pattern>(excludes));
    }

    public boolean isAccepted(String path) {
        boolean result = false;
        for (Pattern p : includes) {
            Matcher m = p.matcher(path);
            // matches() needs the whole path to match, so "/task" does not accept "/task/public".
            if (m.matches()) {
                result = true;
                break;
            }
        }
        // Excludes are tested only for paths already included, since they can only remove an
        // acceptance.
        if (result) {
            for (Pattern p : excludes) {
                Matcher m = p.matcher(path);
                if (m.matches()) {
                    result = false;
                    break;
                }
            }
        }
        return result;
    }

}
