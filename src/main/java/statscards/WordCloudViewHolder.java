/*
 * Finds the word-cloud image and its loading view once, at construction. The loading view is a
 * plain View, so any widget with the id wordcloud_loading fits.
 */
package statscards;

import android.view.View;
import android.widget.ImageView;

import com.cyratix.R;

/**
 * Word-cloud card: the image and the progress shown while it loads.
 */
public class WordCloudViewHolder extends StatsCardViewHolder {
    private ImageView image;
    private View loadingView;

    public WordCloudViewHolder(View itemView) {
        super(itemView);
        image = (ImageView) itemView.findViewById(R.id.wordcloud_image);
        loadingView = itemView.findViewById(R.id.wordcloud_loading);
    }

    public ImageView getImage() {
        return image;
    }

    public View getLoadingView() {
        return loadingView;
    }
}
