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

    private static final int MODE_POP_ON = 0;
    private static final int MODE_PAINT_ON = 1;
    private static final int MODE_ROLL_UP = 2;
    /** First row (1-based) of each preamble address code, by the low bits of its first byte. */
    private static final int[] PAC_ROWS = {11, 1, 3, 12, 14, 5, 7, 9};
    private static final String SPECIAL = "\u00ae\u00b0\u00bd\u00bf\u2122\u00a2\u00a3\u266a\u00e0 \u00e8\u00e2\u00ea\u00ee\u00f4\u00fb";
    private int rollUpRows = 2;
    private int lastControl = -1;
    private boolean forThisChannel = true;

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
        this.visible = visible;
        displayScreen.setLive(visible);
        hiddenScreen.setLive(false);
    }

    /**
     * Decodes CEA-608 field-1 byte pairs (odd parity) into the screens: pop-on, paint-on and
     * roll-up captions with their preamble addresses, tabs, backspace and erase commands. Pairs for
     * the other channel are skipped; a control code sent twice in a row acts once.
     */
    public void decode(byte[] pairs) {
        for (int i = 0; i + 1 < pairs.length; i += 2) {
            int b1 = pairs[i] & 0x7f;
            int b2 = pairs[i + 1] & 0x7f;
            if (b1 >= 0x10 && b1 <= 0x1f) {
                int code = b1 << 8 | b2;
                lastControl = code == lastControl ? -1 : code;
                if (lastControl == -1) {
                    continue;
                }
                forThisChannel = ((b1 & 0x08) == 0 ? 1 : 2) == channel;
                if (forThisChannel) {
                    control(b1 & 0x17, b2);
                }
            } else if (b1 >= 0x20) {
                lastControl = -1;
                if (forThisChannel) {
                    print((char) b1);
                    if (b2 >= 0x20) {
                        print((char) b2);
                    }
                }
            }
        }
    }

    private void control(int b1, int b2) {
        CaptionScreen target = mode == MODE_POP_ON ? hiddenScreen : displayScreen;
        if (b1 == 0x14 && b2 == 0x20) { // resume caption loading
            mode = MODE_POP_ON;
        } else if (b1 == 0x14 && b2 == 0x21) { // backspace
            if (cursorColumn > 0) {
                target.writeChar(cursorRow, --cursorColumn, '\u0000');
            }
        } else if (b1 == 0x14 && b2 >= 0x25 && b2 <= 0x27) { // roll-up, 2 to 4 rows
            if (mode != MODE_ROLL_UP) {
                displayScreen.clearRows();
                cursorRow = defaultRow;
            }
            mode = MODE_ROLL_UP;
            rollUpRows = b2 - 0x23;
            cursorColumn = 0;
        } else if (b1 == 0x14 && b2 == 0x29) { // resume direct captioning
            mode = MODE_PAINT_ON;
        } else if (b1 == 0x14 && b2 == 0x2c) { // erase displayed memory
            displayScreen.clearRows();
        } else if (b1 == 0x14 && b2 == 0x2d) { // carriage return
            if (mode == MODE_ROLL_UP) {
                for (int row = cursorRow - rollUpRows + 2; row <= cursorRow; row++) {
                    displayScreen.rollUp(row);
                }
                displayScreen.clearRow(cursorRow);
            }
            cursorColumn = 0;
        } else if (b1 == 0x14 && b2 == 0x2e) { // erase non-displayed memory
            hiddenScreen.clearRows();
        } else if (b1 == 0x14 && b2 == 0x2f) { // end of caption: the loaded screen shows
            CaptionScreen loaded = hiddenScreen;
            hiddenScreen = displayScreen;
            displayScreen = loaded;
            hiddenScreen.setLive(false);
            displayScreen.setLive(visible);
        } else if (b1 == 0x17 && b2 >= 0x21 && b2 <= 0x23) { // tab offset
            cursorColumn = Math.min(31, cursorColumn + b2 - 0x20);
        } else if (b1 == 0x11 && b2 >= 0x30 && b2 <= 0x3f) { // special character
            print(SPECIAL.charAt(b2 - 0x30));
        } else if (b1 == 0x11 && b2 >= 0x20 && b2 < 0x30) { // mid-row style change shows as a space
            print(' ');
        } else if (b2 >= 0x40) { // preamble address: row, then indent or colour
            cursorRow = PAC_ROWS[b1 & 0x07] + ((b2 & 0x20) != 0 ? 1 : 0) - 1;
            cursorColumn = (b2 & 0x10) != 0 ? (b2 & 0x0e) * 2 : 0;
            color = (b2 & 0x10) != 0 ? 0 : (b2 & 0x0e) >> 1;
        }
    }

    private void print(char c) {
        int basic = "*\\^_`{|}~\u007f".indexOf(c);
        if (basic >= 0) {
            c = "\u00e1\u00e9\u00ed\u00f3\u00fa\u00e7\u00f7\u00d1\u00f1\u2588".charAt(basic);
        }
        if (cursorColumn < 32) {
            (mode == MODE_POP_ON ? hiddenScreen : displayScreen).writeChar(cursorRow, cursorColumn++, c);
        }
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
