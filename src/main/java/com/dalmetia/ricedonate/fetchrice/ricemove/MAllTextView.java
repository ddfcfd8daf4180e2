/*
 * TextView that cuts text running past six lines and appends an ellipsis and a coloured expand
 * label. setTruncatedText measures the text with a StaticLayout, using the caller's width and this
 * view's paint and line spacing to count lines. It returns whether the text was cut.
 */
package com.dalmetia.ricedonate.fetchrice.ricemove;

import android.content.Context;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Layout;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.StaticLayout;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;

public class MAllTextView extends TextView {

	private static int trimOffset = 4; //文字修剪偏移量
	private static int maxLines = 6; //最大显示行数

	public MAllTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
	
	public MAllTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MAllTextView(Context context) {
		super(context);
	}
	
	/**
	 * 设置文字,并对尾部进行省略
	 * @param context
	 * @param txt 文字内容
	 * @param textWidth 文字的宽度
	 * @return 是否进行了省略
	 */
	public boolean setTruncatedText(@NonNull Context context, String txt, int textWidth) {
        boolean truncated = true;

		// The line-spacing getters exist only from API 16, so on older devices both values stay 0.
		float extraSpace = 0.0f;
		float multiplier = 0.0f;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			extraSpace = this.getLineSpacingExtra();
			multiplier = this.getLineSpacingMultiplier();
		}
		
		// With a width of 0 no line count can be measured, so the text is set unchanged and
		// reported as not truncated.
		if (textWidth != 0) {
			StaticLayout temp = new StaticLayout(txt, getPaint(), textWidth, Layout.Alignment.ALIGN_NORMAL, multiplier, extraSpace, true);
	        if (temp.getLineCount() > maxLines) { //如果行数大于指定值则做截断处理
	            // The cut point is the end of the sixth line (index maxLines - 1) minus trimOffset
	            // characters, which leaves room for the suffix; for example, if the sixth line
	            // ends at 120, characters 0 to 115 are kept.
	            int offset = temp.getLineVisibleEnd(maxLines - 1) - trimOffset;
	            String str = txt.substring(0, offset);
	            SpannableStringBuilder builder = new SpannableStringBuilder();
	            builder.append(str + "... ");

	            // start marks where the label begins: the text and ellipsis before it get gray3,
	            // and the label gets orange1.
	            int start = builder.length();
				int expandEnd = builder.append("展开").length();
				builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.gray3)), 0, start, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				builder.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.orange1)), start, expandEnd, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

	            super.setText(builder);
	        } else {
				super.setText(txt);
				truncated = false;
			}
		} else {
			truncated = false;
			super.setText(txt);
		}

		return truncated;
	}

}
