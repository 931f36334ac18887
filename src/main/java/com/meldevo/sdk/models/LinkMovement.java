package com.meldevo.sdk.models;

import android.content.Context;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * Movement method for text with HTML links. A tap released on a link goes to the Listener with the
 * link's URL instead of opening it; other touches behave as in LinkMovementMethod.
 */
public class LinkMovement extends LinkMovementMethod {

    public interface Listener {
        public void onUrlClick(String url);

        public void onUrlClick(String url, Link clicked);
    }

    /**
     * The tapped link: its text and its URL.
     */
    public static class Link {
        public final String text;
        public final String url;

        public Link(String text, String url) {
            this.text = text;
            this.url = url;
        }
    }

    private final Listener listener;

    public LinkMovement(Listener listener, Context context) {
        this.listener = listener;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        Layout layout = widget.getLayout();
        if (event.getAction() == MotionEvent.ACTION_UP && layout != null) {
            int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
            int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
            int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
            URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
            if (links.length > 0) {
                String url = links[0].getURL();
                String text = buffer.subSequence(buffer.getSpanStart(links[0]), buffer.getSpanEnd(links[0])).toString();
                listener.onUrlClick(url);
                listener.onUrlClick(url, new Link(text, url));
                return true;
            }
        }
        return super.onTouchEvent(widget, buffer, event);
    }
}
