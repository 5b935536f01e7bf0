/*
 * Lists one kind of record, chosen by the record_type intent extra, under a summary that shows a
 * count and a total flow. onCreate picks a setup method that sets the labels and starts a worker
 * thread to query the database. The worker fills the shared items list with one closed header per
 * day and posts the count and formatted flow to the main-thread handler, which rebuilds the
 * adapter and dismisses the loading dialog. Tapping a day header calls toggleGroup, which splices
 * that day's records into items right after the header or removes them, and onItemClick then
 * pushes the list to the adapter. onDestroy nulls the handler so that workers finishing later post
 * nothing.
 */
package com.qualato.tianti.activity;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.a.a.log.LogManager;
import com.a.a.log.Logger;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.bean.RecordBean;
import com.qualato.tianti.bean.RecordItemBean;
import com.qualato.tianti.bean.RecordTransactionBean;
import com.qualato.tianti.bean.RewardBean;
import com.qualato.tianti.cache.DailyStatsRepository;
import com.qualato.tianti.core.DHTApplication;
import com.qualato.tianti.database.RewardDao;
import com.qualato.tianti.database.TorrentDatabase;
import com.qualato.tianti.database.TransactionDao;
import com.qualato.tianti.storage.SizeFormatter;
import com.qualato.tianti.storage.StatusBarUtil;
import com.qualato.tianti.view.LoadingDialog;
import com.qualato.tianti.view.adapter.RecordAdapter;
import com.umeng.analytics.MobclickAgent;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class RecordActivity extends AppCompatActivity implements AdapterView.OnItemClickListener {

	private TextView toolbarTitle;
	private TextView torrentCountTitle;
	private TextView torrentCount;
	private TextView flowCountTitle;
	private TextView flowCount;
	private ListView recordList;
	private LinearLayout inviteLayout;
	private TextView inviteTitle;
	private TextView inviteCount;

	private LoadingDialog loadingDialog;

	/**
	 * Also sent as the handler's message code, so these values must stay clear of 4, which
	 * bindRecords sends for an empty result.
	 */
	private int recordType; //  0、TORRENT  1、TRANSACTION 2、INVITE 3、LOCK

	private RecordAdapter recordAdapter;

	/**
	 * The flat list the adapter shows: RecordItemBean day headers, each followed by its records
	 * while open. Worker threads fill it, and toggleGroup edits it on the main thread.
	 */
	private ArrayList<Object> items = new ArrayList<>();
	/**
	 * Maps a day string, the date part of formatTime, to that day's records in input order.
	 * bindRecords builds it, and toggleGroup reads it for types 1 to 3.
	 */
	private Map<String, ArrayList<Object>> groupedRecords;
	/**
	 * Assigned by the loadTorrents worker; toggleGroup reads it for type 0 to fetch a day's
	 * records.
	 */
	private DailyStatsRepository torrentRepository;
	private Logger logger = LogManager.getLogger(RecordActivity.class);

	/**
	 * Bound to the main looper, so the summary views and adapter are touched on the UI thread even
	 * though the loaders post from worker threads. arg1 carries the record count and obj the
	 * formatted flow.
	 */
	private Handler handler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			int count;
			String total;
			switch (msg.what) {
				case 0:
					count = msg.arg1;
					total = (String) msg.obj;
					showSummary(String.valueOf(count), total);
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					break;
				case 1:
				case 2:
				case 3:
					count = msg.arg1;
					total = (String) msg.obj;
					showSummary(String.valueOf(count), total);
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					break;
				// Empty result: bindRecords sends this code with no arg1 or obj, so the figures
				// here are fixed at zero.
				case 4:
					showSummary("0", SizeFormatter.formatSize(0L));
					if (loadingDialog != null && loadingDialog.isShowing()) {
						loadingDialog.dismiss();
					}
					break;
				default:
					// do nothing
					break;
			}
		}
	};

	/**
	 * Formats with the default locale and time zone, giving a date part and a time part joined by
	 * one space. A new formatter is made on each call because SimpleDateFormat is not thread-safe
	 * and bindRecords calls this from worker threads.
	 */
	public static String formatTime(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(millis));
	}

	/**
	 * Opens or closes the day header at position. Opening inserts that day's records directly
	 * after the header; closing removes the same number again.
	 */
	private void toggleGroup(int position, String day) {
		Object object = items.get(position);
		if (object instanceof RecordItemBean) {
			RecordItemBean item = (RecordItemBean) object;
			boolean open = item.isOpen();

			if (!open) {
				ArrayList list = null;
				switch (recordType) {
					case 0:
						list = torrentRepository.getRecordsByDay(day);
						// For torrents, opening a day also refreshes the count figure from the
						// first entry of the repository summary.
						torrentCount.setText(String.valueOf(torrentRepository.getSummary()[0]));
						break;
					case 1:
					case 2:
					case 3:
						list = groupedRecords.get(day);
						break;
					default:
						break;
				}

				// The count is stored on the header so that closing removes exactly as many rows
				// as were inserted here.
				item.setRecordItemCount(list.size());
				item.setOpen(true);

				// Each insert at position + 1 pushes the earlier ones down, so records [r1, r2,
				// r3] end up as header, r3, r2, r1.
				for (Object record : list) {
					items.add(position + 1, record);
				}
			} else {
				item.setOpen(false);
				// Removing at the same index repeatedly deletes the rows that follow the header.
				for (int numRemoved = 0; numRemoved < item.getRecordItemCount(); numRemoved++) {
					items.remove(position + 1);
				}
			}
		}
	}

	private void handleRecordClick(RecordBean record) {

	}

	private void handleOtherClick() {

	}

	/**
	 * A new adapter is built over the shared items list each time, so any headers the worker has
	 * added appear with the summary.
	 */
	private void showSummary(String countText, String flowText) {
		flowCount.setText(flowText);
		torrentCount.setText(countText);
		recordAdapter = new RecordAdapter(this, items, recordType);
		recordList.setAdapter(recordAdapter);
	}

	/**
	 * Runs on the loader's worker thread. It groups records by day, sums the flow and appends one
	 * closed header per day to items before posting the summary.
	 */
	private <T> void bindRecords(List<T> records) {
		int size = records.size();
		// No records: only the zero summary is posted, and items is left untouched.
		if (size == 0) {
			// handler is null once the screen is destroyed
			Handler uiHandler = handler;
			if (uiHandler != null) uiHandler.sendMessage(uiHandler.obtainMessage(4));
			return;
		}

		long total = 0;

		//T转换成RecordTransactionBean 或者 RewardBean
		groupedRecords = new LinkedHashMap<>();

		final List<String> days = new ArrayList<>();

		Map<String, Long> dailyFlows = new LinkedHashMap<>();

		// The branch is chosen from the first element only, so the list must hold one type
		// throughout.
		boolean isTransactionRecords = records.get(0) instanceof RecordTransactionBean;

		for (T record : records) {
			String day = null;

			if (isTransactionRecords) {
				RecordTransactionBean transactionBean = (RecordTransactionBean) record;

				// Splitting at the single space gives the date part as the day key and the time
				// part for display.
				String dateTime[] = formatTime(transactionBean.getCreateTime()).split(" ");
				day = dateTime[0];
				transactionBean.setDate(dateTime[0]);
				transactionBean.setTime(dateTime[1]);

				// Transactions add getFlow to the total, and rewards add getRewardParent;
				// dailyFlows keeps the same sum per day.
				total += transactionBean.getFlow();

				if (!dailyFlows.containsKey(dateTime[0])) {
					dailyFlows.put(dateTime[0], transactionBean.getFlow());
				} else {
					dailyFlows.put(dateTime[0], dailyFlows.get(dateTime[0]) + transactionBean.getFlow());
				}
			} else {
				RewardBean bean = (RewardBean) record;
				String dateTime[] = formatTime(bean.getCreateTime()).split(" ");
				day = dateTime[0];

				bean.setCreateTimeString(dateTime[1]);

				total += bean.getRewardParent();

				if (!dailyFlows.containsKey(dateTime[0])) {
					dailyFlows.put(dateTime[0], bean.getRewardParent());
				} else {
					dailyFlows.put(dateTime[0], dailyFlows.get(dateTime[0]) + bean.getRewardParent());
				}
			}

			// The first record seen for a day creates its group and fixes that day's place in
			// days.
			if (!groupedRecords.containsKey(day)) {
				ArrayList<Object> dayRecords = new ArrayList<>();
				dayRecords.add(record);
				groupedRecords.put(day, dayRecords);
				days.add(day);
			} else {
				groupedRecords.get(day).add(record);
			}
		}

		// Walks days backwards, so headers come out in reverse of first appearance. Records on
		// days A, A, B give days [A, B] and groups A→2, B→1; items then gets header B (count 1)
		// followed by header A (count 2), both closed.
		for (int i = days.size() - 1; i >= 0; i--) {
			String date = days.get(i);
			int count = groupedRecords.get(date).size();

			RecordItemBean item = new RecordItemBean(date,
					dailyFlows.get(date), count, false);

			items.add(item);
		}

		Message message = Message.obtain();
		message.obj = SizeFormatter.formatSize(total);
		// arg1 is the number of records, not the number of days.
		message.arg1 = size;
		message.what = recordType;
		// Reading the field once means the null check and the send use the same value, even if
		// onDestroy clears the field in between.
		Handler uiHandler = handler;
		if (uiHandler != null) uiHandler.sendMessage(message);
	}

	/**
	 * Type 1: queries getTransactionsUpTo off the main thread with the account address and chain
	 * height captured on the UI thread, then hands the result to bindRecords.
	 */
	private void loadTransactions(final TransactionDao dao, final byte[] accountUid, final int currentHeight) {
		new Thread() {
			@Override
			public void run() {
				List<RecordTransactionBean> records = dao.getTransactionsUpTo(accountUid, currentHeight);
				bindRecords(records);
			}
		}.start();
	}

	/**
	 * Type 3: the same flow as loadTransactions, but the query is getTransactionsAfter.
	 */
	private void loadLockedTransactions(final TransactionDao dao, final byte[] accountUid, final int currentHeight) {
		new Thread() {
			@Override
			public void run() {
				List<RecordTransactionBean> records = dao.getTransactionsAfter(accountUid, currentHeight);
				bindRecords(records);
			}
		}.start();
	}

	/**
	 * Torrents skip bindRecords because the DAO already returns one header per day. Their counts
	 * and flows are summed; for example, headers counting 2 and 3 give a summary of 5.
	 */
	private void loadTorrents() {
		new Thread() {
			@Override
			public void run() {
				torrentRepository = TorrentDatabase.getInstance().getTorrentDao();
				items.clear();

				int count = 0;
				long flow = 0;

				try {
					ArrayList<RecordItemBean> torrentItems = torrentRepository.getDayItems();
					logger.debug("torrent list size is {}", torrentItems.size());

					for (RecordItemBean itemBean : torrentItems) {
						count += itemBean.getRecordItemCount();
						flow += itemBean.getRecordFlow();
						items.add(itemBean);
					}
				} catch (Exception e) {
					logger.debug("", e);
				}

				Message message = Message.obtain();
				message.obj = SizeFormatter.formatSize(flow);
				message.arg1 = count;
				message.what = recordType;
				Handler uiHandler = handler;
				if (uiHandler != null) uiHandler.sendMessage(message);
			}
		}.start();
	}

	/**
	 * The invite count is shown at once through runOnUiThread; the reward records then go through
	 * bindRecords, which sets the count and flow figures.
	 */
	private void loadInvites() {
		new Thread() {
			@Override
			public void run() {
				byte[] currentAccountId = WalletManager.getInstance()
						.getCurrentAccount().getKeyPair().getAddress();

				RewardDao dao = (RewardDao) TorrentDatabase.getInstance().getRewardDao();

				long[] totals = dao.getRewardTotals(currentAccountId);
				// rewardCount is only logged; the reward count that is displayed is the number of
				// reward records passed to bindRecords.
				int rewardCount = (int) totals[0]; //次数
				final int inviteCount = dao.getRewardCount(currentAccountId); //人数

				logger.debug("invite count is {}, reward count is {}",
						inviteCount, rewardCount);

				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						RecordActivity.this.inviteCount.setText(String.valueOf(inviteCount));
					}
				});

				// The first element is a RewardBean, so bindRecords takes its reward branch.
				List<RewardBean> records = new ArrayList<RewardBean>(dao.getRewards(currentAccountId));

				bindRecords(records);
			}
		}.start();
	}

	/**
	 * The footer added here occupies the position just past items, which is why onItemClick checks
	 * the position.
	 */
	private void initViews() {
		Toolbar toolbar = (Toolbar) findViewById(AppResources.IdRes.record_toolbar);
		setSupportActionBar(toolbar);
		getSupportActionBar().setTitle("");
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationIcon(AppResources.DrawableRes.icon_nav_return_left);

		toolbarTitle = (TextView) findViewById(AppResources.IdRes.record_toolbar_title);
		torrentCountTitle = (TextView) findViewById(AppResources.IdRes.record_torrent_count_title);
		torrentCount = (TextView) findViewById(AppResources.IdRes.record_torrent_count);
		flowCountTitle = (TextView) findViewById(AppResources.IdRes.record_flow_count_title);
		flowCount = (TextView) findViewById(AppResources.IdRes.record_flow_count);
		recordList = (ListView) findViewById(AppResources.IdRes.record_list);

		recordList.setOnItemClickListener(this);

		View bottom = getLayoutInflater().inflate(AppResources.LayoutRes.item_record_bottom, null);
		recordList.addFooterView(bottom);

		inviteLayout = (LinearLayout) findViewById(AppResources.IdRes.record_invite_count_linear);

		// The invite row starts hidden for every type; setupInviteView shows it again.
		if (!(inviteLayout.getVisibility() == View.GONE)) {
			inviteLayout.setVisibility(View.GONE);
		}

		inviteTitle = (TextView) findViewById(AppResources.IdRes.record_invite_count_title);
		inviteCount = (TextView) findViewById(AppResources.IdRes.record_invite_count);
	}

	private void setupTorrentView() {
		//挖种记录
		toolbarTitle.setText("挖种记录");
		torrentCountTitle.setText("种子数量");
		flowCountTitle.setText("奖励流量");
		loadTorrents();
	}

	/**
	 * Serves types 1 and 3. The wallet address and chain height are read here, on the UI thread,
	 * and passed to the worker.
	 */
	private void setupTransactionView() {
		//交易记录 和 锁定记录
		torrentCountTitle.setText("交易笔数");

		TorrentDatabase db = TorrentDatabase.getInstance();
		TransactionDao dao = (TransactionDao) db.getTransactionDao();

		WalletManager wallet = WalletManager.getInstance();

		final byte[] accountUid = wallet.getCurrentAccount().getKeyPair().getAddress();
		final int currentHeight = wallet.getChain().getHeight();

		// Any other type gets neither titles nor a load from this method.
		if (recordType == 1) {
			toolbarTitle.setText("可用");
			flowCountTitle.setText("剩余");
			loadTransactions(dao, accountUid, currentHeight);
		} else if (recordType == 3) {
			toolbarTitle.setText("锁定流量");
			flowCountTitle.setText("锁定流量");
			loadLockedTransactions(dao, accountUid, currentHeight);
		}
	}

	private void setupInviteView() {
		//邀请记录
		toolbarTitle.setText("邀请记录");
		torrentCountTitle.setText("奖励次数");
		flowCountTitle.setText("奖励流量");

		inviteLayout.setVisibility(View.VISIBLE);

		inviteTitle.setText("邀请人数");
		loadInvites();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(AppResources.LayoutRes.activity_record);

		DHTApplication.addActivity(this);

		StatusBarUtil.setTranslucent(this);
		initViews();

		// A missing extra falls back to 0, the torrent records.
		recordType = getIntent().getIntExtra("record_type", 0);

		// Shown before any loading starts; each handler case dismisses it.
		loadingDialog = LoadingDialog.createProgressDialog(this,
				getString(AppResources.StringRes.app_choose_loading));
		loadingDialog.show();

		switch (recordType) {
			case 0:
				//挖种记录
				setupTorrentView();
				break;
			// Type 1 falls through to type 3 because setupTransactionView branches on recordType
			// itself.
			case 1:
				//交易记录
			case 3:
				//锁定记录
				setupTransactionView();
				break;
			case 2:
				//邀请记录
				setupInviteView();
				break;
			default:
				// do nothing
				break;
		}
	}

	@Override
	protected void onDestroy() {
		// Cleared before super: loaders copy the field into a local and skip posting when it is
		// null.
		handler = null;
		DHTApplication.removeActivity(this);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
		// Positions at or beyond items.size() belong to the footer view.
		if (position >= items.size()) {
			return;
		}

		Object object = items.get(position);

		if (object instanceof RecordItemBean) {
			toggleGroup(position, ((RecordItemBean) object).getRecordDay());
		} else if (object instanceof RecordBean) {
			handleRecordClick((RecordBean) object);
		} else if (object instanceof RecordTransactionBean) {

		} else {
			handleOtherClick();
		}

		// Called after every click so a toggled group shows its added or removed rows.
		recordAdapter.updateItems(items);
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Ends the page that onResume started under the same name.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("RecordActivity");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("RecordActivity");
	}
}
