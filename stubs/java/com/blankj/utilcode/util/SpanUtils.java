// Stand-in for com.blankj.utilcode.util.SpanUtils (AndroidUtilCode, see Utils): builds styled text piece by
// piece; the setters style the piece appended last.
package com.blankj.utilcode.util;

import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.text.style.UnderlineSpan;

public final class SpanUtils {
    private static final String LINE_SEPARATOR = System.getProperty("line.separator");

    private final SpannableStringBuilder builder = new SpannableStringBuilder();
    private CharSequence text = "";
    private int foregroundColor;
    private boolean hasForegroundColor;
    private int fontSize = -1;
    private boolean bold;
    private boolean underline;

    private void applyLast() {
        int start = builder.length();
        builder.append(text);
        int end = builder.length();
        if (start < end) {
            int flag = Spanned.SPAN_EXCLUSIVE_EXCLUSIVE;
            if (hasForegroundColor) builder.setSpan(new ForegroundColorSpan(foregroundColor), start, end, flag);
            if (fontSize != -1) builder.setSpan(new AbsoluteSizeSpan(fontSize, false), start, end, flag);
            if (bold) builder.setSpan(new StyleSpan(Typeface.BOLD), start, end, flag);
            if (underline) builder.setSpan(new UnderlineSpan(), start, end, flag);
        }
        text = "";
        hasForegroundColor = false;
        fontSize = -1;
        bold = false;
        underline = false;
    }

    public SpanUtils append(CharSequence text) {
        applyLast();
        this.text = text;
        return this;
    }

    public SpanUtils appendLine() {
        applyLast();
        this.text = LINE_SEPARATOR;
        return this;
    }

    public SpanUtils appendLine(CharSequence text) {
        applyLast();
        this.text = text + LINE_SEPARATOR;
        return this;
    }

    public SpanUtils setForegroundColor(int color) {
        foregroundColor = color;
        hasForegroundColor = true;
        return this;
    }

    public SpanUtils setFontSize(int size) {
        fontSize = size;
        return this;
    }

    public SpanUtils setBold() {
        bold = true;
        return this;
    }

    public SpanUtils setUnderline() {
        underline = true;
        return this;
    }

    public SpannableStringBuilder create() {
        applyLast();
        return builder;
    }
}
