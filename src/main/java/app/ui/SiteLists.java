/*
 * Holds fixed lookup arrays: host names grouped as question-and-answer, video and stock-photo
 * sites, plus a list of category labels.
 */
package app.ui;

public class SiteLists {

    final public static String[] qaSites = {
            "stackoverflow.com", "serverfault.com", "stackexchange.com", "reddit.com"};

    /**
     * Twelve labels in index order. "Education" comes last, so the order is not alphabetical.
     */
    final public static String[] categories = {
            "Arts",
            "Business & Economy",
            "Health",
            "Lifestyle",
            "News",
            "Recreation & Activities",
            "Science",
            "Shopping",
            "Society",
            "Sports",
            "Technology",
            "Education"};

    /**
     * Mixes registrable domains with a subdomain ("video.yahoo.com") and a short domain
     * ("youtu.be").
     */
    final public static String[] videoSites = {
            "youtube.com", "youtu.be", "netflix.com",
            "vimeo.com", "video.yahoo.com", "dailymotion.com", "hulu.com",
            "vube.com", "twitch.tv", "liveleak.com",
            "vine.co", "ustream.tv", "break.com",
            "tv.com", "metacafe.com", "viewster.com"};

    /**
     * Several entries are full subdomains, such as "burst.shopify.com" and "stock.adobe.com", not
     * bare domains.
     */
    final public static String[] stockPhotoSites = {"istockphoto.com", "stocksnap.io", "pexels.com", "unsplash.com",
            "burst.shopify.com", "reshot.com", "pixabay.com", "foodiesfeed.com", "gratisography.com",
            "freestocks.org", "picography.co", "mmtstock.com", "picjumbo.com", "kaboompics.com",
            "skitterphoto.com", "lifeofpix.com", "littlevisuals.co", "nos.twnsnd.co", "jaymantri.com",
            "epicantus.tumblr.com", "shotstash.com", "styledstock.co", "stockphoto.com", "shutterstock.com",
            "elements.envato.com", "bigstockphoto.com", "dreamstime.com", "icons8.com",
            "stock.adobe.com", "animoto.com", "startupstockphotos.com", "freepik.com", "thestocks.im",
            "iconfinder.com", "flaticon.com", "depositphotos.com", "fotolia.com", "gettyimages.com",
            "stocksy.com", "crestock.com", "imgur.com"};
}
