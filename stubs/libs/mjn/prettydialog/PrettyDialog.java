/*
 * The constructor builds one vertical layout (a hidden icon, the title, the message, then a button
 * column) and sets it as the content; the setters only change those views and return the dialog
 * for chaining. Sizes go through dp, so 16 becomes 32 pixels at density 2.
 */
package libs.mjn.prettydialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Stand-in for PrettyDialog (libs.mjn.prettydialog): a plain Dialog showing an icon, a title, a
 * message and a column of buttons.
 */
public class PrettyDialog extends Dialog {

    private final ImageView iconView;
    private final TextView titleView;
    private final TextView messageView;
    private final LinearLayout buttonsLayout;

    public PrettyDialog(Context context) {
        super(context);
        int padding = dp(16);

        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);

        iconView = new ImageView(context);
        iconView.setVisibility(View.GONE);
        root.addView(iconView, new LinearLayout.LayoutParams(dp(64), dp(64)));

        titleView = new TextView(context);
        titleView.setTextSize(20);
        titleView.setGravity(Gravity.CENTER);
        titleView.setPadding(0, padding / 2, 0, padding / 2);
        root.addView(titleView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        messageView = new TextView(context);
        messageView.setTextSize(16);
        messageView.setGravity(Gravity.CENTER);
        messageView.setPadding(0, 0, 0, padding);
        root.addView(messageView, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        buttonsLayout = new LinearLayout(context);
        buttonsLayout.setOrientation(LinearLayout.VERTICAL);
        root.addView(buttonsLayout, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
    }

    public PrettyDialog setTitle(String title) {
        titleView.setText(title);
        super.setTitle(title);
        return this;
    }

    public PrettyDialog setMessage(String message) {
        messageView.setText(message);
        return this;
    }

    /** Typeface of the title and the message. */
    public PrettyDialog setTypeface(Typeface typeface) {
        titleView.setTypeface(typeface);
        messageView.setTypeface(typeface);
        return this;
    }

    public PrettyDialog setIcon(int drawableRes) {
        iconView.setImageResource(drawableRes);
        iconView.setVisibility(View.VISIBLE);
        return this;
    }

    /**
     * Adds a button with the given text colour and background colour (colour resources) and
     * typeface at the given position in the button column; a tap calls the callback.
     */
    public PrettyDialog addButton(String text, int textColorRes, int backgroundColorRes,
            Typeface typeface, int position, final PrettyDialogCallback callback) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(ContextCompat.getColor(getContext(), textColorRes));
        button.setBackgroundColor(ContextCompat.getColor(getContext(), backgroundColorRes));
        button.setTypeface(typeface);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (callback != null) {
                    callback.onClick();
                }
            }
        });
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.topMargin = dp(4);
        // The position is clamped to 0 through the child count: with two buttons, 5 appends the
        // new one third and -1 puts it first.
        buttonsLayout.addView(button, Math.max(0, Math.min(position, buttonsLayout.getChildCount())), params);
        return this;
    }

    private int dp(int value) {
        return Math.round(value * getContext().getResources().getDisplayMetrics().density);
    }
}
