/*
 * Home screen with a looping image banner above a pull-to-refresh list of loan categories. Both
 * are filled by two API requests that initData starts and that each pull starts again. Tapping a
 * banner opens its picUrl in a web view. For a logged-in user, tapping a list row first syncs user
 * data. It then either enters the loan flow, offers a one-time choice of that category, or refuses
 * because another category is already held. setViews creates both adapters, so it must run before
 * the request callbacks deliver data.
 */
package com.mivelio.qianmi.view.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.mivelio.qianmi.Configs;
import com.mivelio.qianmi.R;
import com.mivelio.qianmi.controller.api.ApiMethods;
import com.mivelio.qianmi.controller.api.ApiParams;
import com.mivelio.qianmi.controller.api.ApiResult;
import com.mivelio.qianmi.controller.api.ApiUtil;
import com.mivelio.qianmi.model.ui.diy.dialog.MessDialog;
import com.mivelio.qianmi.model.ui.tool.Logs;
import com.mivelio.qianmi.model.ui.tool.Mess;
import com.mivelio.qianmi.view.base.BaseApp;
import com.mivelio.qianmi.view.base.BaseSwitchFragment;
import com.mivelio.qianmi.view.loan.LoanActivity;
import com.mivelio.qianmi.view.login.LoginActivity;
import com.mivelio.qianmi.view.webview.BaseWebViewActivity;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.jude.rollviewpager.OnItemClickListener;
import com.jude.rollviewpager.RollPagerView;
import com.jude.rollviewpager.Util;
import com.jude.rollviewpager.adapter.LoopPagerAdapter;
import com.jude.rollviewpager.hintview.IconHintView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 首页
 */
public class HomeFragment extends BaseSwitchFragment {

	private RollPagerView mLoopViewPager;  //轮转图

	private PullToRefreshListView listview;  //PTR
	private HomeAdapter mHomeAdapter;       
	/**
	 * Assigned in setViews; its imgs array is read by position in the banner click listener.
	 */
	private ImgLoopAdapter mLoopAdapter;
	private View show_bottom;
	/**
	 * Created on the first list tap that needs it and reused afterwards; each tap only changes its
	 * message and right-button listener.
	 */
	private MessDialog mMessDialog;	
	
	@Override
	protected View initView(LayoutInflater inflater, ViewGroup container) {
		return inflater.inflate(R.layout.fragment_home, container, false);
	}

	@Override
	public void initData() {
		onRefreshLoopList();   //轮转图数据
		onRefreshVersionList();   //列表数据
	}

	//轮转图数据
	private void onRefreshLoopList() {
		ApiParams params = new ApiParams(getActivity(), ApiMethods.HomeLoopList, null, false);
		new ApiUtil(params, new ApiResult() {
			@Override
			public void onSuccess(String sMsg, String sData) {
				try {
					// A parse failure is ignored, leaving the previous banner images in place.
					mLoopAdapter.setImgs(new JSONArray(sData));
				} catch (Exception e) {
				}
			}

			@Override
			public void onFail(String sMsg, String sData) {
				Mess.show(sMsg);
			}

			@Override
			public void onError(String sError) {
				Mess.show(sError);
			}

			@Override
			public void onFinish() {
				// Both requests close the pull header when they finish; the null check guards a
				// response arriving while listview is not yet assigned.
				if (listview != null) {
					listview.onRefreshComplete();
				}
			}
		});
	}

	//首页列表数据
	private void onRefreshVersionList() {
		ApiParams params = new ApiParams(getActivity(), ApiMethods.HomeVersionList, null, false);
		new ApiUtil(params, new ApiResult() {
			@Override
			public void onSuccess(String sMsg, String sData) {
				try {
					// The response is an array whose first object holds another JSON array as a
					// string in configValue, and that inner array becomes the list data, one
					// object per category.
					mHomeAdapter.setData(new JSONArray(new JSONArray(sData).getJSONObject(0).getString("configValue")));
				} catch (Exception e) {
					Logs.e("home version", e.toString());
				}
			}

			@Override
			public void onFail(String sMsg, String sData) {
				Mess.show(sMsg);
			}

			@Override
			public void onError(String sError) {
				Mess.show(sError);
			}

			@Override
			public void onFinish() {
				if (listview != null) {
					listview.onRefreshComplete();
				}
			}
		});
	}

	//获取列表item文本
	private String getBelongText(int nBelong){
		// Linear search for the entry whose type, parsed as an int, equals nBelong: nBelong 2
		// matches {"type":"2"} and returns its value. A non-numeric type throws and ends the
		// search, so the result falls back to 未知, as it does with no match or an empty list.
		try {
			for(int i=0; i<mHomeAdapter.mData.length(); i++){
				if(nBelong==Integer.parseInt(mHomeAdapter.mData.getJSONObject(i).getString("type"))){
					return mHomeAdapter.mData.getJSONObject(i).getString("value");
				}
			}
		} catch (Exception e) {
		}
		return "未知";
	}
	
