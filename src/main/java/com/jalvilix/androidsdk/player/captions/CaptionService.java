package com.jalvilix.androidsdk.player.captions;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class CaptionService {
    private static final String TAG = "a";
    protected int defaultRow = 14;
    protected int mode;
    protected int color = 0;
    protected boolean visible;
    protected CaptionScreen displayScreen;
    protected CaptionScreen hiddenScreen;
    protected int cursorColumn;
    protected int cursorRow;
    private int channel;
    private StringBuilder rowBuilder;

    public CaptionService(Activity activity, int channel, LinearLayout decoratorView, RelativeLayout[] decorators, TextView[] captions) {
        this.channel = channel;
        displayScreen = new CaptionScreen(activity, decoratorView, decorators, captions, true);
        hiddenScreen = new CaptionScreen(activity, decoratorView, decorators, captions, false);

        rowBuilder = new StringBuilder();
    }

    public int getChannel() {
        return channel;
    }

    public void setVisible(boolean visible) {
        displayScreen.setLive(visible);
        hiddenScreen.setLive(false);
    }

    protected class CaptionScreen {
        float[] rowWeights;
        RelativeLayout[] rowLayouts;
        TextView[] textViews;

        private final String tag = CaptionScreen.class.getSimpleName();
        private Activity activity;
        private char[][] cells;
        private String[] rowTexts;
        private boolean live;
        private LinearLayout container;

        protected CaptionScreen(Activity activity, LinearLayout container,
                                RelativeLayout[] decorators, TextView[] captions, boolean live) {

            rowWeights = new float[15];
            cells = new char[15][129];
            rowTexts = new String[15];
            this.activity = activity;
            this.container = container;

            this.textViews = captions;
            this.rowLayouts = decorators;
            this.live = live;

            for (int idx = 0; idx < 15; idx++) {
                rowTexts[idx] = "";
                rowLayouts[idx].setVisibility(View.INVISIBLE);
                rowWeights[idx] = 2;
            }
            applyLayout();
        }

        protected void clearRows() {
            for (int i = 0; i < 15; i++) {
                clearRow(i);
            }
        }

        protected void clearRow(int row) {
            char[] chars = cells[row];

            for (int i = 0; i < chars.length; i++) {
                chars[i] = '\u0000';
            }
            rowTexts[row] = "";

            if (live) {
                renderRow(row);
            }
        }

        private void postRender() {
            activity.runOnUiThread(new ScreenRenderTask(this));
        }

        protected void writeRow(int row, String text) {
            char[] chars = cells[row];

            // find empty
            loop:
            for (int idx = 0; idx < chars.length; idx++) {
                if (chars[idx] != '\u0000') {
                    continue;
                }

                for (int y = 0; y < text.length(); y++) {
                    if (idx + y >= chars.length) {
                        break loop;
                    }
                    chars[idx + y] = text.charAt(y);
                }
                break;
            }

            if (live) {
                renderRow(row);
            }
        }

        protected void writeChar(int row, int col, char b) {
            cells[row][col] = b;
            if (live) {
                renderRow(row);
            }
        }

        protected void rollUp(int row) {
            row -= 1;
            clearRow(row);
            writeRow(row, rowTexts[row + 1]);
        }

        protected void setLive(boolean active) {
            live = active;

            if (active) {
                for (int i = 0; i < 15; i++) {
                    renderRow(i);
                }
            } else {
                postRender();
            }
        }

        private void renderRow(final int row) {
            if (rowBuilder.length() > 0) {
                rowBuilder.delete(0, rowBuilder.length() - 1);
            }

            char[] chars = cells[row];
            for (int i = 0; i < chars.length; i++) {
                if (chars[i] == '\u0000') {
                    rowBuilder.append('\u0000');
                } else {
                    rowBuilder.append(chars[i]);
                }
            }

            final String text = rowBuilder.toString().trim();
            rowTexts[row] = text;

            activity.runOnUiThread(new RowRenderTask(this, row, text));
        }

        final void applyLayout() {
            float totalWeight = 0;
            for (int i = 0; i < 15; i++) {
                LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) rowLayouts[i].getLayoutParams();
                lp.height = 0;
                lp.weight = rowWeights[i];
                if (rowWeights[i] == 0) {
                    lp.height = LinearLayout.LayoutParams.WRAP_CONTENT;
                }
                totalWeight += rowWeights[i];
                rowLayouts[i].setLayoutParams(lp);
            }
            container.setWeightSum(totalWeight);
            container.invalidate();
        }
    }
}
