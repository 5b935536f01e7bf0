/*
 * Shows the details of one search result passed in as a RawBean extra: its name, magnet link,
 * size, file count, score, creation time and a list of its files, with names run through
 * SensitiveFilter first. The adapter's list, displayFiles, holds either the first five of
 * metaFiles or all of them. The more icon switches between these two states through expandList and
 * collapseList, using the expanded flag. The copy and download buttons both build the same magnet
 * URI from the bean's id.
 */
package com.qualato.search.activity;

import android.animation.ObjectAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.qualato.search.adapter.MetaFileAdapter;
import com.qualato.search.bean.MetaFileBean;
import com.qualato.search.bean.RawBean;
import com.qualato.search.network.AppLauncher;
import com.qualato.search.view.SDAdaptiveTextView;
import com.qualato.tianti.storage.SensitiveFilter;
import com.qualato.tianti.storage.ToastUtil;
import com.qualato.torrent.R;

import java.util.ArrayList;
import java.util.List;

public class MagnetDetailActivity extends BaseActivity implements View.OnClickListener {
    private TextView titleText,
            backText;
    /**
     * Full file list taken from the bean; it is filled and renamed once in loadData and only read
     * afterwards.
     */
    private List<MetaFileBean> metaFiles;
    /**
     * The list the adapter shows; it is cleared and refilled in place, so each change is followed
     * by notifyDataSetChanged.
     */
    private List<MetaFileBean> displayFiles;
    private MetaFileAdapter adapter;
    private ListView listView;
    private ImageView moreImage;
    /**
     * True only after expandList has appended the entries past the first five; onClick reads it to
     * choose between expanding and collapsing.
     */
    private boolean expanded = false;
    private FrameLayout copyButton,
            downloadButton;
    private RawBean rawBean;
    private SDAdaptiveTextView magnetText;
    private SensitiveFilter nameMasker;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_magnet_detail);
        loadData();
        // loadData may have called finish with rawBean still null; finish does not stop onCreate,
        // so view setup is skipped here to keep it from using the missing bean.
        if (rawBean != null) {
            initViews();
        }
    }

    private void loadData() {
        if (nameMasker == null) {
            nameMasker = new SensitiveFilter(this);
        }
        // The extra arrives as null when the caller did not attach it; every later use of rawBean
        // assumes it is present, so a null here gets a toast and closes the screen.
        rawBean = getIntent().getParcelableExtra("rawBean");
        if (rawBean != null) {
            metaFiles = new ArrayList<>();
            // Each file name goes through replaceWords with "*" as the replacement and is written
            // back with setName, so the adapter only receives the filtered names.
            metaFiles.addAll(rawBean.getMeta_files());
            for (int i = 0; i < metaFiles.size(); i++) {
                metaFiles.get(i).setName(nameMasker.replaceWords(metaFiles.get(i).getName(), SensitiveFilter.MATCH_MIN, "*"));
            }
        } else {
            ToastUtil.showToast(this, "得不到传过来的数据", Toast.LENGTH_SHORT);
            finish();
            return;
        }
        displayFiles = new ArrayList<>();
        adapter = new MetaFileAdapter(this, displayFiles);
        // The adapter exists before initViews attaches it, and collapseList fills displayFiles at
        // once, so the list starts in its short form.
        collapseList();
    }

    private void initViews() {
        titleText = (TextView) findViewById(R.id.toolbar_title);
        backText = (TextView) findViewById(R.id.toolbar_back_content);
        titleText.setText(getString(R.string.detail_content));
        listView = (ListView) findViewById(R.id.lv_magnet_detail);
        TextView sourceNameText = (TextView) findViewById(R.id.tv_source_name),
                sourceSizeText = (TextView) findViewById(R.id.tv_source_size),
                sourceNumText = (TextView) findViewById(R.id.tv_file_num),
                sourceScoreText = (TextView) findViewById(R.id.tv_score),
                createTimeText = (TextView) findViewById(R.id.tv_create_time);
        magnetText = (SDAdaptiveTextView) findViewById(R.id.tv_magnet);

        moreImage = (ImageView) findViewById(R.id.detail_more);
        downloadButton = (FrameLayout) findViewById(R.id.btn_download);
        copyButton = (FrameLayout) findViewById(R.id.btn_copy);

        sourceNameText.setText(rawBean.getName());
        // Plain text is set first so the field is not blank; the same string then goes to
        // setAdaptiveText from a Runnable queued with post, which runs on a later turn of the UI
        // thread's message loop rather than during onCreate.
        magnetText.setText(getString(R.string.header_magnet) + "magnet:?xt=urn:btih:" + rawBean.getId());
        magnetText.post(new Runnable() {
            @Override
            public void run() {
                magnetText.setAdaptiveText(getString(R.string.header_magnet) + "magnet:?xt=urn:btih:" + rawBean.getId());
            }
        });
        sourceSizeText.setText(rawBean.getSourceSize());
        sourceNumText.setText(String.valueOf(rawBean.getFile_num()));
        sourceScoreText.setText(String.valueOf(rawBean.getScore()));
        createTimeText.setText(rawBean.getCreateTime());

        listView.setAdapter(adapter);

        backText.setOnClickListener(this);
        moreImage.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        downloadButton.setOnClickListener(this);
    }

    public void expandList() {
        // Appends only indices 5 and up to the five that collapseList left, e.g. 8 files go from
        // showing entries 0–4 to showing 0–7. With five or fewer files nothing is added, a toast
        // appears and expanded stays false.
        if (metaFiles.size() > 5) {
            for (int i = 5; i < metaFiles.size(); i++) {
                displayFiles.add(metaFiles.get(i));
            }
        } else {
            ToastUtil.showToast(this, getString(R.string.no_more_content), Toast.LENGTH_SHORT);
            return;
        }
        adapter.notifyDataSetChanged();
        // A zero-duration animation sets the icon's rotation to 180 degrees at once to mark the
        // expanded state.
        ObjectAnimator animator = ObjectAnimator.ofFloat(moreImage, "rotation", 0.0f, 180f);
        animator.setDuration(0);
        animator.start();
        expanded = true;
    }

    public void collapseList() {
        // Three cases: more than five files shows the first five; one to five shows all of them;
        // none shows one placeholder row built from the bean itself.
        displayFiles.clear();
        if (metaFiles.size() > 5) {
            for (int i = 0; i < 5; i++) {
                displayFiles.add(metaFiles.get(i));
            }
            // Rotating from 180 to 360 degrees leaves the icon looking unrotated again, with no
            // visible animation.
            ObjectAnimator animator = ObjectAnimator.ofFloat(moreImage, "rotation", 180f, 360f);
            animator.setDuration(0);
            animator.start();
            expanded = false;
        } else if (metaFiles.size() > 0) {
            displayFiles.addAll(metaFiles);
        } else {
            // For a bean with no file entries, its length, filtered name and source size fill a
            // single row, so the list still shows something.
            MetaFileBean bean = new MetaFileBean(rawBean.getLength(), nameMasker.replaceWords(rawBean.getName(), SensitiveFilter.MATCH_MIN, "*"), rawBean.getSourceSize());
            displayFiles.add(bean);
        }
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_copy:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                // Copies the bare magnet link, without the header_magnet prefix that is shown on
                // screen.
                ClipData clip = ClipData.newPlainText("Label", "magnet:?xt=urn:btih:" + rawBean.getId());
                clipboard.setPrimaryClip(clip);
                ToastUtil.showToast(this, getString(R.string.copy_succeed), Toast.LENGTH_SHORT);
                break;
            case R.id.btn_download:
                try {
                    String url = "magnet:?xt=urn:btih:" + rawBean.getId();
                    // startActivity throws when no installed activity handles this magnet URI, and
                    // that case falls into the catch below.
                    Intent downloadIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    downloadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    startActivity(downloadIntent);
                } catch (Exception e) {
                    e.printStackTrace();
                    // If AppLauncher reports no launchable apps, a fixed web page is opened for
                    // browsing; otherwise the app with the fixed package name is launched with an
                    // empty second argument.
                    if (AppLauncher.findLaunchableApps(this).size() == 0) {
                        Intent viewIntent = new Intent();
                        viewIntent.setAction(Intent.ACTION_VIEW);
                        viewIntent.addCategory(Intent.CATEGORY_BROWSABLE);
                        viewIntent.setData(Uri.parse("https://mobile.xunlei.com/"));
                        startActivity(viewIntent);
                    } else {
                        AppLauncher.launchApp(this, "com.xunlei.downloadprovider", "");
                    }
                }
                break;
            case R.id.detail_more:
                if (!expanded) {
                    expandList();
                } else {
                    collapseList();
                }
                break;
            case R.id.toolbar_back_content:
                finish();
                break;
            default:
                break;
        }
    }
}
