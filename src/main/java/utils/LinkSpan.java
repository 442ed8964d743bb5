/*
 * Makes keywords inside a TextView clickable. linkify matches each map key against the text
 * ignoring case, covers its first occurrence with a LinkSpan, and installs a movement method so
 * taps reach the span. The span opens the mapped URL with an ACTION_VIEW intent and draws the
 * keyword in the accent color without underline.
 */
package utils;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.SoundEffectConstants;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.taldarel.mcpeaddons.R;

import java.util.Map;

public class LinkSpan extends ClickableSpan {
    /**
     * The keyword is kept only for the click log.
     */
    String keyword;
    Context mContext;
    String url;

    public LinkSpan(Context context, String keyword, String url) {
        this.keyword = keyword;
        this.mContext = context;
        this.url = url;
    }

    public static void linkify(final Context context, TextView target, String text, Map<String, String> links) {
        // Offsets are found in text but applied to the TextView's current text, so the two must
        // hold the same characters.
        Spannable fullySpannableText = new SpannableString(target.getText());
        DebugLog.logWarning(DebugLog.getCallerTag(), "SPANNABLE :: text :: " + target.getText());
        String lowerText = text.toLowerCase();
        boolean success = false;

        for (Map.Entry<String, String> entry : links.entrySet()) {
            String keyword = entry.getKey();
            final String url = entry.getValue();

            if (lowerText.contains(keyword.toLowerCase())) {
                success = true;
                // indexOf finds only the first match, so a keyword that appears twice is linked
                // once.
                int startPos = lowerText.indexOf(keyword.toLowerCase());
                int endPos = startPos + keyword.toLowerCase().length();

                fullySpannableText.setSpan(new LinkSpan(context, keyword, url),
                        startPos,
                        endPos,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }

        // With no keyword found, the plain text is set and no movement method is installed.
        if (success) {
            target.setText(fullySpannableText);
            target.setMovementMethod(HtmlTextView.ClickableLinkMovementMethod.getInstance());
        } else {
            target.setText(text);
        }

    }

    @Override
    public void onClick(View view) {
        view.playSoundEffect(SoundEffectConstants.CLICK);
        DebugLog.logWarning(DebugLog.getCallerTag(), "Clicked : " + keyword);
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        mContext.startActivity(browserIntent);

    }

    @Override
    public void updateDrawState(TextPaint textPaint) {
        textPaint.setUnderlineText(false);
        textPaint.setColor(ContextCompat.getColor(mContext,R.color.colorAccent));

    }
}
