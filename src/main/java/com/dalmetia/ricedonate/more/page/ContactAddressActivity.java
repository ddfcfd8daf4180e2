/*
 * Edits the user's contact details: name, phone, address, zip code and birth date. onCreate sends
 * request 31 with the uid, and the submit button sends request 32 with the form fields; the
 * callbacks and handler are built with this activity. The birth date is picked in an overlay with
 * year, month and day wheels. updateDayWheel sizes the day range for a month and year, and the
 * confirm button writes the date as yyyy-MM-dd into the birth text that submit reads.
 */
package com.dalmetia.ricedonate.more.page;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.account.AccountManager;
import com.dalmetia.ricedonate.framework.request.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.wheelview.OnWheelChangedListener;
import com.dalmetia.ricedonate.framework.widgets.wheelview.WheelView;
import com.dalmetia.ricedonate.framework.widgets.wheelview.adapters.NumericWheelAdapter;

import java.util.Calendar;
import java.util.HashMap;

public class ContactAddressActivity extends MBaseActivity implements View.OnClickListener {

    private Button backButton;
    private Button submitButton;
    EditText nameEdit;
    EditText phoneEdit;
    EditText addressEdit;
    EditText zipEdit;
    TextView birthText;

    /**
     * Last date confirmed in the picker, in yyyy-MM-dd form; it stays empty until the user
     * confirms once.
     */
    String birthDate = "";

    /**
     * Date the wheels show first. The year must be 1950 or later because the year wheel index is
     * the year minus 1950.
     */
    private int defaultYear = 1990;
    private int defaultMonth = 6;
    private int defaultDay = 15;

    /**
     * Focusable view that takes focus after the form is filled, so no edit field keeps focus.
     */
    View focusView;

    private View datePickerView = null;

    private LayoutInflater inflater = null;

    WheelView yearWheel;
    WheelView monthWheel;
    WheelView dayWheel;

    // Scrolling listener
    private OnWheelChangedListener wheelListener = new DatePickerWheelListener(this);

    View datePickerMenu;

    /**
     * Receives message 7 from checkNetwork when no network is active.
     */
    Handler handler = new ContactHandler(this);

    // Updates day wheel. Sets max days according to selected month and year
    private void updateDayWheel(int year, int month) {
        int maxDays = 30;

        boolean leapYear = false;

        // Any year divisible by 4 counts as leap here; for example, 1952 gives February 29 days
        // and 1953 gives 28.
        switch (year % 4) {
            case 0:
                leapYear = true;
                break;
            default:
                leapYear = false;
                break;
        }

        // month is 1-based here, matching the values 1 to 12 on the month wheel.
        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                maxDays = 31;
                break;
            case 2:
                if (leapYear) {
                    maxDays = 29;
                } else {
                    maxDays = 28;
                }
                break;
            default:
                maxDays = 30;
                break;
        }

