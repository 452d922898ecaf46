/*
 * Controls an error panel that starts hidden and is shown or hidden on request, with a retry text
 * that forwards taps to an optional listener. The retry listener is called only when one has been
 * set; until then, taps on retry do nothing.
 */
package com.telvarix.ethiopian_music;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

public class ErrorClass {

    private View view;
    private Context context;
    private TextView textViewErrorMessage;
    private TextView textViewRetry;
    private OnRetryListener onRetryListener;

    public ErrorClass(Context context, View view) {
        this.view = view;
        this.context = context;
        // The panel starts hidden, so showErrorMessage must be called for it to appear.
        this.view.setVisibility(View.GONE);

        this.textViewRetry = (TextView) view.findViewById(R.id.textViewRetryButton);
        this.textViewErrorMessage = (TextView) view.findViewById(R.id.textViewErrorMessage);

        this.textViewRetry.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                callOnRetry();

            }
        });

        // The empty click handler consumes taps on the panel so they do not reach views underneath
        // it.
        this.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

            }
        });
    }

    public void showErrorMessage() {
        this.view.setVisibility(View.VISIBLE);
    }

    public void hideErrorMessage() {
        this.view.setVisibility(View.GONE);
    }

    /**
     * Reports visible only for VISIBLE, so both GONE and INVISIBLE count as hidden.
     */
    public boolean isErrorVisible() {
        return this.view.getVisibility() == View.VISIBLE;
    }

    public void setOnRetryListener(OnRetryListener onRetryListener) {
        this.onRetryListener = onRetryListener;
    }

    private void callOnRetry() {
        if (onRetryListener != null) {
            onRetryListener.onRetryListener();
        }
    }

    public interface OnRetryListener {
        void onRetryListener();
    }
}
