/*
 * Turns a tap on a URLSpan into a call to a listener with the parsed Uri. With no listener set, or
 * for any other touch, it behaves as the standard LinkMovementMethod.
 */
package jp.co.albelio.android.coupon.view;

import android.net.Uri;
import android.text.Layout;
import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * リンクのタップをリスナに渡す MovementMethod
 * A tap on a link span calls the listener with its Uri instead of opening it.
 */
public class MutableLinkMovementMethod extends LinkMovementMethod {

	/** リンクタップのリスナ */
	public interface OnUrlClickListener {
		void onUrlClick(TextView widget, Uri uri);
	}

	private OnUrlClickListener listener;

	public void setOnUrlClickListener(OnUrlClickListener listener) {
		this.listener = listener;
	}

	@Override
	public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
		if (listener != null && event.getAction() == MotionEvent.ACTION_UP) {
			// Converts the touch point into text-layout coordinates by removing padding and adding
			// scroll offsets.
			int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
			int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
			Layout layout = widget.getLayout();
			// Finds the line at y, then the character offset at x on that line. The zero-length
			// span query returns spans that cover that offset.
			int offset = layout.getOffsetForHorizontal(layout.getLineForVertical(y), x);
			URLSpan[] links = buffer.getSpans(offset, offset, URLSpan.class);
			if (links.length > 0) {
				// If spans overlap, only the first one found is reported. Returning true consumes
				// the tap, so the default link opening does not run.
				listener.onUrlClick(widget, Uri.parse(links[0].getURL()));
				return true;
			}
		}
		// Touches other than a lift on a link, or touches with no listener, fall through to the
		// standard link handling.
		return super.onTouchEvent(widget, buffer, event);
	}
}
