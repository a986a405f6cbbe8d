/*
 * Shows the account screen: a greeting, masked phone number, credit figures and an invite code,
 * plus buttons for logout, password change, login, registration and nine entry views that open
 * pages, activities or dialogs. The view lifecycle runs initView, then setViews to look up the
 * views, then setListens to wire handlers, and initData fills the screen. initData draws once from
 * the cached user in BaseApp and then asks syncData for fresh data, redrawing through initUser
 * when it succeeds. Password changes chain changePwd into loginAgain, which replaces the cached
 * user data and calls initData again.
 */
package com.mivelio.qianmi.view.main;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.mivelio.qianmi.Configs;
import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.model.ui.tool.DisplayImage;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.model.utils.ValidateUtil;
import com.mivelio.qianmi.view.bank.BankActivity;
import com.mivelio.qianmi.view.base.BaseApp;
import com.mivelio.qianmi.view.base.BaseSwitchFragment;
import com.mivelio.qianmi.view.bill.BillActivity;
import com.mivelio.qianmi.view.borrow.BorrowActivity;
import com.mivelio.qianmi.view.login.LoginActivity;
import com.mivelio.qianmi.view.reg.RegActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshScrollView;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds view references that stay null until setViews runs, so every handler and initUser depend
 * on setViews having run first.
 */
public class ZoneFragment extends BaseSwitchFragment {

	/**
	 * Nine entry views wired one by one in setListens; each one opens its own destination.
	 */
	private View m1, m2, m3, m4, m5, m6, m7, m8, m9;

	private View wrapperView;
	/**
	 * Built on the first password-change tap and reused afterwards, together with wrapperView, its
	 * inflated content, which changePwd reads the inputs from.
	 */
	private MessDialog mChangePwdDialog;

	private Button login_btn, reg_btn;
	private View but_change_pwd;
	private View but_logout, show_credit;
	private View show_login_tip, show_change_user;
	private TextView txt_user, txt_phone;
	private TextView creditUsed;
	private TextView creditAmount;
	private TextView invate_code;

