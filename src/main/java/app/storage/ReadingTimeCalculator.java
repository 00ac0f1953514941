/*
 * Turns stored articles into reading-time stats and display strings. buildArticleStats loads each
 * article's saved HTML through StorageFiles, collects the cleaned title plus the non-empty
 * .articlepara texts, and takes the saved speech progress and speech rate from ArticleUtils.
 * calculateReadingTime counts the words from that progress index onward and divides by a
 * words-per-minute figure chosen through getWordsPerPageIndex, and the result goes into an
 * ArticleStats keyed by urlId. totalReadingTime sums those values, and the format methods turn
 * minutes into text after roundHalfTenth snaps them to whole or half minutes.
 */
package app.storage;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;

import app.ui.ArticleRef;
import com.cyratix.ArticleUtils;
import org.jsoup.Jsoup;
import playback.ArticleStats;
import org.apache.commons.lang3.StringUtils;

public class ReadingTimeCalculator {
    /**
     * A null or empty list returns an empty map. Articles with no stored file, no .articlepara
     * elements, or a read or parse error get no entry, so the map can be smaller than the input;
     * an entry whose paragraph list ends up empty is still added, with no time, index or
     * paragraphs set.
     */
    public static Map<String, ArticleStats> buildArticleStats(Context context, List<ArticleRef> articleRefs) {
        //Here we get all the stats info we'll need for the UI
        Map<String, ArticleStats> articleStatsMap = new HashMap<>();

        if (articleRefs != null && !articleRefs.isEmpty()) {

            int location = StorageFiles.getStorageLocation(context);
            Float speechRate = ArticleUtils.getSpeechRate(context);

            for (ArticleRef articleRef : articleRefs) {
                ArticleStats stats = new ArticleStats(articleRef.urlId);
                File articleHtml = StorageFiles.getArticleFile(articleRef.urlId, location, context);
                String file = null;


                if (articleHtml != null) {
                    try {
                        file = FileUtils.readFileToString(articleHtml, "UTF-8");
                        //Parse file into list of paragraphs
                        AbstractCollection<org.jsoup.nodes.Element> articleParagraphs = Jsoup.parse(file).select(".articlepara");
                        //Skip articles without paragraphs.
                        if (articleParagraphs != null && articleParagraphs.size() >= 1) {
                            List<String> paragraphs = new ArrayList<>();

                            // The cleaned title becomes paragraph 0, so the progress index passed
                            // to calculateReadingTime counts the title as the first position.
                            String lastParagraphText = cleanText(articleRef.title);

                            //Now fill paragraph list with article paragraphs
                            if (!StringUtils.isEmpty(lastParagraphText)) {
                                paragraphs.add(lastParagraphText);
                            }

                            for (org.jsoup.nodes.Element para : articleParagraphs) {
                                String paragraph = para.text();

                                if (!StringUtils.isEmpty(paragraph)) {
                                    //Paragraph isn't null or empty
                                    paragraphs.add(paragraph.replace("|", ""));
                                }
                            }

                            if (paragraphs.size() > 0) {
                                int indexPosition = ArticleUtils.getSpeechProgress(context, articleRef.urlId, false);

                                // A progress of 1000 is mapped to the list size, which
                                // calculateReadingTime treats as past the end and answers with 0,
                                // so the article formats as finished.
                                if (indexPosition == 1000) {
                                    indexPosition = (paragraphs.size());
                                }

                                // The rate goes through getWordsPerPageIndex first: a rate of 2
                                // becomes index 1 and so 245 wpm, 2.5 becomes index 2 and 290 wpm,
                                // and 1 or any other rate becomes index 0 and 155 wpm.
                                double readingTime = calculateReadingTime(paragraphs, indexPosition, getWordsPerPageIndex(speechRate));

                                stats.setTimeLeft(readingTime);
                                stats.setParagraphIndex(indexPosition);
                                stats.setParagraphs(paragraphs);
                            }

                            articleStatsMap.put(articleRef.urlId, stats);
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return articleStatsMap;
    }

    /**
     * Returns an empty string for null, empty or URL-containing text, and otherwise drops every
     * pipe and hyphen, so 'Self-Driving' becomes 'SelfDriving'.
     */
    public static String cleanText(String text) {
        String outText = text;

        //This is to capture urls that borked up some layouts of short titles
        if (StringUtils.isEmpty(text)
                || outText.contains("http:")
                || outText.contains("https:")) {
            outText = "";
        }

        if (!StringUtils.isEmpty(outText)) {
            outText = outText.replace("|", "");
            outText = outText.replace("-", "");
        }

        return outText;
    }


    /**
     * Counts whitespace-separated tokens from positionIndex to the end and divides by the wpm for
     * the rate index; an index below 0 or at or past the size returns 0. Example: 620 words from
     * index 1 at rate index 1 give 620 / 245, about 2.53 minutes.
     */
    public static double calculateReadingTime(List<String> paragraphs, int positionIndex, int speechRate) {
        if (positionIndex >= 0 && positionIndex < paragraphs.size()) {
            List<String> remainingTextList = new ArrayList<>();

            remainingTextList = paragraphs.subList(positionIndex, paragraphs.size());

            int wordCount = 0;
            for (String paragraph : remainingTextList) {
                //Split the paragraph into words by splitty on whitespace
                String[] words = paragraph.split("\\s+");
                //Add the paragraph's words to the counter
                wordCount += words.length;
            }

            if (wordCount == 0) {
                return 0;
            }

            int avgWPM = 155;

            //Check our speech rate index user which used to lookup wordCount
            if (speechRate == 1) {
                //So fast user can consume 245 wpm
                avgWPM = 245;
            } else if (speechRate == 2) {
                avgWPM = 290;
            }

            double lengthOfArticleMinutes = (float) wordCount / avgWPM;

            return (lengthOfArticleMinutes);
        } else {
            return 0;
        }

    }


    /**
     * Unboxes the Float, so a null rate throws; the comparisons are exact, so only 2 and 2.5 give
     * a nonzero index and every other rate, 1 included, maps to 0.
     */
    public static int getWordsPerPageIndex(Float speechRate) {
        int index = 0;

        if (speechRate == 1) {
            index = 0;
        } else if (speechRate == 2) {
            index = 1;
        } else if (speechRate == 2.5) {
            index = 2;
        }

        return index;
    }

    public static Double totalReadingTime(Map<String, ArticleStats> statsMap) {

        double readingTimeDecimal = 0;

        for (Map.Entry<String, ArticleStats> entry : statsMap.entrySet()) {
            String k = entry.getKey();
            ArticleStats article = entry.getValue();

            readingTimeDecimal += article.getTimeLeft();
        }

        return readingTimeDecimal;
    }

    /**
     * Exactly 0 gives "finished". A value above 0 that rounds to 1 or less gives "a min".
     * Otherwise the result is, for example, 3.34 → 3.5 → "3.5 mins".
     */
    public static String formatTimeLeft(Double timeLeftMinutes) {

        // The zero and positive tests use the raw value and only the 'a min' bound uses the
        // rounded one, so 1.1 rounds to 1.0 and reads 'a min'. A null argument throws on unboxing.
        double readingTimeDecimal = roundHalfTenth(timeLeftMinutes, 1); //Round to 1 dp

        if (timeLeftMinutes == 0) {
            return "finished";
        } else if ((timeLeftMinutes > 0 && readingTimeDecimal <= 1)) {
            return "a min";
        } else {
            // '0.#' keeps at most one decimal and drops a trailing zero, so 4.0 prints '4 mins'
            // and 3.5 prints '3.5 mins'.
            DecimalFormat df = new DecimalFormat("0.#");

            return df.format(readingTimeDecimal) + " mins";
        }
    }

    /**
     * Unlike formatTimeLeft, zero or less gives an empty string and the 'a min' bound is checked
     * before rounding, so 1.1 rounds to 1.0 and prints '1 mins'.
     */
    public static String formatMinutes(Double timeMinutes) {
        if (timeMinutes <= 0) {
            return "";
        }
        if ((timeMinutes > 0 && timeMinutes <= 1)) {
            return "a min";
        } else {
            double readingTimeDecimal = roundHalfTenth(timeMinutes, 1); //Round to 1 dp

            DecimalFormat df = new DecimalFormat("0.#");

            return df.format(readingTimeDecimal) + " mins";
        }

    }

    /**
     * Rounds half up through the decimal string of d, so 1.15 becomes 1.2 as written rather than
     * from its slightly smaller binary value, then snaps the fraction: with one digit, .1 drops to
     * the whole number, .2 through .5 become .5 and .6 through .9 round up. Examples: 3.34 to 3.3
     * to 3.5, 3.66 to 3.7 to 4.0, 3.12 to 3.1 to 3.0.
     */
    private static double roundHalfTenth(double d, int decimalPlace) {
        if (decimalPlace < 0) {
            throw new IllegalArgumentException();
        }
        BigDecimal bd = new BigDecimal(Double.toString(d));
        bd = bd.setScale(decimalPlace, RoundingMode.HALF_UP);
        double newValue = bd.doubleValue();
        //Snap the fraction to a whole or half value
        double remainder = newValue - Math.floor(newValue);

        if (remainder >= 0.15 && remainder <= 0.5) {
            newValue = ((int) newValue) + 0.5;
        } else if (remainder > 0 && remainder < 0.2) {
            newValue = ((int) newValue);
        } else if (remainder > 0.5) {
            newValue = ((int) newValue) + 1;
        }


        return newValue;
    }

}
