/*
 * Draws a share card by adding child views to a caller-supplied RelativeLayout. The constructor
 * sizes the card from the screen width and truncates the display density to an int unit, then
 * builds every view. The card is a full-width background image with a logo, the account's avatar
 * and nickname, a game icon, and three stat lines. A white strip along the bottom holds a QR image
 * and two hint lines. Background, icon and text color depend on content.gameType, and each stat
 * line mixes small and big bold text through buildSpannedLine.
 */
package com.dalmetia.ricedonate.fetchrice.model;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.widgets.dialog.ShareDialogInfo;
import com.dalmetia.ricedonate.framework.widgets.imageview.SelfPhotoImageView;
import com.dalmetia.ricedonate.util.DensityUtil;

public class ShareCardBuilder {
    /**
     * These ids are used only by the RelativeLayout rules (BELOW, RIGHT_OF) inside this card. Each
     * must differ from its siblings' ids so that the rules find the right anchor.
     */
    public static class ViewIds {
        public static int BACKGROUND = 0;
        public static int AVATAR = 1;
        public static int NICKNAME = 2;
        public static int ICON = 3;
        public static int STAT = 4;
        public static int RICE = 5;
        public static int DONATE = 6;
        public static int LOGO = 7;
        public static int QR_CODE = 8;
        public static int QR_HINT = 9;
    }

    private Context context;
    private RelativeLayout container;
    private ShareDialogInfo content;

    /**
     * These starting values are overwritten in the constructor before buildCardViews runs.
     */
    private int cardWidth = 720;
    private int cardHeight = 1080;
    private int smallTextSize;
    private int bigTextSize;
    /**
     * Multiplier for every margin and size, in place of dp. Its value is DensityUtil.density
     * truncated to an int.
     */
    private int densityUnit = 2;