        // A new adapter replaces the day range with 1 to maxDays, shown with two digits, such as
        // 02.
        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(this, 1, maxDays, "%02d");
        numericWheelAdapter.setLabel("日");
        dayWheel.setViewAdapter(numericWheelAdapter);
    }

    private static void setTextOrEmpty(EditText edit, String text) {
        // A null value or the literal text "null" leaves the field empty.
        if (text == null || text.equals("null")) {
            edit.setText("");
        } else {
            edit.setText(text);
        }
    }

    // Fills the form with loaded contact data
    private void showContactInfo(ContactInfo info) {
        setTextOrEmpty(nameEdit, info.name);
        setTextOrEmpty(phoneEdit, info.phone);
        setTextOrEmpty(addressEdit, info.address);
        setTextOrEmpty(zipEdit, info.zipCode);
        birthText.setText(info.birth);
        // Focus moves to the focus view last, so no edit field holds it after filling.
        focusView.requestFocus();
    }

    /**
     * Posts message 7 to the handler when there is no active network. It returns true either way,
     * and callers send their request regardless.
     */
    private boolean checkNetwork() {
        ConnectivityManager cwjManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cwjManager.getActiveNetworkInfo();
        if (info == null) {
            handler.obtainMessage(7).sendToTarget();
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_back:
                finish();
                break;
            case R.id.btn_text:
                // Fields are sent as typed; empty fields go out as empty strings.
                ContactInfo info = new ContactInfo();
                info.name = nameEdit.getText().toString();
                info.phone = phoneEdit.getText().toString();
                info.address = addressEdit.getText().toString();
                info.zipCode = zipEdit.getText().toString();
                // The birth text holds either the loaded birth date or the date confirmed in the picker.
                info.birth = birthText.getText().toString();

                checkNetwork();

                HashMap<String, Object> contentMap = new HashMap<String, Object>();
                contentMap.put("uid", AccountManager.getInstance().getUid());
                contentMap.put("contact_name", info.name);
                contentMap.put("contact_phone", info.phone);
                contentMap.put("contact_addr", info.address);
                contentMap.put("contact_zip_code", info.zipCode);
                contentMap.put("birth", info.birth);
                RequestManager.getInstance().request(32, contentMap, new ContactSubmitCallback(this));

                break;
            case R.id.tv_birth:
                ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
                datePickerMenu.setVisibility(View.VISIBLE);
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_address);

        TextView titleText;
        // is_rice_group changes only the title and submit label; the fields and requests stay the
        // same.
        boolean showMilkFriendBtn = getIntent().getBooleanExtra("is_rice_group", false);

        backButton = (Button) findViewById(R.id.btn_back);
        titleText = (TextView) findViewById(R.id.title);
        if (showMilkFriendBtn) {
            titleText.setText("米友团申请");
        } else {
            titleText.setText("联系地址");
        }
        backButton.setOnClickListener(this);

        submitButton = (Button) findViewById(R.id.btn_text);
        submitButton.setOnClickListener(this);
        if (showMilkFriendBtn) {
            submitButton.setText("提交");
        } else {
            submitButton.setText("保存");
        }
        submitButton.setVisibility(View.VISIBLE);

        datePickerMenu = findViewById(R.id.rl_menu);

        nameEdit = (EditText) findViewById(R.id.et_name);
        // The edit fields send clicks to onClick, where no case matches them, so those clicks add
        // nothing beyond normal editing.
        nameEdit.setOnClickListener(this);
        phoneEdit = (EditText) findViewById(R.id.et_phone);
        phoneEdit.setOnClickListener(this);
        addressEdit = (EditText) findViewById(R.id.et_address);
        addressEdit.setOnClickListener(this);
        zipEdit = (EditText) findViewById(R.id.et_zip_code);
        zipEdit.setOnClickListener(this);
        birthText = (TextView) findViewById(R.id.tv_birth);
        birthText.setOnClickListener(this);

        checkNetwork();
        HashMap<String, Object> contentMap = new HashMap<String, Object>();
        contentMap.put("uid", AccountManager.getInstance().getUid());
        // The load request carries only the uid.
        RequestManager.getInstance().request(31, contentMap, new ContactLoadCallback(this));

        RelativeLayout menu = (RelativeLayout) findViewById(R.id.rl_menu);

        Calendar calendar = Calendar.getInstance();
        int maxYear = calendar.get(Calendar.YEAR);
        int year = defaultYear;
        int month = defaultMonth;
        int day = defaultDay;
        inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent and added to the rl_menu overlay below, after its buttons are
        // wired.
        datePickerView = inflater.inflate(R.layout.wheel_date_picker, null);

        yearWheel = (WheelView) datePickerView.findViewById(R.id.year);
        // Only the current year is passed, as the upper bound of the year wheel.
        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(this, maxYear);
        numericWheelAdapter.setLabel("年");
        yearWheel.setViewAdapter(numericWheelAdapter);
        yearWheel.setCyclic(false);
        yearWheel.addChangedListener(wheelListener);

        monthWheel = (WheelView) datePickerView.findViewById(R.id.month);
        NumericWheelAdapter monthWheelAdapter = new NumericWheelAdapter(this, 1, 12, "%02d");
        monthWheelAdapter.setLabel("月");
        monthWheel.setViewAdapter(monthWheelAdapter);
        monthWheel.setCyclic(false);
        monthWheel.addChangedListener(wheelListener);

        dayWheel = (WheelView) datePickerView.findViewById(R.id.day);
        // The day wheel gets no changed listener of its own. Its first range is sized for the
        // default month and year, which gives 30 days for June.
        updateDayWheel(year, month);
        dayWheel.setCyclic(false);

        // Each wheel shows seven rows at a time.
        yearWheel.setVisibleItems(7);
        monthWheel.setVisibleItems(7);
        dayWheel.setVisibleItems(7);

        // select the default date; the year wheel starts at 1950
        yearWheel.setCurrentItem(year - 1950);
        // Wheel indexes are 0-based, so month 6 is index 5, day 15 is index 14, and year 1990 is
        // index 40.
        monthWheel.setCurrentItem(month - 1);
        dayWheel.setCurrentItem(day - 1);

        datePickerView.findViewById(R.id.tv_certain).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Converts indexes back to a date. Year index 40 gives 1990, and months and days
                // below 10 get a leading zero, so month index 5 becomes "06".
                String year = (yearWheel.getCurrentItem() + 1950) + "";
                String month, day;
                if ((monthWheel.getCurrentItem() + 1) < 10) {
                    month = "0" + (monthWheel.getCurrentItem() + 1);
                } else {
                    month = "" + (monthWheel.getCurrentItem() + 1);
                }
                if ((dayWheel.getCurrentItem() + 1) < 10) {
                    day = "0" + (dayWheel.getCurrentItem() + 1);
                } else {
                    day = "" + (dayWheel.getCurrentItem() + 1);
                }
                birthDate = year + "-" + month + "-" + day;
                birthText.setText(birthDate);
                // Confirm writes the date and then hides the overlay; cancel and taps on the
                // background hide it without changing the date.
                datePickerMenu.setVisibility(View.GONE);
            }
        });

        datePickerView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                datePickerMenu.setVisibility(View.GONE);
            }
        });

        menu.addView(datePickerView);

        // A tap on the overlay background closes it like cancel.
        findViewById(R.id.rl_menu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                datePickerMenu.setVisibility(View.GONE);
            }
        });

        focusView = findViewById(R.id.tv_foucs);
        // It must also be focusable in touch mode, because otherwise requestFocus in
        // showContactInfo has no effect on a touch device.
        focusView.setFocusable(true);
        focusView.setFocusableInTouchMode(true);
    }
}
