/*
 * Shows the flow records for one calendar month. loadMonth sets the date label and computes the
 * month's millisecond range in the local time zone. On a background thread it merges torrent flow
 * rows with reward and transaction rows (the latter two only when an account is current), sorts
 * them newest first and totals income and expenditure. The results go back to the UI thread to
 * update the totals text and the list, with a toast when the month has no records. The date picker
 * dialog passes a chosen year and month back into loadMonth.
 */
package com.qualato.tianti.activity;

import android.app.AlertDialog;
import android.view.View;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import com.daltavo.core.wallet.Address;
import com.daltavo.core.wallet.WalletManager;
import com.qualato.tianti.AppResources;
import com.qualato.tianti.bean.RecordDetailsBean;
import com.qualato.tianti.database.TorrentDatabase;
import com.qualato.tianti.storage.SizeFormatter;
import com.qualato.tianti.storage.ToastUtil;
import com.qualato.tianti.view.adapter.RecordDetailsAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Flow account of one month: dig income and invite rewards, newest first, with the month's
 * income and expenditure totals. The calendar icon picks another month.
 */
public class NewRecordActivity extends BaseActivity implements View.OnClickListener {
    private TextView dateText;
    private TextView incomeExpenditureText;
    private RecordDetailsAdapter adapter;
    /**
     * year and month hold the month on screen, so the picker opens on it.
     */
    private int year;
    private int month; // 1 to 12

    @Override
    public int getLayoutId() {
        return AppResources.LayoutRes.activity_new_record;
    }

    @Override
    public void initSdk() {
    }

    @Override
    public void releaseSdk() {
    }

    @Override
    public void initViews() {
        dateText = (TextView) findViewById(AppResources.IdRes.record_date_text);
        incomeExpenditureText = (TextView) findViewById(AppResources.IdRes.record_income_expenditure_text);
        ListView listView = (ListView) findViewById(AppResources.IdRes.record_list_view);
        // The adapter starts empty, and loadMonth fills it through setRecords.
        adapter = new RecordDetailsAdapter(this, new ArrayList<RecordDetailsBean>());
        listView.setAdapter(adapter);
        findViewById(AppResources.IdRes.record_calendar_image).setOnClickListener(this);
    }

    @Override
    public void initData() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0, so 1 is added to match the 1 to 12 range of month.
        loadMonth(now.get(Calendar.YEAR), now.get(Calendar.MONTH) + 1);
    }

    @Override
    public String[] getTitles() {
        return new String[]{getString(AppResources.StringRes.fragment_mine_title), getString(AppResources.StringRes.fragment_mine_flow_account)};
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == AppResources.IdRes.record_calendar_image) {
            showDatePicker();
        }
    }

    private void showDatePicker() {
        View root = getLayoutInflater().inflate(AppResources.LayoutRes.dialog_date_picker, null);
        final NumberPicker yearPicker = (NumberPicker) root.findViewById(AppResources.IdRes.dialog_year_picker);
        final NumberPicker monthPicker = (NumberPicker) root.findViewById(AppResources.IdRes.dialog_month_picker);
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // The year picker offers the current year and the ten years before it.
        yearPicker.setMinValue(thisYear - 10);
        yearPicker.setMaxValue(thisYear);
        yearPicker.setValue(year);
        monthPicker.setMinValue(1);
        monthPicker.setMaxValue(12);
        monthPicker.setValue(month);
        // The dialog has no built-in buttons. The layout's own buttons dismiss it.
        final AlertDialog dialog = new AlertDialog.Builder(this).setView(root).create();
        root.findViewById(AppResources.IdRes.dialog_date_picker_positive_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The picker values are still readable after dismiss, so the chosen month is
                // loaded.
                loadMonth(yearPicker.getValue(), monthPicker.getValue());
            }
        });
        root.findViewById(AppResources.IdRes.dialog_date_picker_negative_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.show();
    }

    private void loadMonth(final int year, final int month) {
        this.year = year;
        this.month = month;
        // Month is zero-padded to two digits, so March shows as 03.
        dateText.setText(String.format("%d-%02d", year, month));
        Calendar calendar = Calendar.getInstance();
        // clear zeroes every field, so start falls exactly at midnight on the first of the month.
        calendar.clear();
        // Calendar months count from 0, hence month - 1.
        calendar.set(year, month - 1, 1);
        final long start = calendar.getTimeInMillis();
        // Adding a month rolls December over into January of the next year, so end is midnight on
        // the first day of the following month.
        calendar.add(Calendar.MONTH, 1);
        final long end = calendar.getTimeInMillis();

        // Database queries run off the main thread, and each call starts a new thread.
        new Thread() {
            @Override
            public void run() {
                TorrentDatabase db = TorrentDatabase.getInstance();
                // Copied into a new ArrayList so that reward and transaction rows can be added and
                // the whole list sorted.
                final List<RecordDetailsBean> records = new ArrayList<>(db.getTorrentDao().queryFlowDetails(start, end));
                Address account = WalletManager.getInstance().getCurrentAccount();
                // Without a current account, only torrent flow rows are shown.
                if (account != null) {
                    records.addAll(db.getRewardDao().getRewardRecords(account.getKeyPair().getAddress(), start, end));
                    records.addAll(db.getTransactionDao().getRecordDetails(account.getKeyPair().getAddress(), start, end));
                }
                Collections.sort(records, new Comparator<RecordDetailsBean>() {
                    @Override
                    public int compare(RecordDetailsBean a, RecordDetailsBean b) {
                        // b is compared before a, which gives descending time, newest first.
                        return Long.compare(b.getTime(), a.getTime());
                    }
                });
                long income = 0;
                long expenditure = 0;
                for (RecordDetailsBean record : records) {
                    // Dig and friend-dig income add their flow. Every other type counts as
                    // expenditure by absolute value, so flows of -30 and 30 both add 30.
                    if (record.getDetailsType() == RecordDetailsBean.TYPE_INCOME_DIG
                            || record.getDetailsType() == RecordDetailsBean.TYPE_INCOME_FRIEND_DIG) {
                        income += record.getFlow();
                    } else {
                        expenditure += Math.abs(record.getFlow());
                    }
                }
                // Both totals are formatted with SizeFormatter.formatSize.
                final String totals = getString(AppResources.StringRes.record_income_expenditure_format,
                        SizeFormatter.formatSize(income), SizeFormatter.formatSize(expenditure));
                // Views may only be touched on the UI thread, so the results are posted there.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        incomeExpenditureText.setText(totals);
                        adapter.setRecords(records);
                        // A month with no records also shows a short toast.
                        if (records.isEmpty()) {
                            ToastUtil.showToast(NewRecordActivity.this, getString(AppResources.StringRes.record_empty_data), Toast.LENGTH_SHORT);
                        }
                    }
                });
            }
        }.start();
    }
}