    /**
     * strHead must be non-null because its length is taken. A null mid or tail concatenates as the
     * text "null". For example, with "赚取", " 120 " and "粒米", the head covers 0-2, the middle
     * covers 2-7 (big and bold) and the tail covers 7-9. Sizes are passed to AbsoluteSizeSpan, so
     * they are pixels.
     */
    private SpannableString buildSpannedLine(String strHead, String strMid, String strTail) {
        int iHead = strHead.length();
        String strLine = strHead + strMid;
        int iLine = strLine.length();
        String strAll = strLine + strTail;
        int iAll = strAll.length();

        SpannableString ssAll = new SpannableString(strAll);
        //set text size
        ssAll.setSpan(new AbsoluteSizeSpan(smallTextSize), 0, iHead, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ssAll.setSpan(new AbsoluteSizeSpan(bigTextSize), iHead, iLine, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        ssAll.setSpan((new StyleSpan(Typeface.BOLD)), iHead, iLine, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        ssAll.setSpan(new AbsoluteSizeSpan(smallTextSize), iLine, iAll, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        return ssAll;
    }

    /**
     * The container is made 75 units taller than the background. The white QR strip, aligned to
     * the parent bottom, fills that extra band below the image. Views are added top to bottom so
     * that each BELOW rule's anchor already exists as a sibling.
     */
    private void buildCardViews() {
        RelativeLayout.LayoutParams clp = new RelativeLayout.LayoutParams(cardWidth, cardHeight + densityUnit * 75);
        container.setLayoutParams(clp);

        // Type 1 uses white text, presumably over its darker background. All other types use
        // gray2.
        int textColor = context.getResources().getColor(R.color.gray2);
        if (content.gameType == 1) {
            textColor = context.getResources().getColor(R.color.white1);
        }

        int hintColor = context.getResources().getColor(R.color.gray4);

        // The background has no vertical rule, so it sits at the top, full card width and
        // cardHeight tall.
        ImageView bgView = new ImageView(context);
        bgView.setId(ViewIds.BACKGROUND);
        bgView.setImageResource(getBackgroundRes());
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(cardWidth, cardHeight);
        lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        container.addView(bgView, lp);

        ImageView logoView = new ImageView(context);
        logoView.setId(ViewIds.LOGO);
        logoView.setImageResource(R.drawable.cons_logo);
        RelativeLayout.LayoutParams lpl = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lpl.setMargins(densityUnit * 16, densityUnit * 16, 0, 0);
        container.addView(logoView, lpl);

        SelfPhotoImageView headView = new SelfPhotoImageView(context);
        headView.setId(ViewIds.AVATAR);
        headView.setImageUrl(AccountManager.getInstance().getAvatar());
        // The avatar is 68 units square and centered, 85 units from the top. The nickname, icon
        // and three stat lines chain below it.
        RelativeLayout.LayoutParams alp = new RelativeLayout.LayoutParams(densityUnit * 68, densityUnit * 68);
        alp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        alp.setMargins(0, densityUnit * 85, 0, 0);
        container.addView(headView, alp);

        TextView tv = new TextView(context);
        tv.setId(ViewIds.NICKNAME);
        tv.setIncludeFontPadding(false);
        tv.setText(AccountManager.getInstance().getNickname() + " 在 「乐善行」");
        tv.setTextColor(textColor);
        // TextView.setTextSize(float) takes sp, so the pixel dimension is converted first. The
        // spanned stat lines instead set pixel sizes through their spans.
        tv.setTextSize(DensityUtil.pxToSp(smallTextSize));
        tv.setAlpha(0.7f);
        RelativeLayout.LayoutParams llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        llp.setMargins(0, densityUnit * 16, 0, 0);
        llp.addRule(RelativeLayout.BELOW, ViewIds.AVATAR);
        container.addView(tv, llp);

        ImageView iconView = new ImageView(context);
        iconView.setId(ViewIds.ICON);
        iconView.setImageResource(getIconRes());
        RelativeLayout.LayoutParams ilp = new RelativeLayout.LayoutParams(densityUnit * 32, densityUnit * 32);
        ilp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        ilp.setMargins(0, densityUnit * 30, 0, 0);
        ilp.addRule(RelativeLayout.BELOW, ViewIds.NICKNAME);
        container.addView(iconView, ilp);

        tv = new TextView(context);
        tv.setId(ViewIds.STAT);
        tv.setIncludeFontPadding(false);
        tv.setTextColor(textColor);
        // The total is padded with spaces so that the bold number stands apart from the label and
        // the unit.
        tv.setText(buildSpannedLine(content.statLabel, " " + content.total + " ", content.statUnit));
        llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        llp.setMargins(0, densityUnit * 14, 0, 0);
        llp.addRule(RelativeLayout.BELOW, ViewIds.ICON);
        container.addView(tv, llp);

        tv = new TextView(context);
        tv.setId(ViewIds.RICE);
        tv.setIncludeFontPadding(false);
        tv.setTextColor(textColor);
        tv.setText(buildSpannedLine("赚取", " " + content.riceTotal + " ", "粒米"));
        llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        llp.setMargins(0, densityUnit * 15, 0, 0);
        llp.addRule(RelativeLayout.BELOW, ViewIds.STAT);
        container.addView(tv, llp);

        tv = new TextView(context);
        tv.setId(ViewIds.DONATE);
        tv.setIncludeFontPadding(false);
        tv.setTextColor(textColor);
        tv.setText(buildSpannedLine("帮助", " " + content.donateTotal + " ", "个美好的项目实现"));
        llp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        llp.addRule(RelativeLayout.CENTER_HORIZONTAL);
        llp.setMargins(0, densityUnit * 15, 0, 0);
        llp.addRule(RelativeLayout.BELOW, ViewIds.RICE);
        container.addView(tv, llp);

        // The strip spans the card width and is 75 units tall. Its QR image is left-aligned with a
        // 16-unit margin, and the two hint lines sit in a nested layout to its right.
        RelativeLayout qr_container = new RelativeLayout(context);
        qr_container.setBackgroundColor(Color.WHITE);
        RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(cardWidth, densityUnit * 75);
        rll.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        rll.addRule(RelativeLayout.CENTER_HORIZONTAL);

        ImageView qr = new ImageView(context);
        qr.setId(ViewIds.QR_CODE);
        qr.setImageResource(R.drawable.cons_qcode);
        RelativeLayout.LayoutParams qlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        qlp.addRule(RelativeLayout.CENTER_VERTICAL);
        qlp.setMargins(densityUnit * 16, 0, 0, 0);
        qr_container.addView(qr, qlp);

        RelativeLayout t_container = new RelativeLayout(context);
        RelativeLayout.LayoutParams t_container_layout = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        t_container_layout.addRule(RelativeLayout.CENTER_VERTICAL);
        // QR_CODE resolves here because the QR image and this text container are siblings inside
        // qr_container.
        t_container_layout.addRule(RelativeLayout.RIGHT_OF, ViewIds.QR_CODE);
        t_container_layout.setMargins(densityUnit * 10, 0, 0, 0);

        TextView tope = new TextView(context);
        RelativeLayout.LayoutParams llp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        tope.setId(ViewIds.QR_HINT);
        tope.setText("长按识别二维码");
        tope.setTextColor(hintColor);
        // A plain setTextSize(12) is read as 12sp.
        tope.setTextSize(12);
        t_container.addView(tope, llp1);

        TextView secondTop = new TextView(context);
        RelativeLayout.LayoutParams llp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        secondTop.setText("加入乐善行，开心帮助别人");
        secondTop.setTextColor(hintColor);
        secondTop.setTextSize(12);
        llp2.addRule(RelativeLayout.BELOW, ViewIds.QR_HINT);
        llp2.setMargins(0, densityUnit * 2, 0, 0);
        t_container.addView(secondTop, llp2);

        qr_container.addView(t_container, t_container_layout);
        container.addView(qr_container, rll);
    }

    /**
     * Types 1, 2 and 4 get their own icon. Every other value, including 0 and 3, falls back to the
     * move icon. getBackgroundRes uses the same mapping.
     */
    private int getIconRes(){
        int iconId = R.drawable.cons_icon_move;
        switch (content.gameType) {
            case 2:
                iconId = R.drawable.cons_icon_chat;
                break;
            case 1:
                iconId = R.drawable.cons_icon_know;
                break;
            case 4:
                iconId = R.drawable.cons_icon_card;
                break;
        }
        return iconId;
    }

    private int getBackgroundRes(){
        int bgId = R.drawable.cons_bg_move;
        switch (content.gameType) {
            case 2:
                bgId = R.drawable.cons_bg_chat;
                break;
            case 1:
                bgId = R.drawable.cons_bg_know;
                break;
            case 4:
                bgId = R.drawable.cons_bg_card;
                break;
        }
        return bgId;
    }

    /**
     * Building happens inside the constructor, so creating the object adds views to container at
     * once. Calling it twice on the same container adds a second set.
     */
    public ShareCardBuilder(Context context, RelativeLayout container, ShareDialogInfo content) {
        this.context = context;
        this.container = container;
        this.content = content;

        smallTextSize = (int) context.getResources().getDimension(R.dimen.text_size2);
        bigTextSize = (int) context.getResources().getDimension(R.dimen.text_size7);

        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        DisplayMetrics dm = new DisplayMetrics();
        wm.getDefaultDisplay().getMetrics(dm);
        // For example, a screen 1080 pixels wide gives a 1080×1440 background, because of the 4:3
        // ratio, plus a 75-unit strip.
        cardWidth = dm.widthPixels;
        cardHeight = cardWidth * 4 / 3;
        // The cast truncates, so a density of 2.75 gives a unit of 2.
        densityUnit = (int) DensityUtil.density;
        buildCardViews();
    }
}
