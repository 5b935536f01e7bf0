/*
 * Runs a search screen with a query box, a row of hot labels loaded over HTTP and a row of history
 * labels kept in SharedPreferences. onCreateView stores the activity as context, looks up the
 * views and starts the hot-label request. The response is parsed with Gson into mResult and
 * hotLabels, then a message to FragmentHandler builds the label views and dismisses the loading
 * dialog. History is one comma-joined string, newest first, which saveHistory rewrites and
 * updateHistory re-reads on every onResume. The search button and each label save their text to
 * history before opening SearchResultActivity with it under "search_content".
 */
package com.qualato.search.fragment;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.qualato.search.util.HttpManager;
import com.qualato.search.activity.SearchResultActivity;
import com.qualato.search.bean.HotLabelResult;
import com.qualato.search.view.FlowLayout;
import com.qualato.tianti.cache.SearchDigControlListener;
import com.qualato.tianti.prefs.ServerConfig;
import com.qualato.tianti.storage.DensityUtil;
import com.qualato.tianti.storage.ToastUtil;
import com.qualato.torrent.R;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

public class SearchFragment extends Fragment implements View.OnClickListener {
    private final static String TAG = "SearchFragment";

    /**
     * UPDATEHOTLABEL is sent after hot labels are parsed and LOADINGFAILED when the request fails;
     * only FragmentHandler reads them.
     */
    private static final int UPDATEHOTLABEL = 1;
    private static final int LOADINGFAILED = 2;

    private EditText etSearch;

    private Button btnSearch;

    private FlowLayout flHotLabel;
    private FlowLayout flHistoryLabel;
    /**
     * mResult and hotLabels are written in the request callback and read by initHotLabel only
     * after the UPDATEHOTLABEL message arrives.
     */
    private HotLabelResult mResult;
    private List<String> hotLabels;
    private LayoutInflater inflater;
    private Dialog dialog;
    private Dialog mDeleteDialog;
    private ServerConfig mServerPreference;
    private Context context;
    private SharedPreferences sharedPreferences;
    private String[] historylabels;
    private ImageView ivDelete;
    private String searchContent;
    /**
     * The Handler is built with the fragment, so it uses the looper of the thread that constructs
     * it; the network callback posts here instead of touching views.
     */
    private FragmentHandler mHandler = new FragmentHandler(this);
    private SearchDigControlListener digControlListener;

    private static class FragmentHandler extends Handler {
        /**
         * The fragment is held weakly, so a message still queued does not keep it reachable.
         */
        private WeakReference<Fragment> fragmentRef;

        public FragmentHandler(Fragment fragment) {
            fragmentRef = new WeakReference<Fragment>(fragment);
        }

        @Override
        public void handleMessage(Message msg) {
            // The reference can already be cleared, or the fragment taken off its activity, when the
            // message arrives; the message is then dropped.
            SearchFragment fragment = (SearchFragment) fragmentRef.get();
            if (fragment == null || fragment.getActivity() == null) {
                return;
            }
            switch (msg.what) {
                case UPDATEHOTLABEL:
                    fragment.initHotLabel();
                    break;
                case LOADINGFAILED:
                    ToastUtil.showToast(fragment.context, fragment.getString(R.string.hot_label_loading_failed), Toast.LENGTH_SHORT);
                    fragment.hideLoadingDialog();
                    break;
            }
        }
    }

