package app.ui;

public final class UrlResolver {

    public static String resolve(String urlSubPath, String fullUrl) {
        String baseUrl = fullUrl;
        if (urlSubPath.startsWith("/")) {
            // A root-relative path keeps the page's scheme and host.
            baseUrl = fullUrl.replaceFirst("^([a-zA-Z][a-zA-Z0-9+.-]*://[^/]*).*$", "$1/");
        }

        if (urlSubPath.startsWith("$")) {
            return urlSubPath;
        } else {
            // Ensure there is no trailing slash.
            String urlNoSlash = baseUrl;
            if (baseUrl.endsWith("/")) {
                urlNoSlash = baseUrl.substring(0, baseUrl.length() - 1);
            } else {
                // Exclude the last element.
                int lastSlash = baseUrl.lastIndexOf('/');
                if (lastSlash < 0) {
                    urlNoSlash = "";
                } else if (lastSlash == baseUrl.indexOf("://") + 2) {
                    // Scheme and host only: there is no last element to exclude.
                    urlNoSlash = baseUrl;
                } else {
                    urlNoSlash = baseUrl.substring(0, lastSlash);
                }
            }

            // A directory segment before "../" cancels out within the path. Otherwise each pass
            // drops everything up to and including the first "../" and removes one trailing
            // segment from the base. Once the base has no '/' left it becomes empty.
            while (urlSubPath.indexOf("../") > -1) {
                int up = urlSubPath.indexOf("../");
                int segment = urlSubPath.lastIndexOf('/', up - 2) + 1;
                if (up > 0 && !urlSubPath.startsWith("./", segment)) {
                    urlSubPath = urlSubPath.substring(0, segment) + urlSubPath.substring(up + 3);
                    continue;
                }
                urlSubPath = urlSubPath.substring(urlSubPath.indexOf("../") + 3);
                // Remove the previous / element from urlNoSlash
                if (urlNoSlash.lastIndexOf("/") == urlNoSlash.indexOf("://") + 2) {
                    // Scheme and host only: there is no element to remove.
                } else if (urlNoSlash.lastIndexOf("/") >= 0) {
                    urlNoSlash = urlNoSlash.substring(0, urlNoSlash.lastIndexOf("/"));
                } else {
                    urlNoSlash = "";
                }

            }

            String resolvedUrl = "";
            if (urlSubPath.startsWith("/")) {
                resolvedUrl = urlNoSlash + urlSubPath;
            } else {
                resolvedUrl = urlNoSlash + "/" + urlSubPath;
            }

            while (resolvedUrl.endsWith("/.")) {
                resolvedUrl = resolvedUrl.substring(0, resolvedUrl.length() - 2);
            }

            int dotSlashPos = -1;
            int searchFrom = resolvedUrl.length();
            // Scans from right to left and removes every "./" that is not preceded by '.'.
            while ((dotSlashPos = resolvedUrl.lastIndexOf("./", searchFrom)) > -1) {
                if ((dotSlashPos == 0) || (resolvedUrl.charAt(dotSlashPos - 1) != '.')) {
                    // Drop a "./" segment; "../" is left in place
                    String start = dotSlashPos > 0 ? resolvedUrl.substring(0, dotSlashPos) : "";
                    String end = (dotSlashPos + 2 < resolvedUrl.length()) ? resolvedUrl.substring(dotSlashPos + 2, resolvedUrl.length())
                            : "";
                    resolvedUrl = start + end;
                    searchFrom = resolvedUrl.length();
                } else {
                    // Skip past a "../" so the search keeps moving
                    searchFrom = dotSlashPos - 1;
                }
            }
            return resolvedUrl;
        }
    }

}