	private PullToRefreshScrollView scroll;
	private ImageView head_pic;

	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container_bot) {
		// Passing false to attachToRoot leaves attaching the view to the fragment machinery;
		// container_bot only supplies layout parameters.
		return inflater.inflate(R.layout.fragment_zone, container_bot, false);
	}

	@Override
	public void setViews() {
		// Every lookup goes through getView(), so this must run after initView's result has become
		// the fragment's view.
		but_logout = getView().findViewById(R.id.but_logout);
		show_credit = getView().findViewById(R.id.show_credit);
		txt_user = (TextView) getView().findViewById(R.id.txt_user);
		txt_phone = (TextView) getView().findViewById(R.id.txt_phone);
		creditUsed = (TextView) getView().findViewById(R.id.creditUsed);
		creditAmount = (TextView) getView().findViewById(R.id.creditAmount);
		invate_code = (TextView) getView().findViewById(R.id.invate_code);
		show_login_tip = getView().findViewById(R.id.show_login_tip);
		show_change_user = getView().findViewById(R.id.show_change_user);
		login_btn = (Button) getView().findViewById(R.id.login_btn);
		reg_btn = (Button) getView().findViewById(R.id.reg_btn);
		scroll = (PullToRefreshScrollView) getView().findViewById(R.id.ScrollView_pull);
		head_pic = (ImageView) getView().findViewById(R.id.head_pic);
		DisplayImage.displayImage("drawable://" + R.drawable.head_pic, head_pic);
		but_change_pwd = getView().findViewById(R.id.but_change_pwd);
		m1 = getView().findViewById(R.id.m1);
		m2 = getView().findViewById(R.id.m2);
		m3 = getView().findViewById(R.id.m3);
		m4 = getView().findViewById(R.id.m4);
		m5 = getView().findViewById(R.id.m5);
		m6 = getView().findViewById(R.id.m6);
		m7 = getView().findViewById(R.id.m7);
		m8 = getView().findViewById(R.id.m8);
		m9 = getView().findViewById(R.id.m9);
	}

	@Override
	public void setListens() {
		but_logout.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// A fresh confirmation dialog is built on every tap; only the right-hand confirm
				// button gets a listener.
				MessDialog mMessDialog = new MessDialog(getContext());
				mMessDialog.setTitle("提示");
				mMessDialog.setMsg("确认退出账户？");
				mMessDialog.setLeftText("取消");
				mMessDialog.setRightText("确认");
				mMessDialog.setOnRightListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseApp.getApp().Logout(getActivity(), MainActivity.class);
						// After Logout clears the session, initData redraws the screen, so with no
						// user data initUser shows the login prompt and hides the credit block.
						initData();
					}
				});
				mMessDialog.show();
			}
		});

		// The spinner stops only in syncUserData's onFinish, which calls onRefreshComplete.
		scroll.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ScrollView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ScrollView> refreshView) {
				syncUserData();
			}
		});

		login_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentActivity(LoginActivity.class);
			}
		});

		reg_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentActivity(RegActivity.class);
			}
		});

		but_change_pwd.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The dialog and its inflated content are created once; later taps skip this block
				// and reuse both objects.
				if (mChangePwdDialog == null) {
					wrapperView = LayoutInflater.from(getActivity()).inflate(R.layout.flate_changepwd, null);
					mChangePwdDialog = new MessDialog(getActivity());
					mChangePwdDialog.setClickDissMiss(false);
					mChangePwdDialog.setTitle("修改密码");
					mChangePwdDialog.setWrapperView(wrapperView);
					mChangePwdDialog.setLeftText("取消");
					mChangePwdDialog.setRightText("确定");
					mChangePwdDialog.setOnLeftListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mChangePwdDialog.dismiss();
						}
					});
					mChangePwdDialog.setOnRightListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							changePwd();
						}
					});
				}

				// Because the dialog is reused, the three inputs are cleared on every opening so
				// text from the last attempt is not shown again.
				EditText old_pwd = (EditText) wrapperView.findViewById(R.id.old_pwd);
				EditText new_pwd = (EditText) wrapperView.findViewById(R.id.new_pwd);
				EditText new_pwd2 = (EditText) wrapperView.findViewById(R.id.new_pwd2);
				old_pwd.setText("");
				new_pwd.setText("");
				new_pwd2.setText("");

				mChangePwdDialog.show();
			}
		});

		m1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Configs.HtmlUrls htmlUrl = Configs.HtmlUrls.Invest;
				htmlUrl.setUrl(htmlUrl.getUrl() + BaseApp.getApp().getUser().getUserID());
				IntentWebView(htmlUrl);
			}
		});

		m2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Two-stage gate: fresh user data must report authStatus "5"; then the bank list
				// must contain bankSign "1" before BorrowActivity opens.
				syncData(new ApiResult() {
					@Override
					public void onSuccess(String sMsg, String sData) {
						try {
							JSONObject mjson = new JSONObject(sData);
							if (mjson.getString("authStatus").equals("5")) {
								ApiParams mApiParams = new ApiParams(getActivity(), ApiMethods.BankList, null, true, true);
								new ApiUtil(mApiParams, new ApiResult() {
									@Override
									public void onSuccess(String sMsg, String sData) {
										JSONObject mjson = null;
										try {
											// A body that is the literal text null leaves mjson
											// null, which bHasData below treats as having no bank
											// card.
											if (!sData.equals("null")) mjson = new JSONObject(sData);
										} catch (Exception e) {
										}

										try {
											// Every failure is routed into the catch: with
											// {"bankSign":"0"} bHasSign is false and the throw
											// fires; a missing bankSign key makes getString throw.
											// Either way the user sees the bind-card prompt and
											// BankActivity opens.
											boolean bHasData = mjson != null && mjson.length() > 0;
											boolean bHasSign = bHasData && mjson.getString("bankSign").equals("1");
											if (!bHasSign) {
												throw new Exception();
											} else {
												IntentActivity(BorrowActivity.class);
											}
										} catch (Exception e) {
											Mess.show("请先绑定银行卡！");
											IntentActivity(BankActivity.class);
										}
									}

									@Override
									public void onFinish() {
									}

									@Override
									public void onFail(String sMsg, String sData) {
										Mess.show(sMsg);
									}

									@Override
									public void onError(String sError) {
										Mess.show(sError);
									}
								});
							} else {
								Mess.show("请先完成用户认证！");
								IntentActivity(MainActivity.class, 0);
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onFail(String sMsg, String sData) {
					}

					@Override
					public void onError(String sError) {
					}
				}, true);
			}
		});

		m3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentActivity(BillActivity.class);
			}
		});

		m4.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Same authStatus "5" gate as the m2 handler, but on success it opens BankActivity
				// directly with no bank-list request.
				syncData(new ApiResult() {
					@Override
					public void onSuccess(String sMsg, String sData) {
						try {
							JSONObject mjson = new JSONObject(sData);
							if (mjson.getString("authStatus").equals("5")) {
								IntentActivity(BankActivity.class);
							} else {
								Mess.show("请先完成用户认证！");
								IntentActivity(MainActivity.class, 0);
							}
						} catch (Exception e) {
						}
					}

					@Override
					public void onFinish() {
					}

					@Override
					public void onFail(String sMsg, String sData) {
					}

					@Override
					public void onError(String sError) {
					}
				}, true);
			}
		});

		m5.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentWebView(Configs.HtmlUrls.AboutUs);
			}
		});

		m6.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentWebView(Configs.HtmlUrls.Question);
			}
		});

		m7.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Only loanFlg "1" opens the agreement. A missing key or no user falls through to
					// the no-loan message.
					JSONObject userData = BaseApp.getApp().getUser().getUserData();
					String loanFlg = userData != null ? userData.getString("loanFlg") : "";
					if (loanFlg.equals("1")) {
						try {
							// The user ID is appended to the enum constant's stored URL through
							// setUrl before the web view opens.
							Configs.HtmlUrls htmlUrl = Configs.HtmlUrls.Agreement;
							htmlUrl.setUrl(htmlUrl.getUrl() + BaseApp.getApp().getUser().getUserID());
							IntentWebView(htmlUrl);
						} catch (Exception e) {
						}
						return;
					}
				} catch (JSONException e) {
				}
				// Reached when loanFlg isn't "1", when there is no user data, or when getString
				// throws because loanFlg is missing.
				Mess.show("您还没有借过款哦！");
			}
		});

		m8.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentWebView(Configs.HtmlUrls.QChat);
			}
		});

		m9.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntentWebView(Configs.HtmlUrls.BlackMenu);
			}
		});
	}

	/**
	 * Checks run in a fixed order and stop at the first failure, moving focus to the input at
	 * fault: old password non-empty, new password non-empty, new length, new differs from old,
	 * confirmation non-empty, confirmation matches.
	 */
	private void changePwd() {
		EditText old_pwd = (EditText) wrapperView.findViewById(R.id.old_pwd);
		EditText new_pwd = (EditText) wrapperView.findViewById(R.id.new_pwd);
		EditText new_pwd2 = (EditText) wrapperView.findViewById(R.id.new_pwd2);

		String sOldPwd = old_pwd.getText().toString();
		if (sOldPwd.length() <= 0) {
			Mess.show("旧密码不得为空！");
			old_pwd.requestFocus();
			return;
		}
		String sNewPwd = new_pwd.getText().toString();
		if (sNewPwd.length() <= 0) {
			Mess.show("新密码不得为空！");
			new_pwd.requestFocus();
			return;
		}
		// Both bounds are inclusive: a 5-character password such as abc12 is rejected, while 6 and
		// 20 characters pass.
		if (sNewPwd.length() < 6 || sNewPwd.length() > 20) {
			Mess.show("新密码长度必须在6-20位！");
			new_pwd.requestFocus();
			return;
		}
		// This comparison runs only after the length check, so a too-short password that matches
		// the old one gets the length message.
		if (sNewPwd.equals(sOldPwd)) {
			Mess.show("新旧密码不得相同！");
			new_pwd.requestFocus();
			return;
		}
		String sNewPwd2 = new_pwd2.getText().toString();
		if (sNewPwd2.length() <= 0) {
			Mess.show("确认新密码不得为空！");
			new_pwd2.requestFocus();
			return;
		}
		if (!sNewPwd.equals(sNewPwd2)) {
			Mess.show("两次密码不一致！");
			new_pwd2.requestFocus();
			return;
		}

		JSONObject json = new JSONObject();
		try {
			// The request carries the stored phone number and both passwords; the confirmation
			// input is checked locally but never sent.
			json.put("mobile", BaseApp.getApp().getUser().getUserPhone());
			json.put("oldPassword", sOldPwd);
			json.put("newPassword", sNewPwd);
		} catch (Exception e) {
			Mess.show("请输入正确的格式");
			return;
		}
		// changePwd's request object omits the fifth ApiParams argument that loginAgain passes.
		ApiParams params = new ApiParams(getActivity(), ApiMethods.ChangePwd, json, false);
		new ApiUtil(params, new ApiResult() {
			@Override
			public void onSuccess(String sMsg, String sData) {
				// Dismiss first, then store the new password locally before loginAgain reads it
				// back for the re-login.
				mChangePwdDialog.dismiss();
				try {
					Mess.show("修改成功！");
					BaseApp.getApp().getUser().changPwd(sNewPwd);
					loginAgain();
				} catch (Exception e) {
					Mess.show("服务器返回格式错误！");
				}
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFail(String sMsg, String sData) {
				// On failure the dialog stays open with its inputs intact, so the user can correct
				// them and retry.
				Mess.show(sMsg);
			}

			@Override
			public void onError(String sError) {
				Mess.show(sError);
			}
		});
	}

	/**
	 * Signs in again with the stored phone and the password that changePwd just saved, sending it
	 * under the enPassword key.
	 */
	private void loginAgain() {
		JSONObject json = new JSONObject();
		try {
			json.put("username", BaseApp.getApp().getUser().getUserPhone());
			json.put("enPassword", BaseApp.getApp().getUser().getUserPwd());
		} catch (Exception e) {
			Mess.show("请输入正确的格式");
			return;
		}

		ApiParams params = new ApiParams(getActivity(), ApiMethods.loginsubmit, json, false, true);
		new ApiUtil(params, new ApiResult() {
			@Override
			public void onSuccess(String sMsg, String sData) {
				try {
					JSONObject arrUser = new JSONObject(sData);
					// The login response replaces the cached user data; initData then redraws from
					// it and starts another sync.
					BaseApp.getApp().getUser().setUserData(arrUser);
					initData();
				} catch (Exception e) {
				}
			}

			@Override
			public void onFinish() {
			}

			@Override
			public void onFail(String sMsg, String sData) {
				Mess.show(sMsg);
			}

			@Override
			public void onError(String sError) {
				Mess.show(sError);
			}
		});
	}

	/**
	 * Login state comes only from whether cached user data is null. Null shows the login tip and
	 * hides both the user and credit blocks; any object does the reverse.
	 */
	private void initUser() {
		try {
			JSONObject arrUserData = BaseApp.getApp().getUser().getUserData();
			show_login_tip.setVisibility(arrUserData == null ? View.VISIBLE : View.GONE);
			show_change_user.setVisibility(arrUserData != null ? View.VISIBLE : View.GONE);
			show_credit.setVisibility(arrUserData == null ? View.GONE : View.VISIBLE);

			if (arrUserData != null) {
				try {
					// Each credit field has its own try, so a missing creditUsed key still lets
					// creditAmount and the lines below be filled.
					String s = BaseApp.getApp().getUser().getUserData().getString("creditUsed");
					s = ValidateUtil.replacePhone(s);
					creditUsed.setText("已使用额度：" + s);
				} catch (Exception e) {
				}
				try {
					String s = BaseApp.getApp().getUser().getUserData().getString("creditAmount");
					s = ValidateUtil.replacePhone(s);
					creditAmount.setText("信用额度：" + s);
				} catch (Exception e) {
				}

				String realname = BaseApp.getApp().getUser().getRealName();
				txt_user.setText("您好！" + ValidateUtil.replaceRealName(realname));
				txt_phone.setText(ValidateUtil.replacePhone(BaseApp.getApp().getUser().getUserPhone()));
				// Unlike the credit fields, a missing invitedCode throws to the outer catch; the
				// name and phone above are already set by then.
				String sInviteCode = BaseApp.getApp().getUser().getUserData().getString("invitedCode");
				invate_code.setText("推荐码：" + ValidateUtil.replacePhone(sInviteCode));
			} else {
				txt_user.setText("您好！请先登录");
				txt_phone.setText("");
			}
		} catch (Exception e) {
		}
	}

	private void syncUserData() {
		// 同步用户数据后刷新显示
		syncData(new ApiResult() {
			@Override
			public void onSuccess(String sMsg, String sData) {
				initUser();
			}

			@Override
			public void onFinish() {
				// onFinish ends the pull-to-refresh spinner. onSuccess redraws; onFail and onError
				// leave the screen as it was.
				scroll.onRefreshComplete();
			}

			@Override
			public void onFail(String sMsg, String sData) {
			}

			@Override
			public void onError(String sError) {
			}
		}, false);
	}

	@Override
	public void initData() {
		initUser();

		syncUserData();
	}

}
