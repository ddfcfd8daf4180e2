/*
 * Shows one donation project read from DonateCache.project and lets the user donate either a fixed
 * item or a typed rice amount. onCreate builds a two-by-three grid through fillItems, where each
 * DonateItemHolder in itemViews has a selected flag that selectItem sets on one tile only.
 * onCreate also starts the pie animation through updateRatio, which posts messages to the
 * DonateHandler kept in handler. The donate button finds the selected holder, shows a loading
 * dialog and sends request 20 for the custom tile or request 6 for a regular item.
 * onActivityResult uses the "rice_donate" SharedPreferences so that a top mask dialog and a tip
 * dialog each appear at most once.
 */
package com.dalmetia.ricedonate.program.page;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.image.cache.ImageCleaner;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.AlertDialogBuilder;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.framework.widgets.PieDiagramView;
import com.dalmetia.ricedonate.framework.widgets.PieItem;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.program.model.DonateCache;
import com.dalmetia.ricedonate.program.model.DonateItem;
import com.dalmetia.ricedonate.program.model.DonateProject;
import com.dalmetia.ricedonate.program.model.ShareUtil;
import com.dalmetia.ricedonate.utils.DateUtils;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class DonatePage
    extends MBaseActivity implements View.OnClickListener
{
    /**
     * Set from DonateCache.project in onCreate. Its id goes into every donate request and into the
     * stored last project id, and openDonateResult reads it as well.
     */
    DonateProject project;

    /**
     * The DonateItem list from project.items. It feeds both fillItems and clearImageCache.
     */
    private List projectItems;

    private EditText riceInput;

    TextView myDonateText;
    TextView ratioText;
    TextView riceLeftText;

    /**
     * Holds one DonateItemHolder per filled tile in grid order, so a holder's index equals its
     * tile position. The custom-amount tile is last when it exists. selectItem and the donate
     * click scan this list for the selected flag.
     */
    private ArrayList itemViews;
    private LoadingDialog loadingDialog;

    PieDiagramView pieView = null;
    private PieDiagramView pieBgView = null;

    private LinearLayout itemContainer;

    /**
     * Pie angles in degrees, computed by updateRatio from percentages and rounded to the nearest
     * degree. For example, 25% gives (int)(90 + 0.5) = 90.
     */
    int startAngle, endAngle;

    /**
     * Holds endAngle minus startAngle, which is the arc the animation has to cover.
     */
    float sweepAngle;

    /**
     * Both values start at 100. Each donate tap moves ratio into prevRatio and stores the selected
     * tile's itemId in ratio, where the custom tile's id is 100. onActivityResult compares both
     * values to decide whether to show the tip.
     */
    private int prevRatio = 100;
    private int ratio = 100;

    /**
     * Mirrors the "show_rice_rice" preference read in onActivityResult. A value of 0 means the
     * custom-amount tip has not been marked as shown.
     */
    private int riceTipShown = 0;

    /**
     * Receives the start, end, per-step value and speed of each animation from updateRatio.
     */
    ShareUtil shareModel = new ShareUtil();

    // formats a value with exactly two fraction digits
    static String formatRatio( float value )
    {
        // The number format follows the default locale, so 12.5f becomes "12.50" where the decimal
        // separator is a dot and "12,50" where it is a comma.
        NumberFormat format = NumberFormat.getNumberInstance();
        format.setMaximumFractionDigits( 2 );
        format.setMinimumFractionDigits( 2 );
        return format.format( value );
    }

    private void hideKeyboard()
    {
        // Hides the soft keyboard for the window that holds riceInput. Flag 0 asks for no extra
        // hide conditions.
        InputMethodManager imm = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
        imm.hideSoftInputFromWindow( riceInput.getWindowToken(), 0 );
    }

    /**
     * Clears every selected holder back to grey text and its normal image, then marks the chosen
     * tile with orange text and its pressed image. The last holder is treated as the custom-amount
     * tile: it uses bundled drawables instead of URLs and also toggles riceInput. A selection at
     * or beyond the list size returns without changing anything.
     */
    private void selectItem( int selection )
    {
        if ( itemViews == null || selection >= itemViews.size() )
        {
            return;
        }

        // index counts from 1 before the check, so index == itemViews.size() identifies the last
        // holder. For example, with 4 holders the last one has index 4.
        int index = 0;
        for ( DonateItemHolder item : (ArrayList<DonateItemHolder>) itemViews )
        {
            index++;

            if ( item.selected )
            {
                item.selected = false;
                item.nameText.setTextColor( Color.parseColor( "#BABABA" ) );

                if ( index == itemViews.size() )
                {
                    item.logoView.setImage( getResources().getDrawable(
                            R.drawable.donate_rice_normal ) );
                }
                else
                {
                    item.logoView.setImageUrl( item.normalUrl );
                }
            }
        }
        ( (DonateItemHolder) itemViews.get( selection ) ).selected = true;
        ( (DonateItemHolder) itemViews.get( selection ) ).nameText.setTextColor( Color
                .parseColor( "#F16400" ) );

        // Choosing the custom tile opens the keyboard on riceInput and switches it to the editable
        // background with a visible cursor. Any other tile hides the keyboard, empties the field
        // and shows that item's pressed image.
        if ( selection == itemViews.size() - 1 )
        {
            ( (DonateItemHolder) itemViews.get( selection ) ).logoView
                    .setImage( getResources().getDrawable(
                            R.drawable.donate_rice_pressed ) );

            InputMethodManager imm2 = (InputMethodManager) getSystemService( Context.INPUT_METHOD_SERVICE );
            imm2.showSoftInput( riceInput, 0 );
            riceInput.setBackgroundResource( R.drawable.donate_edit_rice );
            riceInput.setCursorVisible( true );
        }
        else
        {
            hideKeyboard();

            // Emptying the field drops any amount typed while the custom tile was selected.
            riceInput.setText( "" );
            riceInput
                    .setBackgroundResource( R.drawable.donate_edit_rice_normal );
            riceInput.setCursorVisible( false );
            ( (DonateItemHolder) itemViews.get( selection ) ).logoView
                    .setImageUrl( ( (DonateItemHolder) itemViews.get( selection ) ).pressedUrl );
        }
    }

    /**
     * A static bridge into the private selectItem, used by the DonatePage$2, $3 and $4 click
     * listeners.
     */
    static void selectItemAt( DonatePage page, int position )
    {
        page.selectItem( position );
    }

    /**
     * A static entry into the private updateRatio for other code in this package.
     */
    static void applyRatio( DonatePage page, DonateRatio ratio )
    {
        page.updateRatio( ratio );
    }

    /**
     * Message codes for handler. onDestroy removes pending messages for all three codes.
     */
    private static final int MSG_DELAY_CLOSE = 0;
    private static final int MSG_MOVE_PIE = 1;
    private static final int MSG_MOVE_RATIO = 2;

    /**
     * Created with this page passed as both arguments. onDestroy sets it to null after removing
     * its queued messages.
     */
    Handler handler = new DonateHandler( this, this );

    /**
     * Restarts the pie animation for a percent range. It drops any queued MSG_MOVE_RATIO so that
     * two animations do not interleave, gives shareModel the range, a step and a speed, and sets
     * pieView's single slice to the end angle. It then posts MSG_MOVE_RATIO with arg1 set to
     * startAngle.
     */
    private void updateRatio( DonateRatio ratio )
    {
        handler.removeMessages( MSG_MOVE_RATIO );

        shareModel.setStart( ratio.start );
        shareModel.setEnd( ratio.end );
        // Worked example for start 0 and end 50: step = 50 / 20 * 0.4 = 1.0, and speed = 50 * 0.6
        // * 2 / 400 = 0.15.
        float per = ( ratio.end - ratio.start ) / 20.0f * 0.4f;
        shareModel.setStep( per );
        per = ( ratio.end - ratio.start ) * 0.6f * 2.0f / 400.0f;
        shareModel.setSpeed( per );

        List list = new ArrayList();
        // Adding 0.5 before the int cast rounds the slice to the nearest degree. An end of 50
        // gives (int)180.5 = 180.
        list.add( new PieItem( Color.parseColor( "#F16400" ),
                (int) ( ratio.end / 100.0f * 360.0f + 0.5f ) ) );
        pieView.setData( list );

        // With start 0 and end 50, startAngle is 0, endAngle is 180 and sweepAngle is 180.
        startAngle = (int) ( ratio.start * 360.0f / 100.0f + 0.5f );
        endAngle = (int) ( ratio.end * 360.0f / 100.0f + 0.5f );
        sweepAngle = endAngle - startAngle;
        pieView.updateVisibleSlices( 0, startAngle );

        // obtainMessage sets handler as the target, so sendToTarget queues the message there with
        // the starting angle in arg1.
        Message msg = handler.obtainMessage( MSG_MOVE_RATIO );
        msg.arg1 = startAngle;
        msg.sendToTarget( );
    }

    /**
     * For each DonateItem, a new ImageCleaner cleans the item's pressed image URL. Exceptions are
     * caught per item, so one failure does not stop the loop for the remaining items.
     */
    private static void clearImageCache( List list )
    {
        int size = list.size();
        for ( int i = 0; i < size; i++ )
        {
            DonateItem item = (DonateItem) list.get( i );

            try
            {
                ImageCleaner ic = new ImageCleaner( null );
                ic.clean( new String[] { item.pressedImageUrl } );
            }
            catch ( Exception e )
            {

            }
        }
    }

    private void showLoading()
    {
        // The dialog is created only when needed. dismissLoading sets it back to null, so the next
        // call builds a fresh one.
        if ( loadingDialog == null )
        {
            loadingDialog = LoadingDialog.create( this );
        }
        loadingDialog.show();
    }

    /**
     * When DonateCache.donateResult is set, this opens QuickDonateResultPage2 for a result with
     * request code 1 and the project id as an extra. In every case it then reloads the donate
     * list.
     */
    static void openDonateResult( DonatePage page )
    {
        if ( DonateCache.donateResult != null )
        {
            Intent intent = new Intent( page, QuickDonateResultPage2.class );
            intent.putExtra( "intent_key_program_id", page.project.id );
            page.startActivityForResult( intent, 1 );
        }
        page.loadDonateList();
    }

    @Override
    public void onCreate( Bundle savedInstanceState )
    {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.program_donate_page );

        riceLeftText = (TextView) findViewById( R.id.tv_riceleft );

        // The list request needs only the account uid, so it is sent before the project is
        // checked.
        loadDonateList();

        // Without a cached project, or with a project id of 0, the page shows a toast and closes.
        // The return stops the rest of setup from running.
        if ( DonateCache.project == null || DonateCache.project.id == 0 )
        {
            Toast.makeText( this, "抱歉，捐助数据获取失败", Toast.LENGTH_SHORT ).show();
            finish();
            return;
        }
        project = DonateCache.project;

        projectItems = project.items;

        myDonateText = (TextView) findViewById( R.id.tv_my_donate_rice );
        myDonateText.setText( "已捐赠米粒:" + project.donatedRice );

        Button btn = (Button) findViewById( R.id.btn_back );

        // The title TextView receives the title but is then hidden. The back button shows the
        // title in every case, even when the title is empty.
        if ( !TextUtils.isEmpty( project.title ) )
        {
            TextView titleTxt = ( (TextView) findViewById( R.id.title ) );
            titleTxt.setText( project.title );
            titleTxt.setVisibility( View.GONE );
        }
        btn.setText( project.title );

        // The back button, the donate button and the root layout all go to onClick, where they are
        // told apart by view id.
        findViewById( R.id.btn_back ).setOnClickListener( this );
        findViewById( R.id.tv_donate ).setOnClickListener( this );
        findViewById( R.id.ll_root ).setOnClickListener( this );
        findViewById( R.id.tv_save_up ).setVisibility( View.GONE );
        findViewById( R.id.tv_save_un_up ).setVisibility( View.GONE );

        ratioText = (TextView) findViewById( R.id.tv_ratio );
        // Loads the "Number.ttf" font from assets and applies it to both the ratio figure and its
        // mark.
        Typeface type = Typeface.createFromAsset( getAssets(), "Number.ttf" );
        ratioText.setTypeface( type );
        TextView ratioMarkText = (TextView) findViewById( R.id.tv_ratio_mark );
        ratioMarkText.setTypeface( type );

        findViewById( R.id.iv_donate_success );

        itemContainer = (LinearLayout) findViewById( R.id.ll_dynamical );
        fillItems( projectItems );

        clearImageCache( projectItems );

        pieView = (PieDiagramView) findViewById( R.id.pv_pie );
        // Both pies use the same start angle, so the orange progress slice lines up with the full
        // background disc.
        pieView.setStartAngle( -91 );

        pieBgView = (PieDiagramView) findViewById( R.id.pv_pie_bg );
        pieBgView.setStartAngle( -91 );

        // The background pie is a single slice covering the full 360 degrees.
        List list = new ArrayList();
        list.add( new PieItem( Color.parseColor( "#ffe990" ), 360 ) );
        pieBgView.setData( list );

        // Turns raised and target rice into a percent. For example, 300 of 1200 gives 0.25, so end
        // is 25 and the slice is 90 degrees. Float division does not throw, so a targetRice of 0
        // gives an infinite or NaN ratio instead of an exception.
        float r = (float) project.raisedRice / (float) project.targetRice;
        DonateRatio ratio = new DonateRatio();
        ratio.start = 0.0f;
        ratio.end = r * 100.0f;
        this.updateRatio( ratio );

        if ( DonateCache.lastDonate != null )
        {
            int index = DonateCache.lastDonate.projectId;
            int id = project.id;
        }
    }

    /**
     * Builds two rows of three cells, where each cell's position is row * 3 + col. Positions below
     * the list size show items, the position equal to the list size becomes the custom-amount
     * tile, and any later cells stay blank. For example, with 4 items, positions 0 to 3 are items,
     * 4 is the custom tile, 5 is blank, and itemViews holds 5 holders.
     */
    private void fillItems( List list )
    {
        itemContainer.removeAllViews();

        final LayoutInflater inflater = LayoutInflater.from( this );

        LinearLayout.LayoutParams ll_dynamical_params = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.FILL_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT );

        LinearLayout.LayoutParams params_weight_vertical = new LinearLayout.LayoutParams(
                0, LinearLayout.LayoutParams.WRAP_CONTENT, 1 );
        // Rebuilt on each call. Blank cells get no holder, so holder indexes match grid positions
        // only up to the custom tile.
        itemViews = new ArrayList();
        for ( int row = 0; row < 2; row++ )
        {
            LinearLayout rowLayout = new LinearLayout( this );
            // A weight sum of 3, with each cell given weight 1, makes every cell one third of the
            // row width.
            rowLayout.setWeightSum( 3 );
            for ( int col = 0; col < 3; col++ )
            {
                int pos = row * 3 + col;
                final View itemView = inflater.inflate(
                        R.layout.program_donate_item, null );

                DonateItemHolder itemViewHolder = new DonateItemHolder();
                // Only the outer columns show a side divider, and only the first cell shows the
                // tip view.
                if ( col == 0 )
                {
                    itemView.findViewById( R.id.v_line_vertical_left )
                            .setVisibility( View.VISIBLE );
                }
                else if ( col == 2 )
                {
                    itemView.findViewById( R.id.v_line_vertical_right )
                            .setVisibility( View.VISIBLE );
                }

                if ( row == 0 && col == 0 )
                {
                    itemView.findViewById( R.id.tv_tip ).setVisibility(
                            View.VISIBLE );
                }

                itemViewHolder.nameText = (TextView) itemView
                        .findViewById( R.id.tv_good_name );
                itemViewHolder.riceText = (TextView) itemView
                        .findViewById( R.id.tv_rice_num );
                if ( pos < list.size() )
                {
                    itemViewHolder.itemId = ( (DonateItem) list.get( pos ) ).id;
                    itemViewHolder.nameText
                            .setText( ( (DonateItem) list.get( pos ) ).name );
                    itemViewHolder.riceText.setText( ( (DonateItem) list.get( pos ) ).rice
                            + "" );
                    itemViewHolder.rice = ( (DonateItem) list.get( pos ) ).rice;

                    itemViewHolder.logoView = (AsyncImageView) itemView
                            .findViewById( R.id.av_logo );
                    itemViewHolder.normalUrl = ( (DonateItem) list.get( pos ) ).imageUrl;
                    itemViewHolder.pressedUrl = ( (DonateItem) list.get( pos ) ).pressedImageUrl;
                    itemViewHolder.logoView.setImageUrl( itemViewHolder.normalUrl );

                    itemView.setOnClickListener( new DonatePage$2( this, pos ) );

                    itemViews.add( itemViewHolder );
                }
                else if ( pos == list.size() )
                {
                    // The custom tile gets itemId 100. The donate click copies it into ratio, and
                    // onActivityResult's tip check compares ratio with 100.
                    itemViewHolder.itemId = 100;
                    itemViewHolder.nameText.setText( "米豪专区" );
                    itemViewHolder.riceText.setVisibility( View.GONE );

                    riceInput = (EditText) itemView
                            .findViewById( R.id.et_rice_num );
                    riceInput.setVisibility( View.VISIBLE );

                    riceInput
                            .setOnClickListener( new DonatePage$3( this, pos ) );

                    // A rice value of -1 marks the custom tile. onClick checks price == -1 to
                    // decide whether to read riceInput instead of a fixed price.
                    itemViewHolder.rice = -1;
                    itemViewHolder.logoView = (AsyncImageView) itemView
                            .findViewById( R.id.av_logo );

                    itemViewHolder.logoView.setImage( getResources().getDrawable(
                            R.drawable.donate_rice_normal ) );
                    itemView.setOnClickListener( new DonatePage$4( this, pos ) );
                    itemViews.add( itemViewHolder );
                }
                else
                {
                    itemViewHolder.nameText.setText( "" );
                    itemViewHolder.riceText.setText( "" );
                    // Blank cells keep their layout slot but hide the mark, so the grid always has
                    // three columns.
                    itemView.findViewById( R.id.tv_mark ).setVisibility(
                            View.INVISIBLE );
                }

                rowLayout.addView( itemView, params_weight_vertical );
            }

            if ( row != 0 )
            {
                params_weight_vertical.setMargins( 0, ToastHelper.dipToPx( this,
                        20 ), 0, 0 );
            }
            itemContainer.addView( rowLayout, ll_dynamical_params );
        }

        // Position 0 is always either an item or the custom tile, even when the list is empty.
        // This call therefore leaves exactly one tile selected after every rebuild.
        selectItem( 0 );
    }

    final void loadDonateList()
    {
        HashMap paramMap = new HashMap();
        paramMap.put( "uid", AccountManager.getInstance().getUid() );
        paramMap.put( "start", "0" );
        paramMap.put( "limit", "0" );
        // Sends request 27 with the uid and "0" for both start and limit. DonateListCallback
        // receives the response together with this page.
        RequestManager.getInstance().request( 27, paramMap, new DonateListCallback( this ) );
    }

    final void dismissLoading()
    {
        // Does nothing unless the dialog exists and is showing. After dismissing it, the field is
        // cleared so showLoading creates a new dialog next time.
        if ( loadingDialog != null && loadingDialog.isShowing() )
        {
            loadingDialog.dismiss();
            loadingDialog = null;
        }
    }

    @Override
    public void onActivityResult( int requestCode, int resultCode, Intent data )
    {
        // The tip flag is reloaded on every result, so a tip shown earlier in another session
        // still counts.
        riceTipShown = this.getSharedPreferences( "rice_donate",
                Context.MODE_PRIVATE ).getInt( "show_rice_rice", 0 );

        int isShowTopMasked = this.getSharedPreferences( "rice_donate",
                Context.MODE_PRIVATE ).getInt( "is_show_top_mask", 0 );
        // This whole branch runs only while is_show_top_mask is 0. Once the mask has been shown,
        // the flag is set to 1 and the branch is skipped from then on.
        if ( isShowTopMasked == 0 )
        {
            // lastId has to be read before the next statement overwrites the stored id with this
            // project's id.
            int lastId = this.getSharedPreferences( "rice_donate",
                    Context.MODE_PRIVATE ).getInt( "last_donate_porject_id", 0 );
            this.getSharedPreferences( "rice_donate", Context.MODE_PRIVATE )
                    .edit().putInt( "last_donate_porject_id", project.id )
                    .commit();

            long lastOpenPageTime = this.getSharedPreferences( "rice_donate",
                    Context.MODE_PRIVATE ).getLong( "last_donate_porject_date",
                    0 );
            // A missing date or a date from today only refreshes the stored time. A stored date
            // from another day shows the mask, but only if the previously stored project id equals
            // this project's id.
            if ( lastOpenPageTime == 0
                    || DateUtils.isToday( lastOpenPageTime ) )
            {
                this.getSharedPreferences( "rice_donate", Context.MODE_PRIVATE )
                        .edit()
                        .putLong( "last_donate_porject_date",
                                System.currentTimeMillis() ).commit();
            }
            else 
            {
                if ( lastId == project.id )
                {
                    DonateTopMaskDialog donateTopMaskDialog = new DonateTopMaskDialog( this );
                    donateTopMaskDialog.show();
                    
                    this.getSharedPreferences( "rice_donate",
                            Context.MODE_PRIVATE ).edit()
                    .putInt( "is_show_top_mask", 1 ).commit();
                }
            }

        }

        // For resultCode 1, the tip needs prevRatio and ratio both different from 100 and ratio
        // different from 0. Both start at 100 and the custom tile's id is 100, so the tip can
        // appear only after two donate taps in a row on regular tiles whose ids are neither 0 nor
        // 100, and only if the tip is not already marked as shown.
        switch ( resultCode )
        {
            case 1:
                if ( prevRatio != 100 && ratio != 100 && ratio != 0
                        && riceTipShown == 0 )
                {
                    new AlertDialogBuilder( this ).setTitle( "试试米豪专区" )
                            .setMessage( "米豪专区可以输入你想捐赠的大米数，免除重复捐赠！" )
                            .setPositiveButton( "确定", (DialogInterface.OnClickListener) null ).create().show();

                    // Storing 1 keeps the tip from being shown again, because the next result
                    // reads this value into riceTipShown.
                    this.getSharedPreferences( "rice_donate",
                            Context.MODE_PRIVATE ).edit()
                            .putInt( "show_rice_rice", 1 ).commit();
                }
                break;
        }
    }

    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        // Uses the same slide-out animation as the back button, so both exits look the same.
        overridePendingTransition( R.anim.slide_in_left, R.anim.slide_out_right );
    }

    @Override
    public void onClick( View v )
    {
        switch ( v.getId() )
        {
            case R.id.btn_back:
                finish();
                overridePendingTransition( R.anim.slide_in_left,
                        R.anim.slide_out_right );
                break;
            case R.id.tv_donate:
                // Takes the first holder whose selected flag is set.
                Iterator i = itemViews.iterator();
                DonateItemHolder itemViewHolder = null;
                while ( i.hasNext() )
                {
                    DonateItemHolder holder = (DonateItemHolder) i.next();
                    if ( holder.selected )
                    {
                        itemViewHolder = holder;
                        break;
                    }
                }

                // The ratio history shifts before the network and amount checks. Because of that,
                // taps that return early still move the values used by the tip check.
                prevRatio = ratio;
                ratio = itemViewHolder.itemId;

                if ( itemViewHolder == null )
                {
                    Toast.makeText( this, "请选择捐赠物品", Toast.LENGTH_SHORT ).show();
                    return;
                }

                if ( !ToastHelper.isNetworkAvailable( this ) )
                {
                    Toast.makeText( this, "请先连接网络", Toast.LENGTH_SHORT ).show();
                    return;
                }

                final DonateProject project = this.project;
                final int itemId = itemViewHolder.itemId;
                final int price = itemViewHolder.rice;

                // A price of -1 means the custom tile is selected. Its amount must parse to a
                // positive int, otherwise an alert is shown and the method returns. For example,
                // "abc" and "99999999999" both throw, so riceNum stays 0; "-5" fails the positive
                // check; and "30" sends a request with rice "30".
                if ( price == -1 )
                {
                    String riceNumString = riceInput.getText().toString();
                    if ( riceNumString.equals( "" ) )
                    {
                        new AlertDialogBuilder( this ).setTitle( "提醒" )
                                .setMessage( "米粒数必须大于0的说！" ).setPositiveButton( "确定", (DialogInterface.OnClickListener) null ).create()
                                .show();
                        return;
                    }

                    int riceNum = 0;
                    try
                    {
                        riceNum = Integer.valueOf( riceNumString );
                    }
                    catch ( NumberFormatException e )
                    {
                        // riceNum stays 0, so the alert below is shown.
                    }

                    if ( !( riceNum > 0 ) )
                    {
                        new AlertDialogBuilder( this ).setTitle( "提醒" )
                                .setMessage( "米粒数必须大于0的说！" ).setPositiveButton( "确定", (DialogInterface.OnClickListener) null ).create()
                                .show();
                        return;
                    }

                    // The loading dialog is shown before request 20 is sent. DonateRiceCallback
                    // receives this page and the typed amount.
                    showLoading();
                    String uid = AccountManager.getInstance().getUid();

                    HashMap paramMap = new HashMap();
                    paramMap.put( "uid", uid );
                    paramMap.put( "project_id", String.valueOf( project.id ) );
                    paramMap.put( "rice", String.valueOf( riceNum ) );
                    paramMap.put( "from_module", "1" );
                    paramMap.put( "stats", "1" );

                    RequestManager.getInstance().request( 20, paramMap,
                            new DonateRiceCallback( this, riceNum ) );

                }
                else
                {
                    // A regular item sends request 6 with the item id. DonateClickCallback
                    // receives the item's fixed rice price.
                    showLoading();

                    String uid = AccountManager.getInstance().getUid();

                    HashMap paramMap = new HashMap();
                    paramMap.put( "uid", uid );
                    paramMap.put( "project_id", String.valueOf( project.id ) );
                    paramMap.put( "project_item_id", String.valueOf( itemId ) );
                    paramMap.put( "from_module", "1" );
                    paramMap.put( "stats", "1" );

                    RequestManager.getInstance().request( 6, paramMap,
                            new DonateClickCallback( this, price ) );
                }
                break;

            case R.id.ll_root:
                // Tapping the background closes the keyboard opened for the custom amount.
                hideKeyboard();
                break;
        }
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Removing all three message codes before handler is set to null keeps queued animation
        // steps from reaching the handler after the page is destroyed.
        handler.removeMessages( MSG_DELAY_CLOSE );
        handler.removeMessages( MSG_MOVE_PIE );
        handler.removeMessages( MSG_MOVE_RATIO );

        handler = null;

        // Closes the loading dialog if it is still showing and clears the reference to it.
        dismissLoading();
    }
}
