/*
 * Screen for changing the account nickname, opened with the current nickname, avatar and login
 * credentials as intent extras. onCreate copies those extras into fields, fills the name input,
 * avatar and length counter, and attaches a text watcher. Saving stays off until enableSave sets
 * saveEnabled. Tapping save then shows a loading dialog and sends the credentials with the typed
 * nickname as request 62. Three static handlers each take the activity and first dismiss the
 * dialog: one for a successful save, one for a nickname that is still taken, and one for a network
 * error.
 */
package com.dalmetia.ricedonate.framework.account;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalmetia.ricedonate.R;
import com.dalmetia.ricedonate.app.MBaseActivity;
import com.dalmetia.ricedonate.framework.net.RequestManager;
import com.dalmetia.ricedonate.framework.widgets.AsyncImageView;
import com.dalmetia.ricedonate.framework.widgets.LoadingDialog;
import com.dalmetia.ricedonate.help.ToastHelper;
import com.dalmetia.ricedonate.program.model.ProgramData;

import java.util.HashMap;

public class LoginNameMotifyActivity extends MBaseActivity
  implements View.OnClickListener
{
  private String accessToken;
  private String accountType;
  private String avatar;
  private TextView backButton;
  EditText nameInput;
  private LoadingDialog loadingDialog;
  TextView saveButton;
  /**
   * Gate for the save button: onClick ignores save taps while this is false, and enableSave is the
   * only shown code that sets it true.
   */
  boolean saveEnabled;
  /**
   * Nickname received from the intent; onNicknameTaken reuses it when resetting the save state.
   */
  String nickname;
  TextView wordCountView;
  TextView wordHintView;
  private String passport;
  private String password;
  private AsyncImageView headImageView;
  private String uid;

  /**
   * Strings start empty rather than null, but onCreate overwrites them with intent extras, and
   * getStringExtra returns null for any extra that is absent.
   */
  public LoginNameMotifyActivity()
  {
    this.nickname = "";
    this.avatar = "";
    this.uid = "";
    this.passport = "";
    this.password = "";
    this.accountType = "";
    this.accessToken = "";
    this.saveEnabled = false;
  }

  /**
   * Dismisses the dialog only if it is showing, then drops the reference, so the next save tap
   * builds a fresh dialog through LoadingDialog.create.
   */
  final void dismissLoadingDialog()
  {
    if ((this.loadingDialog != null) && (this.loadingDialog.isShowing()))
    {
      this.loadingDialog.dismiss();
      this.loadingDialog = null;
    }
  }

  // Nickname saved: store the new user, refresh data for the uid and close the page
  static void onSaveSuccess(LoginNameMotifyActivity activity, UserInfo user)
  {
    activity.dismissLoadingDialog();
    AccountManager.instance.setUser(user);
    HashMap params = new HashMap();
    params.put("uid", AccountManager.instance.getUid());
    RequestManager.getInstance().request(47, params, new UserRefreshCallback());
    ProgramData.refresh();
    activity.finish();
  }

  /**
   * Always greys the save button and clears saveEnabled; the length only decides whether the
   * counter also turns red. For example, a 16-character name turns it red, while a 10-character
   * name leaves the counter's colour unchanged.
   */
  final void updateSaveState(String name)
  {
    if (name.length() > 15)
      this.wordCountView.setTextColor(getResources().getColor(R.color.ee2f10));
    this.saveButton.setTextColor(getResources().getColor(R.color.ffe0cc));
    this.saveButton.setBackgroundResource(R.drawable.round_button_ffb27f);
    this.saveEnabled = false;
  }

  /**
   * Counterpart of updateSaveState: it greys the counter, shows white text on the orange button
   * and sets saveEnabled, so the next save tap sends a request.
   */
  static void enableSave(LoginNameMotifyActivity activity)
  {
    activity.wordCountView.setTextColor(activity.getResources().getColor(R.color.gray_ba));
    activity.saveButton.setTextColor(activity.getResources().getColor(R.color.white));
    activity.saveButton.setBackgroundResource(R.drawable.round_button_orange);
    activity.saveEnabled = true;
  }

  /**
   * Passes the stored original nickname, not the typed text, so the counter turns red only when
   * that original exceeds 15 characters.
   */
  static void onNicknameTaken(LoginNameMotifyActivity activity)
  {
    activity.dismissLoadingDialog();
    activity.updateSaveState(activity.nickname);
    ToastHelper.show(activity, "哈，昵称还是被占用", false);
  }

  /**
   * Leaves saveEnabled as it was, so the user can tap save again to retry.
   */
  static void onNetworkError(LoginNameMotifyActivity activity)
  {
    activity.dismissLoadingDialog();
    ToastHelper.show(activity, "网络错误！请再次尝试！", false);
  }

  @Override
  public void onClick(View view)
  {
    switch (view.getId())
    {
    case R.id.btn_back:
      // Hands back the launching intent with back=true under result code 10 before closing.
      Intent intent = getIntent();
      intent.putExtra("back", true);
      setResult(10, intent);
      finish();
      break;
    case R.id.tv_save:
      if (this.saveEnabled)
      {
        // Reads the input at tap time; the stored nickname field is not updated here.
        String newNickname = this.nameInput.getEditableText().toString();
        if (this.loadingDialog == null)
          this.loadingDialog = LoadingDialog.create(this);
        this.loadingDialog.show();
        HashMap params = new HashMap();
        params.put("uid", this.uid);
        params.put("passport", this.passport);
        params.put("password", this.password);
        params.put("account_type", this.accountType);
        params.put("access_token", this.accessToken);
        params.put("nickname", newNickname);
        // The request carries every credential taken from the intent alongside the new nickname,
        // which the callback also receives together with the activity.
        RequestManager.getInstance().request(62, params, new NicknameSaveCallback(this, newNickname));
      }
      break;
    default:
      break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.login_name_motify_page);
    this.nickname = getIntent().getStringExtra("nickname");
    this.avatar = getIntent().getStringExtra("avatar");
    this.uid = getIntent().getStringExtra("uid");
    this.passport = getIntent().getStringExtra("passport");
    this.password = getIntent().getStringExtra("password");
    this.accountType = getIntent().getStringExtra("account_type");
    this.accessToken = getIntent().getStringExtra("access_token");
    // Shows a toast saying the nickname is already taken on every launch. It also sets result 10
    // up front, so closing the screen by any means returns that code with the original intent.
    ToastHelper.show(this, "昵称已被占用", false);
    setResult(10, getIntent());
    this.backButton = ((TextView)findViewById(R.id.btn_back));
    ((TextView)findViewById(R.id.title)).setText("修改昵称");
    this.backButton.setOnClickListener(this);
    this.wordCountView = ((TextView)findViewById(R.id.tv_num));
    this.saveButton = ((TextView)findViewById(R.id.tv_save));
    this.wordHintView = ((TextView)findViewById(R.id.tv_word));
    this.nameInput = ((EditText)findViewById(R.id.et_name));
    this.headImageView = ((AsyncImageView)findViewById(R.id.iv_head));
    this.nameInput.setText(this.nickname);
    this.nameInput.addTextChangedListener(new NicknameTextWatcher(this));
    this.headImageView.setImageUrl(this.avatar);
    // The counter shows the current length over the 15-character limit; for example, a 6-character
    // nickname gives "6/15".
    this.wordCountView.setText(this.nickname.length() + "/" + "15");
    this.saveButton.setOnClickListener(this);
  }
}
