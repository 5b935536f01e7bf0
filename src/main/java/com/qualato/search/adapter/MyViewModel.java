/*
 * Runs a paged search against the server and exposes the results as LiveData of a PagedList.
 * getLiveData builds a PositionalDataSource for one search text and sort tag; loadInitial posts
 * page 1 and loadRange posts each following page to the same endpoint, parses the JSON into a
 * ResultBean with Gson and masks words in each result name with "*" before handing the rows to the
 * paging callback. The page counter, total, filter and last response are view-model fields shared
 * by both load methods, so loadInitial must run before loadRange. Once the counter passes the
 * total, loadRange hands over no rows and calls the scroll-to-bottom listener.
 */
package com.qualato.search.adapter;

import okhttp3.FormBody;
import okhttp3.Request;

import android.app.Application;
import androidx.lifecycle.AndroidViewModel;
import androidx.lifecycle.LiveData;
import androidx.paging.LivePagedListBuilder;
import androidx.paging.PagedList;
import androidx.paging.PositionalDataSource;
import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualato.search.bean.RawBean;
import com.qualato.search.bean.ResultBean;
import com.qualato.tianti.network.HttpManager;
import com.qualato.tianti.storage.SensitiveFilter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class MyViewModel extends AndroidViewModel {

    private static final String TAG = "MyViewModel";
    /**
     * Set from ResultBean.getTotal in loadInitial and compared with mPage, so it is treated as a
     * count of pages.
     */
    private int totalPageCount ;
    /**
     * Page number sent with each request; loadInitial resets it to 1 and loadRange advances it.
     */
    private int mPage ;

    private LiveData<PagedList<RawBean>> mLiveData ;
    /**
     * Drives the paging config only; the request body sends the row count as the literal "10".
     */
    private static final int NUM_PER_PAGE = 10 ;
    private static final int PAGE_FIRST = 1 ;
    private int position ;
    private List<RawBean> filterRaws ;

    private OnScrollToBottomListener mListener ;

    private Context mContext ;
    private ResultBean resultBean ;
    private SensitiveFilter filter ;

    public MyViewModel(Application application) {
        super(application);
    }

    public interface OnScrollToBottomListener {
        void onScrollToBottom();
    }

    /**
     * Each call builds a new data source capturing context, searchValue and sortTag, and replaces
     * mLiveData.
     */
    private void initPagedList(final Context context, final String searchValue, final int sortTag){
        PositionalDataSource<RawBean> dataSource = new PositionalDataSource<RawBean>() {

            List<RawBean> loadedRaws = new ArrayList<>();

            @Override
            public void loadInitial(LoadInitialParams params,
                                    LoadInitialCallback<RawBean> callback) {
                mPage = PAGE_FIRST; // 初始页码, 加载第一页
                // Derived from the params' requested start position with a page size of 10.
                position = computeInitialLoadPosition(params, NUM_PER_PAGE) ;

                // With empty or null search text no request is sent and callback.onResult is not
                // called.
                if (!TextUtils.isEmpty(searchValue)) {
                    // Created only here; loadRange reuses it for masking.
                    filter = new SensitiveFilter(context);
                    filterRaws = new ArrayList<>();

                    FormBody form = new FormBody.Builder()
                            .add("searchValue", searchValue)
                            .add("rows", "10")
                            .add("page", String.valueOf(mPage))
                            .add("sortTag", String.valueOf(sortTag))
                            .build();

                    Request request = new Request.Builder()
                            .url(com.qualato.search.util.HttpManager.getServerUrl() + "/front/search/seed/document")
                            .post(form)
                            .build();

                    try {
                        // execute blocks the calling thread until the whole response body has been
                        // read.
                        String responseText = HttpManager.getHttpClient().newCall(request).execute().body().string();
                        Gson gson = new Gson();
                        resultBean = gson.fromJson(responseText, new TypeToken<ResultBean>(){}.getType());
                        totalPageCount = resultBean.getTotal();

                        filterRaws.addAll(resultBean.getRows());
                        for (int i = 0 ; i < filterRaws.size() ; i++) {
                            // Masks each name in place on the RawBean objects, replacing matched
                            // words with "*" at the MATCH_MIN setting.
                            filterRaws.get(i).setName(filter.replaceWords(filterRaws.get(i).getName(), SensitiveFilter.MATCH_MIN, "*"));
                        }
                        // No total count is passed, matching the config with placeholders turned
                        // off.
                        callback.onResult(filterRaws, position);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void loadRange(LoadRangeParams params, LoadRangeCallback<RawBean> callback) {
                if (!TextUtils.isEmpty(searchValue)) {
                    // 先递增
                    if (mPage < totalPageCount) {
                        // Example: with total 3 after page 1, successive calls request pages 2, 3
                        // and then 4, which is past the last page.
                        mPage++;
                    } else {
                        mPage = totalPageCount + 1 ; // past the last page: no more rows
                    }
                    FormBody form = new FormBody.Builder()
                            .add("searchValue", searchValue)
                            .add("rows", "10")
                            .add("page", String.valueOf(mPage))
                            .add("sortTag", String.valueOf(sortTag))
                            .build();

                    Request request = new Request.Builder()
                            .url(com.qualato.search.util.HttpManager.getServerUrl() + "/front/search/seed/document")
                            .post(form)
                            .build();

                    try {
                        String responseText = HttpManager.getHttpClient().newCall(request).execute().body().string();
                        Gson gson = new Gson();
                        resultBean = gson.fromJson(responseText, new TypeToken<ResultBean>(){}.getType());

                        // A new list per page leaves the rows already handed to the paging
                        // callback untouched.
                        filterRaws = new ArrayList<>();

                        filterRaws.addAll(resultBean.getRows());
                        for (int i = 0 ; i < filterRaws.size() ; i++) {
                            filterRaws.get(i).setName(filter.replaceWords(filterRaws.get(i).getName(), SensitiveFilter.MATCH_MIN, "*"));
                        }

                        // Past the last page the fetched rows are thrown away and an empty list is
                        // passed, so nothing more is appended.
                        if (mPage > totalPageCount) {
                            filterRaws = new ArrayList<>();

                            if (mListener!= null) {
                                mListener.onScrollToBottom();
                            }
                        }

                        callback.onResult(filterRaws);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                    Log.d(TAG, "loadRange: 刚刚加载了" + mPage);
                    Log.d(TAG, "loadRange: 总页码" + totalPageCount);
                }
            }
        };

        // The factory hands back this one data source instance on every create call.
        mLiveData = new LivePagedListBuilder<Integer, RawBean>(new RawDataSourceFactory(dataSource),
                new PagedList.Config.Builder()
                        .setPageSize(NUM_PER_PAGE)
                        .setPrefetchDistance(NUM_PER_PAGE)
                        .setEnablePlaceholders(false)
                        .setInitialLoadSizeHint(NUM_PER_PAGE)
                        .build())
                .build();
    }

    /**
     * Each call builds a fresh paging pipeline; observers must switch to the LiveData returned
     * here.
     */
    public LiveData<PagedList<RawBean>> getLiveData(Context context,  final String searchValue, final int sortTag) {
        initPagedList(context, searchValue, sortTag);
        mContext = context ;
        return mLiveData ;
    }

    /**
     * Only one listener is kept; a later call replaces the earlier one.
     */
    public void setScrollToBottomListener(OnScrollToBottomListener listener) {
        this.mListener = listener ;
    }

}