	//获取贷款信息并跳转
	private void intentLoan(final JSONObject mjson){
		// Fetches the loan step for the given category and merges every returned key into mjson,
		// overwriting same-named keys such as belong. It then opens LoanActivity. The fail path
		// shows the message but still merges and navigates; only onError stops navigation.
		ApiParams params = new ApiParams(getActivity(), ApiMethods.LoanStepSelect, mjson, true, true);
		new ApiUtil(params, new ApiResult() {
			@Override
			public void onSuccess(String sMsg, String sData) {
				try {
					JSONObject mjsonData = new JSONObject(sData);
					Iterator<String> keys = mjsonData.keys(); 
					while(keys.hasNext()){ 
						String sKey = keys.next();
						mjson.put(sKey, mjsonData.get(sKey));
					}
				} catch (Exception e) {
				}
				// Runs even when sData is not a JSON object, in which case mjson carries only what
				// the caller put in.
				HomeFragment.this.IntentActivity(LoanActivity.class,mjson);
			}

			@Override
			public void onFail(String sMsg, String sData) {
				Mess.show(sMsg);
				try {
					JSONObject mjsonData = new JSONObject(sData);
					Iterator<String> keys = mjsonData.keys(); 
					while(keys.hasNext()){ 
						String sKey = keys.next();
						mjson.put(sKey, mjsonData.get(sKey));
					}
				} catch (Exception e) {
				}
				HomeFragment.this.IntentActivity(LoanActivity.class,mjson);
			}

			@Override
			public void onError(String sError) {
				Mess.show(sError);
			}
			
			@Override
			public void onFinish() {
			}
		});
	}
	
