/*
 * Counts lowercase title words longer than three letters, then draws the 30 most frequent, with
 * the font growing six points per occurrence up to 48, wrapped across a 600x300 PNG.
 */
package standin;

import com.google.gson.JsonObject;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

/**
 * Stand-in for the word-cloud image (oauth/stats/word_cloud): draws the words of the user's saved
 * page titles, larger the more often they occur, into a PNG.
 */
class WordCloudStandIn {

    static byte[] draw(List<JsonObject> pages) throws IOException {
        Map<String, Integer> counts = new TreeMap<>();
        for (JsonObject page : pages) {
            for (String word : page.get("urlTitle").getAsString().toLowerCase().split("\\W+")) {
                if (word.length() > 3) {
                    counts.merge(word, 1, Integer::sum);
                }
            }
        }
        BufferedImage image = new BufferedImage(600, 300, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 600, 300);
        g.setColor(new Color(0x1565C0));
        int x = 10, y = 40;
        for (Map.Entry<String, Integer> entry : counts.entrySet().stream()
                .sorted((a, b) -> b.getValue() - a.getValue()).limit(30).collect(Collectors.toList())) {
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(48, 14 + 6 * entry.getValue())));
            int width = g.getFontMetrics().stringWidth(entry.getKey());
            if (x + width > 590) {
                x = 10;
                y += 50;
            }
            g.drawString(entry.getKey(), x, y);
            x += width + 12;
        }
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }
}
