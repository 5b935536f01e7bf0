package com.qualato.search.view;

import android.content.Context;
import android.graphics.Paint;
import androidx.appcompat.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that puts in explicit line breaks wherever a character would pass the content width.
 */
public class SDAdaptiveTextView extends AppCompatTextView {
    public SDAdaptiveTextView(Context context) {
        super(context);
    }

    public SDAdaptiveTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public SDAdaptiveTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Requires a laid-out view, because getWidth() is 0 before layout and the width would then be
     * negative.
     */
    private String adaptText(TextView textView) {
        String text = textView.getText().toString();
        Paint paint = textView.getPaint();
        float width = textView.getWidth() - textView.getPaddingLeft() - textView.getPaddingRight();
//        将\r符号换成空
        String[] lines = text.replaceAll("\r", "").split("\n");
        StringBuilder sb = new StringBuilder();
        for (String line : lines) {
//            line 一行没有设置换行符号的文本
            if (paint.measureText(line) <= width) {
//                宽度未超出，直接追加
                sb.append(line);
            } else {
//                逐字测量，超出宽度时插入换行
                float lineWidth = 0;
                // On overflow the index is stepped back, so the same character is measured again
                // on the new line.
                for (int index = 0; index != line.length(); ++index) {
                    char ch = line.charAt(index);
                    float charWidth = paint.measureText(String.valueOf(ch));
                    lineWidth += charWidth;
                    // A character wider than the whole width stays alone on its own line, so it is
                    // not stepped back forever.
                    if (lineWidth <= width || lineWidth == charWidth) {
                        sb.append(ch);
                    } else {
                        sb.append("\n");
                        lineWidth = 0;
                        --index;
                    }
                }
            }
            sb.append("\n");
        }
        // Each line was closed with a newline; the last one stays only where the text ends with one.
        if (!text.endsWith("\n") && sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        return sb.toString();
    }


    public void setAdaptiveText(String text){
        setText(text);
        // The text is set first so the paint and width measure the new string; the wrapped result
        // then replaces it.
        setText(adaptText(this));
    }
}
