/*
 * Shows a contact form (name, phone, address, zip code, birth date) that is filled from the server
 * when the screen opens and saved back on submit. initViews wires the views, starts loadContact
 * and adds a year/month/day wheel picker into the rl_menu overlay, which a tap on the birth field
 * reveals. Network callbacks never touch views directly. They post numbered messages to mHandler,
 * which fills the form, shows toasts or finishes the activity on the main thread. The birth date
 * lives in pickerDate, set by the loaded record or by the picker's confirm button, and collectForm
 * reads it from there rather than from the TextView.
 */
package com.dalmetia.ricedonate.more;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.dalmetia.ricedonate.framework.net.ApiClient;
import com.dalmetia.ricedonate.framework.net.handler.JsonResponseHandler;
import com.dalmetia.ricedonate.framework.widgets.ToastUtil;
import com.dalmetia.ricedonate.framework.widgets.wheelview.OnWheelChangedListener;
import com.dalmetia.ricedonate.framework.widgets.wheelview.WheelView;
import com.dalmetia.ricedonate.framework.widgets.wheelview.adapters.NumericWheelAdapter;
import com.dalmetia.ricedonate.util.DebugLog;

import java.util.Calendar;
import java.util.HashMap;

import org.apache.http.Header;
import org.json.JSONObject;

/**
 * 慈善网站联系方式
 */
public class ContactAddressActivity extends MBaseActivity implements View.OnClickListener {

    /**
     * Plain holder passed between the load callback, fillForm, collectForm and submitContact.
     * Every field starts as an empty string, so a field nobody sets is never null.
     */
    public static final class AddressInfo {
        public String name = "";
        public String phone = "";
        public String address = "";
        public String zipCode = "";
        public String birth = "";
    }

    /**
     * The rl_menu overlay that hosts the date picker. onClick shows it for the birth field, and it
     * is hidden by confirm, by cancel or by a tap on the overlay itself.
     */
    private   View mMenuLayout;

    private EditText mNameEdit;
    private EditText mPhoneEdit;
    private EditText mAddressEdit;
    private EditText mZipCodeEdit;
    private TextView mBirthText;

    /**
     * Birth date in yyyy-MM-dd form, as last set by the picker or by the loaded record. This
     * value, not mBirthText, is what gets submitted, so it stays empty if neither path has set it.
     */
    private String pickerDate = "";

    // 时间选择器部件
    private WheelView yearWheel;
    private WheelView monthWheel;
    private WheelView dayWheel;
    /**
     * Starting picker position, 15 June 1990. createDatePicker turns these into wheel indices:
     * year-1950, month-1 and day-1.
     */
    private int defaultYear = 1990;
    private int defaultMonth = 6;
    private int defaultDay = 15;
    private View pickerView = null;
    private LayoutInflater inflaterDl = null;

    /**
     * Focusable view that fillForm moves focus to, so that no EditText holds focus after the form
     * is filled.
     */
    private View mFoucsView;

    private Button mSubmitButton;
    /**
     * Read from the "is_rice_group" extra and false when the extra is absent. It only changes the
     * title and the submit button text; both requests are the same either way.
     */
    private boolean isRiceGroup;

    // 当选择器滚动时，日期自动调整
    OnWheelChangedListener wheelListenerDate = new OnWheelChangedListener() {
        public void onScrollingStarted(WheelView wheel) {

        }

        // Runs when the year or month wheel stops scrolling. Index 0 means year 1950 and month 1,
        // so year index 40 with month index 1 gives 1990-02. updateDayWheel then rebuilds the day
        // wheel with 28 days.
        public void onScrollingFinished(WheelView wheel) {
            int year_num = yearWheel.getCurrentItem() + 1950;
            int month_num = monthWheel.getCurrentItem() + 1;
            // 设置日期
            updateDayWheel(year_num, month_num);
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_address);
        initViews();
    }