    /**
     * Appends one label per non-empty history entry but never clears flHistoryLabel, so
     * updateHistory empties it first. An empty stored string splits into a single empty entry,
     * which the check below skips, so no label is shown.
     */
    private void initHistoryLabel() {
        for (int i = 0; i < historylabels.length; i++) {
            if (!"".equals(historylabels[i])) {
                // Inflating against flHistoryLabel without attaching gives the label
                // MarginLayoutParams from FlowLayout.generateLayoutParams, which FlowLayout casts
                // to while measuring and placing.
                final TextView label = (TextView) inflater.inflate(R.layout.layout_history_label, flHistoryLabel, false);
                label.setText(historylabels[i]);
                label.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        saveHistory(label.getText().toString());
                        Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                        intent.putExtra("search_content", label.getText());
                        startActivity(intent);
                    }
                });
                flHistoryLabel.addView(label);
            }
        }
    }

    /**
     * Runs through the handler after a successful request. It dismisses the loading dialog and
     * appends one label per hot search term without removing labels already in flHotLabel.
     */
    private void initHotLabel() {
        hideLoadingDialog();
        for (int i = 0; i < hotLabels.size(); i++) {
            final TextView label = (TextView) inflater.inflate(R.layout.layout_hot_label, flHotLabel, false);
            label.setText(hotLabels.get(i));
            label.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    saveHistory(label.getText().toString());
                    Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                    intent.putExtra("search_content", label.getText().toString());
                    startActivity(intent);
                }
            });
            flHotLabel.addView(label);
        }
    }

    /**
     * Must run after context is set, because the inflater and the loading dialog shown by
     * requestHotLabel both use it; each call starts a new hot-label request.
     */
    private void initView(View view) {
        etSearch = (EditText) view.findViewById(R.id.et_search);
        btnSearch = (Button) view.findViewById(R.id.btn_search);
        flHotLabel = (FlowLayout) view.findViewById(R.id.fl_hot_search);
        flHistoryLabel = (FlowLayout) view.findViewById(R.id.fl_history_search);
        ivDelete = (ImageView) view.findViewById(R.id.iv_delete);
        inflater = LayoutInflater.from(context);
        requestHotLabel();
    }

    private void initEvent() {
        btnSearch.setOnClickListener(this);
        ivDelete.setOnClickListener(this);
    }

    public static SearchFragment newInstance() {
        return new SearchFragment();

    }

    /**
     * The loading dialog is shown before the request so that either handler message, success or
     * failure, can dismiss it.
     */
    private void requestHotLabel() {
        showLoadingDialog();
        HttpManager.init();
        HttpManager.request(
                new Callback() {
                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        String jsonStr = response.body().string();
                        Gson gson = new Gson();

                        mResult = gson.fromJson(jsonStr, new TypeToken<HotLabelResult>() {
                        }.getType());
                        hotLabels = new ArrayList<>();
                        hotLabels.addAll(mResult.getData().getHotSearch());
                        // No views are touched here; the message passes control to
                        // FragmentHandler, which calls initHotLabel.
                        mHandler.sendEmptyMessage(UPDATEHOTLABEL);
                    }

                    @Override
                    public void onFailure(Call call, IOException e) {
                        Log.d(TAG, "onFailure: 请求失败");
                        // On failure no labels are built; the handler only shows a toast and hides
                        // the loading dialog.
                        mHandler.sendEmptyMessage(LOADINGFAILED);
                    }
                });

    }


    /**
     * Puts content at the front of the comma-joined history under key "search_history", in the
     * prefs file of the same name. Text that contains a comma is ignored, since commas separate
     * entries. If the stored string is over 50 characters, its last entry is dropped first, so one
     * save removes at most one entry.
     */
    private void saveHistory(String content) {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
        }
        if (!content.contains(",")) {
            String stored = sharedPreferences.getString("search_history", "");
            SharedPreferences.Editor edit = sharedPreferences.edit();
            // 历史记录过长时去掉最后一条
            String history = "";
            // Trimming happens before the duplicate check. With a long history "a,...,z" and
            // content "z", z is dropped and then written again as a new front entry.
            if (stored.length() > 50 && stored.lastIndexOf(",") >= 0) {
                history = stored.substring(0, stored.lastIndexOf(","));
            } else {
                history = stored;
            }
            // Entries are compared whole, with their commas, so "ab" is not taken for "abc".
            if (!("," + history + ",").contains("," + content + ",")) {
                // An empty history gets the content alone, so no trailing comma is stored.
                if (!"".equals(history)) {
                    edit.putString("search_history", content + "," + history);
                } else {
                    edit.putString("search_history", content);
                }
            } else {
                // 如果已经记录了且不在第一位则将该条记录放到首部
                if (!(history + ",").startsWith(content + ",")) {
                    // This moves an existing entry to the front. With history "a,b,c" and content "b",
                    // it builds "b" + ",a,c," less its last comma = "b,a,c".
                    String rest = ("," + history + ",").replace("," + content + ",", ",");
                    edit.putString("search_history", content + rest.substring(0, rest.length() - 1));
                }
            }
            // commit writes synchronously, so the entry is saved before the caller starts the
            // result screen.
            edit.commit();
        }


    }

    /**
     * Rebuilds the history row from storage. Removing every label first stops initHistoryLabel,
     * which only appends, from duplicating entries.
     */
    private void updateHistory() {
        flHistoryLabel.removeAllViews();
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
        }
        String stored = sharedPreferences.getString("search_history", "");
        historylabels = stored.split(",");
        initHistoryLabel();
    }

    /**
     * Removes every character in the class, ASCII and full-width punctuation alike, wherever it
     * occurs, then trims. For " a#b! " it gives "ab". Both commas are in the class, so button
     * searches never reach saveHistory's comma check.
     */
    public String filter(String text) {
        // 去掉特殊符号
        String regEx = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？]";
        return Pattern.compile(regEx).matcher(text).replaceAll("").trim();
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_search:
                searchContent = etSearch.getText().toString().trim();
                searchContent = filter(searchContent);
                // Input made only of stripped symbols, such as "#!?", ends up empty here and shows
                // the too-short toast instead of searching.
                if (TextUtils.isEmpty(searchContent) || searchContent.length() < 1) {
                    ToastUtil.showToast(context, getString(R.string.too_short_retry), Toast.LENGTH_SHORT);
                    return;
                }
                saveHistory(searchContent);
                Intent intent = new Intent(getActivity(), SearchResultActivity.class);
                intent.putExtra("search_content", searchContent);
                startActivity(intent);
                break;
            case R.id.iv_delete:
                showDialog();
                break;
            // dialog_node_keep and dialog_node_clear belong to the delete dialog, whose buttons
            // showDialog routes to this same listener.
            case R.id.dialog_node_keep:
                hideDialog();
                break;
            case R.id.dialog_node_clear:
                clearHistory();
                // The row is emptied at once so the screen matches the cleared preferences without
                // waiting for onResume.
                flHistoryLabel.removeAllViews();
                hideDialog();
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // context must be set before initView, which builds the inflater and shows the loading
        // dialog with it.
        context = getActivity();
        View view = inflater.inflate(R.layout.fragment_search_layout, container, false);
        initView(view);
        initEvent();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        updateHistory();
        etSearch.setText("");
    }

    //    清空SharePreferences
    private void clearHistory() {
        if (sharedPreferences == null) {
            sharedPreferences = context.getSharedPreferences("search_history", Context.MODE_PRIVATE);
        }
        SharedPreferences.Editor edit = sharedPreferences.edit();
        edit.putString("search_history", "");
        edit.commit();
    }

    //    显示Dialog
    public void showDialog() {
        // The Dialog is created once and reused, but a new content view is inflated on every call
        // and its two buttons are pointed at onClick.
        if (mDeleteDialog == null) {
            mDeleteDialog = new Dialog(context, R.style.DialogStyle);
        }

        View view = LayoutInflater.from(context).inflate(R.layout.dialog_delete_history, null);
        view.findViewById(R.id.dialog_node_keep).setOnClickListener(this);
        view.findViewById(R.id.dialog_node_clear).setOnClickListener(this);
        mDeleteDialog.show();
        if (mDeleteDialog.getWindow() != null) {
            mDeleteDialog.getWindow().setContentView(view);
            mDeleteDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    //    关闭弹出框
    private void hideDialog() {
        if (mDeleteDialog != null && mDeleteDialog.isShowing()) {
            mDeleteDialog.dismiss();
        }
    }

    //    显示加载框
    public void showLoadingDialog() {
        // As in showDialog, the loading Dialog is reused while its content is rebuilt each time;
        // the window is set to 200 dp wide, converted to pixels by DensityUtil.dpToPx.
        if (dialog == null) {
            dialog = new Dialog(context, R.style.DialogStyle);
        }

        View view = LayoutInflater.from(context).inflate(R.layout.layout_loading, null);
        TextView textView = (TextView) view.findViewById(R.id.dialog_title);
        textView.setText(context.getResources().getString(R.string.loading_more));
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setContentView(view);
            dialog.getWindow().setLayout(DensityUtil.dpToPx(context, 200.0F),
                    ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    //    隐藏加载框
    private void hideLoadingDialog() {
        // Dismisses only if the dialog is showing, so the success and failure paths can both call
        // it whether or not the dialog is up.
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }

    /**
     * Called by reflection from TabFragmentPagerAdapter, which hands the same listener to the dig page.
     */
    public void setSearchDigControlListener(SearchDigControlListener listener) {
        digControlListener = listener;
    }

    public void stopSearch(){

    }

}