	@Override
	public void setViews() {
		show_bottom = getView().findViewById(R.id.show_bottom);
		
		mLoopViewPager = (RollPagerView) getView().findViewById(R.id.loop_view_pager);
		// 设置适配器
		mLoopViewPager.setAdapter(mLoopAdapter = new ImgLoopAdapter(mLoopViewPager));
		// 自定义指示器图片
		mLoopViewPager.setHintView(new IconHintView(getActivity(), R.drawable.dou2, R.drawable.dou1, Util.dip2px(getContext(), 20)));
		//轮转图监听事件
		mLoopViewPager.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(int position) {
				try {
					// The link comes from picUrl while the shown image comes from attachmentValue.
					// A banner with an empty picUrl does nothing on tap, and a missing field
					// throws and is ignored.
					String url = mLoopAdapter.imgs.getJSONObject(position).getString("picUrl");
					String title = mLoopAdapter.imgs.getJSONObject(position).getString("attachmentRemark");
					if (url != null && url.length() > 0) {
						JSONObject arrData = new JSONObject();
						try {
							arrData.put("title", title);
							arrData.put("url", url);
						} catch (Exception e) {
						}
						HomeFragment.this.IntentActivity(BaseWebViewActivity.class, arrData);
					}
				} catch (Exception e) {
				}
			}
		});

		listview = (PullToRefreshListView) getView().findViewById(R.id.listView1);
		// 设置下拉刷新
		listview.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, final int nPosition, long id) {
				// 列表带有下拉刷新头部，位置需减一
				final int position=nPosition-1;
				// Anonymous users are sent to login; logged-in users are synced first so that
				// belong and authStatus below are current.
				if (BaseApp.getApp().getUser().isLogin()) {
					//同步用户信息
					syncData(new ApiResult() {
						@Override
						public void onSuccess(String sMsg, String sData) {
							// 0 stands for a user with no category chosen; it stays 0 if belong
							// can't be read.
							int nItemBelong=0;
							int nUserBelong=0;
							try {
								nUserBelong = BaseApp.getApp().getUser().getUserData().getInt("belong");
							} catch (Exception e) {
							}
							try {
								// authStatus 5 blocks any further choice and only names the user's
								// own category.
								if(BaseApp.getApp().getUser().getUserData().getString("authStatus").equals("5")){
									Mess.show("您已经申请并通过了"+getBelongText(nUserBelong)+"！");
									return;
								}
							} catch (Exception e) {
							}
							try {
								// Category of the tapped row; it stays 0 if the row or its type
								// can't be read.
								nItemBelong = Integer.parseInt(mHomeAdapter.mData.getJSONObject(position).getString("type"));
								
							} catch (Exception e) {
							}
							final JSONObject mjson = new JSONObject();
							try {
								mjson.put("belong", nItemBelong);
							} catch (JSONException e1) {
							}
							
							//根据条件选择跳转
							if(nUserBelong!=0 && nItemBelong==nUserBelong){
								// The tapped row matches the category the user already holds, so
								// the flow goes straight to the loan step.
								intentLoan(mjson);
							}else{
								// Otherwise the dialog either offers to bind this category (user
								// has none) or refuses. For example, a user with belong 2 tapping
								// type 3 sees the refusal built from getBelongText(2).
								if(mMessDialog==null){
									mMessDialog = new MessDialog(getContext());
									mMessDialog.setTitle("温馨提示");
									mMessDialog.setLeftText("取消");
									mMessDialog.setRightText("确认");
								}
								try {
									mMessDialog.setMsg(nUserBelong==0?"是否选择"+mHomeAdapter.mData.getJSONObject(position).getString("value")+"？选择后将无法更改！":"您已申请"+getBelongText(nUserBelong)+",不可选择此类！");
								} catch (Exception e) {
								}
								// Captured because the dialog is shared: only the offer case makes
								// the right button call the API, and the refusal case leaves it
								// without action.
								final boolean bShowSelect = nUserBelong==0;
								mMessDialog.setOnRightListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										if(bShowSelect){
											// Saves the chosen belong on the server, then
											// continues into intentLoan with the same mjson.
											ApiParams params = new ApiParams(getActivity(), ApiMethods.HomeVersionSelect, mjson, true, true);
											new ApiUtil(params, new ApiResult() {
												@Override
												public void onSuccess(String sMsg, String sData) {
													intentLoan(mjson);
												}
												@Override
												public void onFail(String sMsg, String sData) {
													Mess.show(sMsg);
												}

												@Override
												public void onError(String sError) {
													Mess.show(sError);
												}
												
												@Override
												public void onFinish() {
												}
											});
										}
									}
								});
								mMessDialog.show();
							}
						}

						// A failed sync is silent, so the tap has no visible effect.
						@Override
						public void onFail(String sMsg, String sData) {
						}

						@Override
						public void onError(String sError) {
						}

						@Override
						public void onFinish() {
						}
					}, true);
				} else {
					Mess.show("请先登录！");
					HomeFragment.this.IntentActivity(LoginActivity.class);
				}
			}
		});
		listview.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>() {
			@Override
			public void onRefresh(PullToRefreshBase<ListView> refreshView) {
				// A pull re-runs both requests, and each one's onFinish closes the header.
				initData();
			}
		});
		// Assigned here, so mHomeAdapter is null until setViews runs; the list callback,
		// getBelongText and the row click all read its mData.
		listview.setAdapter(mHomeAdapter = new HomeAdapter(getContext()));
	}

	@Override
	public void setListens() {

		show_bottom.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HomeFragment.this.IntentWebView(Configs.HtmlUrls.AboutUs);
			}
		});
	}

	// 首页列表适配器
	private class HomeAdapter extends BaseAdapter {

		private LayoutInflater mInflater;
		/**
		 * Starts as an empty array so getCount is 0 before the first response; setData swaps in
		 * the new array rather than merging.
		 */
		private JSONArray mData = new JSONArray();

		public HomeAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}

		public void setData(JSONArray mData) {
			this.mData = mData;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mData.length();
		}

		@Override
		public Object getItem(int position) {
			Object obj = null;
			try {
				obj = mData.get(position);
			} catch (Exception e) {
				e.printStackTrace();
				obj = null;
			}
			return obj;
		}

		@Override
		public long getItemId(int position) {
			// Ids aren't used; every row reports 0.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			// Rows are recycled: a holder is made once per inflated view and stored in its tag for
			// later calls.
			if (convertView == null) {
				holder = new ViewHolder();
				convertView = mInflater.inflate(R.layout.item_home_record, null);

				holder.configRemark = (TextView) convertView.findViewById(R.id.configRemark);
				holder.minMoney = (TextView) convertView.findViewById(R.id.minMoney);
				holder.amountMoney = (TextView) convertView.findViewById(R.id.amountMoney);

				convertView.setTag(holder);

			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			try {
				// max_money fills amountMoney and min_money fills minMoney; value is the category
				// name also used by getBelongText.
				holder.configRemark.setText(mData.getJSONObject(position).get("value").toString());
				holder.amountMoney.setText(mData.getJSONObject(position).get("max_money").toString());
				holder.minMoney.setText(mData.getJSONObject(position).get("min_money").toString());
			} catch (Exception e) {
				e.printStackTrace();
			}

			return convertView;
		}

		class ViewHolder {
			TextView configRemark;
			TextView minMoney;
			TextView amountMoney;
		}
	}

	// 首页轮转图适配器
	private class ImgLoopAdapter extends LoopPagerAdapter {
		/**
		 * Starts empty so getRealCount is 0 until setImgs supplies data.
		 */
		JSONArray imgs = new JSONArray();

		public ImgLoopAdapter(RollPagerView viewPager) {
			super(viewPager);
		}

		public void setImgs(JSONArray imgs) {
			this.imgs = imgs;
			notifyDataSetChanged();
		}

		@Override
		public View getView(ViewGroup container, int position) {
			// Each call builds a fresh full-size ImageView stretched with FIT_XY and loaded from
			// attachmentValue; a bad entry yields a blank view.
			ImageView view = new ImageView(container.getContext());
			view.setScaleType(ImageView.ScaleType.FIT_XY);
			view.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
			try {
				String imageUrl = imgs.getJSONObject(position).getString("attachmentValue");
				ImageLoader.getInstance().displayImage(imageUrl, view);
			} catch (Exception e) {
			}
			return view;
		}

		@Override
		public int getRealCount() {
			// Number of banner entries, which LoopPagerAdapter uses as the real count behind its
			// looping pages.
			return imgs.length();
		}

	}

}
