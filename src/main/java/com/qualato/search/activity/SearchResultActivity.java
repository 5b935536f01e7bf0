/*
 * Runs a search for the query passed in the intent and shows the results as a paged list. Results
 * come from MyViewModel as LiveData of PagedList for the current query and sortType, and the
 * observer hands each non-empty page to the paged adapter. Each request shows a loading dialog,
 * and a polling thread enforces a ten-second limit by sending message 2 to TimeoutHandler, which
 * closes the screen with a no-result toast. The waiting flag and startTime are shared between the
 * UI thread and those polling threads. The three sort labels change sortType and reload through
 * observeData.
 */
package com.qualato.search.activity;

import android.app.Dialog;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;
import androidx.paging.PagedList;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.qualato.search.adapter.MyPagedListAdapter;
import com.qualato.search.adapter.MyViewModel;
import com.qualato.search.bean.RawBean;
import com.qualato.tianti.storage.DensityUtil;
import com.qualato.tianti.storage.ToastUtil;
import com.qualato.torrent.R;

import java.lang.ref.WeakReference;

public class SearchResultActivity extends BaseActivity implements View.OnClickListener {


    private TextView backText,
            sortDefaultText,
            sortSizeText,
            sortDateText;
    private RecyclerView resultList;

    private MyPagedListAdapter adapter;
    private LiveData<PagedList<RawBean>> liveData;
    private Observer<PagedList<RawBean>> observer;
    private int sortType = 1; // 排序方式，1默认， 2：按时间，3：按大小
    private Dialog loadingDialog;
    private long startTime = 0;
    /**
     * Shared with the polling threads: true while results are awaited, and cleared by hideLoading
     * or by the timeout.
     */
    private boolean waiting = false;
    /**
     * Set when the view model reports the bottom of the data; it only changes which text the
     * end-of-list toast shows.
     */
    private boolean reachedBottom = false;
    /**
     * Created while the activity is constructed on the UI thread, so its messages are handled
     * there even when they are sent from a polling thread.
     */
    private TimeoutHandler handler = new TimeoutHandler(this);
    private MyViewModel viewModel;
    private String searchContent;
    private MyViewModel.OnScrollToBottomListener bottomListener = new MyViewModel.OnScrollToBottomListener() {
        @Override
        public void onScrollToBottom() {
            reachedBottom = true;
        }
    };
    private LinearLayoutManager layoutManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_result);
        // Order matters: initParams creates the adapter that initViews attaches, and initViews
        // creates the observer that bindListeners hands to observeData.
        initParams();
        initViews();
        bindListeners();
    }

    private void initParams() {
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        searchContent = getIntent().getStringExtra("search_content");
        viewModel = ViewModelProvider.AndroidViewModelFactory.getInstance(getApplication()).create(MyViewModel.class);
        // The bottom listener is registered before any data is requested, so reachedBottom can
        // change during the first load.
        viewModel.setScrollToBottomListener(bottomListener);
        createAdapter();
    }

    private void initViews() {
        backText = (TextView) findViewById(R.id.toolbar_back_content);
        sortDateText = (TextView) findViewById(R.id.tv_sort_date);
        sortDefaultText = (TextView) findViewById(R.id.tv_sort_default);
        sortDefaultText.setTextColor(getResources().getColor(R.color.colorBlack));
        sortSizeText = (TextView) findViewById(R.id.tv_sort_size);
        resultList = (RecyclerView) findViewById(R.id.rv_result);
        layoutManager = new LinearLayoutManager(this);
        resultList.setLayoutManager(layoutManager);
        resultList.setAdapter(adapter);

        // 分割线
        DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
        itemDecoration.setDrawable(ContextCompat.getDrawable(this, R.drawable.line_bg));
        resultList.addItemDecoration(itemDecoration);

        observer = new Observer<PagedList<RawBean>>() {
            @Override
            public void onChanged(PagedList<RawBean> pagedList) {
                // Null or empty pages are ignored and leave the dialog up, so a search that
                // returns no rows ends through the timeout, which closes the screen.
                if (pagedList != null && pagedList.size() > 0) {
                    adapter.submitList(pagedList);
                    hideLoading();
                }
            }
        };

    }

    private void bindListeners() {
        backText.setOnClickListener(this);
        sortDefaultText.setOnClickListener(this);
        sortDateText.setOnClickListener(this);
        sortSizeText.setOnClickListener(this);
        observeData();
        resultList.addOnScrollListener(new RecyclerView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                super.onScrollStateChanged(recyclerView, newState);
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    // Fires only when scrolling stops with the final adapter item visible. Before
                    // the view model reports the bottom it shows the loading-more text, and after
                    // that a fixed end-of-list message.
                    if (layoutManager.findLastVisibleItemPosition() == layoutManager.getItemCount() - 1) {
                        ToastUtil.showToast(SearchResultActivity.this, !reachedBottom ? getString(R.string.loading_more) : "到底了", Toast.LENGTH_SHORT);
                    }
                }
            }

            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
            }
        });
    }


    private void createAdapter() {
        adapter = new MyPagedListAdapter(new DiffUtil.ItemCallback<RawBean>() {

            @Override
            public boolean areItemsTheSame(RawBean oldItem, RawBean newItem) {
                // Rows are matched by id, and equals decides whether a matched row needs
                // rebinding.
                return oldItem.getId().equals(newItem.getId());
            }

            @Override
            public boolean areContentsTheSame(RawBean oldItem, RawBean newItem) {
                return oldItem.equals(newItem);
            }
        });
    }

    public void showLoading() {
        waiting = true;
        startTime = System.currentTimeMillis();
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this, R.style.DialogStyle);
            loadingDialog.setCanceledOnTouchOutside(false);
            loadingDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (waiting) {
                        hideLoading();
                        finish();
                    }
                }
            });
        }
        // If the dialog is already showing, this call dismisses it instead of showing it again.
        // Otherwise the loading layout is inflated, the dialog is shown and it is sized to 225 by
        // 110 dp. The timer restarts in both cases.
        if (loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        } else {
            View loadingView = View.inflate(this, R.layout.layout_loading, null);
            loadingDialog.show();
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setLayout(DensityUtil.dpToPx(this, 225.0F), DensityUtil.dpToPx(this, 110.0F));
            }
            loadingDialog.getWindow().setContentView(loadingView);
        }

        // Each call starts a new polling thread that checks once a second against the shared
        // startTime, so a later call also moves the deadline of earlier threads. A call at 0 s
        // sends message 2 at the first check past 10000 ms, usually around 11 s.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (waiting) {
                    if (System.currentTimeMillis() - startTime > 10 * 1000) { // 10秒超时
                        handler.sendEmptyMessage(2);
                        waiting = false;
                    }
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * Static and holding only a weak reference, so a queued message does not keep the activity
     * strongly reachable. Message 2 hides the dialog, shows the no-result toast and finishes the
     * activity.
     */
    private static class TimeoutHandler extends Handler {
        private WeakReference<Context> contextRef;

        public TimeoutHandler(Context context) {
            this.contextRef = new WeakReference<>(context);
        }

        @Override
        public void handleMessage(Message msg) {
            SearchResultActivity activity = (SearchResultActivity) contextRef.get();
            switch (msg.what) {
                case 2:
                    activity.hideLoading();
                    ToastUtil.showToast(activity, activity.getString(R.string.no_result), Toast.LENGTH_LONG);
                    activity.finish();
                default:
                    break;
            }
        }
    }

    public void hideLoading() {
        // Clearing waiting stops every polling thread at its next check, so no timeout fires after
        // results arrive.
        waiting = false;
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void updateSortState() {
        // Greys all three sort labels and reloads with the current sortType; each caller then
        // colours its own label black, which only holds because it comes after this reset.
        sortDefaultText.setTextColor(getResources().getColor(R.color.sort_txt_color));
        sortSizeText.setTextColor(getResources().getColor(R.color.sort_txt_color));
        sortDateText.setTextColor(getResources().getColor(R.color.sort_txt_color));
        observeData();
    }

    public void observeData() {
        // The observer is removed from the old source before a new LiveData is asked for with the
        // current query and sort type, so only the new one is observed.
        if (liveData != null && liveData.hasObservers()) {
            liveData.removeObserver(observer);
        }
        liveData = viewModel.getLiveData(this, searchContent, sortType);
        liveData.observe(this, observer);
        // Every reload, including each sort change, shows the dialog and restarts the timeout
        // clock.
        showLoading();
    }


    @Override
    public void onBackPressed() {
        super.onBackPressed();
        finish();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
            default:
                break;
        }
        return true;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.toolbar_back_content:
                finish();
                break;
            case R.id.tv_sort_default:
                // sortType is set before updateSortState because observeData reads it to request
                // the reordered results.
                sortType = 1;
                updateSortState();
                sortDefaultText.setTextColor(getResources().getColor(R.color.colorBlack));
                break;
            case R.id.tv_sort_date:
                sortType = 2;
                updateSortState();
                sortDateText.setTextColor(getResources().getColor(R.color.colorBlack));
                break;
            case R.id.tv_sort_size:
                sortType = 3;
                updateSortState();
                sortSizeText.setTextColor(getResources().getColor(R.color.colorBlack));
                break;
            default:
                break;
        }
    }
}
