/*
 * A TextView that renders HTML and lets link spans inside it be tapped, using a custom movement
 * method that dispatches clicks to the span under the finger. The movement method marks a hit
 * through the linkClicked flag. When linkClickEnabled is set, the view then reports a touch as
 * consumed only if it hit a link, so other touches can fall through to parent views. hasFocusable
 * always returns false.
 */
package utils;

import android.content.Context;
import android.text.Html;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.method.Touch;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatTextView;

public class HtmlTextView extends AppCompatTextView {


    public static class ClickableLinkMovementMethod extends LinkMovementMethod {

        static ClickableLinkMovementMethod instance;

        public static ClickableLinkMovementMethod getInstance() {
            if (instance == null)
                instance = new ClickableLinkMovementMethod();
            return instance;
        }

        /**
         * Maps the touch to a text offset by removing padding and adding scroll, then looks for
         * clickable spans at that offset. DOWN selects the span's text and UP fires the first
         * span's onClick; a hit sets linkClicked on an HtmlTextView and returns true. A miss
         * clears the selection and lets Touch handle scrolling.
         */
        @Override
        public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
            int action = event.getAction();

            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_DOWN) {
                int x = (int) event.getX();
                int y = (int) event.getY();

                x -= widget.getTotalPaddingLeft();
                y -= widget.getTotalPaddingTop();

                x += widget.getScrollX();
                y += widget.getScrollY();

                Layout layout = widget.getLayout();
                int line = layout.getLineForVertical(y);
                int off = layout.getOffsetForHorizontal(line, x);

                ClickableSpan[] link = buffer.getSpans(off, off, ClickableSpan.class);

                if (link.length != 0) {
                    if (action == MotionEvent.ACTION_UP) {
                        link[0].onClick(widget);
                    } else if (action == MotionEvent.ACTION_DOWN) {
                        Selection.setSelection(buffer, buffer.getSpanStart(link[0]), buffer.getSpanEnd(link[0]));
                    }

                    if (widget instanceof HtmlTextView) {
                        ((HtmlTextView) widget).linkClicked = true;
                    }

                    return true;

                } else {
                    Selection.removeSelection(buffer);
                    Touch.onTouchEvent(widget, buffer, event);
                    return false;
                }
            }

            return Touch.onTouchEvent(widget, buffer, event);
        }
    }



    /**
     * Set by the movement method when the current touch lands on a link.
     */
    boolean linkClicked;
    /**
     * When true, onTouchEvent returns whether a link was hit instead of the superclass result.
     */
    boolean linkClickEnabled;
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Cleared first so a hit from an earlier event does not carry into this one.
        linkClicked = false;
        boolean res =  super.onTouchEvent(event);
        return linkClickEnabled ? linkClicked : res;
    }

    /**
     * Returning false tells parents such as list rows that this view holds nothing focusable, so
     * the row can still take clicks itself.
     */
    @Override
    public boolean hasFocusable() {
        return false;
    }

    public HtmlTextView(Context context) {
        super(context);
    }

    public HtmlTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Wraps the parsed HTML in a SpannableStringBuilder so the text is Spannable, which the
     * movement method needs to set and clear selections.
     */
    public void setTextViewHTML(String html) {
        Spanned sp = Html.fromHtml(html);
        setText(new SpannableStringBuilder(sp));
    }

}