    /**
     * 初始化所有控件及数据
     */
    private void initViews() {
        isRiceGroup = getIntent().getBooleanExtra("is_rice_group", false);

        Button backButton = (Button) findViewById(R.id.btn_back);
        TextView title = (TextView) findViewById(R.id.title);
        if (isRiceGroup) {
            title.setText("米友团申请");
        } else {
            title.setText("联系地址");
        }
        backButton.setOnClickListener(this);

        mSubmitButton = (Button) findViewById(R.id.btn_text);
        mSubmitButton.setOnClickListener(this);
        if (isRiceGroup){
            mSubmitButton.setText("提交");
        }else{
            mSubmitButton.setText("保存");
        }
        mSubmitButton.setVisibility(View.VISIBLE);

        mMenuLayout = findViewById(R.id.rl_menu);

        mNameEdit = (EditText) findViewById(R.id.et_name);
        mNameEdit.setOnClickListener(this);
        mPhoneEdit = (EditText) findViewById(R.id.et_phone);
        mPhoneEdit.setOnClickListener(this);
        mAddressEdit = (EditText) findViewById(R.id.et_address);
        mAddressEdit.setOnClickListener(this);
        mZipCodeEdit = (EditText) findViewById(R.id.et_zip_code);
        mZipCodeEdit.setOnClickListener(this);
        mBirthText = (TextView) findViewById(R.id.tv_birth);
        mBirthText.setOnClickListener(this);

        // Starts the async fetch. The result reaches fillForm through a message to mHandler, which
        // the main thread handles only after initViews returns, so every view used by fillForm is
        // already assigned by then.
        loadContact();

        // rl_menu is the same view as mMenuLayout. The picker becomes its child, and a click on
        // the overlay outside the picker hides it.
        RelativeLayout wheelContainer = (RelativeLayout) findViewById(R.id.rl_menu);
        View pickerView = createDatePicker();
        wheelContainer.addView(pickerView);
        findViewById(R.id.rl_menu).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                mMenuLayout.setVisibility(View.GONE);

            }
        });

        // fillForm uses this view. It is safe to assign it after loadContact because fillForm only
        // runs from a queued handler message.
        mFoucsView = findViewById(R.id.tv_foucs);
        mFoucsView.setFocusable(true);
        mFoucsView.setFocusableInTouchMode(true);
    }

    // 根据当前的年、月，动态改变日期的上限值
    private void updateDayWheel(int curYear, int curMonth) {
        // Replaces the adapter with the range 1..days each time. For example, year 2000 and month
        // 2 give 1..29, shown as two-digit numbers with the "日" label.
        int days = daysInMonth(curYear, curMonth);
        NumericWheelAdapter numericWheelAdapter = new NumericWheelAdapter(this, 1, days, "%02d");
        numericWheelAdapter.setLabel("日");
        dayWheel.setViewAdapter(numericWheelAdapter);
    }

    private View createDatePicker() {
        // Only the current year is used, as the year wheel's upper bound. The rest of the starting
        // date comes from the default fields.
        Calendar c = Calendar.getInstance();
        int curYear = c.get(Calendar.YEAR);

        int year = defaultYear;
        int month = defaultMonth;
        int day = defaultDay;

        // 单独时间选择器：
        inflaterDl = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        // 单独时间选择控件
        pickerView = inflaterDl.inflate(R.layout.wheel_date_picker, null);
        // 年
        yearWheel = (WheelView) pickerView.findViewById(R.id.year);
        // The year wheel covers 1950 through the current year inclusive, so a wheel index plus
        // 1950 is the year everywhere else in this class.
        NumericWheelAdapter numericWheelAdapter1 = new NumericWheelAdapter(this, 1950, curYear);
        numericWheelAdapter1.setLabel("年");
        yearWheel.setViewAdapter(numericWheelAdapter1);
        yearWheel.setCyclic(false);// 不可循环
        yearWheel.addChangeListener(wheelListenerDate);
        // 月
        monthWheel = (WheelView) pickerView.findViewById(R.id.month);
        NumericWheelAdapter numericWheelAdapter2 = new NumericWheelAdapter(this, 1, 12, "%02d");
        numericWheelAdapter2.setLabel("月");
        monthWheel.setViewAdapter(numericWheelAdapter2);
        monthWheel.setCyclic(false);
        monthWheel.addChangeListener(wheelListenerDate);
        // 日
        dayWheel = (WheelView) pickerView.findViewById(R.id.day);
        // The day wheel gets its adapter here from the default year and month, before
        // setCurrentItem picks day-1.
        updateDayWheel(year, month);
        dayWheel.setCyclic(false);

        // 设置可见条目数量
        yearWheel.setVisibleItems(7);
        monthWheel.setVisibleItems(7);
        dayWheel.setVisibleItems(7);
        // 设置日期
        yearWheel.setCurrentItem(year - 1950);
        monthWheel.setCurrentItem(month - 1);
        dayWheel.setCurrentItem(day - 1);

        pickerView.findViewById(R.id.tv_certain).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // 确定
                String birth = "";
                // 年：
                birth = (yearWheel.getCurrentItem() + 1950) + "";
                // 月
                birth += "-";
                if ((monthWheel.getCurrentItem() + 1) < 10) {
                    birth += "0" + (monthWheel.getCurrentItem() + 1);
                } else {
                    birth += "" + (monthWheel.getCurrentItem() + 1);
                }
                // 日
                birth += "-";
                if ((dayWheel.getCurrentItem() + 1) < 10) {
                    birth += "0" + (dayWheel.getCurrentItem() + 1);
                } else {
                    birth += "" + (dayWheel.getCurrentItem() + 1);
                }
                pickerDate = birth;
                mBirthText.setText(pickerDate);
                mMenuLayout.setVisibility(View.GONE);
            }
        });
        pickerView.findViewById(R.id.tv_cancel).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                mMenuLayout.setVisibility(View.GONE);
            }
        });

        return pickerView;
    }

    /**
     * February has 29 days when year % 4 is 0 and 28 otherwise, so 1992 gives 29 and 1991 gives
     * 28. The seven listed months get 31 days and the rest get 30.
     */
    private int daysInMonth(int year, int month) {
        int daysInMonth = 30;
        boolean leap_year;
        switch (year % 4) {
            case 0:
                leap_year = true;
                break;
            default:
                leap_year = false;
                break;
        }

        switch (month) {
            case 1:
            case 3:
            case 5:
            case 7:
            case 8:
            case 10:
            case 12:
                daysInMonth = 31;
                break;
            case 2:
                daysInMonth = leap_year ? 29 : 28;
                break;
            default:
                daysInMonth = 30;
                break;
        }
        return daysInMonth;
    }

    /**
     * Created on the main thread, so every message it handles touches the UI safely. Messages 7
     * and 9 show the network-failure toast, 128 fills the form from msg.obj, 129 reports a failed
     * load, and 8 shows the saved toast and closes the screen.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(android.os.Message msg) {
            switch (msg.what) {
                case 7:
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    break;
                case 128:
                    // msg.obj must be an AddressInfo. Only loadContact's success path sends 128,
                    // and it always attaches one.
                    ContactAddressActivity.this.fillForm((AddressInfo) msg.obj);
                    break;
                case 129:
                    ToastUtil.showMessage("获取当前联系方式失败，请重新连接");
                    break;
                case 8:
                    ToastUtil.showToast("保存成功", true);
                    finish();
                    break;
                case 9:
                    ToastUtil.showMessage("网络连接失败，请检查网络");
                    break;

                default:
                    break;
            }
        }
    };

    private void setTextOrEmpty(EditText edit, String text) {
        // Treats the text "null" like a null reference and shows an empty field in both cases.
        if (null != text && !text.equals("null")) {
            edit.setText(text);
        } else {
            edit.setText("");
        }
    }

    private void fillForm(AddressInfo info) {
        setTextOrEmpty(mNameEdit, info.name);
        setTextOrEmpty(mPhoneEdit, info.phone);
        setTextOrEmpty(mAddressEdit, info.address);
        setTextOrEmpty(mZipCodeEdit, info.zipCode);
        mBirthText.setText(info.birth);
        // Moves focus to the dummy view so that none of the freshly filled EditTexts keeps focus.
        mFoucsView.requestFocus();
    }

    private void goBack() {
        finish();
    }

    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // Uses the decor view's window token, so the keyboard closes whichever field opened it.
        // onClick calls this before showing the picker overlay so the keyboard does not cover it.
        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
    }

    private void onSubmit() {
        // Sends the current field values as they are. No local validation happens before the
        // request.
        submitContact(collectForm());
    }

    private AddressInfo collectForm() {
        AddressInfo addressInfo = new AddressInfo();
        addressInfo.name = mNameEdit.getText().toString();
        addressInfo.phone = mPhoneEdit.getText().toString();
        addressInfo.address = mAddressEdit.getText().toString();
        addressInfo.zipCode = mZipCodeEdit.getText().toString();
        // Comes from pickerDate rather than from the displayed text. Both are set together by the
        // picker and by the load path.
        addressInfo.birth = pickerDate;
        return addressInfo;
    }

    private boolean isNetworkAvailable() {
        ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, this posts message 7 so the toast appears on the main thread and
        // returns false. Both loadContact and submitContact then skip their request entirely.
        if (connectivity.getActiveNetworkInfo() == null) {
            mHandler.obtainMessage(7).sendToTarget();
            return false;
        }
        return true;
    }

    private void loadContact() {
        if (isNetworkAvailable()) {
            HashMap<String, String> requestParams = new HashMap<String, String>();
            // Request 301 carries only the current account uid.
            requestParams.put("uid", AccountManager.getInstance().getUid());
            ApiClient.getInstance().sendRequest(301, requestParams, new JsonResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (mHandler != null) {
                        mHandler.obtainMessage(129).sendToTarget();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        // A non-zero "error" and any parse exception are both reported with
                        // message 7, the same toast as a lost connection. Only a transport failure
                        // (onFailure) uses 129.
                        int error = response.getInt("error");
                        if (error == 0) {
                            JSONObject data = response.getJSONObject("data");
                            AddressInfo info = new AddressInfo();
                            // getString throws when contact_name, contact_phone or contact_addr is
                            // missing, which lands in the catch. The zip code and birth use
                            // optString and fall back instead of throwing.
                            info.name = data.getString("contact_name");
                            info.phone = data.getString("contact_phone");
                            info.address = data.getString("contact_addr");
                            info.zipCode = data.optString("contact_zip_code");
                            info.birth = data.optString("birth");
                            // Setting pickerDate here means a later submit without touching the
                            // picker resends the stored birth date.
                            pickerDate = data.optString("birth");

                            if (null != mHandler) {
                                Message msg = mHandler.obtainMessage(128);
                                msg.obj = info;
                                msg.sendToTarget();
                            }

                        } else {
                            if (null != mHandler) {
                                mHandler.obtainMessage(7).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                        if (null != mHandler) {
                            mHandler.obtainMessage(7).sendToTarget();
                        }
                    }
                }
            });
        }
    }

    /**
     * Request 302 sends the uid plus all five form values, under the same keys that loadContact
     * reads back.
     */
    private void submitContact(AddressInfo info) {
        if (isNetworkAvailable()) {
            HashMap<String, String> requestParams = new HashMap<String, String>();
            requestParams.put("uid", AccountManager.getInstance().getUid());
            requestParams.put("contact_name", info.name);
            requestParams.put("contact_phone", info.phone);
            requestParams.put("contact_addr", info.address);
            requestParams.put("contact_zip_code", info.zipCode);
            requestParams.put("birth", info.birth);
            ApiClient.getInstance().sendRequest(302, requestParams, new JsonResponseHandler() {

                @Override
                public void onFailure(int statusCode, Header[] headers, Throwable throwable,
                                      JSONObject errorResponse) {
                    super.onFailure(statusCode, headers, throwable, errorResponse);
                    if (mHandler != null) {
                        // A transport failure while saving posts message 9, which shows the
                        // network toast and leaves the screen open.
                        mHandler.obtainMessage(9).sendToTarget();
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                    super.onSuccess(statusCode, headers, response);
                    try {
                        int error = response.getInt("error");
                        // Only error 0 leads to message 8, which closes the screen. Any other
                        // result keeps the form open with its current input.
                        if (error == 0) {
                            if (null != mHandler) {
                                mHandler.obtainMessage(8).sendToTarget();
                            }
                        } else {
                            if (null != mHandler) {
                                mHandler.obtainMessage(7).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        DebugLog.logError(e.getMessage());
                        if (null != mHandler) {
                            mHandler.obtainMessage(7).sendToTarget();
                        }
                    }
                }
            });
        }
    }

    @Override
    public void onClick(View v) {
        // Only the back button, the birth field and the submit button act here. Clicks on the
        // EditTexts also arrive but match no case.
        switch (v.getId()) {
            case R.id.btn_back:
                goBack();
                break;
            case R.id.tv_birth:
                hideKeyboard();
                // Hides the keyboard first so it does not cover the picker overlay.
                mMenuLayout.setVisibility(View.VISIBLE);
                break;
            case R.id.btn_text:
                onSubmit();
                break;
        }
    }

}
